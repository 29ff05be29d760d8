/*
 * Drives the main menu through the running game, sending key presses with GameRun and reading back
 * GameScreen's screen, menu, dialog, colour scheme and save data. Tests that need an empty save
 * call GameRun.newStore before launching or starting.
 */
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.jar.Manifest;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu through the running game: keys in, the game's state read back. */
public class MainMenuTest {

    @Test
    public void startsThroughLoadingBarIntoMenuWhereUpDownSkipHiddenContinue() {
        GameRun.newStore();
        GameScreen game = GameRun.launch();
        // Screen 0 with a loading resource manager is the loading bar; waiting for it first shows
        // the menu (screen 1) comes only after it.
        GameRun.waitFor(() -> game.screen == 0 && game.resourceManager != null && game.resourceManager.loading);
        GameRun.waitFor(() -> game.screen == 1);
        GameRun.ticks(1);
        assertArrayEquals(new String[] {"Continue", "New game", "Mini-games", "Colours", "Help", "Exit"}, game.menu.texts);
        assertFalse("no save: Continue hidden", game.menu.checked[0]);
        assertEquals(1, game.menu.selectedIndex);
        // From item 1, four DOWN presses reach 5 (Exit); a fifth wraps to 1, passing over the
        // hidden Continue at 0, and UP from 1 wraps back to 5.
        GameRun.press(GameRun.DOWN, 4);
        assertEquals(5, game.menu.selectedIndex);
        GameRun.press(GameRun.DOWN);
        assertEquals(1, game.menu.selectedIndex);
        GameRun.press(GameRun.UP);
        assertEquals(5, game.menu.selectedIndex);
    }

    @Test
    public void helpEndsWithTheManifestVersionAndCloses() throws Exception {
        // The expected text comes from the packaged manifest, so the test keeps up with any
        // version number.
        String version = new Manifest(new FileInputStream(GameRun.MANIFEST))
                .getMainAttributes().getValue("MIDlet-Version");
        GameScreen game = GameRun.start();
        GameRun.chooseInMenu(game, 4);
        String[] lines = GameRun.field(game.dialog, "lines");
        assertEquals("Version " + version, lines[lines.length - 1].trim());
        GameRun.press(GameRun.RIGHT_SOFT);
        assertNull(game.dialog);
        GameRun.chooseInMenu(game, 4);
        // Bounded by the line count, so a dialog that never closes fails the assertion below
        // instead of looping forever.
        for (int i = 0; game.dialog != null && i < lines.length; i++) {
            GameRun.press(GameRun.FIRE); // pages on, the last page closes
        }
        assertNull(game.dialog);
        assertEquals(1, game.screen);
    }

    @Test
    public void coloursChangeTheSchemeAtOnceAndSurviveARestart() {
        GameRun.newStore();
        GameScreen game = GameRun.start();
        assertEquals(0, game.scheme);
        // Each pick of Colours steps the scheme 0, 1, 2 and back to 0, so four picks from 0 end on
        // 1, stored at once in the save flags.
        for (int scheme : new int[] {1, 2, 0, 1}) {
            GameRun.chooseInMenu(game, 3);
            assertEquals(scheme, game.scheme);
            assertEquals(scheme, game.saveData.getFlags());
        }
        // A restart without a new store must bring scheme 1 back from the saved flags.
        assertEquals(1, GameRun.start().scheme);
    }

    @Test
    public void exitAsksThenNoKeepsTheMenuAndYesEndsTheMidlet() {
        GameScreen game = GameRun.start();
        GameRun.chooseInMenu(game, 5);
        assertEquals("Are you sure?", ((String[]) GameRun.field(game.dialog, "lines"))[0]);
        // Right soft answers No.
        GameRun.press(GameRun.RIGHT_SOFT);
        assertNull(game.dialog);
        assertEquals(1, game.screen);
        MIDlet midlet = PlatformMIDlet.midlet;
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        GameRun.chooseInMenu(game, 5);
        // FIRE (Yes) goes straight to the canvas; the stopped game thread, not a screen change,
        // shows the answer took effect.
        GameCanvas.instance.keyPressed(GameRun.FIRE);
        GameRun.waitFor(() -> GameRun.gameThread() == null);
        assertNull("destroyed", MIDletBridge.getMIDletContext(midlet));
    }
}
