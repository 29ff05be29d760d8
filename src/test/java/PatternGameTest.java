import static org.junit.Assert.*;

import org.junit.Test;

/** Game 0, PatternGame (Pattern Watch), played from the Mini-games list. */
public class PatternGameTest {
    /**
     * Indexed by a mark's key code: 0 UP, 1 LEFT, 2 FIRE, 3 RIGHT, 4 DOWN.
     */
    static final int[] KEYS = {GameRun.UP, GameRun.LEFT, GameRun.FIRE, GameRun.RIGHT, GameRun.DOWN};

    /** Past the instructions and the banner, watches the pattern; returns it once the player's turn begins. */
    static byte[][] yourTurn(PatternGame p) {
        while ((int) GameRun.field(p, "mode") == 4) GameRun.press(GameRun.FIRE);
        // The player's turn is only taken once the watched pattern is over; FIRE then has to move
        // phase to 2.
        GameRun.waitFor(() -> (int) GameRun.field(p, "phase") == 0 && (int) GameRun.field(p, "warnCount") > 5);
        GameRun.press(GameRun.FIRE);
        assertEquals(2, (int) GameRun.field(p, "phase"));
        return GameRun.field(p, "targets");
    }

    @Test
    public void lostWonTimeUp() {
        GameScreen game = GameRun.openList(0);
        game.saveData.setValue(0, 0);
        PatternGame p = (PatternGame) GameRun.pickFromList(game, 0);
        byte[][] marks = yourTurn(p);
        // (code + 1) % 5 is never the expected key, e.g. code 4 → KEYS[0], UP.
        GameRun.press(KEYS[(marks[0][1] + 1) % 5]); // a wrong first key
        GameRun.waitFor(() -> p.getRoundsPlayed() == 1);
        assertEquals(0, p.getRoundsWon());
        assertEquals(0, p.getScore());
        // Kept so the drop after the second round proves the clock ran in play.
        int time = GameRun.field(p, "timeLeft");
        for (byte[] m : yourTurn(p)) GameRun.press(KEYS[m[1]]);
        GameRun.waitFor(() -> p.getRoundsPlayed() == 2);
        assertEquals(1, p.getRoundsWon());
        assertEquals(30, p.getScore());
        assertTrue((int) GameRun.field(p, "timeLeft") < time);
        // lowered from 60 s while the result shows (time stands still then): it runs out in the next round
        GameRun.set(p, "timeLeft", 1);
        GameRun.waitFor(() -> (int) GameRun.field(p, "mode") == 2); // "Time up!"
        GameRun.waitFor(() -> game.dialog != null);
        while (game.screen != GameScreen.GAMES) GameRun.press(GameRun.FIRE);
        assertEquals(30, game.saveData.getValue(0));
    }
}
