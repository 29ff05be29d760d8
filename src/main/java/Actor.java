/**
 * Common interface of game objects.
 */
public interface Actor extends TableConstants {

    void onShow();

    /**
     * Takes an int array whose length and meaning the interface leaves to each implementation.
     */
    void setParams(int[] params);

    void onHide();

    void update();

    void tick();

    void render(Painter painter);

    int getScore();

    boolean isPaused();

    boolean isGameOver();

    void activate();

    void deactivate();

    boolean isItemMenuRequested();

    /**
     * Receives an int state whose meaning is left to the implementing class.
     */
    void useItem(int state);

    boolean isPassed();

    int getRoundsWon();

    int getRoundsPlayed();
}
