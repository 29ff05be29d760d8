import static org.junit.Assert.*;

import org.junit.Test;

/** Game 8, GameStage (Rhythm Keys), played through the running game. */
public class RhythmKeysTest {
    /** The key of each lane (note group) 0..3. */
    static final int[] KEY = {GameRun.RIGHT, GameRun.LEFT, GameRun.UP, GameRun.DOWN};

    /** The game at its main menu, game 8's instructions seen. */
    static GameScreen menu() {
        GameScreen game = GameRun.start();
        game.saveData.markSeen(8);
        return game;
    }

    /** Starts game 8 between two ticks (GameRun.startAt) and waits until it plays. */
    static GameStage start(GameScreen game, int level, int type) {
        // Started between two ticks so the game loop does not run while the round is set up.
        GameStage g = (GameStage) GameRun.startAt(game, 8, level, type);
        GameRun.waitFor(() -> g.state == 3);
        return g;
    }

    /** The newest bar once it has left the spawn line (it can be played from then on). */
    static NoteBar bar(GameStage g) {
        // items is static and shared by every GameStage; the newest element is the bar just dealt.
        GameRun.waitFor(() -> GameStage.items.size() > 0
                && ((NoteBar) GameStage.items.lastElement()).baseY > g.clock);
        return (NoteBar) GameStage.items.lastElement();
    }

    @Test
    public void winsARoundFromTheListAndTimeUpRecordsTheResult() {
        GameScreen game = GameRun.openFromList(8);
        game.saveData.setValue(8, 0);
        GameStage g = (GameStage) game.actor;
        GameRun.waitFor(() -> g.state == 3); // after the start banner
        NoteBar b = bar(g);
        // At level 0 the bar's first group is its only note.
        GameRun.press(KEY[b.groups[0]]); // level 0: one note, played at once
        assertEquals(1, g.roundsWon);
        assertTrue(g.score > 0);
        GameRun.draw(game);
        g.gauge = 1; // instead of waiting 60 s: time runs out, the "time up" banner, then the result card
        GameRun.waitFor(() -> game.dialog != null);
        assertTrue(g.isGameOver());
        assertEquals(g.score, game.saveData.getValue(8));
        while (game.dialog != null) GameRun.press(GameRun.FIRE); // the card's pages
        assertEquals(GameScreen.GAMES, game.screen);
    }

    @Test
    public void aSpoiltBarReachingTheBottomLosesTheRound() {
        GameStage g = start(menu(), 1, 0);
        NoteBar b = bar(g); // level 1: the first bar has two notes
        GameRun.press(KEY[b.keys[0]]); // starts the cursor and plays the first note
        // (key + 1) % 4 is never the expected key, e.g. key 3 → KEY[0], RIGHT.
        GameRun.press(KEY[(b.keys[1] + 1) % 4]); // a wrong key spoils the bar
        assertTrue(b.ended);
        // A larger baseY brings the bar nearer the bottom, so the loss comes without a full fall.
        b.baseY = 100; // shortens its fall to the bottom
        GameRun.waitFor(() -> g.outcome == 1);
        assertEquals(0, g.roundsWon);
        // Type 0 goes on after a lost round.
        assertFalse(g.isGameOver());
    }

    @Test
    public void rules() {
        GameScreen game = menu();
        for (int level = 0; level <= 8; level++) { // every level deals a bar, plays it and draws
            GameStage g = start(game, level, 0);
            NoteBar b = bar(g);
            assertEquals(level, g.getLevel());
            GameRun.press(KEY[b.keys[0]]); // starts the cursor (and wins a one-note bar)
            GameRun.draw(game);
            // target turning null is the sign that the bar missed its mark.
            GameRun.waitFor(() -> GameStage.target == null); // the bar missed its next mark: it blinks
            GameRun.draw(game);
        }
        // survival: a round won goes on, the first loss (any bar reaching the bottom) ends the game
        GameStage g = start(game, 0, 2);
        GameRun.press(KEY[bar(g).keys[0]]);
        assertEquals(1, g.roundsWon);
        // Moved near the bottom so this bar ends the survival game.
        bar(g).baseY = 110;
        GameRun.waitFor(() -> game.dialog != null);
        assertTrue(g.isGameOver());
        // The won round still counts after the loss ends the game.
        assertEquals(1, g.roundsWon);
    }
}
