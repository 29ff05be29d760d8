import static org.junit.Assert.*;

import org.junit.Test;

/** Game 7, MathPuzzle (Math Compare), played from the Mini-games list. */
public class MathPuzzleTest {
    /** Moves to the right (or a wrong) choice and confirms it; returns once the round is scored. */
    static void answer(MathPuzzle m, boolean right) {
        int played = m.roundsPlayed;
        while ((m.selected == m.answerIndex) != right) GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> m.roundsPlayed > played);
    }

    @Test
    public void wonLostWonTimeUp() {
        MathPuzzle m = (MathPuzzle) HostTest.round(7);
        GameScreen game = GameScreen.getInstance();
        // Best cleared so the final score of 30 is what gets recorded.
        game.saveData.setValue(7, 0);
        int gauge = m.gauge;
        GameRun.ticks(3);
        assertTrue(m.gauge < gauge); // the time runs down in play
        answer(m, true);
        assertEquals(1, m.roundsWon);
        assertEquals(30, m.score);
        answer(m, false);
        assertEquals(1, m.roundsWon);
        // A wrong answer costs 30: 30 → 0.
        assertEquals(0, m.score);
        answer(m, true);
        assertEquals(30, m.score);
        m.gauge = 1; // lowered from 60 s: time runs out now
        GameRun.waitFor(() -> m.menuAction == 1); // "Time up!"
        GameRun.waitFor(() -> game.dialog != null);
        while (game.screen != GameScreen.GAMES) GameRun.press(GameRun.FIRE);
        assertEquals(30, game.saveData.getValue(7));
    }
}
