// Chunk tables read from a resource stream
public final class SpriteTable implements Scene {
    public ChunkTable []tables;

    public final Scene load(DataReader reader, int resourceId, Scene prev) {
        SpriteTable table = null;
        try {
            byte [] data1 = new byte[reader.readByte() & 0xff];
            reader.readFully(data1);
            byte [] data2 = new byte[reader.readByte() & 0xff];
            reader.readFully(data2);
            table = new SpriteTable();
            table.readTables(reader, data1, data2);

            int i;
            ResourceManager resources = ResourceManager.getInstance();
            int count = reader.readByte() & 0xff;
            for (i=0; i<count; i++)
                resources.markLoaded(reader.readShort());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return (Scene) table;
    }

    public final void release() {
        tables = null;
    }

    public final void readTables(DataReader reader, byte [] data1, byte [] data2) {
        tables = new ChunkTable[reader.readByte() & 0xff];
        for (int i = 0; i < tables.length; i++) {
             tables[i] = new ChunkTable();
             tables[i].read(reader, data1, data2);
        }
    }
}
