import static org.junit.Assert.*;

import org.junit.Test;

/** Game 5, MatchGameScreen (Card Memory), played through the Mini-games list and the keys. */
public class CardMemoryTest {
    static final int ID = 5;

    /** Opens game id from the Mini-games list and pages through its instructions. */
    static GameScreen openFromList(int id) {
        GameScreen game = GameRun.start();
        game.saveData.markUnlocked(id);
        while (game.menu.selectedIndex != 2) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        while (game.gameList.selectedIndex != id) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> game.screen == GameScreen.GAME && ((MiniGame) game.actor).state >= 0);
        while (((MiniGame) game.actor).state == 0) GameRun.press(GameRun.FIRE);
        return game;
    }

    /** Starts game id at a level and type from the list's host call, between ticks; waits for its start banner. */
    static void startAt(GameScreen game, int id, int level, int type) {
        GameRun.betweenTicks(() -> game.startGame(id, level, 60, type, 3, 50, GameScreen.GAMES));
        GameRun.waitFor(() -> game.screen == GameScreen.GAME && ((MiniGame) game.actor).state == 1);
    }

    /** Draws the current frame into an image; an exception fails the test (the canvas would swallow it). */
    static void draw(GameScreen game) {
        GameRun.betweenTicks(() -> {
            Painter p = Platform.getScreen();
            javax.microedition.lcdui.Graphics old = p.graphics;
            p.graphics = javax.microedition.lcdui.Image.createImage(176, 220).getGraphics();
            try {
                game.onResume();
            } finally {
                p.graphics = old;
            }
        });
    }

    /** Waits for the cards of the next round, skipping the memorising time with FIRE. */
    static MatchGameScreen deal(GameScreen game, int round) {
        MatchGameScreen m = (MatchGameScreen) game.actor;
        GameRun.waitFor(() -> m.limit == round && m.state == 2 && !m.isHidden);
        draw(game);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> m.state == 3 && !m.isHidden);
        draw(game);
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
        GameScreen game = openFromList(ID);
        int best = game.saveData.getValue(ID);
        MatchGameScreen m = deal(game, 1);
        pick(m, false);
        GameRun.waitFor(() -> m.limit == 2);
        assertEquals(0, m.rounds);
        pick(deal(game, 2), true);
        GameRun.waitFor(() -> m.limit == 3);
        assertEquals(1, m.rounds);
        assertEquals(30, m.score);
        deal(game, 3).gauge = 1; // instead of waiting out the 60-s gauge
        GameRun.waitFor(() -> game.dialog != null); // after the "time up" banner
        assertEquals(Math.max(best, 30), game.saveData.getValue(ID));
        while (game.screen != GameScreen.GAMES) GameRun.press(GameRun.FIRE);
    }

    @Test
    public void everyLevelDealsAndDrawsAndSurvivalEndsOnFirstLoss() {
        GameScreen game = openFromList(ID);
        for (int level = 0; level <= 8; level++) {
            startAt(game, ID, level, 0);
            MatchGameScreen m = deal(game, 1);
            assertEquals(level / 3 + 1, m.cardGrid.length); // pictures to memorise
            assertEquals(new int[] {2, 3, 5}[level % 3], Math.min(m.cardCount, 5)); // cards: 5 or 6 on 2, 5, 8
        }
        startAt(game, ID, 0, 2);
        pick(deal(game, 1), true);
        pick(deal(game, 2), false);
        GameRun.waitFor(() -> game.dialog != null);
        assertEquals(1, game.actor.getX());
        assertEquals(2, game.actor.getY());
    }
}
