import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static façade that abstracts platform-specific operations such as drawing,
 * font management, record store access, resource loading, and opening URLs.
 */
public final class Platform {

    public static final Painter screen = new Painter();

    public static Graphics graphics;
    public static Font[] fonts;

    /** Stops the game loop; the MIDlet is then destroyed. */
    public static final void exit() {
        GameCanvas.instance.stop();
    }

    /** Triggers garbage collection. */
    public static final void runGc() {
        System.gc();
    }

    /** Sleeps the current thread for the given number of milliseconds, or yields if not positive. */
    public static final void sleep(int ms) {
        // A non-positive delay still gives other threads a chance to run.
        if (ms <= 0) {
            Thread.yield();
            return;
        }
        try {
            // An interrupted sleep just ends early.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Returns current time in milliseconds. */
    public static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Copies elements between arrays. */
    public static final void copyArray(Object source, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(source, srcPos, dest, destPos, length);
    }

    /** Returns the application version string. */
    public static final String getAppVersion() {
        // Reads the MIDlet-Version attribute from the descriptor or manifest; this is null when
        // the attribute is absent.
        return PlatformMIDlet.midlet.getAppProperty("MIDlet-Version");
    }

    /** Checks if a platform capability is supported; always true here. */
    public static final boolean isSupported(int capability) {
        return true;
    }

    /** Opens a URL in a background thread, then yields briefly. */
    public static final void openUrl(final String url) {
        TaskNode.runAll();
        try {
            // platformRequest runs on its own thread so the caller does not block on it. Any
            // failure, including failure to start the thread, is swallowed.
            new Thread() {
                private final String target = url;

                public final void run() {
                    try {
                        PlatformMIDlet.midlet.platformRequest(this.target);
                    } catch (Exception e) {
                    }
                }
            }.start();
        } catch (Exception e) {
        }
        // The caller then waits 300 ms whatever the outcome.
        sleep(300);
    }

    /** Opens a resource stream by path. */
    public static final DataReader openResourceStream(String path) {
        InputStream stream = PlatformMIDlet.midlet.getClass().getResourceAsStream(path);
        // Returns null, rather than throwing, when the resource does not exist.
        if (stream == null) return null;
        return new DataReader(new DataInputStream(stream));
    }

    /** Reads a RMS record by index. */
    public static final byte[] readRecord(int index) {
        // Each index has its own store, named "RMS" plus the index, which holds a single record.
        return readRecordBytes("RMS" + index, 0);
    }

    /** Writes a RMS record by index. */
    public static final void writeRecord(int index, byte[] data, int size) {
        // Write failures are dropped without any signal to the caller.
        try {
            writeRecordBytes("RMS" + index, 0, data, size);
        } catch (Exception e) {
        }
    }

    /** Creates a TileSetImpl for the given id and name. */
    public static final TaskNode createTileSet(int id, String name) {
        return new TileSetImpl(id, name);
    }

    /** Returns the platform screen painter. */
    public static final Painter getScreen() {
        return screen;
    }

    /** Returns screen width in pixels. */
    public static final int getScreenWidth() {
        return GameCanvas.width;
    }

    /** Returns screen height in pixels. */
    public static final int getScreenHeight() {
        return GameCanvas.height;
    }

    /** Creates an image from raw byte data. */
    public static final BitmapImage createImage(int unused, byte[] data, int offset, int length) {
        // The first parameter is ignored; a decoding failure propagates as an exception.
        Image img = Image.createImage(data, offset, length);
        return new BitmapImage(img);
    }

    /** Loads an image from the application resources. */
    public static final BitmapImage loadImage(int unused, String path) {
        Image img = getResourceImage(path);
        if (img == null) return null;
        return new BitmapImage(img);
    }

    private static Image getResourceImage(String path) {
        InputStream in = PlatformMIDlet.midlet.getClass().getResourceAsStream(path);
        if (in == null) return null;
        return readImage(in);
    }

    private static Image readImage(InputStream in) {
        try {
            Image img = Image.createImage(in);
            // Pauses 50 ms after every successful decode.
            sleep(50);
            return img;
        } catch (Exception e) {
        } finally {
            try {
                // The stream is closed whether decoding succeeds or fails; a null result means it
                // failed.
                in.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    /** Forwards a display update to the canvas. */
    public static final void updateDisplay() {
        GameCanvas.repaintAndWait();
    }

    /** Allocates an array of font handles. */
    public static final void allocateFonts(int count) {
        // Must run before setFont and the font queries, which all index this array.
        fonts = new Font[count];
    }

    /** Sets a font at the given index. */
    public static final void setFont(int index, int face, int style, int size) {
        fonts[index] = Font.getFont(face, style, size);
    }

    /** Returns font height for the given font index. */
    public static final int getFontHeight(int index) {
        return fonts[index].getHeight();
    }

    /** Returns string pixel width for the given font. */
    public static final int getStringWidth(int index, String text) {
        return fonts[index].stringWidth(text);
    }

    /** Returns pixel width of a character subrange. */
    public static final int getCharsWidth(int index, char[] chars, int offset, int length) {
        return fonts[index].charsWidth(chars, offset, length);
    }

    /** Reads a record from the named record store. */
    private static byte[] readRecordBytes(String storeName, int index) {
        RecordStore store = null;
        try {
            // Because create is true, even a read creates an empty store.
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() < index + 1) {
                return null;
            }
            // Record ids start at 1, so index 0 is record 1. A null result covers both a missing
            // record and any error.
            return store.getRecord(1 + index);
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /** Writes a record to the named record store, padding with filler records if needed. */
    private static void writeRecordBytes(String storeName, int index, byte[] data, int size) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() < index + 1) {
                // Fills the ids below index + 1 with 1-byte filler so the data lands on id index +
                // 1. E.g. an empty store and index 2 get two fillers (ids 1 and 2), then the data
                // as id 3. The filler copies data[0], so data must hold at least one byte.
                int missing = index + 1 - store.getNumRecords() - 1;
                for (int i = 0; i < missing; i++) {
                    store.addRecord(data, 0, 1);
                }
                store.addRecord(data, 0, size);
            } else {
                store.setRecord(1 + index, data, 0, size);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
