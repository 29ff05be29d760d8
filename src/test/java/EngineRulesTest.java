/*
 * Runs rule checks against a live game started through GameRun: the key latch, the resource pack's
 * loaders, the text wrapping and field-splitting helpers, and empty text boxes. The loader and
 * wrapping tests stop the game thread first, so that what they read is not changed by a tick. The
 * loader test then streams the pack at /r itself and pumps ResourceManager's queue in a bounded
 * loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The engine's rules: the key latch, the resource pack and its loaders, the text helpers. */
public class EngineRulesTest {

    @Test
    public void keyPressedAndReleasedBetweenTwoTicksIsSeenExactlyOnce() {
        // The store starts empty, so the menu starts on item 1 and not on a state saved by earlier
        // tests.
        GameRun.newStore();
        GameScreen game = GameRun.start();
        assertEquals(1, game.menu.selectedIndex);
        // Both events arrive before any tick runs, so the press must be latched for the selection
        // to move from 1 to 2.
        GameCanvas.instance.keyPressed(GameRun.DOWN);
        GameCanvas.instance.keyReleased(GameRun.DOWN);
        GameRun.ticks(5);
        assertEquals(2, game.menu.selectedIndex);
    }

    /** Loader bytes 0..6 as in GameScreen.onStart, one resource of each. */
    @Test
    public void theGamesLoadersReadEachKindOfResourceBackFromThePack() {
        GameRun.start();
        GameRun.stop(); // the loading below is then the only user of the manager
        ResourceManager pack = ResourceManager.getInstance();
        for (int id : new int[] {67, 75, 125, 1012, 1030}) {
            pack.markLoaded(id);
        }
        pack.streamResources("/r");
        // The game thread is stopped, so the queue is pumped here. The cap of 100 passes keeps a
        // stuck load from hanging the test, and the assertFalse below then fails it.
        for (int i = 0; pack.loading && i < 100; i++) {
            pack.processQueue();
        }
        assertFalse(pack.loading);

        SpriteSet gauge = (SpriteSet) pack.getResource(67);
        assertEquals(SpriteSet.class, gauge.getClass());
        assertEquals(3, gauge.frameCountAt(0));
        // The id of the part image comes from the first frame of the sprite.
        assertImage(ImageSprite.class, 110, 12, gauge.frames[0].frames[0].partIds[0]);
        assertImage(ImageSprite.class, 20, 20, 1030);
        assertArrayEquals(new String[] {"Continue", "New game", "Mini-games", "Colours", "Help", "Exit"},
                ((TextResource) pack.getResource(1012)).lines);
        GridLayer skin = (GridLayer) pack.getResource(49);
        assertEquals(2, skin.animationCount());
        assertEquals(2, skin.frameCountAt(1));
        assertImage(PngImage.class, 8, 6, skin.frames[1].frames[1].partIds[0]);
        // Row 0 of grid 75 is read back as its six stored shorts.
        assertArrayEquals(new short[] {0, 1, 8, 255, 255, 255}, ((TileGrid) pack.getResource(75)).cells[0]);
        SpriteTable chapter = (SpriteTable) pack.getResource(125);
        assertEquals(SpriteTable.class, chapter.getClass());
        assertTrue(chapter.tables.length > 0);
    }

    private static void assertImage(Class<?> type, int width, int height, int id) {
        ImageSprite image = (ImageSprite) ResourceManager.getInstance().getResource(id);
        assertEquals(type, image.getClass());
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    public void wrapTextBreaksAtABarAndWrapsLongTextWithinTheWidth() {
        GameScreen game = GameRun.start();
        GameRun.stop(); // no frame drawn meanwhile changes the current font
        game.setFontSize(0);
        String tail = "Walk through the days of the story, meet the townsfolk and take on their challenges.";
        String[] lines = game.wrapText("Brain Town|" + tail, 100);
        assertEquals("Brain Town", lines[0].trim());
        StringBuilder rest = new StringBuilder();
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i], Platform.getStringWidth(0, lines[i]) <= 100);
            rest.append(lines[i].trim()).append(' ');
        }
        assertTrue(lines.length > 3);
        // Rejoining the trimmed lines with single spaces must give back the tail, so the wrap
        // neither drops nor repeats a word.
        assertEquals(tail, rest.toString().trim());
    }

    @Test
    public void countLinesAndSplitAtReadFieldsAndTheCommaListsOfARecord() {
        GameScreen game = GameRun.start();
        assertEquals(2, game.countLines("NAME: text", ':'));
        assertEquals("NAME", game.splitAt("NAME: text", 0, ':'));
        // The field after ':' keeps its leading space.
        assertEquals(" text", game.splitAt("NAME: text", 1, ':'));
        String record = "3#1,4,2#60#0,2,50#5";
        assertEquals(3, game.countLines(record, 0));
        assertEquals("4", game.splitAt(record, 0, 1));
        // Splitting the whole record on '#' makes field 2 equal to 60.
        assertEquals("60", game.splitAt(record, 2, '#'));
    }

    @Test
    public void textBoxesWithoutTextKeepTheirSmallestSizeAndScrollNowhere() {
        GameRun.start();
        PagedTextBox paged = new PagedTextBox(0, 0, 176, 74);
        paged.layoutText(null, 5, 0);
        // With no text, the value at index 3 stays 74, the height the box was built with.
        assertEquals(74, paged.getBounds(3));
        ScrollingTextBox scrolling = new ScrollingTextBox(0, 0, 176, 40, true);
        scrolling.scrollToTop();
        // With no text there is nothing to scroll, so the thumb stays at offset 0.
        assertEquals(0, scrolling.thumbOffset);
    }
}
