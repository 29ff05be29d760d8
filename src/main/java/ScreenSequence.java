/*
 * Runs an ordered list of script screens one after another and reports when the last one finishes.
 * The caller adds screens and condition checks. goTo and restart jump to a screen and reset it,
 * enterCurrent passes key input to the current screen, advance updates screens until one blocks or
 * the list ends, and drawCurrent paints the current screen. allConditionsMet only tests the added
 * conditions and does not take part in the stepping.
 */
import java.util.Vector;

public final class ScreenSequence {
    public int currentIndex;
    private Vector screens;
    private Vector conditions;

    public ScreenSequence() {
        initialize();
    }

    private void initialize() {
        this.currentIndex = 0;
        this.screens = new Vector();
        this.conditions = new Vector();
    }

    public final void restart() {
        goTo(0);
    }

    /**
     * The index is not checked here, so it must name an added screen or elementAt throws.
     */
    public final void goTo(final int index) {
        this.currentIndex = index;
        getScreen(this.currentIndex).reset();
    }

    public final void addScreen(final ScriptRunner screen) {
        this.screens.addElement(screen);
    }

    private int screenCount() {
        return this.screens.size();
    }

    public final ScriptRunner getScreen(final int index) {
        return (ScriptRunner) this.screens.elementAt(index);
    }

    public final void addCondition(final ConditionChecker condition) {
        this.conditions.addElement(condition);
    }

    private int conditionCount() {
        return this.conditions.size();
    }

    private ConditionChecker getCondition(final int index) {
        return (ConditionChecker) this.conditions.elementAt(index);
    }

    /**
     * Stops at the first failing check, and returns true when no conditions were added.
     */
    public final boolean allConditionsMet() {
        for (int i = 0; i < conditionCount(); i++) {
            if (!getCondition(i).check()) {
                return false;
            }
        }
        return true;
    }

    public final void enterCurrent() {
        getScreen(this.currentIndex).readKey();
    }

    /**
     * While a screen's update returns false, the loop keeps updating it unless its blocking flag
     * is set. A finished screen hands over to the next one, which is reset and updated at once, so
     * several screens can pass in a single call. Returns true when the last screen finishes, which
     * leaves currentIndex one past the end.
     */
    public final boolean advance() {
        boolean result = false;
        boolean blocking = false;
        while (!blocking && !result) {
            final ScriptRunner runner = getScreen(this.currentIndex);
            if (runner.update()) {
                blocking = runner.blocking;
                ++this.currentIndex;
                if (this.currentIndex > screenCount() - 1) {
                    result = true;
                } else {
                    getScreen(this.currentIndex).reset();
                    blocking = false;
                }
            } else {
                blocking = runner.blocking;
            }
        }
        return result;
    }

    public final void drawCurrent(final Painter painter) {
        final ScriptRunner runner = getScreen(this.currentIndex);
        runner.draw(painter);
    }
}
