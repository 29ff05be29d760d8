/**
 * Common interface of game objects.
 */
public interface Actor extends TableConstants {

    void onShow();

    void setParams(int[] params);

    void onHide();

    void update();

    void onResume();

    void render(Painter painter);

    int getIndex();

    boolean isVisible();

    boolean isActive();

    void activate();

    void deactivate();

    boolean isDead();

    void setState(int state);

    boolean isFinished();

    int getX();

    int getY();
}
