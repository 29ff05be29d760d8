import static org.junit.Assert.*;

import org.junit.Test;

/** Game 6, PathPuzzleScreen (Digit Trail), played through the Mini-games list and the keys. */
public class DigitTrailTest {
    static final int ID = 6;
    /** The keys of PathPuzzleScreen's directions 0..3 (deltaX / deltaY: up, down, left, right). */
    static final int[] KEYS = {GameRun.UP, GameRun.DOWN, GameRun.LEFT, GameRun.RIGHT};

    /** Waits for round n and draws it; then walks the whole trail (right) or steps off it at once. */
    static void play(GameScreen game, int round, boolean right) {
        PathPuzzleScreen p = (PathPuzzleScreen) game.actor;
        // One more tick is needed before the grid and cursor are read.
        GameRun.waitFor(() -> p.roundsPlayed == round && p.state == 3);
        GameRun.ticks(1);
        GameRun.draw(game);
        // The trail and grid are private and are read by reflection.
        int[] digits = GameRun.field(p, "digits");
        int[][] grid = GameRun.field(p, "gridDigits");
        // A right walk steps to digits[1] through the last digit. A wrong one takes only step 1,
        // onto a neighbour without digits[1].
        for (int step = 1; step < (right ? digits.length : 2); step++) {
            for (int d = 0; d < 4; d++) {
                int x = p.cursorCol + p.deltaX[d], y = p.cursorRow + p.deltaY[d];
                // The first direction that fits, in order up, down, left, right, is taken. Cells
                // off the grid are skipped.
                if (x >= 0 && y >= 0 && x < p.gridCols && y < p.gridRows && (grid[y][x] == digits[step]) == right) {
                    GameRun.press(KEYS[d]);
                    break;
                }
            }
        }
    }

    @Test
    public void lostAndWonRoundThenTimeUpRecordsBest() {
        GameScreen game = GameRun.openFromList(ID);
        int best = game.saveData.getValue(ID);
        MiniGame p = (MiniGame) game.actor;
        play(game, 1, false);
        GameRun.waitFor(() -> p.roundsPlayed == 2);
        assertEquals(0, p.roundsWon);
        play(game, 2, true);
        GameRun.waitFor(() -> p.roundsPlayed == 3);
        assertEquals(1, p.roundsWon);
        // One won round out of two scores 30.
        assertEquals(30, p.score);
        // A gauge of 1 runs out on the next tick.
        p.gauge = 1; // instead of waiting out the 60-s gauge
        GameRun.waitFor(() -> game.dialog != null); // after the "time up" banner
        assertEquals(Math.max(best, 30), game.saveData.getValue(ID));
        while (game.screen != GameScreen.GAMES) GameRun.press(GameRun.FIRE);
    }

    @Test
    public void everyLevelDealsItsGridAndDrawsAndSurvivalEndsOnFirstLoss() {
        GameScreen game = GameRun.openFromList(ID);
        // Grid cells per level 0..8: 3x3 up to 20 cells.
        int[] cells = {9, 9, 12, 12, 12, 15, 15, 20, 20};
        for (int level = 0; level <= 8; level++) {
            GameRun.startAt(game, ID, level, 0);
            play(game, 1, true);
            PathPuzzleScreen p = (PathPuzzleScreen) game.actor;
            assertEquals(cells[level], p.gridCols * p.gridRows);
            // The round must be won before the next startAt replaces the game.
            GameRun.waitFor(() -> p.roundsWon == 1);
        }
        GameRun.startAt(game, ID, 0, 2);
        play(game, 1, true);
        // Type 2 ends the run on the first lost round.
        play(game, 2, false);
        GameRun.waitFor(() -> game.dialog != null);
        assertEquals(1, game.actor.getRoundsWon());
        assertEquals(2, game.actor.getRoundsPlayed());
    }
}
