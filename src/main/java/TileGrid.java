// Grid of short values read from a resource stream
public final class TileGrid implements Scene {
    public short [][]cells;

    public final Scene load(DataReader reader, int resourceId, Scene prev) {
        TileGrid grid = null;
        // A read failure prints the trace and returns the grid as far as it was filled.
        try {
            grid = new TileGrid();
            grid.readCells(reader);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return grid;
    }

    public final void release() {
        cells = null;
    }

    public final void readCells(DataReader reader) {
        // Rows and columns are unsigned bytes, 0 to 255 each. Cells follow row by row, one short
        // each, so a 2x3 grid reads six shorts.
        int rows = reader.readByte() & 0xff;
        int columns = reader.readByte() & 0xff;

        cells = new short[rows][columns];
        for (int i = 0; i < rows; i++)
               for (int j = 0; j < columns; j++)
                        cells[i][j] = reader.readShort();
    }
}
