import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: keeps itself and its Display for the platform code and starts the game canvas.
 */
public final class PlatformMIDlet extends MIDlet {
    public static MIDlet midlet;
    public static Display display;
    private GameCanvas canvas;

    protected final void startApp() {
        // startApp runs again after every pause, so the null check keeps a resume from building a
        // second canvas and game loop.
        if (canvas == null) {
            midlet = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            canvas.start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
