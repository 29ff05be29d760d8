/*
 * Runs the game on its own thread on top of a MIDP canvas. start spawns the thread, and run shows
 * the canvas, creates a GameScreen scene and calls onStart. It then loops handling pause and
 * calling onTick until stop sets state to 1, and afterwards tells the MIDlet it is destroyed. Key
 * events are mapped to game key codes and forwarded to the scene. Drawing is a handshake:
 * repaintAndWait sets needsRepaint, requests a repaint and polls until paint has drawn the scene
 * and cleared the flag, while hideNotify and showNotify drive the pause flags the loop checks
 * between ticks.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public final void run() {
        try {
            runGame();
        } catch (Exception exc) {}
        // Reached after the loop ends or runGame throws an Exception, so ending the game thread
        // also ends the MIDlet.
        PlatformMIDlet.midlet.notifyDestroyed();
    }

    private void runGame() {
        if (PlatformMIDlet.display.getCurrent() != this)
            PlatformMIDlet.display.setCurrent(this);

        // Cached in statics so other classes can read the canvas size; paint refreshes them on
        // each frame it draws.
        width = getWidth();
        height = getHeight();
        scene = new GameScreen();
        scene.onStart();
        for (;;) {
            // stop sets state to 1 from another thread, and the check runs before each tick, so
            // the loop finishes its current tick first.
            if (state == 1)
                break;
            handlePause();
            scene.onTick();
        }
    }

    private void handlePause() {
        if (paused) {
            scene.onPause();
            // paused is cleared before waiting, so a hideNotify during the 100 ms sleeps sets it
            // again and the wait repeats; onShown runs only after shown is true with no new hide
            // pending.
            while (paused) {
                paused = false;
                do
                    Platform.sleep(100);
                while (!shown);
            }
            scene.onShown();
        }
    }

    public final void keyPressed(int keyCode) {
        int k = mapKey(keyCode);
        if (scene != null) {
            scene.onKeyPressed(k);
        }
    }

    public final void keyReleased(int keyCode) {
        int k = mapKey(keyCode);
        if (scene != null) {
            scene.onKeyReleased(k);
        }
    }

    /**
     * Digit keys map to 1-10 (KEY_NUM7 gives 7 - 0 + 1 = 8), star to 11 and pound to 12. The
     * listed negative device codes map to 13-20, with -11 and -8 both giving 13, and any other
     * code gives -1.
     */
    public static final int mapKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM0: case KEY_NUM1: case KEY_NUM2: case KEY_NUM3: case KEY_NUM4:
            case KEY_NUM5: case KEY_NUM6: case KEY_NUM7: case KEY_NUM8: case KEY_NUM9:
                return keyCode - KEY_NUM0 + 1;
            case -2: return 18;
            case -3: return 19;
            case -4: return 20;
            case -5: return 16;
            case -11: return 13;
            case -8: return 13;
            case -7: return 15;
            case -6: return 14;
            case -1: return 17;
            case KEY_STAR: return 11;
            case KEY_POUND: return 12;
        }
        return -1;
    }

    public final synchronized void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());

        // Repaints that repaintAndWait did not request only reset the clip and draw nothing.
        if (!needsRepaint)
            return;

        Platform.graphics = g;
        Platform.screen.graphics = g;
        width = getWidth();
        height = getHeight();
        try {
            // Undoes any translation left on g so the scene draws from the canvas origin.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            scene.onPaint();
        } catch (Exception exc) {}

        // Cleared even when onPaint throws, which releases the caller polling in repaintAndWait.
        needsRepaint = false;
    }

    public final void sizeChanged(int newWidth, int newHeight) {}

    public final void start() {
        state = 0;
        thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        state = 1;
        TaskNode.runAll();
    }

    public final void showNotify() {
        shown = true;
    }

    public final void hideNotify() {
        paused = true;
        shown = false;
        TaskNode.runAll();
    }

    /**
     * Blocks the caller, polling every 10 ms, until paint has drawn a frame and cleared
     * needsRepaint; instance must already be set by the constructor.
     */
    public static final void repaintAndWait() {
        needsRepaint = true;
        instance.repaint();
        while (needsRepaint)
            Platform.sleep(10);
    }

    public GameCanvas() {
        instance = this;
    }

    public static GameCanvas instance = null;
    private static volatile int state;
    private static Thread thread;
    public static int width;
    public static int height;
    private volatile boolean shown;
    public volatile boolean paused;
    public static InputHandler scene;
    private static volatile boolean needsRepaint;
}
