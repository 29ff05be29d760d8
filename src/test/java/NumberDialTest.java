/*
 * Plays game 3 through the running game: a lost round, a won round and time up from the Mini-games
 * list, then every level 0..8 and a survival game started through GameRun.startAt.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Game 3, SlotScreen (Number Dial), played through the running game; helpers from ShapeFinderTest. */
public class NumberDialTest {
    /** The counter being dialled (the one on the ribbon). */
    static ScoreDisplay dial(MiniGame g) {
        ScoreDisplay[] slots = GameRun.field(g, "slots");
        // Of the two slots, the visible one is the counter on the ribbon.
        return slots[0].visible ? slots[0] : slots[1];
    }

    @Test
    public void roundLostRoundWonTimeUp() {
        GameScreen game = GameRun.openFromList(3);
        int best = game.saveData.getValue(3);
        MiniGame g = ShapeFinderTest.firstRound((MiniGame) game.actor);
        // FIRE at once confirms the starting value, which is not the target, so round 1 is lost.
        GameRun.press(GameRun.FIRE); // the dial starts off the rate
        GameRun.waitFor(() -> g.roundsPlayed == 2);
        assertEquals(1, g.outcome);
        assertEquals(0, g.roundsWon);
        ScoreDisplay d = dial(g);
        // For example posIndex 7 and value 4 give 3 RIGHT presses; a negative difference gives
        // that many LEFT presses.
        int turns = d.posIndex - d.value;
        GameRun.press(turns > 0 ? GameRun.RIGHT : GameRun.LEFT, Math.abs(turns));
        assertEquals(d.posIndex, d.value);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> g.roundsPlayed == 3);
        assertEquals(1, g.roundsWon);
        assertEquals(30, g.score);
        ShapeFinderTest.timeUp(game, g, 3, best);
    }

    @Test
    public void everyLevelDealsAndSurvivalEndsOnFirstLoss() {
        GameScreen game = GameRun.start();
        // Marked seen so each startAt goes past the instructions page.
        game.saveData.markSeen(3);
        for (int level = 0; level <= 8; level++) {
            MiniGame g = ShapeFinderTest.firstRound(GameRun.startAt(game, 3, level, 0));
            assertEquals(level, g.getLevel());
            GameRun.draw(game);
        }
        // Type 2 is survival: the lost first round ends the game with 0 of 1 rounds won.
        MiniGame g = ShapeFinderTest.firstRound(GameRun.startAt(game, 3, 0, 2));
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> game.dialog != null);
        assertEquals(0, g.getRoundsWon());
        assertEquals(1, g.getRoundsPlayed());
    }
}
