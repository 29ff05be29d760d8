import static org.junit.Assert.*;

import org.junit.Test;

/** Game 5, MatchGameScreen (Card Memory), played through the Mini-games list and the keys. */
public class CardMemoryTest {
    static final int ID = 5;

    /** Waits for the cards of the next round, skipping the memorising time with FIRE. */
    static MatchGameScreen deal(GameScreen game, int round) {
        MatchGameScreen m = (MatchGameScreen) game.actor;
        // Round numbers start at 1. State 2 is the memorising time, state 3 the cards to pick.
        GameRun.waitFor(() -> m.roundsPlayed == round && m.state == 2 && !m.isHidden);
        // Drawing makes an exception in paint fail the test.
        GameRun.draw(game);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> m.state == 3 && !m.isHidden);
        GameRun.draw(game);
        return m;
    }

    /** Picks the right card (the one completing the picture) or a wrong one. */
    static void pick(MatchGameScreen m, boolean right) {
        int i = 0;
        while ((m.cardPairs[i] == m.firstPair) != right) i++;
        GameRun.press(GameRun.DOWN, i >> 1);
        GameRun.press(GameRun.RIGHT, i & 1);
        GameRun.press(GameRun.FIRE);
    }

    @Test
    public void lostAndWonRoundThenTimeUpRecordsBest() {
        GameScreen game = GameRun.openFromList(ID);
        int best = game.saveData.getValue(ID);
        MatchGameScreen m = deal(game, 1);
        pick(m, false);
        GameRun.waitFor(() -> m.roundsPlayed == 2);
        assertEquals(0, m.roundsWon);
        pick(deal(game, 2), true);
        GameRun.waitFor(() -> m.roundsPlayed == 3);
        assertEquals(1, m.roundsWon);
        // One won round out of two scores 30.
        assertEquals(30, m.score);
        // A gauge of 1 runs out on the next tick.
        deal(game, 3).gauge = 1; // instead of waiting out the 60-s gauge
        GameRun.waitFor(() -> game.dialog != null); // after the "time up" banner
        assertEquals(Math.max(best, 30), game.saveData.getValue(ID));
        while (game.screen != GameScreen.GAMES) GameRun.press(GameRun.FIRE);
    }

    @Test
    public void everyLevelDealsAndDrawsAndSurvivalEndsOnFirstLoss() {
        GameScreen game = GameRun.openFromList(ID);
        for (int level = 0; level <= 8; level++) {
            GameRun.startAt(game, ID, level, 0);
            MatchGameScreen m = deal(game, 1);
            // Levels 0–2 show 1 picture, 3–5 show 2, and 6–8 show 3.
            assertEquals(level / 3 + 1, m.cardGrid.length); // pictures to memorise
            assertEquals(new int[] {2, 3, 5}[level % 3], Math.min(m.cardCount, 5)); // cards: 5 or 6 on 2, 5, 8
        }
        // Type 2 ends the run on the first lost round, so two rounds are played and one is won.
        GameRun.startAt(game, ID, 0, 2);
        pick(deal(game, 1), true);
        pick(deal(game, 2), false);
        GameRun.waitFor(() -> game.dialog != null);
        assertEquals(1, game.actor.getRoundsWon());
        assertEquals(2, game.actor.getRoundsPlayed());
    }
}
