import static org.junit.Assert.*;

import org.junit.Test;

/** Game 1, WordPuzzleStage (Word Catch), played from the Mini-games list. */
public class WordCatchTest {
    /** Opens game 1 from the list and plays up to its first round. */
    static WordPuzzleStage play() {
        WordPuzzleStage g = (WordPuzzleStage) GameRun.openFromList(1).actor;
        GameRun.waitFor(() -> g.state == 3 && !g.transitioning && g.highlighted);
        return g;
    }

    /** Moves the selection with DOWN to the answer (or the word after it) and presses FIRE. */
    static void choose(WordPuzzleStage g, boolean right) {
        int answer = GameRun.field(g, "answerIndex"), count = GameRun.field(g, "choiceCount");
        // The wrong pick is the next word, wrapping around: answer 3 of 4 choices gives 0. This
        // needs at least two choices.
        int target = right ? answer : (answer + 1) % count;
        while ((int) GameRun.field(g, "selectedIndex") != target) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
    }

    @Test
    public void rightWordWinsTheRound() {
        WordPuzzleStage g = play();
        choose(g, true);
        assertEquals(1, g.roundsWon);
        assertEquals(0, g.outcome);
        assertEquals(30, g.score);
        GameRun.waitFor(() -> g.roundsPlayed == 2 && !g.transitioning); // the next round starts
    }

    @Test
    public void wrongWordLosesTheRound() {
        WordPuzzleStage g = play();
        g.score = 100; // so that the loss shows
        choose(g, false);
        assertEquals(0, g.roundsWon);
        assertEquals(1, g.outcome);
        // A wrong word costs 30 points here, 100 down to 70.
        assertEquals(70, g.score);
        GameRun.waitFor(() -> g.roundsPlayed == 2 && !g.transitioning);
    }

    @Test
    public void timeUpEndsWithTheResultCard() {
        WordPuzzleStage g = play();
        GameScreen game = GameScreen.getInstance();
        int best = game.saveData.getValue(1);
        choose(g, true);
        GameRun.waitFor(() -> g.roundsPlayed == 2 && !g.transitioning);
        int gauge = g.gauge;
        GameRun.ticks(3);
        assertTrue(g.gauge < gauge); // the time runs down in play
        g.gauge = 1; // instead of waiting 60 s
        GameRun.waitFor(() -> g.menuAction == 1); // the "time up" banner
        // The time-up banner comes before game over, which starts only once the result dialog
        // opens.
        assertFalse(g.isGameOver());
        GameRun.waitFor(() -> game.dialog != null);
        assertTrue(g.isGameOver());
        // The saved best for game 1 keeps the higher of the old best and this run's 30.
        assertEquals(Math.max(best, 30), game.saveData.getValue(1));
        while (game.dialog != null) GameRun.press(GameRun.FIRE);
        assertEquals(GameScreen.GAMES, game.screen);
    }
}
