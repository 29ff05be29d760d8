// Chunk tables read from a resource stream
public final class SpriteTable implements Scene {
    public ChunkTable []tables;

    public final Scene load(DataReader reader, int resourceId, Scene prev) {
        SpriteTable table = null;
        try {
            // Two byte arrays come first, each prefixed by an unsigned byte length, and both are
            // passed to every ChunkTable read.
            byte [] lengthsA = new byte[reader.readByte() & 0xff];
            reader.readFully(lengthsA);
            byte [] lengthsB = new byte[reader.readByte() & 0xff];
            reader.readFully(lengthsB);
            table = new SpriteTable();
            table.readTables(reader, lengthsA, lengthsB);

            ResourceManager resources = ResourceManager.getInstance();
            // An unsigned-byte count of short resource ids follows the tables, and each id is
            // marked loaded.
            int count = reader.readByte() & 0xff;
            for (int i = 0; i < count; i++)
                resources.markLoaded(reader.readShort());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return table;
    }

    public final void release() {
        tables = null;
    }

    public final void readTables(DataReader reader, byte [] lengthsA, byte [] lengthsB) {
        tables = new ChunkTable[reader.readByte() & 0xff];
        for (int i = 0; i < tables.length; i++) {
             tables[i] = new ChunkTable();
             tables[i].read(reader, lengthsA, lengthsB);
        }
    }
}
