import static org.junit.Assert.*;

import org.junit.Test;

/** Game 4, WordPuzzleScreen (Missing Letter), played from the Mini-games list. */
public class MissingLetterTest {
    /** Opens game 4 from the list and plays up to its first round. */
    static WordPuzzleScreen play() {
        WordPuzzleScreen g = (WordPuzzleScreen) GameRun.openFromList(4).actor;
        // transitioning false means the round's cells are in place and keys reach them.
        GameRun.waitFor(() -> g.state == 3 && !g.transitioning);
        return g;
    }

    static boolean in(int[] a, int v) {
        for (int x : a) if (x == v) return true;
        return false;
    }

    /** Moves the cursor with RIGHT to the missing letter's cell (or to a letter of the row), presses FIRE. */
    static void choose(WordPuzzleScreen g, boolean right) {
        // The missing letter is the one choice cell not among the row's tiles; every other cell
        // repeats a letter of the row.
        int[] tiles = GameRun.field(g, "tileCodes"), cells = GameRun.field(g, "choiceChars");
        int target = 0;
        while (in(tiles, cells[target]) == right) target++;
        while ((int) GameRun.field(g, "cursorIndex") != target) GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.FIRE);
    }

    @Test
    public void missingLetterWinsTheRound() {
        WordPuzzleScreen g = play();
        choose(g, true);
        assertEquals(1, g.roundsWon);
        assertEquals(0, g.outcome);
        assertEquals(30, g.score);
        GameRun.waitFor(() -> g.roundsPlayed == 2 && !g.transitioning); // the next round starts
    }

    @Test
    public void letterOfTheRowLosesTheRound() {
        WordPuzzleScreen g = play();
        g.score = 100; // so that the loss shows
        choose(g, false);
        assertEquals(0, g.roundsWon);
        assertEquals(1, g.outcome);
        // A loss costs 30: 100 → 70.
        assertEquals(70, g.score);
        GameRun.waitFor(() -> g.roundsPlayed == 2 && !g.transitioning);
    }

    @Test
    public void timeUpEndsWithTheResultCard() {
        WordPuzzleScreen g = play();
        GameScreen game = GameScreen.getInstance();
        int best = game.saveData.getValue(4);
        choose(g, true);
        GameRun.waitFor(() -> g.roundsPlayed == 2 && !g.transitioning);
        int gauge = g.gauge;
        GameRun.ticks(3);
        assertTrue(g.gauge < gauge); // the time runs down in play
        g.gauge = 1; // instead of waiting 60 s
        GameRun.waitFor(() -> g.menuAction == 1); // the "time up" banner
        assertFalse(g.isGameOver());
        GameRun.waitFor(() -> game.dialog != null);
        assertTrue(g.isGameOver());
        // The best only changes when 30 beats it.
        assertEquals(Math.max(best, 30), game.saveData.getValue(4));
        while (game.dialog != null) GameRun.press(GameRun.FIRE);
        assertEquals(GameScreen.GAMES, game.screen);
    }
}
