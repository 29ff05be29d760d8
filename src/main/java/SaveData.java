/*
 * Keeps six byte-array records mirrored in persistent storage through Platform.readRecord and
 * writeRecord. Construction loads them, or creates and writes default-sized records when record 0
 * is absent. The small records (done, values, unlocks, seen, flags) are accessed by index; some
 * setters write through at once, while others only change memory until flushRecords. Record 0 is a
 * sequential buffer: writeAll serializes GameScreen's state field by field through the shared
 * offset cursor, and loadAll reads the same fields back in the same order, so the two methods must
 * change together.
 */
import java.util.Vector;

public final class SaveData {

    public SaveData() {
        initRecords();
        offset = 0;
    }

    private void initRecords() {
        // Record sizes: 0 is the 5120-byte save buffer, 1 holds the done and extra bytes, 2 holds
        // nine shorts, 3 holds nine unlock bytes, 4 holds ten seen bytes and 5 holds the flag
        // byte.
        records = new byte[6][];

        // A missing record 0 is taken as a first run: defaults are created, all six records are
        // written and fresh is set.
        if (Platform.readRecord(0) == null) {
            records[0] = new byte[5120];
            records[1] = new byte[2];
            records[2] = new byte[18];
            records[3] = new byte[9];
            // Entry 0 of record 3 starts unlocked.
            records[3][0] = 1;
            records[4] = new byte[10];
            records[5] = new byte[1];
            for (int i = 0; i < records.length; i++)
                Platform.writeRecord(i, records[i], records[i].length);
            fresh = true;
        } else {
            // Each record is read back at whatever size was stored.
            for (int i = 0; i < records.length; i++)
                records[i] = Platform.readRecord(i);
            fresh = false;
        }
    }

    public final void setFlags(byte v) {
        records[5][0] = v;
        Platform.writeRecord(5, records[5], records[5].length);
    }

    public final byte getFlags() {
        return records[5][0];
    }

    public final void markSeen(int i) {
        records[4][i] = 1;
        Platform.writeRecord(4, records[4], records[4].length);
    }

    public final byte getSeen(int i) {
        return records[4][i];
    }

    /**
     * Changes memory only; the byte is persisted by the next flushRecords or saveAll.
     */
    public final void markUnlocked(int i) {
        records[3][i] = 1;
    }

    public final byte getUnlocked(int i) {
        return records[3][i];
    }

    /**
     * Also memory only; writeAll calls it, so saveAll persists it.
     */
    public final void setDone() {
        records[1][0] = 1;
    }

    public final byte getDone() {
        return records[1][0];
    }

    /**
     * clearDone and setExtra, unlike setDone, write record 1 at once.
     */
    public final void clearDone() {
        records[1][0] = 0;
        Platform.writeRecord(1, records[1], records[1].length);
    }

    public final void setExtra() {
        records[1][1] = 1;
        Platform.writeRecord(1, records[1], records[1].length);
    }

    /**
     * Two bytes per value at i*2, so the 18-byte record holds indices 0-8; v is cut to a short.
     */
    public final void setValue(int i, int v) {
        ByteTextUtil.writeShort((short) v, records[2], i * 2);
        Platform.writeRecord(2, records[2], records[2].length);
    }

    public final int getValue(int i) {
        return ByteTextUtil.readShort(records[2], i * 2);
    }

    /**
     * All write and read helpers share offset as their cursor into record 0.
     */
    public final void writeByte(byte v) {
        records[0][offset] = v;
        offset++;
    }

    public final void writeShort(short v) {
        ByteTextUtil.writeShort(v, records[0], offset);
        offset += 2;
    }

    private void writeBytes(byte[] arr) {
        for (int i = 0; i < arr.length; i++)
            writeByte(arr[i]);
    }

    private void writeShorts(short[] arr) {
        for (int i = 0; i < arr.length; i++) {
            ByteTextUtil.writeShort(arr[i], records[0], offset);
            offset += 2;
        }
    }

    private void writeBoolean(boolean v) {
        int value = 0;
        if (v)
            value = 1;

        records[0][offset] = (byte) value;
        offset++;
    }

    private void writeBooleans(boolean[] arr) {
        for (int i = 0; i < arr.length; i++)
            writeBoolean(arr[i]);
    }

    private void writeChapter(SceneStack chapter) {
        // A chapter with currentIndex -1 writes only that byte; otherwise its current sequence's
        // index follows, and readChapter mirrors this.
        writeByte((byte) chapter.currentIndex);

        if (chapter.currentIndex != -1)
            writeSequence(chapter.get(chapter.currentIndex));
    }

    private void writeSequence(ScreenSequence sequence) {
        writeByte((byte) sequence.currentIndex);
    }

    /**
     * Stored as a short length, then one byte per char keeping only the low eight bits. null and
     * "" both write length 0, which readString returns as null.
     */
    private void writeString(String text) {
        if (text == null) {
            writeShort((short) 0);
            return;
        }

        writeShort((short) text.length());
        for (int i = 0; i < text.length(); i++)
            writeByte((byte) text.charAt(i));
    }

    public final void saveAll() {
        writeAll();
        flushRecords();
    }

    public final void writeAll() {
        // setDone marks record 1 in memory before record 0 is rebuilt from offset 0. Fixed arrays
        // are written without lengths, so loadAll needs arrays of the same lengths; only entries,
        // saves and columns carry counts.
        setDone();
        offset = 0;

        writeByte((byte) engine.chapterIndex);
        writeChapter(engine.chapters[engine.chapterIndex]);

        writeBytes(engine.variables);
        writeBytes(engine.practiceLevels);
        writeBytes(engine.channelLevels);

        writeByte((byte) engine.level);

        writeBooleans(engine.toggles);

        writeShort((short) engine.turn);
        writeShort((short) engine.targetDay);
        writeShort((short) engine.targetSlot);
        writeShort((short) engine.hour);
        writeShort((short) engine.money);
        writeShort((short) engine.category);
        writeShort((short) engine.mapLocation);

        writeBooleans(engine.notesRead);
        writeBooleans(engine.badges);

        writeByte((byte) engine.unlockedCount);

        writeBooleans(engine.owned);
        writeString(engine.title);

        writeByte(engine.textIndex);

        writeBooleans(engine.played);
        writeShorts(engine.scores);
        writeShorts(engine.widths);


        // Each entries element must be 2 bytes and each saves element 5, the sizes loadAll reads
        // back.
        writeByte((byte) engine.entries.size());
        for (int i = 0; i < engine.entries.size(); i++)
            writeBytes((byte[]) engine.entries.elementAt(i));


        writeShort((short) engine.saves.size());
        for (int i = 0; i < engine.saves.size(); i++)
            writeBytes((byte[]) engine.saves.elementAt(i));


        // Each column group is written as a short count, then per matrix a row-count byte and per
        // row a byte, a short and two bytes (5 bytes); only the first four values of each row are
        // stored.
        for (int i = 0; i < engine.columns.length; i++) {
            Vector group = engine.columns[i];
            writeShort((short) group.size());
            for (int j = 0; j < group.size(); j++) {
                short[][] matrix = (short[][]) group.elementAt(j);
                writeByte((byte) matrix.length);
                for (int k = 0; k < matrix.length; k++) {
                    writeByte((byte) matrix[k][0]);
                    writeShort(matrix[k][1]);
                    writeByte((byte) matrix[k][2]);
                    writeByte((byte) matrix[k][3]);
                }
            }
        }

    }

    public final void flushRecords() {
        for (int i = 0; i < records.length; i++)
            Platform.writeRecord(i, records[i], records[i].length);
    }

    public final void loadAll() {
        // Reads fields in exactly writeAll's order. The vectors are appended to, not cleared, so
        // any existing elements stay.
        offset = 0;
        engine.chapterIndex = readByte();
        readChapter(engine.chapters[engine.chapterIndex]);
        readBytes(engine.variables);
        readBytes(engine.practiceLevels);
        readBytes(engine.channelLevels);
        engine.level = readByte();

        readBooleans(engine.toggles);

        engine.turn = readShort();
        engine.targetDay = readShort();
        engine.targetSlot = readShort();
        engine.hour = readShort();
        engine.money = readShort();
        engine.category = readShort();
        engine.mapLocation = readShort();

        readBooleans(engine.notesRead);
        readBooleans(engine.badges);

        engine.unlockedCount = readByte();
        readBooleans(engine.owned);
        engine.title = readString();

        engine.textIndex = readByte();

        // The restored textIndex picks a line of text resource 912 for the panel; this happens
        // mid-read and uses no record bytes.
        String bottomText = ((TextResource) resources.getResource(912))
                .lines[engine.textIndex];
        engine.panel.setText(bottomText, 8, 0);

        readBooleans(engine.played);
        readShorts(engine.scores);
        readShorts(engine.widths);


        int count = readByte();
        for (int i = 0; i < count; i++) {
            byte[] tmp = new byte[2];
            readBytes(tmp);
            engine.entries.addElement(tmp);
        }


        count = readShort();
        for (int i = 0; i < count; i++) {
            byte[] tmp = new byte[5];
            readBytes(tmp);
            engine.saves.addElement(tmp);
        }


        for (int i = 0; i < engine.columns.length; i++) {
            Vector group = engine.columns[i];
            count = readShort();
            for (int j = 0; j < count; j++) {
                short[][] matrix = new short[readByte()][4];
                for (int k = 0; k < matrix.length; k++) {
                    matrix[k][0] = readByte();
                    matrix[k][1] = readShort();
                    matrix[k][2] = readByte();
                    matrix[k][3] = readByte();
                }
                group.addElement(matrix);
            }
        }

    }

    public final byte readByte() {
        byte v = records[0][offset];
        offset++;
        return v;
    }

    public final short readShort() {
        short v = ByteTextUtil.readShort(records[0], offset);
        offset += 2;
        return v;
    }

    private void readBytes(byte[] arr) {
        for (int i = 0; i < arr.length; i++)
            arr[i] = readByte();
    }

    private void readShorts(short[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = ByteTextUtil.readShort(records[0], offset);
            offset += 2;
        }
    }

    private boolean readBoolean() {
        byte v = records[0][offset];
        offset++;
        // Any nonzero byte reads as true.
        if (v == 0)
            return false;

        return true;
    }

    private void readBooleans(boolean[] arr) {
        for (int i = 0; i < arr.length; i++)
            arr[i] = readBoolean();
    }

    private String readString() {
        char[] buffer;
        short len = readShort();
        if (len == 0)
            return null;

        buffer = new char[len];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = (char) readByte();

        return new String(buffer);
    }

    public final void readChapter(SceneStack chapter) {
        chapter.currentIndex = readByte();
        if (chapter.currentIndex != -1)
            readSequence(chapter.get(chapter.currentIndex));
    }

    private void readSequence(ScreenSequence sequence) {
        sequence.currentIndex = readByte();
    }

    /**
     * Taken at construction, so GameScreen's instance and its resourceManager must exist before a
     * SaveData is built.
     */
    private GameScreen engine = GameScreen.getInstance();
    private ResourceManager resources = engine.resourceManager;
    private byte[][] records;
    public int offset;
    public boolean fresh;
}
