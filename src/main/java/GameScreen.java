import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The engine: one tick of input, logic and repaint every 100 ms, the screens (loading, main
 * menu, help, dialogs), the text, box and bar helpers, and the game state the story and the
 * save read and write.
 */
public final class GameScreen extends InputHandler implements TableConstants {

    /**
     * Set by the constructor, so getInstance returns the last GameScreen built, and null before
     * any.
     */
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
    private static final int UI_TITLE = 3;
    private static final int UI_SCORE = 4;
    private static final int UI_WON = 5;
    private static final int UI_OF = 6;
    private static final int UI_PASSED = 7;
    private static final int UI_FAILED = 8;
    private static final int UI_BEST = 9;
    private static final int UI_NO_ITEMS = 10;
    private static final int UI_GAMES = 11;
    private static final int TEXT_GAMES = 1016;
    private static final int TEXT_ITEMS = 1017;
    private static final int TEXT_PAUSE = 1018;
    private static final int TEXT_SPEAKERS = 1019;
    private static final int TEXT_NOTES = 1020;
    private static final int TEXT_RECORDS = 913;
    // lines of TEXT_UI for the story
    private static final int UI_DAY = 12;
    private static final int UI_LEVEL = 13;
    private static final int UI_TIME = 14;
    private static final int UI_JOURNAL = 15;
    /** The chapters: SpriteTable resources of ScreenSequences. */
    private static final int[] CHAPTER_TABLES = {125, 126};
    /** Resources of the story screen: map, badges, portraits, objectives, records, names, notes. */
    private static final int[] STORY_RESOURCES = {32, 46, 47, 53, 912, 913, 1019, 1020};
    /** Icon images of the mini-games 0..8. */
    private static final int ICONS = 1030;

    /** Resources the engine keeps resident: the skin, its texts, the game icons. */
    private static final int[] UI_RESOURCES = {49, 1012, 1013, 1014, 1015, 1016, 1017, 1018,
            1030, 1031, 1032, 1033, 1034, 1035, 1036, 1037, 1038};

    // screens
    static final int LOADING = 0;
    static final int MENU = 1;
    static final int STORY = 2;
    static final int GAME = 3;
    static final int GAMES = 4;
    static final int PAUSE = 5;
    static final int ITEMS = 6;
    static final int JOURNAL = 7;

    // main menu items
    private static final int CONTINUE = 0;
    private static final int NEW_GAME = 1;
    private static final int MINI_GAMES = 2;
    private static final int COLOURS = 3;
    private static final int HELP = 4;
    private static final int EXIT = 5;
    // pause menu items
    private static final int RESUME = 0;
    /** A dialog of the pause menu ("Are you sure?"). */
    private static final int LEAVE = 6;
    /** A dialog showing the result card. */
    private static final int RESULT = 7;

    /** Seconds, rounds to play and percent to win for a game played from the Mini-games list. */
    private static final int[] PRACTICE = {60, 3, 50};

    public ResourceManager resourceManager;
    public String stageId;
    public int tickMillis = 100;
    public boolean debugMode;
    public boolean flagTwo;
    public boolean busy;
    public int scrollIndex;

    // story state (read and written by ScriptRunner, ConditionChecker and SaveData; sized by newStory)
    public int chapterIndex;
    public SceneStack[] chapters;
    public byte[] variables;
    public byte[] practiceLevels;
    public byte[] channelLevels;
    public int level;
    public boolean[] toggles;
    public int turn;
    public int targetDay;
    public int targetSlot;
    public int hour;
    public int money;
    public int category;
    public int mapLocation;
    public boolean[] notesRead;
    public boolean[] badges;
    public int unlockedCount;
    public boolean[] owned;
    public String title;
    public byte textIndex;
    public boolean[] played;
    public short[] scores;
    public short[] widths;
    public Vector entries = new Vector();
    public Vector saves = new Vector();
    public Vector[] columns = {new Vector()};
    public SelectableTextList journal;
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

    /**
     * Key bits gathered by onKeyPressed between ticks. onTick swaps them into keys once, so a
     * press that comes and goes within one tick still counts for exactly one tick.
     */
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
    int dialogFor;
    int clock;
    Actor actor;
    int gameId;
    private int gameFrom;
    private int[] params;
    SelectableTextList pauseMenu;
    private int pauseFrom;
    RingIndex items;
    MultiImageSprite gameList;
    /** The chapter the story drives (chapters[chapterIndex] once built), and whether a save is being continued. */
    SceneStack chapter;
    private boolean continuing;
    private int cursorTicks;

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
        // Three font slots that setFontSize indexes: 0 small plain, 1 small bold, 2 large bold.
        // FontBank.fontCount must match the count allocated here.
        Platform.allocateFonts(3);
        Platform.setFont(0, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Platform.setFont(1, Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Platform.setFont(2, Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        FontBank.fontCount = 3;
        resourceManager = ResourceManager.getInstance();
        resourceManager.loaders = new Scene[] {new SpriteSet(), new ImageSprite(), new TextResource(),
                new PngImage(), new GridLayer(), new SpriteTable(), new TileGrid()};
        ByteTextUtil.loadDataFiles();
        // The stage id is the first file name, lower-cased.
        stageId = FileNames.names[0].toLowerCase();
        resourceManager.loadDefaultIndex();
        resourceManager.sequential = true;
        // Even the first menu goes through the loading screen, so the skin and texts are resident
        // before openMenu reads them.
        load(MENU);
    }

    /** One tick: input, logic, repaint, then sleep out the rest of the tick. */
    public final void onTick() {
        long start = Platform.currentTimeMillis();
        // Read and clear happen under the same monitor as onKeyPressed, so a press landing between
        // the read and the clear is not lost.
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
        case GAME:
            updateGame();
            break;
        case GAMES:
            updateGameList();
            break;
        case PAUSE:
            updatePause();
            break;
        case ITEMS:
            updateItems();
            break;
        case STORY:
            updateStory();
            break;
        case JOURNAL:
            updateJournal();
            break;
        }
        Platform.updateDisplay();
        // Sleeps out the rest of the tick. For example, with tickMillis 100, a tick that took 30
        // ms sleeps 70 ms.
        Platform.sleep(tickMillis - (int) (Platform.currentTimeMillis() - start));
    }

    /** Draws the frame (the canvas paint). */
    public final void onPaint() {
        Painter g = Platform.getScreen();
        g.resetClip();
        switch (screen) {
        case LOADING:
            drawLoading(g);
            break;
        case MENU:
            drawMenu(g);
            break;
        case GAMES:
            drawGameList(g);
            break;
        case GAME:
        case PAUSE:
        case ITEMS:
            // PAUSE and ITEMS repaint the screen they were opened over: the mini-game or the
            // story.
            drawUnder(g, screen == GAME ? GAME : pauseFrom);
            break;
        case STORY:
        case JOURNAL:
            drawStory(g);
            break;
        }
        // Overlays are painted after the screen under them, and the dialog last, so a dialog also
        // covers the pause menu.
        if (screen == PAUSE) {
            // 2 * 18 + 20 fits the pause menu's two 18-pixel rows plus padding.
            drawBox(g, 20, 60, screenWidth() - 40, 2 * 18 + 20);
            pauseMenu.drawItems(g, screenWidth() >> 1, 17);
            drawBar(g, 0x003464, 1, -1);
        } else if (screen == ITEMS) {
            drawItems(g);
        }
        if (dialog != null) {
            dialog.draw(g, true, clock);
            boolean ask = dialogFor == EXIT || dialogFor == LEAVE;
            // Yes/no dialogs (EXIT, LEAVE) get captions 3 and 4. RESULT gets no right caption
            // because updateDialog ignores back for it. Other dialogs get caption 2.
            drawBar(g, 0x003464, ask ? 3 : 1, ask ? 4 : dialogFor == RESULT ? -1 : 2);
        }
    }

    /** The screen under the pause and item menus. */
    private void drawUnder(Painter g, int under) {
        if (under == GAME) {
            actor.render(g);
        } else {
            drawStory(g);
        }
    }

    /** Interrupted: a running mini-game pauses, the story opens its menu. */
    public final void onPause() {
        // A running mini-game takes priority. Besides that, only the story reacts, by opening its
        // pause menu.
        if (actor != null) {
            actor.deactivate();
        } else if (screen == STORY) {
            showMenu();
        }
    }

    public final void onShown() {
    }

    public final synchronized void onKeyPressed(int key) {
        // Negative codes are ignored. Java uses the shift count mod 32, so code 32 would set the
        // same bit as code 0.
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
        // The engine's resources are marked again before every stream, so each load keeps them
        // along with the screen's own.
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
        // Only on the first load is the save opened and the stored colour scheme applied to skin
        // resource 49, which has to be loaded by then.
        if (saveData == null) {
            saveData = new SaveData();
            scheme = saveData.getFlags();
            ((GridLayer) resourceManager.getResource(49)).updateTiles(scheme);
        }
        if (afterLoading == MENU) {
            openMenu();
        } else if (afterLoading == GAME) {
            // The game gets its parameters only once its resources are in. params[3] is 1 only on
            // a first play, so the game is marked seen once.
            actor.setParams(params);
            if (params[3] == 1) {
                saveData.markSeen(gameId);
            }
        } else if (afterLoading == STORY) {
            openChapter();
        }
        // The screen switches only after the target's state is built, so update and paint never
        // see it half set up.
        screen = afterLoading;
    }

    private void drawLoading(Painter g) {
        int w = screenWidth(), h = screenHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int total = resourceManager.loadCount + resourceManager.pendingCount;
        // Multiplies before dividing to keep integer precision. For example, w 240 and progress 3
        // of 12 gives 200 * 3 / 12 = 50 pixels. Zero total draws an empty bar instead of dividing
        // by zero.
        int fill = total > 0 ? (w - 40) * resourceManager.progress / total : 0;
        g.setColor(0xFFFFFF);
        g.drawRect(20, h / 2, w - 40, 8);
        g.fillRect(20, h / 2, fill, 8);
    }

    // ------------------------------------------------------------------ main menu

    private void openMenu() {
        String[] items = text(TEXT_MENU);
        menu = new SelectableTextList(70, 6 * 18, 18, -1, 0x000000, 0xC03000, items.length);
        for (int i = 0; i < items.length; i++) {
            // Continue is enabled only when saveData.getDone() is non-zero. All other items are
            // always enabled.
            menu.addItem(items[i], i != CONTINUE || saveData.getDone() != 0);
        }
        menu.selectedIndex = menu.checked[CONTINUE] ? CONTINUE : NEW_GAME;
        screen = MENU;
    }

    private void updateMenu() {
        if (dialog != null) {
            updateDialog();
        } else if (chosen(menu)) {
            choose(menu.selectedIndex);
        }
    }

    /** UP and DOWN move the list's selection; true when FIRE or the left soft key chooses. */
    private boolean chosen(SelectableTextList list) {
        // One action per tick: a move consumes the tick, so FIRE pressed in the same tick as a
        // move is ignored.
        if (isKeyDown(131072)) {
            list.selectPrevious();
        } else if (isKeyDown(262144)) {
            list.selectNext();
        } else {
            return fire();
        }
        return false;
    }

    private boolean fire() {
        return isKeyDown(65536) || isKeyDown(16384);
    }

    /** The right soft key or CLEAR. */
    private boolean back() {
        return isKeyDown(32768) || isKeyDown(8192);
    }

    private void choose(int item) {
        switch (item) {
        case CONTINUE:
        case NEW_GAME:
            newStory(item == CONTINUE);
            break;
        case MINI_GAMES:
            openGameList();
            break;
        case COLOURS:
            // Cycles through the schemes. With three pairs, 2 wraps to 0. The choice is saved and
            // applied to the skin at once.
            scheme = (scheme + 1) % colorPairs.length;
            saveData.setFlags((byte) scheme);
            ((GridLayer) resourceManager.getResource(49)).updateTiles(scheme);
            break;
        case HELP:
            openDialog(HELP, screenHeight() - 16,
                    text(TEXT_UI)[UI_HELP] + "|" + text(TEXT_UI)[UI_VERSION] + Platform.getAppVersion());
            break;
        case EXIT:
            openDialog(EXIT, 74, text(TEXT_UI)[UI_SURE]);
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

    /** A text box of the given height above the soft-key bar. */
    private void openDialog(int item, int height, String s) {
        // The box's bottom edge sits on the 16-pixel soft-key bar. For example, screen height 320
        // and height 74 give y = 230.
        PagedTextBox box = new PagedTextBox(0, screenHeight() - 16 - height, screenWidth(), height);
        setTextBox(box);
        box.paginate(s, 5, 0);
        dialog = box;
        dialogFor = item;
    }

    /** FIRE pages on and, on the last page, confirms; the right soft key closes. */
    private void updateDialog() {
        if (fire()) {
            // FIRE on an earlier page only turns the page. Confirming needs the last page.
            if (!dialog.isLastPage()) {
                dialog.nextPage();
                return;
            }
            // The dialog is cleared before acting, so the screen opened next starts without it.
            dialog = null;
            if (dialogFor == EXIT) {
                Platform.exit();
            } else if (dialogFor == LEAVE) {
                // Leaving a mini-game closes it first. Leaving the story just opens the menu.
                if (pauseFrom == GAME) {
                    closeGame();
                }
                openMenu();
            } else if (dialogFor == RESULT) {
                if (gameFrom == STORY) {
                    // Must run before closeGame, which drops the actor whose score and pass state
                    // this reads.
                    recordChallenge();
                }
                closeGame();
                if (gameFrom == GAMES) {
                    openGameList();
                } else {
                    screen = STORY;
                }
            }
        } else if (back() && dialogFor != RESULT) {
            dialog = null;
        }
    }

    // ------------------------------------------------------------------ mini-game host

    /** Creates mini-game id, marks its resources and streams them; it starts once loaded. */
    final void startGame(int id, int level, int seconds, int type, int passCount, int passPercent, int from) {
        // Ids 0 to 7 pick their game; any other id gets GameStage.
        switch (id) {
        case 0: actor = new PatternGame(); break;
        case 1: actor = new WordPuzzleStage(); break;
        case 2: actor = new CardScreen(); break;
        case 3: actor = new SlotScreen(); break;
        case 4: actor = new WordPuzzleScreen(); break;
        case 5: actor = new MatchGameScreen(); break;
        case 6: actor = new PathPuzzleScreen(); break;
        case 7: actor = new MathPuzzle(); break;
        default: actor = new GameStage(); break;
        }
        gameId = id;
        gameFrom = from;
        // Layout: level, seconds, type, first-play flag (1 when never seen), rounds, pass percent,
        // level again. updateLoading reads index 3.
        params = new int[] {level, seconds, type, saveData.getSeen(id) == 0 ? 1 : 0, passCount, passPercent, level};
        actor.onShow();
        // Resource 68 is streamed with every mini-game. The game starts in updateLoading once
        // streaming ends.
        resourceManager.markLoaded(68);
        load(GAME);
    }

    /** Input, the host's checks (pause, item, end), then the game's logic. */
    private void updateGame() {
        // While a dialog is up, the game gets no update or tick.
        if (dialog != null) {
            updateDialog();
            return;
        }
        actor.update();
        // The host's checks run in this order, and tick runs only when none of them fires, so the
        // game does not advance on a tick the host takes over.
        if (actor.isPaused()) {
            openPause(GAME);
        } else if (actor.isItemMenuRequested()) {
            openItems();
        } else if (actor.isGameOver()) {
            showResult();
        } else {
            actor.tick();
        }
    }

    /** The result card: score, rounds won of played, passed or failed, best score. */
    private void showResult() {
        int score = actor.getScore();
        // The best score is kept per game id and replaced only by a strictly higher score, so the
        // card shows the updated best.
        if (score > saveData.getValue(gameId)) {
            saveData.setValue(gameId, score);
        }
        String[] ui = text(TEXT_UI);
        openDialog(RESULT, 74,
                text(TEXT_GAMES)[gameId] + "|" + ui[UI_SCORE] + score + "|" + ui[UI_WON] + actor.getRoundsWon() + ui[UI_OF]
                + actor.getRoundsPlayed() + "|" + ui[actor.isPassed() ? UI_PASSED : UI_FAILED] + "|" + ui[UI_BEST]
                + saveData.getValue(gameId));
    }

    private void closeGame() {
        actor.onHide();
        resourceManager.unloadUnused();
        // Nulled after onHide so onPause and the item checks see that no game runs.
        actor = null;
    }

    // ------------------------------------------------------------------ pause and item menus

    private void openPause(int from) {
        String[] s = text(TEXT_PAUSE);
        // Item RESUME returns to where the menu was opened from. Any other item asks before
        // leaving.
        pauseMenu = new SelectableTextList(70, 2 * 18, 18, -1, 0x000000, 0xC03000, s.length);
        for (int i = 0; i < s.length; i++) {
            pauseMenu.addItem(s[i], true);
        }
        pauseFrom = from;
        screen = PAUSE;
    }

    private void updatePause() {
        if (dialog != null) {
            updateDialog();
        } else if (chosen(pauseMenu)) {
            if (pauseMenu.selectedIndex == RESUME) {
                screen = pauseFrom;
                // Only a mini-game needs reactivating. The story resumes by the screen switch
                // alone.
                if (pauseFrom == GAME) {
                    actor.activate();
                }
            } else {
                openDialog(LEAVE, 74, text(TEXT_UI)[UI_SURE]);
            }
        }
    }

    /** The item menu over codes 0..8; codes not held or not playable in this game are skipped. */
    private void openItems() {
        // Nine item codes. Marked codes are skipped, and the head starts on the first unmarked
        // one.
        items = new RingIndex(9, 0);
        for (int code = 0; code < 9; code++) {
            if (held(code) == null || !playable(code)) {
                items.mark(code);
            }
        }
        items.seekFirstFree();
        // 1 while the item menu is open; closeItems resets it to 0.
        scrollIndex = 1;
        pauseFrom = GAME;
        screen = ITEMS;
    }

    /** The entry {item, count} of a held item, or null. */
    private byte[] held(int code) {
        for (int i = 0; i < entries.size(); i++) {
            byte[] e = (byte[]) entries.elementAt(i);
            // Only entries with a count above zero count as held. The first match wins.
            if (e[0] == code && e[1] > 0) {
                return e;
            }
        }
        return null;
    }

    /** 3 (hint) needs a game with a hint; SlotScreen has no 3 and 8; PatternGame no 3. */
    private boolean playable(int code) {
        if (code == 3) {
            return actor instanceof CardScreen || actor instanceof MatchGameScreen || actor instanceof MathPuzzle
                    || actor instanceof WordPuzzleScreen || actor instanceof WordPuzzleStage;
        }
        return code != 8 || !(actor instanceof SlotScreen);
    }

    private void updateItems() {
        // With no usable item, only back works.
        boolean any = items.countFree() > 0;
        if (any && isKeyDown(524288)) {
            items.retreat();
        } else if (any && isKeyDown(1048576)) {
            items.advance();
        } else if (any && fire()) {
            byte[] e = held(items.head);
            // The item is used up before the game gets it. An entry that reaches zero is removed
            // so held stops finding it.
            if (--e[1] == 0) {
                entries.removeElement(e);
            }
            closeItems(items.head);
        } else if (back()) {
            closeItems(-1);
        }
    }

    private void closeItems(int code) {
        // -1 tells the game that no item was used.
        actor.useItem(code);
        scrollIndex = 0;
        screen = GAME;
    }

    private void drawItems(Painter g) {
        int w = screenWidth(), y = screenHeight() - 16 - 40;
        drawBox(g, 0, y, w, 40);
        setFontSize(1);
        g.setColor(0);
        if (items.countFree() > 0) {
            byte[] e = held(items.head);
            // The head is always an unmarked code, which means held and playable, so e is an entry
            // here.
            drawText("< " + text(TEXT_ITEMS)[items.head] + " x" + e[1] + " >", w >> 1, y + 20, 3);
        } else {
            drawText(text(TEXT_UI)[UI_NO_ITEMS], w >> 1, y + 20, 3);
        }
        drawBar(g, 0x003464, items.countFree() > 0 ? 0 : -1, 2);
    }

    // ------------------------------------------------------------------ mini-games list

    /** The unlocked games with their icons and best scores. */
    private void openGameList() {
        // All nine games are added. Locked ones are added unchecked and skipped when drawn.
        gameList = new MultiImageSprite(44, screenHeight() - 16 - 44, 24, -1, 0, 0, 9);
        gameList.images = new BitmapImage[9];
        for (int i = 0; i < 9; i++) {
            gameList.images[i] = ((ImageSprite) resourceManager.getResource(ICONS + i)).image;
            gameList.addItem(text(TEXT_GAMES)[i], saveData.getUnlocked(i) != 0);
        }
        screen = GAMES;
    }

    private void updateGameList() {
        if (chosen(gameList)) {
            // Practice from the list: level 0, 60 seconds, type 0, 3 rounds, 50 percent to pass.
            startGame(gameList.selectedIndex, 0, PRACTICE[0], 0, PRACTICE[1], PRACTICE[2], GAMES);
        } else if (back()) {
            openMenu();
        }
    }

    private void drawGameList(Painter g) {
        int w = screenWidth();
        drawBase(g);
        drawBox(g, 4, 4, w - 8, screenHeight() - 24);
        setFontSize(2);
        g.setColor(0);
        drawText(text(TEXT_UI)[UI_GAMES], w >> 1, 12, 17);
        gameList.drawItems(g, 12, 20);
        setFontSize(0);
        // Only unlocked games get text, starting at firstVisible and at most visibleCount rows.
        // The 24-pixel step matches the list's row height.
        for (int id = gameList.firstVisible, y = gameList.top, n = 0; id < 9 && n < gameList.visibleCount; id++) {
            if (gameList.checked[id]) {
                g.setColor(id == gameList.selectedIndex ? 0xC03000 : 0);
                drawText(gameList.texts[id], 40, y + 2, 0);
                drawText(text(TEXT_UI)[UI_BEST] + saveData.getValue(id), 40, y + 12, 0);
                y += 24;
                n++;
            }
        }
        drawBar(g, 0x003464, 6, 2);
    }

    // ------------------------------------------------------------------ story

    /** New game (fresh state, chapter 0) or Continue (the saved chapter, then the save). */
    private void newStory(boolean fromSave) {
        // Arrays of 9 are per game id. They are allocated before loadChapter because loadAll fills
        // them on Continue.
        variables = new byte[16];
        practiceLevels = new byte[9];
        channelLevels = new byte[9];
        toggles = new boolean[1];
        notesRead = new boolean[16];
        badges = new boolean[9];
        owned = new boolean[1];
        played = new boolean[9];
        scores = new short[9];
        widths = new short[1];
        entries.removeAllElements();
        saves.removeAllElements();
        columns[0].removeAllElements();
        chapters = new SceneStack[CHAPTER_TABLES.length];
        chapterIndex = turn = hour = targetDay = targetSlot = money = level = category = mapLocation = unlockedCount = scrollX = 0;
        title = null;
        textIndex = 0;
        ready = done = finished = active = false;
        continuing = fromSave;
        if (fromSave) {
            // Reading restarts at the save's first byte, which is the chapter to open.
            saveData.offset = 0;
            chapterIndex = saveData.readByte();
        } else {
            saveData.clearDone();
            // A new story starts with day 0 empty. saves is indexed by turn.
            saves.addElement(emptyDay());
        }
        int w = screenWidth(), h = screenHeight();
        infoBox = new PagedTextBox(0, h - 16 - 74, w, 74);
        panel = new ScrollingTextBox(0, h - 16 - 50, w, 50, false);
        panel.setColors(0xFFF4E0, 0x000000);
        journal = null;
        loadChapter();
    }

    private byte[] emptyDay() {
        // Five slots a day, one per hour 0 to 4. -1 marks an empty slot, which drawStory greys.
        return new byte[] {-1, -1, -1, -1, -1};
    }

    /** Streams chapter chapterIndex (its table marks its texts) and the story resources. */
    private void loadChapter() {
        for (int i = 0; i < STORY_RESOURCES.length; i++) {
            resourceManager.markLoaded(STORY_RESOURCES[i]);
        }
        // Only the current chapter's table is streamed. updateStory unloads the previous one.
        resourceManager.markLoaded(CHAPTER_TABLES[chapterIndex]);
        load(STORY);
    }

    /** Builds chapter chapterIndex: one ScreenSequence per table, conditions first, then steps. */
    private void openChapter() {
        labels = text(TEXT_SPEAKERS);
        // The journal is built once per story, so notes marked read survive chapter changes.
        if (journal == null) {
            String[] notes = text(TEXT_NOTES);
            journal = new SelectableTextList(40, screenHeight() - 16 - 56, 14, -1, 0x000000, 0xC03000, notes.length);
            for (int i = 0; i < notes.length; i++) {
                journal.addItem(notes[i], false);
            }
        }
        ChunkTable[] tables = ((SpriteTable) resourceManager.getResource(CHAPTER_TABLES[chapterIndex])).tables;
        chapter = new SceneStack(this);
        for (int t = 0; t < tables.length; t++) {
            ScreenSequence seq = new ScreenSequence();
            for (int i = 0; i < tables[t].firstTable.length; i++) {
                seq.addCondition(new ConditionChecker(tables[t].firstTable[i], seq));
            }
            for (int i = 0; i < tables[t].secondTable.length; i++) {
                seq.addScreen(new ScriptRunner(tables[t].secondTable[i], seq));
            }
            chapter.add(seq);
        }
        chapters[chapterIndex] = chapter;
        // Saved state is restored only once the chapter is built, because loadAll and the resume
        // below work on its sequences.
        if (continuing) {
            continuing = false;
            saveData.loadAll();
            for (int i = 0; i < notesRead.length; i++) {
                if (notesRead[i]) {
                    journal.mark(i);
                }
            }
            if (chapter.currentIndex != -1) {
                ScreenSequence seq = chapter.get(chapter.currentIndex);
                // Restarts the saved sequence at its saved screen.
                seq.goTo(seq.currentIndex);
            }
        }
    }

    /** The story tick: modal popup and journal first, then time or the running sequence. */
    private void updateStory() {
        // The challenge popup is modal: FIRE plays and back pauses; nothing else runs.
        if (active) {
            if (fire()) {
                playChallenge();
            } else if (back()) {
                showMenu();
            }
            return;
        }
        if (journal.open) {
            screen = JOURNAL;
            return;
        }
        if (cursorTicks > 0) {
            cursorTicks--;
        }
        if (chapter.currentIndex == -1) {
            // After chapterIndex moves on, chapters[chapterIndex] is not this chapter, so the
            // previous table is unloaded and the next chapter streamed.
            if (chapter != chapters[chapterIndex]) {
                resourceManager.unloadResource(CHAPTER_TABLES[chapterIndex - 1]);
                loadChapter();
                return;
            }
            // A requested save happens once, at the first tick with no scene running.
            if (ready) {
                ready = false;
                saveData.saveAll();
            }
            if (chapter.activateFirstReady() == -1) {
                // Only the first of fire()'s two keys passes time here.
                if (isKeyDown(65536)) {
                    passTime();
                } else if (back()) {
                    showMenu();
                }
                return;
            }
        }
        chapter.updateCurrent();
        chapter.finishCurrent();
    }

    /** FIRE with no scene running: one slot of the day passes; after slot 4 the next day. */
    private void passTime() {
        // hour runs 0 to 4. For example, turn 2 hour 4 becomes turn 3 hour 0. saves grows so
        // saves.elementAt(turn) exists for drawStory.
        if (++hour > 4) {
            hour = 0;
            turn++;
            while (saves.size() <= turn) {
                saves.addElement(emptyDay());
            }
        }
    }

    /** Plays the popup's game: mode 2 the titled challenge, mode 0 "game#level" practice. */
    private void playChallenge() {
        // The message holds '#' fields: game, levels, seconds, "type,rounds,percent", reward item.
        // For example, "3#1,4#45#2,3,60#5" plays game 3 at level 4 for 45 seconds, type 2, 3
        // rounds, 60 percent, rewarding item 5.
        int game = Integer.parseInt(splitAt(message, 0, '#'));
        if (mode == 2) {
            startGame(game, challengeLevel(), Integer.parseInt(splitAt(message, 2, '#')),
                    Integer.parseInt(splitAt(message, 2, 0)), Integer.parseInt(splitAt(message, 2, 1)),
                    Integer.parseInt(splitAt(message, 2, 2)), STORY);
        } else {
            startGame(game, challengeLevel(), PRACTICE[0], 0, PRACTICE[1], PRACTICE[2], STORY);
        }
    }

    /** The highest level listed in the popup's message (mode 0 lists one). */
    private int challengeLevel() {
        int top = 0;
        // Starts from 0, so levels "1,4" give 4 and negative levels give 0.
        for (int i = countLines(message, 0) - 1; i >= 0; i--) {
            top = Math.max(top, Integer.parseInt(splitAt(message, 0, i)));
        }
        return top;
    }

    /** The outcome of a story game: result, score, money, levels, reward, best score, unlock. */
    private void recordChallenge() {
        int score = actor.getScore();
        finished = actor.isPassed();
        scores[gameId] = (short) score;
        played[gameId] = true;
        // Integer division: score 95 adds 9.
        money += score / 10;
        if (finished && mode == 2) {
            String record = challengeRecord();
            // List 0 of the matching record names channels. Each is raised by one and capped at 8,
            // so entries must be 0 to 8. For example, "2,5" raises channels 2 and 5.
            for (int i = countLines(record, 0) - 1; i >= 0; i--) {
                int c = Integer.parseInt(splitAt(record, 0, i));
                channelLevels[c] = (byte) Math.min(8, channelLevels[c] + 1);
            }
            int item = Integer.parseInt(splitAt(message, 4, '#'));
            byte[] e = held(item);
            // The reward adds an entry {item, 1} or one more to a held one.
            if (e == null) {
                entries.addElement(new byte[] {(byte) item, 1});
            } else {
                e[1]++;
            }
        } else if (finished) {
            practiceLevels[gameId] = (byte) Math.min(8, practiceLevels[gameId] + 1);
        }
        // The game unlocks in the Mini-games list whether it was passed or not.
        saveData.markUnlocked(gameId);
        active = false;
    }

    /** The record of text 913 the challenge title was made from: every field but the channels. */
    private String challengeRecord() {
        String[] records = text(TEXT_RECORDS);
        for (int i = 0; i < records.length; i++) {
            // A record matches when field 0 and everything from field 2 on equal the message's, so
            // only field 1 (channels versus levels) may differ.
            if (splitAt(records[i], 0, '#').equals(splitAt(message, 0, '#')) && afterChannels(records[i]).equals(afterChannels(message))) {
                return records[i];
            }
        }
        return null;
    }

    /** A record from its third field on. */
    private String afterChannels(String record) {
        // Starts at the second '#', keeping it. For example, "3#2,5#45#x" gives "#45#x". The
        // record needs at least two '#'.
        return record.substring(record.indexOf('#', record.indexOf('#') + 1));
    }

    /** The journal: UP/DOWN browse the notes read; the right soft key closes it (after the ending: main menu). */
    private void updateJournal() {
        // A move only moves the selection. FIRE, the left soft key or back closes the journal.
        if (chosen(journal) || back()) {
            journal.finish();
            screen = STORY;
            if (done) {
                saveData.setExtra();
                openMenu();
            }
        }
    }

    /** Map at -scrollX, calendar strip, objective, then the running scene, popup or journal. */
    private void drawStory(Painter g) {
        int w = screenWidth();
        drawBase(g);
        // Map frames 1 and 21 to 29 are drawn scrolled by scrollX, below the 20-pixel top strip.
        resourceManager.drawResource(g, 32, 1, 0, -scrollX, 20);
        for (int i = 21; i < 30; i++) {
            resourceManager.drawResource(g, 32, i, 0, -scrollX, 20);
        }
        // Resets the clip the map sprites may have left.
        g.setClip(0, 0, w, screenHeight());
        g.setColor(0);
        g.fillRect(0, 0, w, 20);
        setFontSize(0);
        g.setColor(0xFFFFFF);
        drawText(text(TEXT_UI)[UI_DAY] + (turn + 1), 2, 10, 2);
        byte[] day = (byte[]) saves.elementAt(turn);
        for (int i = 0; i < 5; i++) {
            // The current hour is white, an empty slot grey, a filled slot amber.
            g.setColor(i == hour ? 0xFFFFFF : day[i] == -1 ? 0x606060 : 0xE0A020);
            g.fillRect(w - 100 + i * 20, 4, 16, 12);
        }
        // The cursor blinks on even ticks and only while its day is on show.
        if (cursorTicks > 0 && cursorTicks % 2 == 0 && targetDay == turn) {
            g.setColor(0xFF0000);
            g.drawRect(w - 101 + targetSlot * 20, 3, 17, 13);
        }
        if (panel.contentHeight > 0) {
            drawBox(g, 0, panel.top - 2, w, panel.height + 2);
            panel.draw(g, 1);
        }
        if (screen == JOURNAL) {
            drawBox(g, 10, 10, w - 20, screenHeight() - 36);
            setFontSize(2);
            g.setColor(0);
            drawText(text(TEXT_UI)[UI_JOURNAL], w >> 1, 16, 17);
            journal.drawItems(g, w >> 1, 17);
            drawBar(g, 0x006399, -1, 2);
        } else if (active) {
            String[] ui = text(TEXT_UI);
            int game = Integer.parseInt(splitAt(message, 0, '#'));
            int y = screenHeight() - 16 - 84;
            drawBox(g, 0, y, w, 84);
            setFontSize(1);
            g.setColor(0);
            drawText(text(TEXT_GAMES)[game], w >> 1, y + 8, 17);
            setFontSize(0);
            drawText(ui[UI_LEVEL] + challengeLevel(), w >> 1, y + 28, 17);
            drawText(ui[UI_TIME] + (mode == 2 ? splitAt(message, 2, '#') : "" + PRACTICE[0]), w >> 1, y + 44, 17);
            drawBar(g, 0x006399, 6, 5);
        } else if (chapter.currentIndex != -1) {
            chapter.drawCurrent(g);
        } else {
            drawBar(g, 0x006399, -1, 5);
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
        // A string without the separator counts as one field. For example, "1,4" gives 2.
        int n = 1;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, i + 1)) {
            n++;
        }
        return n;
    }

    /** Field n of s separated by sep. */
    public final String splitAt(String s, int n, char sep) {
        // For example, splitAt("3#1,4#45", 2, '#') gives "45".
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
        // The clip is reset first so clips left by sprite drawing cannot cut the box. The layers
        // are an outer scheme colour, an inner scheme colour one pixel in, and a cream inside
        // three pixels in.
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
        // Captions index TEXT_KEYS. The bar is 16 pixels, the margin every dialog and menu leaves
        // at the bottom.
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
        // Blinks: two ticks black, two ticks the scheme's first colour.
        g.setColor(ticks % 4 < 2 ? 0x000000 : colorPairs[scheme][0]);
        drawText(text(TEXT_BANNERS)[id], x, y, 3);
    }

    /** Ticks a banner stays up. */
    public final int getDelay(int id) {
        // Every banner gets 15 ticks, that is 1.5 seconds at the default 100 ms tick.
        return 15;
    }

    /** Gives a text box the margins of the skin: the "more" arrow sits in the right margin. */
    public final void setTextBox(PagedTextBox box) {
        // The right margin adds the same skin value drawHorizontalStrip uses as its step.
        box.setMargins(5, 5, 10, 10 + resourceManager.getResourceValue(49, 1, 0, 2));
    }

    /** Blinking "press FIRE" hint, centred at y. */
    public final void drawWaitHint(Painter g, int y, int ticks) {
        // Shown 5 ticks of every 8.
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
        // The shadow is offset one pixel below a horizontal line or right of a vertical one.
        g.drawLine(horizontal ? x : x + 1, horizontal ? y + 1 : y, horizontal ? x + length : x + 1, horizontal ? y + 1 : y + length);
        resourceManager.drawResource(g, joint, 0, 0, x, y);
    }

    /** Tiles frame 0 of a sprite animation down a column. */
    public final void drawVerticalStrip(Painter g, int res, int anim, int x, int y, int length) {
        // At least 1 so a zero value cannot loop forever. The clip is set on every pass and trims
        // the last tile to length.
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
    public final int addToStreak() {
        // One streak shared by all games; only endStreak resets it.
        return ++streak;
    }

    /** A loss ends the streak. */
    public final void endStreak() {
        streak = 0;
    }

    // ------------------------------------------------------------------ story services

    /** A sequence starts: the popup of the last one is gone. */
    public final void resetState() {
        active = false;
        message = null;
        index = 0;
    }

    /** The pause menu over the story. */
    public final void showMenu() {
        openPause(STORY);
    }

    /** Blinks the calendar cursor on a cell for some ticks. */
    public final void placeCursor(int day, int slot, int ticks) {
        targetDay = day;
        targetSlot = slot;
        cursorTicks = ticks;
    }

    /**
     * The day must already be in saves. v = -1 makes the slot show as empty.
     */
    public final void clearCell(int day, int slot, int v) {
        ((byte[]) saves.elementAt(day))[slot] = (byte) v;
    }
}
