import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Game 8, GameStage (Rhythm Keys), played through the running game. */
public class RhythmKeysTest {
    /** The key of each lane (note group) 0..3. */
    static final int[] KEY = {GameRun.RIGHT, GameRun.LEFT, GameRun.UP, GameRun.DOWN};

    static GameScreen menu() {
        GameScreen game = GameRun.start();
        GameRun.waitFor(() -> game.menu != null);
        game.saveData.markSeen(8);
        return game;
    }

    /** Starts game 8 between two ticks (the game thread sleeps) and waits until it plays. */
    static GameStage start(GameScreen game, int level, int type) throws InterruptedException {
        between();
        game.startGame(8, level, 60, type, 3, 50, GameScreen.GAMES);
        GameRun.waitFor(() -> game.actor instanceof GameStage && ((GameStage) game.actor).state == 3);
        return (GameStage) game.actor;
    }

    static void between() throws InterruptedException {
        GameRun.ticks(1);
        Thread.sleep(30);
    }

    /** The newest bar once it has left the spawn line (it can be played from then on). */
    static NoteBar bar(GameStage g) {
        GameRun.waitFor(() -> GameStage.items.size() > 0
                && ((NoteBar) GameStage.items.lastElement()).baseY > g.clock);
        return (NoteBar) GameStage.items.lastElement();
    }

    /** Paints one frame into an image: the canvas paint swallows exceptions, this does not. */
    static void draw() throws InterruptedException {
        between();
        Image img = Image.createImage(176, 220);
        synchronized (GameCanvas.instance) {
            Painter p = Platform.getScreen();
            Graphics old = p.graphics;
            p.graphics = img.getGraphics();
            try {
                GameScreen.getInstance().onResume();
            } finally {
                p.graphics = old;
            }
        }
    }

    @Test
    public void winsARoundFromTheListAndTimeUpRecordsTheResult() throws Exception {
        GameScreen game = GameRun.start();
        GameRun.waitFor(() -> game.menu != null);
        game.saveData.markUnlocked(8);
        game.saveData.setValue(8, 0);
        while (game.menu.selectedIndex != 2) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        while (game.gameList.selectedIndex != 8) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> game.actor instanceof GameStage && ((GameStage) game.actor).state >= 0);
        GameStage g = (GameStage) game.actor;
        while (g.state == 0) GameRun.press(GameRun.FIRE); // the instructions, shown the first time
        GameRun.waitFor(() -> g.state == 3); // after the start banner
        NoteBar b = bar(g);
        GameRun.press(KEY[b.groups[0]]); // level 0: one note, played at once
        assertEquals(1, g.rounds);
        assertTrue(g.score > 0);
        draw();
        g.gauge = 1; // instead of waiting 60 s: time runs out, the "time up" banner, then the result card
        GameRun.waitFor(() -> game.dialog != null);
        assertTrue(g.isActive());
        assertEquals(g.score, game.saveData.getValue(8));
        while (game.dialog != null) GameRun.press(GameRun.FIRE); // the card's pages
        assertEquals(GameScreen.GAMES, game.screen);
    }

    @Test
    public void aSpoiltBarReachingTheBottomLosesTheRound() throws Exception {
        GameStage g = start(menu(), 1, 0);
        NoteBar b = bar(g); // level 1: the first bar has two notes
        GameRun.press(KEY[b.keys[0]]); // starts the cursor and plays the first note
        GameRun.press(KEY[(b.keys[1] + 1) % 4]); // a wrong key spoils the bar
        assertTrue(b.ended);
        b.baseY = 100; // shortens its fall to the bottom
        GameRun.waitFor(() -> g.outcome == 1);
        assertEquals(0, g.rounds);
        assertFalse(g.isActive());
    }

    @Test
    public void rules() throws Exception {
        GameScreen game = menu();
        for (int level = 0; level <= 8; level++) { // every level deals a bar, plays it and draws
            GameStage g = start(game, level, 0);
            NoteBar b = bar(g);
            assertEquals(level, g.computeStars());
            GameRun.press(KEY[b.keys[0]]); // starts the cursor (and wins a one-note bar)
            draw();
            GameRun.waitFor(() -> GameStage.target == null); // the bar missed its next mark: it blinks
            draw();
        }
        // survival: a round won goes on, the first loss (any bar reaching the bottom) ends the game
        GameStage g = start(game, 0, 2);
        GameRun.press(KEY[bar(g).keys[0]]);
        assertEquals(1, g.rounds);
        bar(g).baseY = 110;
        GameRun.waitFor(() -> game.dialog != null);
        assertTrue(g.isActive());
        assertEquals(1, g.rounds);
    }
}
