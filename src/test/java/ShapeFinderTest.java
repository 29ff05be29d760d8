import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Game 2, CardScreen (Shape Finder), played through the running game. */
public class ShapeFinderTest {
    /** Waits for the first round of game g (just opened or started) and one tick into it. */
    static MiniGame firstRound(MiniGame g) {
        // roundsPlayed becomes 1 when the first round is dealt; the extra tick lets it settle
        // before keys.
        GameRun.waitFor(() -> g.roundsPlayed == 1);
        GameRun.ticks(1);
        return g;
    }

    /** Time up ends the game; FIRE on the result card goes back to the list. */
    static void timeUp(GameScreen game, MiniGame g, int id, int best) {
        g.gauge = 1; // instead of waiting 60 s
        GameRun.waitFor(() -> g.menuAction == 1);
        GameRun.waitFor(() -> game.dialog != null);
        assertTrue(g.isGameOver());
        while (game.screen == GameScreen.GAME) GameRun.press(GameRun.FIRE);
        assertEquals(GameScreen.GAMES, game.screen);
        assertEquals(Math.max(best, g.score), game.saveData.getValue(id));
    }

    @Test
    public void roundLostRoundWonTimeUp() {
        GameScreen game = GameRun.openFromList(2);
        int best = game.saveData.getValue(2);
        MiniGame g = firstRound((MiniGame) game.actor);
        // level 0: two cards, the cursor on card 1 (RIGHT keeps it there, LEFT moves it to card 0)
        int answer = GameRun.field(g, "answerIndex");
        // Lands on the wrong card: answer 1 → LEFT to card 0; answer 0 → RIGHT stays on card 1.
        GameRun.press(answer == 1 ? GameRun.LEFT : GameRun.RIGHT);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> g.roundsPlayed == 2);
        assertEquals(1, g.outcome);
        assertEquals(0, g.roundsWon);
        answer = GameRun.field(g, "answerIndex");
        // The opposite move lands on the right card.
        GameRun.press(answer == 1 ? GameRun.RIGHT : GameRun.LEFT);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> g.roundsPlayed == 3);
        assertEquals(1, g.roundsWon);
        assertEquals(30, g.score);
        timeUp(game, g, 2, best);
    }

    /** A card of these parts turned this way, drawn alone in a 32x32 image. */
    static int[] pixels(int[] cells, int rotation) {
        Image image = Image.createImage(32, 32);
        Painter p = new Painter();
        p.graphics = image.getGraphics();
        Piece copy = new Piece(cells, rotation);
        // Every call uses the same position, so two images differ only by parts and rotation.
        copy.posY = 30;
        copy.draw(p);
        int[] rgb = new int[32 * 32];
        image.getRGB(rgb, 0, 32, 0, 0, 32, 32);
        return rgb;
    }

    @Test
    public void everyLevelDealsAndSurvivalEndsOnFirstLoss() {
        GameScreen game = GameRun.start();
        game.saveData.markSeen(2);
        for (int level = 0; level <= 8; level++) {
            MiniGame g = firstRound(GameRun.startAt(game, 2, level, 0));
            assertEquals(level, g.getLevel());
            Object[] cards = GameRun.field(g, "cards");
            // Levels 0-2 deal 2 cards, 3-5 deal 3, level 6 deals 5, levels 7-8 deal 6.
            assertEquals(level < 3 ? 2 : level < 6 ? 3 : level == 6 ? 5 : 6, cards.length);
            GameRun.draw(game);
            for (int round = 0; level >= 6 && round < 40; round++) { // turned cards: only the right one looks like it
                // Dealt and checked between ticks so the loop cannot deal again mid-check.
                GameRun.betweenTicks(() -> {
                    g.dealRound();
                    Piece[] dealt = GameRun.field(g, "cards");
                    int answer = GameRun.field(g, "answerIndex");
                    for (int i = 0; i < dealt.length; i++) {
                        for (int r = 0; r < 4; r++) { // the right parts turned any way
                            boolean same = Arrays.equals(pixels(dealt[answer].cells, r), pixels(dealt[i].cells, dealt[i].rotation));
                            // The right card must match its own parts at its drawn rotation; no
                            // card that is not the answer may match the answer's parts at any of
                            // the 4 rotations.
                            assertTrue(i == answer ? same || r != dealt[i].rotation : !same);
                        }
                    }
                });
            }
        }
        MiniGame g = firstRound(GameRun.startAt(game, 2, 0, 2));
        // Moves onto card 0 only when the answer is 1, so FIRE always loses; in survival that one
        // loss ends the game.
        if ((int) GameRun.field(g, "answerIndex") == 1) GameRun.press(GameRun.LEFT);
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> game.dialog != null);
        assertEquals(0, g.getRoundsWon());
        assertEquals(1, g.getRoundsPlayed());
    }
}
