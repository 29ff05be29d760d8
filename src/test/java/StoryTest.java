import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The story (src/pack/story.txt): played with keys, saved and continued, paused; its conditions and challenges. */
public class StoryTest {
    GameScreen g;

    /** Main menu item 0 (Continue) or 1 (New game), chosen with the keys; returns once the chapter is built. */
    void open(int item) {
        GameRun.chooseInMenu(g, item);
        // The chapter counts as built once it is the entry of chapters at chapterIndex.
        GameRun.waitFor(() -> g.screen == GameScreen.STORY && g.chapter != null && g.chapter == g.chapters[g.chapterIndex]);
    }

    int step() {
        // The opcode of the current screen in the running scene.
        ScreenSequence s = g.chapter.get(g.chapter.currentIndex);
        return s.getScreen(s.currentIndex).getOpcode();
    }

    /** Presses what the player would: right soft closes a badge (op 9), FIRE the rest (and passes time when idle). */
    void playUntil(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            // currentIndex -1 means no scene runs, so step() is only read while one does.
            GameRun.press(g.screen == GameScreen.STORY && g.chapter.currentIndex != -1 && step() == 9 ? GameRun.RIGHT_SOFT : GameRun.FIRE);
        }
    }

    /** Plays the popup's game. To shorten it the result is set in the game's own state instead of playing rounds. */
    void play(boolean pass, int score) {
        GameRun.press(GameRun.FIRE);
        GameRun.waitFor(() -> g.screen == GameScreen.GAME);
        GameRun.ticks(2);
        Object a = g.actor;
        if (a instanceof MiniGame) {
            // FIRE on every poll pages through instructions and banner until the round plays.
            GameRun.waitFor(() -> { GameRun.press(GameRun.FIRE); return ((MiniGame) a).state == 3; });
            // Set between ticks so the game loop sees the lowered gauge on its next tick.
            GameRun.betweenTicks(() -> ((MiniGame) a).gauge = 1); // the time runs out
        } else { // PatternGame: three rounds played, all or none won, then over
            // A pass counts all 3 rounds as won, a fail counts none, with the given score.
            Object[][] fields = {{"rounds", 3}, {"successes", pass ? 3 : 0}, {"score", score}, {"finished", true}};
            GameRun.betweenTicks(() -> {
                for (Object[] f : fields) GameRun.set(a, (String) f[0], f[1]);
            });
        }
        GameRun.waitFor(() -> g.dialog != null);
        while (g.screen != GameScreen.STORY) GameRun.press(GameRun.FIRE); // the result card's pages
    }

    /** Chapter, objective, money, calendar, variable, journal, then the items and the calendar rows. */
    String state() {
        // Everything a save restores, joined into one string so a restart can be compared whole.
        String s = g.chapterIndex + " " + g.textIndex + " " + g.money + " " + g.turn + " " + g.hour + " " + g.variables[0] + " " + g.journal.checked[0];
        for (Object e : g.entries) s += Arrays.toString((byte[]) e);
        for (Object d : g.saves) s += Arrays.toString((byte[]) d);
        return s;
    }

    /**
     * Runs one condition given as script shorts, e.g. cond(5, 1).
     */
    static boolean cond(int... s) {
        short[] script = new short[s.length];
        for (int i = 0; i < s.length; i++) script[i] = (short) s[i];
        return new ConditionChecker(script, null).check();
    }

    @Test
    public void newGameThroughBothChaptersToTheEnding() {
        g = GameRun.start();
        open(1);
        playUntil(() -> g.active); // letter, objective, then time passes to day 2, noon
        assertTrue(g.notesRead[0] && g.journal.checked[0]);
        assertEquals(1, g.turn);
        assertEquals(2, g.hour);
        play(true, 120);
        playUntil(() -> g.active); // reward, badge, practice offer
        assertTrue(g.badges[0]);
        assertEquals("7#0", g.message);
        play(false, 0);
        playUntil(() -> g.chapterIndex == 1);
        assertEquals(3, g.textIndex);
        String met = "";
        while (true) { // the townsfolk's games on the way, each played through the host
            playUntil(() -> g.active || g.screen == GameScreen.JOURNAL);
            if (!g.active) break;
            met += g.message.charAt(0);
            play(false, 0);
        }
        // The first character of each popup message, in the order the games came up.
        assertEquals("5214368", met);
        assertTrue(g.done && g.journal.open && g.notesRead[1] && g.notesRead[9]);
        assertEquals(9, g.journal.selectedIndex);
        GameRun.press(GameRun.FIRE);
        assertEquals(GameScreen.MENU, g.screen);
        // Finishing the story unlocks every game id 0..8.
        for (int id = 0; id < 9; id++) assertEquals(1, g.saveData.getUnlocked(id)); // all in the Mini-games list
    }

    @Test
    public void continueLoadsTheSaveOfTheLastFinishedScene() {
        g = GameRun.start();
        open(1);
        playUntil(() -> g.active);
        play(true, 120);
        // The save is made when scene 4 finishes, so this state is the one Continue must bring
        // back.
        playUntil(() -> g.chapter.currentIndex == 5); // the save was made when the scene before it finished
        String state = state();
        // A second start reads the store again, as after a restart.
        g = GameRun.start();
        open(0);
        // Continue builds the chapter first; the scene starts after that.
        GameRun.waitFor(() -> g.chapter.currentIndex != -1);
        assertEquals(5, g.chapter.currentIndex);
        assertEquals(state, state());
    }

    @Test
    public void pauseResumesTheSceneOrLeavesToTheMainMenu() {
        g = GameRun.start();
        open(1);
        GameRun.waitFor(() -> g.chapter.currentIndex == 0 && step() == 0);
        GameRun.press(GameRun.FIRE); // the first dialogue line is read
        GameRun.press(GameRun.RIGHT_SOFT);
        assertEquals(GameScreen.PAUSE, g.screen);
        GameRun.press(GameRun.FIRE); // Resume
        assertEquals(GameScreen.STORY, g.screen);
        assertEquals(0, g.chapter.currentIndex);
        GameRun.press(GameRun.FIRE);
        // Pausing kept the dialogue's place: the second FIRE shows its third line.
        assertEquals(0, step()); // still the dialogue: its third line
        GameRun.press(GameRun.FIRE);
        assertEquals(5, step()); // then the letter
        GameRun.press(GameRun.RIGHT_SOFT);
        GameRun.press(GameRun.DOWN);
        // The first FIRE picks Main menu, the second answers "Are you sure?".
        GameRun.press(GameRun.FIRE, 2); // Main menu, "Are you sure?"
        assertEquals(GameScreen.MENU, g.screen);
    }

    @Test
    public void conditionsChallengeBranchesAndTheRecordTitle() {
        g = GameRun.start();
        open(1);
        // At the start of a new game none of these conditions hold.
        assertFalse(cond(0, 0) || cond(3) || cond(6, 1, 0)); // nothing played, held or earned yet
        playUntil(() -> g.variables[0] == 1 && g.chapter.currentIndex == -1);
        GameRun.ticks(5);
        // Five ticks with no scene running show the first scene does not fire again.
        assertEquals(-1, g.chapter.currentIndex); // the first scene set its variable and does not fire again
        assertTrue(cond(2, 0, 0, 1) && !cond(2, 0, 0, 0) && !cond(4));
        assertEquals("0#0,0#60#0,3,50#4", g.title); // record 0 with the levels of channels 0 and 2
        playUntil(() -> g.active);
        assertTrue(cond(4));
        play(false, 0);
        GameRun.waitFor(() -> g.chapter.currentIndex != -1);
        assertEquals(3, g.chapter.currentIndex); // failed: the retry scene
        assertTrue(cond(0, 0) && cond(5, 1) && !cond(5, 0) && !cond(1, 0, 1, 0));
        // Set between ticks so the retry scene's title is built from the new level.
        GameRun.betweenTicks(() -> g.channelLevels[2] = 3); // a level of channel 2 won before: the retry's title shows it
        playUntil(() -> g.active);
        assertEquals("0#0,3#60#0,3,50#4", g.message);
        play(true, 120);
        GameRun.waitFor(() -> g.chapter.currentIndex != -1);
        assertEquals(2, g.chapter.currentIndex); // passed: the reward scene
        assertTrue(cond(5, 0) && !cond(5, 1) && cond(3) && cond(6, 1, 9) && !cond(6, 2, 10) && !cond(1, 0, 1, 120));
        assertEquals(1, g.channelLevels[0]);
        assertEquals(4, g.channelLevels[2]);
        playUntil(() -> g.chapter.currentIndex == 4); // score 120 > 99: the remark scene takes the score
        // After the remark scene, score slot 0 holds -1.
        assertEquals(-1, g.scores[0]);
    }
}
