import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless device inside the test JVM (system class loader,
 * so the test sees the game's statics) and presses keys through its canvas.
 */
public final class GameRun {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static RecordStoreManager rms;

    /** Starts the MIDlet; after the first start the record stores of the earlier runs are kept. */
    public static GameScreen start() {
        GameScreen old = GameScreen.getInstance();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                "target/classes/META-INF/MANIFEST.MF", "PlatformMIDlet"});
        if (rms == null) {
            rms = MIDletBridge.getMicroEmulator().getRecordStoreManager();
        } else {
            ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(rms);
        }
        waitFor(() -> GameScreen.getInstance() != old && GameScreen.getInstance() != null
                && GameScreen.getInstance().screen != 0);
        return GameScreen.getInstance();
    }

    /** Presses and releases a key, then waits two ticks so the game has acted on it. */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        ticks(2);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) press(keyCode);
    }

    public static void ticks(int n) {
        int end = GameScreen.getInstance().clock + n;
        waitFor(() -> GameScreen.getInstance().clock >= end);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
