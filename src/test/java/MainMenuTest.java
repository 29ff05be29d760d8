import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void startsIntoMainMenu() {
        GameScreen game = GameRun.start();
        assertEquals(1, game.screen);
        int before = game.menu.selectedIndex;
        GameRun.press(GameRun.DOWN);
        assertEquals(before + 1, game.menu.selectedIndex);
    }
}
