import java.io.DataInputStream;

/**
 * Binary reader built on top of {@link DataInputStream}.
 * Provides typed read methods and skip support; read errors set a flag
 * instead of throwing.
 */
public final class DataReader {

    private DataInputStream input;
    /**
     * Set by any failed read or short skip, and never cleared. Failed reads return 0, false or ""
     * instead of throwing, so check this after a batch of reads.
     */
    public boolean eof;

    public DataReader(DataInputStream in) {
        this.input = in;
    }

    /** Closes the underlying stream and releases the reference. */
    public final void close() {
        try {
            this.input.close();
        } catch (Exception ignored) {
        }
        // Later reads hit the null stream, which is caught like any other failure: they set eof
        // and return defaults.
        this.input = null;
    }

    /** Skips the given number of bytes, setting EOF flag on failure. */
    public final void skipBytes(int count) {
        try {
            // Skipping fewer bytes than requested, as at end of stream, also counts as end of
            // data.
            if (this.input.skipBytes(count) < count) this.eof = true;
        } catch (Exception e) {
            this.eof = true;
        }
    }

    public final boolean readBoolean() {
        try {
            return this.input.readBoolean();
        } catch (Exception e) {
            this.eof = true;
            return false;
        }
    }

    public final byte readByte() {
        try {
            return this.input.readByte();
        } catch (Exception e) {
            this.eof = true;
            return 0;
        }
    }

    public final int readUnsignedByte() {
        try {
            return this.input.readUnsignedByte();
        } catch (Exception e) {
            this.eof = true;
            return 0;
        }
    }

    public final short readShort() {
        try {
            return this.input.readShort();
        } catch (Exception e) {
            this.eof = true;
            return 0;
        }
    }

    public final int readInt() {
        try {
            return this.input.readInt();
        } catch (Exception e) {
            this.eof = true;
            return 0;
        }
    }

    public final void readFullyRange(byte[] buf, int off, int len) {
        try {
            this.input.readFully(buf, off, len);
        } catch (Exception e) {
            // On failure the buffer may already be partly filled.
            this.eof = true;
        }
    }

    public final void readFully(byte[] buf) {
        readFullyRange(buf, 0, buf.length);
    }

    public final String readString() {
        try {
            return this.input.readUTF();
        } catch (Exception e) {
            this.eof = true;
            return "";
        }
    }

    /** Requests garbage collection. */
    public static final void collectGarbage() {
        System.gc();
    }
}
