// Grid of short values read from a resource stream
public final class TileGrid implements Scene {
    public short [][]cells;

    public final Scene load(DataReader reader, int resourceId, Scene prev) {
        TileGrid grid = null;
        try {
            grid = new TileGrid();
            grid.readCells(reader);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return (Scene) grid;
    }

    public final void release() {
        cells = null;
    }

    public final void readCells(DataReader reader) {
        int count1 = reader.readByte() & 0xff;
        int count2 = reader.readByte() & 0xff;

        cells = new short[count1][count2];
        for (int i = 0; i < count1; i++)
               for (int j = 0; j < count2; j++)
                        cells[i][j] = reader.readShort();
    }
}
