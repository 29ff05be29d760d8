import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Game 2, CardScreen (Shape Finder), played through the running game. */
public class ShapeFinderTest {
    /** The game at its main menu (GameRun.start may return before the menu and the save data exist). */
    static GameScreen open() {
        GameScreen game = GameRun.start();
        GameRun.waitFor(() -> game.menu != null);
        return game;
    }

    /** Unlocks game id, opens it from the Mini-games list, pages through its instructions; returns at the first round. */
    static MiniGame play(GameScreen game, int id) {
        game.saveData.markUnlocked(id);
        while (game.menu.selectedIndex != 2) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        for (int i = 0; i < 9 && game.gameList.selectedIndex != id; i++) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> game.screen == GameScreen.GAME && ((MiniGame) game.actor).state >= 0);
        MiniGame g = (MiniGame) game.actor;
        while (g.state == 0) GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> g.limit == 1);
        GameRun.ticks(1);
        return g;
    }

    /**
     * Starts game id at a level through the engine's startGame, called between two ticks (a tick's logic takes a
     * few ms of its 100, so 30 ms after the clock moved the game thread sleeps); returns at its first round.
     */
    static MiniGame start(GameScreen game, int id, int level, int type) {
        GameRun.ticks(1);
        long t = System.currentTimeMillis() + 30;
        GameRun.waitFor(() -> System.currentTimeMillis() > t);
        game.startGame(id, level, 60, type, 3, 50, GameScreen.GAMES);
        MiniGame g = (MiniGame) game.actor;
        GameRun.waitFor(() -> g.limit == 1);
        GameRun.ticks(1);
        return g;
    }

    /** Paints the screen into an image so that an exception fails the test (the canvas swallows them). */
    static void draw(GameScreen game) {
        Painter p = Platform.getScreen();
        synchronized (GameCanvas.instance) {
            Graphics old = p.graphics;
            p.graphics = Image.createImage(176, 220).getGraphics();
            try {
                game.onResume();
            } finally {
                p.graphics = old;
            }
        }
    }

    static Object get(Object o, String field) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Time up ends the game; FIRE on the result card goes back to the list. */
    static void timeUp(GameScreen game, MiniGame g, int id, int best) {
        g.gauge = 1; // instead of waiting 60 s
        GameRun.waitFor(() -> g.menuAction == 1);
        GameRun.waitFor(() -> game.dialog != null);
        assertTrue(g.isActive());
        while (game.screen == GameScreen.GAME) GameRun.press(GameRun.FIRE);
        assertEquals(GameScreen.GAMES, game.screen);
        assertEquals(Math.max(best, g.score), game.saveData.getValue(id));
    }

    @Test
    public void roundLostRoundWonTimeUp() throws Exception {
        GameScreen game = open();
        int best = game.saveData.getValue(2);
        MiniGame g = play(game, 2);
        // level 0: two cards, the cursor on card 1 (RIGHT keeps it there, LEFT moves it to card 0)
        int answer = (Integer) get(g, "answerIndex");
        GameRun.press(answer == 1 ? GameRun.LEFT : GameRun.RIGHT);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> g.limit == 2);
        assertEquals(1, g.outcome);
        assertEquals(0, g.rounds);
        answer = (Integer) get(g, "answerIndex");
        GameRun.press(answer == 1 ? GameRun.RIGHT : GameRun.LEFT);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> g.limit == 3);
        assertEquals(1, g.rounds);
        assertEquals(30, g.score);
        timeUp(game, g, 2, best);
    }

    @Test
    public void everyLevelDealsAndSurvivalEndsOnFirstLoss() throws Exception {
        GameScreen game = open();
        game.saveData.markSeen(2);
        for (int level = 0; level <= 8; level++) {
            MiniGame g = start(game, 2, level, 0);
            assertEquals(level, g.computeStars());
            assertEquals(level < 3 ? 2 : level < 6 ? 3 : level == 6 ? 5 : 6, ((Object[]) get(g, "cards")).length);
            draw(game);
        }
        MiniGame g = start(game, 2, 0, 2);
        if ((Integer) get(g, "answerIndex") == 1) GameRun.press(GameRun.LEFT);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> game.dialog != null);
        assertEquals(0, g.getX());
        assertEquals(1, g.getY());
    }
}
