/**
 * Parses a pair of chunk tables from a byte stream.
 */
public final class ChunkTable {

    /** First set of indexed tables. */
    public short[][] firstTable;
    /** Second set of indexed tables. */
    public short[][] secondTable;

    /**
     * Reads two tables from the stream using the provided length lookup arrays.
     * The first byte of the stream is skipped.
     */
    public final void read(DataReader in, byte[] lengthsA, byte[] lengthsB) {
        // The leading byte is not used here, but it must be consumed so that the first count byte
        // lines up.
        in.readByte();
        firstTable = readTable(in, lengthsA);
        secondTable = readTable(in, lengthsB);
    }

    /**
     * Reads a single sub-table of variable-length indexed entries.
     * Each entry: 1 byte length index, followed by lengths[index] shorts.
     */
    private short[][] readTable(DataReader in, byte[] lengths) {
        // The entry count is one unsigned byte, so each table holds 0 to 255 entries.
        short[][] table = new short[in.readByte() & 0xFF][];
        for (int i = 0; i < table.length; i++) {
            int entryLen = in.readByte() & 0xFF;
            // Slot 0 keeps the length index itself; e.g. lengths[3] = 2 gives the entry {3, s1,
            // s2}.
            int count = lengths[entryLen] + 1;
            table[i] = new short[count];
            table[i][0] = (short) entryLen;
            for (int j = 1; j < count; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }
}
