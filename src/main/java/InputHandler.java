/**
 * Abstract callback set that subclasses implement for lifecycle events, key press and release,
 * painting and ticks.
 */
public abstract class InputHandler {
    public abstract void onStart();

    public abstract void onPause();

    public abstract void onShown();

    public abstract void onKeyPressed(int key);

    public abstract void onKeyReleased(int key);

    public abstract void onPaint();

    public abstract void onTick();
}
