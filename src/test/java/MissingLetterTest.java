import static org.junit.Assert.*;

import org.junit.Test;

/** Game 4, WordPuzzleScreen (Missing Letter), played from the Mini-games list. */
public class MissingLetterTest {
    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = WordPuzzleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Opens game 4 from the list and plays up to its first round. */
    static WordPuzzleScreen play() {
        GameScreen game = GameRun.start();
        GameRun.waitFor(() -> game.menu != null);
        game.saveData.markUnlocked(4);
        while (game.menu.selectedIndex != 2) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        while (game.gameList.selectedIndex != 4) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> game.screen == GameScreen.GAME && game.actor instanceof MiniGame
                && ((MiniGame) game.actor).state >= 0);
        WordPuzzleScreen g = (WordPuzzleScreen) game.actor;
        while (g.state == 0) GameRun.press(GameRun.FIRE); // instructions, shown until seen once
        GameRun.waitFor(() -> g.state == 3 && !g.transitioning);
        return g;
    }

    static boolean in(int[] a, int v) {
        for (int x : a) if (x == v) return true;
        return false;
    }

    /** Moves the cursor with RIGHT to the missing letter's cell (or to a letter of the row), presses FIRE. */
    static void choose(WordPuzzleScreen g, boolean right) throws Exception {
        int[] tiles = (int[]) get(g, "tileCodes"), cells = (int[]) get(g, "choiceChars");
        int target = 0;
        while (in(tiles, cells[target]) == right) target++;
        while ((Integer) get(g, "cursorIndex") != target) GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.FIRE);
    }

    @Test
    public void missingLetterWinsTheRound() throws Exception {
        WordPuzzleScreen g = play();
        choose(g, true);
        assertEquals(1, g.rounds);
        assertEquals(0, g.outcome);
        assertEquals(30, g.score);
        GameRun.waitFor(() -> g.limit == 2 && !g.transitioning); // the next round starts
    }

    @Test
    public void letterOfTheRowLosesTheRound() throws Exception {
        WordPuzzleScreen g = play();
        g.score = 100; // so that the loss shows
        choose(g, false);
        assertEquals(0, g.rounds);
        assertEquals(1, g.outcome);
        assertEquals(70, g.score);
        GameRun.waitFor(() -> g.limit == 2 && !g.transitioning);
    }

    @Test
    public void timeUpEndsWithTheResultCard() throws Exception {
        WordPuzzleScreen g = play();
        GameScreen game = GameScreen.getInstance();
        int best = game.saveData.getValue(4);
        choose(g, true);
        GameRun.waitFor(() -> g.limit == 2 && !g.transitioning);
        int gauge = g.gauge;
        GameRun.ticks(3);
        assertTrue(g.gauge < gauge); // the time runs down in play
        g.gauge = 1; // instead of waiting 60 s
        GameRun.waitFor(() -> g.menuAction == 1); // the "time up" banner
        assertFalse(g.isActive());
        GameRun.waitFor(() -> game.dialog != null);
        assertTrue(g.isActive());
        assertEquals(Math.max(best, 30), game.saveData.getValue(4));
        while (game.dialog != null) GameRun.press(GameRun.FIRE);
        assertEquals(GameScreen.GAMES, game.screen);
    }
}
