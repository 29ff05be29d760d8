import java.io.File;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game in MicroEmulator's headless device inside the test JVM (system class loader,
 * so the test sees the game's statics) and presses keys through its canvas.
 */
public final class GameRun {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static RecordStoreManager rms;

    /** The suite's manifest (the JAD properties) in the build's class folder, wherever the build dir is. */
    public static final String MANIFEST;
    static {
        try {
            // The class folder is found from where PlatformMIDlet was loaded, so any build
            // directory works.
            File classes = new File(PlatformMIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            MANIFEST = new File(classes, "META-INF/MANIFEST.MF").getPath();
        } catch (URISyntaxException e) {
            throw new AssertionError(e);
        }
    }

    /** The next start begins with empty record stores (no save, default settings). */
    public static void newStore() {
        // With null, launch has the emulator make a new memory store.
        rms = null;
    }

    /** Starts the game and waits until it has left its loading screen (for the main menu, built with the save data). */
    public static GameScreen start() {
        GameScreen game = launch();
        waitFor(() -> game.screen != 0);
        // One more tick, so the tick that left the loading screen has run to its end.
        ticks(1); // the tick that left the loading screen has finished
        return game;
    }

    /** Ends a running game, then starts the MIDlet again, on the record stores of the earlier runs. */
    public static GameScreen launch() {
        // A running game is stopped first, so only one game thread exists.
        stop();
        // The earlier instance stays until the new MIDlet replaces it, so the new one is
        // recognised by its change.
        GameScreen old = GameScreen.getInstance();
        new Headless();
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        emulator.setRecordStoreManager(rms); // null: initParams makes the memory store of --rms
        emulator.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", MANIFEST, "PlatformMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The manager is kept, so saves and settings survive the next launch in this JVM.
        rms = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
        waitFor(() -> GameScreen.getInstance() != old);
        return GameScreen.getInstance();
    }

    /** Quits the running game the way Exit does and waits until its thread has ended. */
    public static void stop() {
        Thread game = gameThread();
        if (game != null) {
            // The game is ended the way the Exit item ends it.
            Platform.exit();
            waitFor(() -> !game.isAlive());
        }
    }

    /** The thread running the game loop (GameCanvas.run), or null. */
    public static Thread gameThread() {
        // The thread is found only while GameCanvas.run is on its stack.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getValue()) {
                if (f.getClassName().equals("GameCanvas") && f.getMethodName().equals("run")) return t.getKey();
            }
        }
        return null;
    }

    /**
     * Runs r while the game thread waits for its frame to be painted (GameCanvas.needsRepaint is
     * set, paint is held off): one tick's logic is over and the next cannot start.
     */
    public static void betweenTicks(Runnable r) {
        // Holding the canvas monitor keeps the loop from painting and starting the next tick while
        // r runs. The lock stays held for the whole wait.
        synchronized (GameCanvas.instance) {
            waitFor(() -> field(GameCanvas.class, null, "needsRepaint"));
            r.run();
        }
    }

    /** Draws the current frame into an image, between ticks; an exception fails the test (the canvas would swallow it). */
    public static void draw(GameScreen game) {
        betweenTicks(() -> {
            Painter p = Platform.getScreen();
            Graphics old = p.graphics;
            // Painting goes into an off-screen 176x220 image. The old graphics is restored even if
            // paint throws.
            p.graphics = Image.createImage(176, 220).getGraphics();
            try {
                game.onPaint();
            } finally {
                p.graphics = old;
            }
        });
    }

    /** Moves the main menu's selection to item, up or down as it lies, and presses FIRE. */
    public static void chooseInMenu(GameScreen game, int item) {
        while (game.menu.selectedIndex != item) press(item < game.menu.selectedIndex ? UP : DOWN);
        press(FIRE);
    }

    /** Starts the game with mini-game id unlocked and opens the Mini-games list. */
    public static GameScreen openList(int id) {
        GameScreen game = start();
        // The game is unlocked before the menu opens, so the list shows it.
        game.saveData.markUnlocked(id);
        // Item 2 is Mini-games.
        chooseInMenu(game, 2);
        return game;
    }

    /** Plays game id from the open Mini-games list; returns its actor once the game screen shows. */
    public static Actor pickFromList(GameScreen game, int id) {
        while (game.gameList.selectedIndex != id) press(DOWN);
        press(FIRE);
        waitFor(() -> game.screen == GameScreen.GAME);
        ticks(1);
        return game.actor;
    }

    /** Opens MiniGame id from the Mini-games list (unlocked first) and pages through its instructions. */
    public static GameScreen openFromList(int id) {
        GameScreen game = openList(id);
        MiniGame g = (MiniGame) pickFromList(game, id);
        while (g.state == 0) press(FIRE); // the instructions, shown until seen once
        return game;
    }

    /**
     * Starts MiniGame id at a level and type with the Mini-games list's other settings (60 s, 3 rounds, 50 %),
     * between ticks; returns it once its screen shows.
     */
    public static MiniGame startAt(GameScreen game, int id, int level, int type) {
        // startGame runs between ticks so it does not race the game loop.
        betweenTicks(() -> game.startGame(id, level, 60, type, 3, 50, GameScreen.GAMES));
        waitFor(() -> game.screen == GameScreen.GAME);
        return (MiniGame) game.actor;
    }

    /** The value of a private field of o (declared in its class or a superclass). */
    public static <T> T field(Object o, String name) {
        return field(o.getClass(), o, name);
    }

    /** The value of field name of class c (or a superclass) in o, null for a static field. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> c, Object o, String name) {
        try {
            return (T) declared(c, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a private field of o (declared in its class or a superclass). */
    public static void set(Object o, String name, Object value) {
        try {
            declared(o.getClass(), name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Class<?> c, String name) {
        // Search starts at the class and goes up. The first match wins, so a subclass field hides
        // one above.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new AssertionError("no field " + name + " in " + c);
    }

    /** Presses and releases a key, then waits two ticks so the game has acted on it. */
    public static void press(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        // Two ticks pass so the latched key has been acted on.
        ticks(2);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) press(keyCode);
    }

    public static void ticks(int n) {
        // The end is relative to the clock now, so n counts ticks from this call.
        int end = GameScreen.getInstance().clock + n;
        waitFor(() -> GameScreen.getInstance().clock >= end);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) {
        // Each wait fails after 20 s and polls every 10 ms.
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
