import static org.junit.Assert.*;

import org.junit.Test;

/** The mini-game host: pause menu, item menu, and the rules of items, best scores and instructions. */
public class HostTest {
    /** Opens MiniGame id from the Mini-games list; returns it past its instructions and start banner, in a round. */
    static MiniGame round(int id) {
        MiniGame g = (MiniGame) GameRun.openFromList(id).actor;
        // Both must hold before returning: callers press keys at once, and state 3 without
        // highlighted is not yet the round this helper promises.
        GameRun.waitFor(() -> g.state == 3 && g.highlighted);
        return g;
    }

    @Test
    public void pauseResumesAndMainMenuLeaves() {
        MiniGame g = round(7);
        GameScreen game = GameScreen.getInstance();
        GameRun.press(GameRun.RIGHT_SOFT);
        assertEquals(GameScreen.PAUSE, game.screen);
        // Read before the paused ticks so the frozen clock can be compared exactly.
        int gauge = g.gauge;
        GameRun.ticks(3);
        assertEquals(gauge, g.gauge); // time stands still while paused
        GameRun.press(GameRun.FIRE); // Resume
        assertEquals(GameScreen.GAME, game.screen);
        // Waited for rather than a fixed tick count: only a drop in the gauge proves the clock
        // runs again.
        GameRun.waitFor(() -> g.gauge < gauge);
        assertEquals(3, g.state);
        GameRun.press(GameRun.RIGHT_SOFT);
        // Main menu is the pause menu's second entry; FIRE on it only opens the confirmation, so
        // the screen stays PAUSE.
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE); // Main menu: "Are you sure?"
        assertEquals(GameScreen.PAUSE, game.screen);
        GameRun.press(GameRun.FIRE);
        assertEquals(GameScreen.MENU, game.screen);
        // Leaving to the menu drops the running game.
        assertNull(game.actor);
    }

    @Test
    public void itemCancelledThenUsed() {
        MiniGame g = round(7);
        GameScreen game = GameScreen.getInstance();
        // An entry is {code, count}. This array is kept so its count can be read straight back,
        // which proves the menu changes the held entry in place.
        byte[] clocks = {0, 2}; // two "Clock +5s"
        game.entries.addElement(clocks);
        GameRun.press(GameRun.LEFT_SOFT);
        assertEquals(GameScreen.ITEMS, game.screen);
        GameRun.press(GameRun.RIGHT_SOFT); // cancelled: the game goes on unchanged
        assertEquals(GameScreen.GAME, game.screen);
        // -1: no item was applied.
        assertEquals(-1, g.action);
        assertEquals(2, clocks[1]);
        GameRun.press(GameRun.LEFT_SOFT);
        // Set after the item menu opens, where the gauge is frozen, so the value holds until FIRE
        // applies the item.
        g.gauge = 100; // lowered (the game stands still in the item menu) so that the 5 s show
        GameRun.press(GameRun.FIRE);
        assertEquals(1, clocks[1]);
        // The action is the code of the item just used.
        assertEquals(0, g.action);
        GameRun.waitFor(() -> g.gauge > 100);
    }

    @Test
    public void itemMenuSkipsCodesNotHeldOrNotPlayable() {
        // held: 0, 3, 8; free in the menu: PatternGame 0, 8; MathPuzzle 0, 3, 8; SlotScreen 0
        for (int[] c : new int[][] {{0, 2}, {7, 3}, {3, 1}}) {
            if (c[0] == 0) {
                // Game 0 is reached through PatternGameTest.yourTurn, since round() casts to
                // MiniGame and waits on its fields.
                PatternGameTest.yourTurn((PatternGame) GameRun.pickFromList(GameRun.openList(0), 0));
            } else {
                round(c[0]);
            }
            GameScreen game = GameScreen.getInstance();
            // Each code is held once, so the free count depends only on which codes the game
            // accepts.
            for (int code : new int[] {0, 3, 8}) game.entries.addElement(new byte[] {(byte) code, 1});
            GameRun.press(GameRun.LEFT_SOFT);
            assertEquals(GameScreen.ITEMS, game.screen);
            assertEquals(c[1], game.items.countFree());
        }
    }

    @Test
    public void instructionsFirstTimeOnlyAndBestKeptWhenHigher() {
        GameScreen game = GameRun.openList(7);
        ((byte[][]) GameRun.field(game.saveData, "records"))[4][7] = 0; // game 7 not seen yet
        // A high best, so that the round's score of 0 cannot replace it.
        game.saveData.setValue(7, 1000);
        MiniGame g = (MiniGame) GameRun.pickFromList(game, 7);
        assertEquals(0, g.state); // instructions page
        // Marked seen as soon as the instructions open, not when they are closed.
        assertEquals(1, game.saveData.getSeen(7));
        while (g.state == 0) GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> g.state == 3);
        g.gauge = 1; // lowered from 60 s: time runs out now
        GameRun.waitFor(() -> game.dialog != null);
        assertEquals(1000, game.saveData.getValue(7)); // score 0 is not higher
        while (game.screen != GameScreen.GAMES) GameRun.press(GameRun.FIRE);
        // Seen now, so a second pick skips the instructions.
        assertEquals(1, ((MiniGame) GameRun.pickFromList(game, 7)).state); // straight to the start banner
    }
}
