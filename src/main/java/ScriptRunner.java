/**
 * Executes one script command, chosen by the first element of its short array, over successive
 * frames. The caller resets the runner, lets readKey latch a held key, calls update each tick
 * until it returns true, and calls draw to render that command's screen. Commands read and write
 * the shared game singleton: dialogue, scheduling, variables, badge reveals, map panning and
 * journal steps. update sets blocking for each known command.
 */
public final class ScriptRunner implements TableConstants
{
    private short[]         script;
    private GameScreen      game;
    private ResourceManager resources;
    /**
     * Set by update from the opcode alone. Commands 0, 5, 7, 8, 9 and 10 set it true, and commands
     * 1, 2, 3, 4, 6 and 11 set it false.
     */
    public boolean          blocking;

    /**
     * Latched by readKey and cleared at the end of every update, so one press acts on at most one
     * tick.
     */
    private int keyPressed;
    /**
     * Stays 0 until the first dialogue line has been laid out, then becomes 1.
     */
    private int textStage;
    private int lineIndex;
    /**
     * Frames since reset. draw passes it to the text boxes for their animation.
     */
    private int tickCount;
    /**
     * Slide position for command 5. It starts at the screen width and is stepped down to -10.
     */
    private int scrollOffset;
    /**
     * Counts ticks after the command 5 slide has finished. draw passes it to the scrolling text
     * box.
     */
    private int waitTicks;
    /**
     * Stage of the command 9 badge reveal, running from 0 to 7.
     */
    private int highlightMode;

    public ScriptRunner(short[] script, ScreenSequence sequence)
    {
        this.script = script;
        this.game = GameScreen.getInstance();
        this.resources = this.game.resourceManager;
    }

    public final int getOpcode()
    {
        return this.script[0];
    }

    public final void reset()
    {
        // Must run before each command starts, because update relies on these starting values.
        this.keyPressed = 0;
        this.textStage = 0;
        this.tickCount = 0;
        this.lineIndex = 0;
        this.scrollOffset = GameScreen.screenWidth();
        this.waitTicks = 0;
        this.highlightMode = 0;
    }

    public final void readKey()
    {
        // Keys are tested in a fixed priority order and only the first held one is kept. Key 8192
        // is recorded as 32768, so update treats the two alike.
        if (this.game.isKeyDown(524288))
        {
            this.keyPressed = 524288;
            return;
        }
        if (this.game.isKeyDown(1048576))
        {
            this.keyPressed = 1048576;
            return;
        }
        if (this.game.isKeyDown(131072))
        {
            this.keyPressed = 131072;
            return;
        }
        if (this.game.isKeyDown(262144))
        {
            this.keyPressed = 262144;
            return;
        }
        if (this.game.isKeyDown(65536))
        {
            this.keyPressed = 65536;
            return;
        }
        if (this.game.isKeyDown(16384))
        {
            this.keyPressed = 16384;
            return;
        }
        if ((this.game.isKeyDown(32768)) || (this.game.isKeyDown(8192)))
        {
            this.keyPressed = 32768;
        }
    }

    public final boolean update()
    {
        boolean done = false;
        this.tickCount += 1;
        // The counter restarts at 0 if the increment overflows.
        if (this.tickCount < 0) {
            this.tickCount = 0;
        }
        switch (this.script[0])
        {
            case 0:
                this.blocking = true;
                int slot = 0;
                String[] lines = ((TextResource)this.resources.getResource(903 + this.script[1])).lines;
                if (this.textStage == 0)
                {
                    // When the line splits into more than one colon-separated field, field 1
                    // becomes the text, with its first character dropped. draw uses field 0 as the
                    // speaker.
                    if (this.game.countLines(lines[this.lineIndex], ':') > 1)
                    {
                        String label;
                        String body;
                        label = this.game.splitAt(lines[this.lineIndex], 1, ':');
                        body = label.substring(1);
                        this.game.setTextBox(this.game.infoBox);
                        this.game.infoBox.paginate(body, 5, 0);
                    }
                    else
                    {
                        this.game.setTextBox(this.game.infoBox);
                        this.game.infoBox.paginate(lines[this.lineIndex], 5, 0);
                    }
                    this.textStage = 1;
                }
                // Key 32768 opens the menu and leaves the command waiting.
                if (this.keyPressed == 32768)
                {
                    this.game.showMenu();
                    break;
                }
                if (this.keyPressed == 65536)
                {
                    if (this.game.infoBox.isLastPage())
                    {
                        this.lineIndex += 1;
                        if (this.lineIndex > lines.length - 1)
                        {
                            done = true;
                            break;
                        }
                        if (this.game.countLines(lines[this.lineIndex], ':') > 1)
                        {
                            String label;
                            String body;
                            label = this.game.splitAt(lines[this.lineIndex], 1, ':');
                            body = label.substring(1);
                            this.game.setTextBox(this.game.infoBox);
                            this.game.infoBox.paginate(body, 5, 0);
                            break;
                        }
                        this.game.setTextBox(this.game.infoBox);
                        this.game.infoBox.paginate(lines[this.lineIndex], 5, 0);
                        break;
                    }
                    this.game.infoBox.nextPage();
                }
                break;
            case 1:
                this.blocking = false;
                // Command 1 shows line script[1] of text resource 912 in the panel, records that
                // index, and completes at once.
                this.game.textIndex = (byte)this.script[1];
                String text;
                text = ((TextResource)this.resources.getResource(912)).lines[this.script[1]];
                this.game.panel.setText(text, 8, 0);
                done = true;

                break;
            case 2:
                this.blocking = false;
                // The value is stored truncated to a byte.
                this.game.variables[this.script[1]] = (byte)this.script[2];
                done = true;
                break;

            case 3:
                this.blocking = false;
                // targetDay lies script[1] turns ahead. One blank 5-byte record, with every byte
                // -1, is appended to saves for each turn ahead. An offset of 2 adds two records,
                // and an offset of 0 or less adds none.
                this.game.targetDay = (this.game.turn + this.script[1]);
                this.game.targetSlot = this.script[2];
                if (this.game.targetDay > this.game.turn) {
                    for (slot = 0; slot < this.game.targetDay - this.game.turn; slot++)
                    {
                        byte[] line = new byte[5];
                        for (int i = 0; i < line.length; i++) {
                            line[i] = -1;
                        }
                        this.game.saves.addElement(line);
                    }
                }
                this.game.placeCursor(this.game.targetDay, this.game.targetSlot, 10);
                this.game.clearCell(this.game.targetDay, this.game.targetSlot, 0);
                String recordString;
                recordString = ((TextResource)this.resources.getResource(913)).lines[this.script[3]];
                // the int forms of countLines/splitAt read the record's channel list, its field 1, split on ','
                int fieldCount = this.game.countLines(recordString, 0);
                // The title is rebuilt from several parts in order: field 0 and '#'; the current
                // level of each listed channel, joined by commas, and '#'; then fields 2, 3 and 4,
                // separated by '#'. With channels 3 and 7 at levels 5 and 2, the middle part reads
                // 5,2.
                this.game.title = this.game.splitAt(recordString, 0, '#');
                this.game.title = (this.game.title + "#");
                for (slot = 0; slot < fieldCount; slot++)
                {
                    int channel = Integer.parseInt(this.game.splitAt(recordString, 0, slot));
                    byte level = this.game.channelLevels[channel];
                    this.game.title = (this.game.title + level);
                    // A comma goes between levels, and a '#' after the last one closes the middle
                    // field.
                    if (slot < fieldCount - 1) {
                        this.game.title = (this.game.title + ",");
                    } else {
                        this.game.title = (this.game.title + "#");
                    }
                }
                this.game.title = (this.game.title + this.game.splitAt(recordString, 2, '#'));
                this.game.title = (this.game.title + "#");
                this.game.title = (this.game.title + this.game.splitAt(recordString, 3, '#'));
                this.game.title = (this.game.title + "#");
                this.game.title = (this.game.title + this.game.splitAt(recordString, 4, '#'));
                done = true;

                break;
            case 4:
                this.blocking = false;
                // Command 4 advances the chapter and zeroes every script variable.
                this.game.chapterIndex += 1;
                for (slot = 0; slot < this.game.variables.length; slot++) {
                    this.game.variables[slot] = 0;
                }
                done = true;
                break;

            case 5:
                this.blocking = true;
                if (this.keyPressed == 32768)
                {
                    this.game.showMenu();
                    break;
                }
                // Command 5 first slides the offset left by 100 per tick, clamped at -10, so from
                // 240 it goes 140, 40, -10. Only after that does it count waitTicks and accept key
                // 65536. That key marks the note read in both the flags and the journal.
                if (this.scrollOffset > -10)
                {
                    this.scrollOffset -= 100;
                    if (this.scrollOffset < -10) {
                        this.scrollOffset = -10;
                    }
                }
                else
                {
                    this.waitTicks += 1;
                    if (this.keyPressed == 65536)
                    {
                        this.game.notesRead[this.script[1]] = true;
                        this.game.journal.mark(this.script[1]);
                        done = true;
                    }
                }
                break;
            case 6:
                this.blocking = false;
                // Command 6 hands the current title to the game as its message, in mode 2, and
                // completes at once.
                this.game.message = this.game.title;
                this.game.index = 0;
                this.game.active = true;
                this.game.mode = 2;
                done = true;

                break;
            case 7:
                this.blocking = true;
                // The message is the practice index, then '#', then that practice's level, for
                // example 4#2.
                this.game.message = (this.script[1] + "");
                this.game.message = (this.game.message + "#");
                this.game.message = (this.game.message +
                        this.game.practiceLevels[this.script[1]]);
                this.game.index = 0;
                this.game.active = true;
                this.game.mode = 0;
                done = true;
                break;

            case 8:
                this.blocking = true;
                // Command 8 starts the journal, moves it to 9, and flags the game as done. draw
                // renders nothing for it.
                this.game.journal.begin();
                this.game.journal.goTo(9);
                this.game.done = true;
                done = true;
                break;
            case 9:
                this.blocking = true;
                // The reveal advances one highlight stage per tick up to 7, and draw animates each
                // stage. Only after that does key 32768 record the badge and finish the command.
                if (this.highlightMode < 7)
                {
                    this.highlightMode += 1;
                }
                else if (this.keyPressed == 32768)
                {
                    this.game.badges[this.script[1]] = true;
                    done = true;
                }
                break;

            case 10:
                this.blocking = true;
                this.game.mapLocation = this.script[1];
                // Location n uses column 21 + n of resource 32. Its value 0 plus half its value 2
                // gives the point to centre. The view is then clamped between 0 and column 1's
                // value 2 minus the screen width.
                int col = 21 + this.game.mapLocation;
                int worldCenterX = this.resources.getResourceValue(32, col, 0, 0) + this.resources.getResourceValue(32, col, 0, 2) / 2;
                int targetX = worldCenterX - GameScreen.screenWidth() / 2;
                if (targetX < 0) {
                    targetX = 0;
                }
                if (targetX > this.resources.getResourceValue(32, 1, 0, 2) - GameScreen.screenWidth()) {
                    targetX = this.resources.getResourceValue(32, 1, 0, 2) - GameScreen.screenWidth();
                }
                if (targetX != this.game.scrollX) {
                    if (this.game.scrollX > targetX)
                    {
                        // Each tick moves half the remaining distance, at least 1, without
                        // overshooting. Going from 0 toward 100, scrollX steps through 50, 75, 87,
                        // 93, 96, 98, 99, 100.
                        int delta = (this.game.scrollX - targetX) >> 1;
                        if (delta == 0) {
                            delta = 1;
                        }
                        this.game.scrollX -= delta;
                        if (this.game.scrollX < targetX) {
                            this.game.scrollX = targetX;
                        }
                    }
                    else
                    {
                        int delta = (targetX - this.game.scrollX) >> 1;
                        if (delta == 0) {
                            delta = 1;
                        }
                        this.game.scrollX += delta;
                        if (this.game.scrollX > targetX) {
                            this.game.scrollX = targetX;
                        }
                    }
                }
                // The command is done once the view sits on the target, including when it was
                // already there on the first tick.
                if (targetX == this.game.scrollX) {
                    done = true;
                }
                break;
            case 11:
                this.blocking = false;
                // Command 11 closes the journal and completes immediately.
                this.game.journal.finish();
                done = true;
        }

        this.keyPressed = 0;
        return done;
    }

    public final void draw(Painter p)
    {
        switch (this.script[0])
        {
            case 0:
                // tickCount is passed so that the text box animates in step with the runner.
                this.game.infoBox.draw(p, true, this.tickCount);
                int faceSlot = -1;

                String[] lines = ((TextResource)this.resources.getResource(903 + this.script[1])).lines;
                String label = null;
                // The speaker is field 0, before the colon. When it matches an entry in labels,
                // that index picks the face image from resource 53, drawn at the box's bounds
                // value 1, and the name is printed 10 pixels above it. EVERYONE is printed as ALL.
                // A label that is not found draws neither face nor name.
                if (this.game.countLines(lines[this.lineIndex], ':') > 1)
                {
                    label = this.game.splitAt(lines[this.lineIndex], 0, ':');
                    for (int i = 0; i < this.game.labels.length; i++) {
                        if (label.equals(this.game.labels[i]))
                        {
                            faceSlot = i;
                            break;
                        }
                    }
                    if (faceSlot >= 0)
                    {
                        this.resources.drawResource(p, 53, faceSlot, 0, 0, this.game.infoBox.getBounds(1));
                        this.game.setFontSize(1);
                        if (label.equals("EVERYONE"))
                        {
                            this.game.drawText("ALL", 0, this.game.infoBox.getBounds(1) - 10, 2);
                        }
                        else
                        {
                            this.game.drawText(label, 0, this.game.infoBox.getBounds(1) - 10, 2);
                        }
                    }
                }
                this.game.drawBar(p, 25497, -1, 5);
                break;
            case 5:
                PagedTextBox scrollBox = new PagedTextBox(0, Platform.getScreenHeight() - 16 - 74, Platform.getScreenWidth() - 0, 74);
                this.game.setTextBox(scrollBox);
                scrollBox.layoutText(((TextResource)this.resources.getResource(903 + this.script[2])).lines[0], 5, 0);
                scrollBox.draw(p, true, this.waitTicks);
                this.game.drawBar(p, 25497, -1, 5);
                break;
            case 8:
                break;
            case 9:
                // Badge screen: a 3 by 3 grid sits below a gap of the font height plus 20. With a
                // 240 by 320 screen and a 12-pixel font, blockHeight is 304, gap 32, cellW 80 and
                // cellH 90, so cell 5 is centred at x 200, y 167.
                int blockHeight = GameScreen.screenHeight() - 16 - 0;
                int blockWidth = GameScreen.screenWidth() - 0;
                int blockOffsetX = 0;
                int blockOffsetY = 0;
                this.game.setFontSize(2);
                int gap = this.game.fontHeight() + 20;
                int itemWidth = this.resources.getResourceValue(47, 0, 0, 2);
                int itemHeight = this.resources.getResourceValue(47, 0, 0, 3);
                int cellW = blockWidth / 3;
                int cellH = (blockHeight - gap) / 3;
                this.game.drawBox(p, 0, 0, blockWidth, blockHeight);
                int selected = this.script[1];
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++)
                    {
                        this.resources.drawResource(p, 47, 0, 0, 0 + cellW / 2 + cellW * col, gap + blockOffsetY + cellH / 2 + cellH * row);
                        // Earned badges are filled in and drawn with their icon. The one being
                        // revealed is skipped, because the highlight stages draw it instead.
                        if ((this.game.badges[(row * 3 + col)]) && (selected != row * 3 + col))
                        {
                            p.setColor(9672061);
                            p.fillRect(blockOffsetX + cellW / 2 + cellW * col - itemWidth / 2 + 3, gap + blockOffsetY + cellH / 2 + cellH * row - itemHeight / 2 + 4, itemWidth - 6, itemHeight - 9);
                            this.resources.drawResource(p, 46, row * 3 + col, 0, blockOffsetX + cellW / 2 + cellW * col, blockOffsetY + gap + cellH / 2 + cellH * row);
                        }
                    }
                }
                int selCol = selected % 3;
                int selRow = selected / 3;
                int selX = 0 + cellW / 2 + cellW * selCol - itemWidth / 2;
                int selY = gap + blockOffsetY + cellH / 2 + cellH * selRow - itemHeight / 2;
                // Stages 1 to 3 shrink a frame from the whole screen, through the rectangle
                // halfway between screen and cell, onto the cell itself. Stage 4 swaps the cell
                // frame image, stages 5 and 6 fill the cell in two different colours, and stage 7
                // adds the badge icon. Stage 0 draws no highlight.
                switch (this.highlightMode)
                {
                    case 1:
                        p.setColor(16711680);
                        p.drawRect(2, 2, GameScreen.screenWidth() - 4, GameScreen.screenHeight() - 4 - 16);
                        break;
                    case 2:
                        p.setColor(16711680);
                        // Each edge is the average of the screen edge and the cell edge, so selX
                        // 160 gives a left edge at 80.
                        p.drawRect(selX / 2, selY / 2, (selX + itemWidth + GameScreen.screenWidth()) / 2 - selX / 2, (selY + itemHeight + GameScreen.screenHeight() - 16) / 2 - selY / 2);
                        break;
                    case 3:
                        p.setColor(16711680);
                        p.drawRect(selX - 2, selY - 2, itemWidth + 4, itemHeight + 4);
                        break;
                    case 4:
                        this.resources.drawResource(p, 47, 1, 0, 0 + cellW / 2 + cellW * selCol, gap + blockOffsetY + cellH / 2 + cellH * selRow);
                        break;
                    case 5:
                        p.setColor(16777215);
                        p.fillRect(selX + 3, selY + 4, itemWidth - 6, itemHeight - 9);
                        break;
                    case 6:
                        p.setColor(9672061);
                        p.fillRect(selX + 3, selY + 4, itemWidth - 6, itemHeight - 9);
                        break;
                    case 7:
                        p.setColor(9672061);
                        p.fillRect(selX + 3, selY + 4, itemWidth - 6, itemHeight - 9);
                        this.resources.drawResource(p, 46, selected, 0, 0 + cellW / 2 + cellW * selCol, gap + blockOffsetY + cellH / 2 + cellH * selRow);
                }
                this.game.drawBar(p, 25497, -1, 2);
                break;
            case 10:
                // Here, command 10 draws only the bar.
                this.game.drawBar(p, 25497, -1, -1);
        }
    }
}
