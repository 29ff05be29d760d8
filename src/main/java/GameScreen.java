import java.util.Vector;

/**
 * The engine: one tick of input, logic and repaint every 100 ms, the screens (loading, main
 * menu, help, dialogs), the text, box and bar helpers, and the game state the story and the
 * save read and write.
 */
public final class GameScreen extends InputHandler implements TableConstants {

    private static GameScreen instance;

    // texts of the engine (text resources)
    private static final int TEXT_MENU = 1012;
    private static final int TEXT_KEYS = 1013;
    private static final int TEXT_BANNERS = 1014;
    private static final int TEXT_UI = 1015;
    // lines of TEXT_UI
    private static final int UI_SURE = 0;
    private static final int UI_VERSION = 1;
    private static final int UI_HELP = 2;
    private static final int UI_LOADING = 3;
    private static final int UI_TITLE = 4;

    /** Resources the engine keeps resident: the skin, the HUD fonts, its texts. */
    private static final int[] UI_RESOURCES = {49, 1012, 1013, 1014, 1015};

    // screens
    private static final int LOADING = 0;
    private static final int MENU = 1;

    // main menu items
    private static final int CONTINUE = 0;
    private static final int NEW_GAME = 1;
    private static final int MINI_GAMES = 2;
    private static final int COLOURS = 3;
    private static final int HELP = 4;
    private static final int EXIT = 5;

    public ResourceManager resourceManager;
    public String stageId;
    public int tickMillis = 100;
    public boolean debugMode;
    public boolean flagTwo;
    public boolean busy;
    public int scrollIndex;

    // story state (read and written by ScriptRunner, ConditionChecker and SaveData)
    public int lives;
    public SceneStack[] levelPanels = new SceneStack[2];
    public byte[] buffer = new byte[16];
    public byte[] flags = new byte[9];
    public byte[] counts = new byte[9];
    public int level;
    public boolean[] toggles = new boolean[1];
    public int turn;
    public int cursorX;
    public int cursorY;
    public int hour;
    public int money;
    public int category;
    public int difficulty;
    public boolean[] checked = new boolean[16];
    public boolean[] marked = new boolean[9];
    public int unlockedCount;
    public boolean[] owned = new boolean[1];
    public String title;
    public byte textIndex;
    public boolean[] used = new boolean[9];
    public short[] shorts = new short[9];
    public short[] widths = new short[1];
    public Vector entries = new Vector();
    public Vector saves = new Vector();
    public Vector[] columns = {new Vector()};
    public SelectableTextList stage;
    public PagedTextBox infoBox;
    public ScrollingTextBox panel;
    public String[] labels;
    public boolean ready;
    public boolean done;
    public boolean finished;
    public boolean active;
    public int mode;
    public String message;
    public int index;
    public int scrollX;

    private volatile int latch;
    private int keys;
    private int font;
    private int streak;
    int scheme;
    int screen;
    private int afterLoading;
    SaveData saveData;
    SelectableTextList menu;
    PagedTextBox dialog;
    private int dialogFor;
    int clock;

    public GameScreen() {
        instance = this;
    }

    public static final GameScreen getInstance() {
        return instance;
    }

    public static final int screenWidth() {
        return Platform.getScreenWidth();
    }

    public static final int screenHeight() {
        return Platform.getScreenHeight();
    }

    // ------------------------------------------------------------------ lifecycle

    public final void onStart() {
        Platform.allocateFonts(3);
        Platform.setFont(0, 0, 0, 8);
        Platform.setFont(1, 0, 1, 8);
        Platform.setFont(2, 0, 1, 16);
        FontBank.fontCount = 3;
        resourceManager = ResourceManager.getInstance();
        resourceManager.loaders = new Scene[] {new SpriteSet(), new ImageSprite(), new TextResource(),
                new PngImage(), new GridLayer(), new SpriteTable(), new TileGrid()};
        ByteTextUtil.loadDataFiles();
        stageId = FileNames.names[0].toLowerCase();
        resourceManager.loadDefaultIndex();
        resourceManager.sequential = true;
        load(MENU);
    }

    /** One tick: input, logic, repaint, then sleep out the rest of the tick. */
    public final void onReset() {
        long start = Platform.currentTimeMillis();
        synchronized (this) {
            keys = latch;
            latch = 0;
        }
        clock++;
        switch (screen) {
        case LOADING:
            updateLoading();
            break;
        case MENU:
            updateMenu();
            break;
        }
        Platform.updateDisplay();
        Platform.sleep(tickMillis - (int) (Platform.currentTimeMillis() - start));
    }

    /** Draws the frame (the canvas paint). */
    public final void onResume() {
        Painter g = Platform.getScreen();
        g.resetClip();
        switch (screen) {
        case LOADING:
            drawLoading(g);
            break;
        case MENU:
            drawMenu(g);
            break;
        }
        if (dialog != null) {
            dialog.draw(g, true, clock);
            drawBar(g, 0x003464, dialogFor == EXIT ? 3 : 1, dialogFor == EXIT ? 4 : 2);
        }
    }

    public final void onPause() {
    }

    public final void onStop() {
    }

    public final synchronized void onKeyPressed(int key) {
        if (key >= 0) {
            latch |= 1 << key;
        }
    }

    public final void onKeyReleased(int key) {
    }

    /** True when the key of the mask was pressed since the last tick. */
    public final boolean isKeyDown(int mask) {
        return (keys & mask) != 0;
    }

    // ------------------------------------------------------------------ loading

    /** Streams every marked resource plus the engine's own, then opens the given screen. */
    private void load(int next) {
        for (int i = 0; i < UI_RESOURCES.length; i++) {
            resourceManager.markLoaded(UI_RESOURCES[i]);
        }
        resourceManager.streamResources("/r");
        afterLoading = next;
        screen = LOADING;
    }

    private void updateLoading() {
        resourceManager.processQueue();
        if (resourceManager.loading) {
            return;
        }
        screen = afterLoading;
        if (saveData == null) {
            saveData = new SaveData();
            scheme = saveData.getFlags();
            ((GridLayer) resourceManager.getResource(49)).updateTiles(scheme);
        }
        if (screen == MENU) {
            openMenu();
        }
    }

    private void drawLoading(Painter g) {
        int w = screenWidth(), h = screenHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int total = resourceManager.loadCount + resourceManager.pendingCount;
        int fill = total > 0 ? (w - 40) * resourceManager.progress / total : 0;
        g.setColor(0xFFFFFF);
        g.drawRect(20, h / 2, w - 40, 8);
        g.fillRect(20, h / 2, fill, 8);
    }

    // ------------------------------------------------------------------ main menu

    private void openMenu() {
        String[] items = text(TEXT_MENU);
        menu = new SelectableTextList(70, 6 * 18, 18, -1, 0x000000, 0xFFFFFF, items.length);
        for (int i = 0; i < items.length; i++) {
            menu.addItem(items[i], i != CONTINUE || saveData.getDone() != 0);
        }
        menu.selectedIndex = menu.checked[CONTINUE] ? CONTINUE : NEW_GAME;
    }

    private void updateMenu() {
        if (dialog != null) {
            updateDialog();
        } else if (isKeyDown(131072)) {
            menu.selectPrevious();
        } else if (isKeyDown(262144)) {
            menu.selectNext();
        } else if (isKeyDown(65536) || isKeyDown(16384)) {
            choose(menu.selectedIndex);
        }
    }

    private void choose(int item) {
        switch (item) {
        case COLOURS:
            scheme = (scheme + 1) % colorPairs.length;
            saveData.setFlags((byte) scheme);
            ((GridLayer) resourceManager.getResource(49)).updateTiles(scheme);
            break;
        case HELP:
            openDialog(HELP, new PagedTextBox(0, 0, screenWidth(), screenHeight() - 16),
                    text(TEXT_UI)[UI_HELP] + "|" + text(TEXT_UI)[UI_VERSION] + Platform.getAppVersion());
            break;
        case EXIT:
            openDialog(EXIT, new PagedTextBox(0, screenHeight() - 16 - 74, screenWidth(), 74), text(TEXT_UI)[UI_SURE]);
            break;
        }
    }

    private void drawMenu(Painter g) {
        int w = screenWidth();
        drawBase(g);
        setFontSize(2);
        g.setColor(0xFFFFFF);
        drawText(text(TEXT_UI)[UI_TITLE], w >> 1, 24, 17);
        drawBox(g, 20, 60, w - 40, 6 * 18 + 20);
        menu.drawItems(g, w >> 1, 17);
        drawBar(g, 0x003464, 1, -1);
    }

    // ------------------------------------------------------------------ dialogs

    private void openDialog(int item, PagedTextBox box, String s) {
        setTextBox(box);
        box.paginate(s, 5, 0);
        dialog = box;
        dialogFor = item;
    }

    /** FIRE pages on and, on the last page, confirms; the right soft key closes. */
    private void updateDialog() {
        if (isKeyDown(65536) || isKeyDown(16384)) {
            if (!dialog.isLastPage()) {
                dialog.nextPage();
                return;
            }
            dialog = null;
            if (dialogFor == EXIT) {
                Platform.clearCaches();
            }
        } else if (isKeyDown(32768) || isKeyDown(8192)) {
            dialog = null;
        }
    }

    // ------------------------------------------------------------------ text helpers

    private String[] text(int id) {
        return ((TextResource) resourceManager.getResource(id)).lines;
    }

    /** Selects the current font, a Platform.fonts index. */
    public final void setFontSize(int f) {
        font = f;
    }

    public final int fontHeight() {
        return Platform.getFontHeight(font);
    }

    /** Wraps the text to the pixel width in the current font; '|' breaks a line. */
    public final String[] wrapText(String s, int width) {
        return ByteTextUtil.wrapText(s, width, font);
    }

    /** Draws in the current font with the painter's colour; anchors as ByteTextUtil.drawString. */
    public final void drawText(String s, int x, int y, int anchor) {
        ByteTextUtil.drawString(font, s, x, y, anchor);
    }

    /** Number of fields of s separated by sep. */
    public final int countLines(String s, char sep) {
        int n = 1;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, i + 1)) {
            n++;
        }
        return n;
    }

    /** Field n of s separated by sep. */
    public final String splitAt(String s, int n, char sep) {
        int start = 0;
        for (; n > 0; n--) {
            start = s.indexOf(sep, start) + 1;
        }
        int end = s.indexOf(sep, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    /** Number of items of comma list number list of a '#' record (list 0 is field 1). */
    public final int countLines(String record, int list) {
        return countLines(splitAt(record, list + 1, '#'), ',');
    }

    /** Item number item of comma list number list of a '#' record. */
    public final String splitAt(String record, int list, int item) {
        return splitAt(splitAt(record, list + 1, '#'), item, ',');
    }

    // ------------------------------------------------------------------ drawing helpers

    /** Framed box in the colours of the current scheme. */
    public final void drawBox(Painter g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth(), screenHeight());
        g.setColor(colorPairs[scheme][0]);
        g.fillRect(x, y, w, h);
        g.setColor(colorPairs[scheme][1]);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xFFF4E0);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }

    /** The bottom soft-key bar with its left and right captions (-1 = none). */
    public final void drawBar(Painter g, int rgb, int left, int right) {
        int w = screenWidth(), y = screenHeight() - 16;
        g.setClip(0, 0, w, screenHeight());
        g.setColor(rgb);
        g.fillRect(0, y, w, 16);
        g.setColor(0xFFFFFF);
        setFontSize(0);
        if (left >= 0) {
            drawText(text(TEXT_KEYS)[left], 2, y + 8, 2);
        }
        if (right >= 0) {
            drawText(text(TEXT_KEYS)[right], w - 2, y + 8, 10);
        }
    }

    /** Banner 0 start, 1 time up, 2 easier, 3 again, centred. */
    public final void drawSlideText(Painter g, int x, int y, int id, int ticks) {
        setFontSize(2);
        g.setColor(ticks % 4 < 2 ? 0x000000 : colorPairs[scheme][0]);
        drawText(text(TEXT_BANNERS)[id], x, y, 3);
    }

    /** Ticks a banner stays up. */
    public final int getDelay(int id) {
        return 15;
    }

    /** Gives a text box the margins of the skin: the "more" arrow sits in the right margin. */
    public final void setTextBox(PagedTextBox box) {
        box.setMargins(5, 5, 10, 10 + resourceManager.getResourceValue(49, 1, 0, 2));
    }

    /** Blinking "press FIRE" hint, centred at y. */
    public final void drawWaitHint(Painter g, int y, int ticks) {
        if (ticks % 8 < 5) {
            setFontSize(0);
            g.setColor(0xFFFFFF);
            drawText(text(1041)[0], screenWidth() >> 1, y, 17);
        }
    }

    /** Background behind screens and mini-games. */
    public final void drawBase(Painter g) {
        g.setClip(0, 0, screenWidth(), screenHeight());
        g.setColor(colorPairs[scheme][0]);
        g.fillRect(0, 0, screenWidth(), screenHeight());
    }

    /** A bevelled grid line (light and shadow colour) with the joint sprite at its start. */
    public final void drawGridLine(Painter g, int x, int y, int length, boolean horizontal, int light, int shadow, int joint) {
        g.setColor(light);
        g.drawLine(x, y, horizontal ? x + length : x, horizontal ? y : y + length);
        g.setColor(shadow);
        g.drawLine(horizontal ? x : x + 1, horizontal ? y + 1 : y, horizontal ? x + length : x + 1, horizontal ? y + 1 : y + length);
        resourceManager.drawResource(g, joint, 0, 0, x, y);
    }

    /** Tiles frame 0 of a sprite animation down a column. */
    public final void drawVerticalStrip(Painter g, int res, int anim, int x, int y, int length) {
        int step = Math.max(1, resourceManager.getResourceValue(res, anim, 0, 3));
        for (int i = 0; i < length; i += step) {
            g.setClip(x, y, screenWidth(), length);
            resourceManager.drawResource(g, res, anim, 0, x, y + i);
        }
        g.resetClip();
    }

    /** Tiles frame 0 of a sprite animation along a row. */
    public final void drawHorizontalStrip(Painter g, int res, int anim, int x, int y, int length) {
        int step = Math.max(1, resourceManager.getResourceValue(res, anim, 0, 2));
        for (int i = 0; i < length; i += step) {
            g.setClip(x, y, length, screenHeight());
            resourceManager.drawResource(g, res, anim, 0, x + i, y);
        }
        g.resetClip();
    }

    // ------------------------------------------------------------------ mini-game services

    /** Combo streak: a win adds one and returns it. */
    public final int nextId() {
        return ++streak;
    }

    /** A loss ends the streak. */
    public final void nextAltId() {
        streak = 0;
    }

    // ------------------------------------------------------------------ story services

    public final void resetState() {
    }

    public final void showMenu() {
    }

    public final void placeCursor(int day, int slot, int ticks) {
    }

    public final void clearCell(int day, int slot, int v) {
        ((byte[]) saves.elementAt(day))[slot] = (byte) v;
    }
}
