import java.util.Vector;

/**
 * The letters of the correct word bounce in two columns. The player picks that word from a list of
 * choices.
 */
public final class WordPuzzleStage extends MiniGame {

    /** Bounding box size for bouncing letters. */
    private static int boardSize = 20;
    /** Border range the bouncing letters can move within. */
    private int margin = 11;
    /** Word list for each difficulty stage. */
    private String [][]wordRows = new String [3][];
    /** Cursor sprite drawn next to the selected choice. */
    private SpriteSet cursorSprite;
    /** SpriteSet containing letter/word-choice button frames. */
    private SpriteSet tileSprite;
    /** Base movement speed multiplier for bouncing letters. */
    private int speedLevel = 2;
    /** Characters of the bouncing letters. */
    private char []letters;
    /** Movement angles (degrees) for bouncing letters. */
    private int []angles;
    /** X positions of bouncing letters within the board. */
    private int []xPos;
    /** Y positions of bouncing letters within the board. */
    private int []yPos;
    /** Word choices to select from. */
    private String []choices;
    /** Index into choices[] of the correct answer. */
    private int answerIndex;
    /** Index into choices[] of the current selection. */
    private int selectedIndex;
    /** Total number of word choices to show. */
    private int choiceCount = 0;
    /** Number of bouncing letters to spawn. */
    private int letterCount = 0;
    /** X origin of the first choice element. */
    private int choiceX;
    /** Y origin of the first choice element. */
    private int firstChoiceY;
    /** Y origin of the first bouncing letter. */
    private int letterStartY;
    /** Width of each choice element. */
    private int choiceWidth = 0;
    /** Height of each choice element. */
    private int choiceHeight = 0;
    /** Vertical center of the word-match board (HUD Y + label offset/2). */
    private int centerY;
    /** Size of each bouncing letter sprite. */
    private int letterSize = 0;
    /** Number of ticks to wait between letter moves. */
    public int drawTick = 0;
    /** Internal move tick counter. */
    public int moveTick = 0;

    /**
     * Marks the word data and sprite resources for the word-match game as needed.
     */
    public final void onLoad() {
        ResourceManager resources = ResourceManager.getInstance();
        resources.markLoaded(904);
        resources.markLoaded(909);
        resources.markLoaded(910);
        resources.markLoaded(85);
        resources.markLoaded(86);
        resources.markLoaded(87);
        resources.markLoaded(88);
        resources.markLoaded(89);
        this.resourceId = 1004;
    }

    /**
     * Unloads word and sprite resources.
     */
    @Override
    public final void onUnload() {
        ResourceManager resources = ResourceManager.getInstance();
        resources.unloadResource(904);
        resources.unloadResource(909);
        resources.unloadResource(910);
        resources.unloadResource(85);
        resources.unloadResource(86);
        resources.unloadResource(87);
        resources.unloadResource(88);
        resources.unloadResource(89);
    }

    /**
     * Fetches sprites and word lists and sets up sprite dimensions.
     *
     * @param args optional integer parameters (unused)
     */
    @Override
    public final void onConfigure(int[] args) {
        ResourceManager resources = ResourceManager.getInstance();
        this.frameSprite = (SpriteSet) resources.getResource(85);
        frameWidth = this.frameSprite.frameValueAt(0, 0, 2);
        this.frameHeight = this.frameSprite.frameValueAt(0, 0, 3);
        hudX = (areaWidth - frameWidth) >> 1;
        if (hudX < 0) {
            this.frameOverflow = -2 * hudX;
            hudX = 0;
        }
        this.cursorSprite = (SpriteSet) resources.getResource(86);
        int []textIds = {904, 909, 910};
        for (int i = 0; i < 3; i++) {
            TextResource textRes = (TextResource) resources.getResource(textIds[i]);
            this.wordRows[i] = textRes.lines;
        }
        this.tileSprite = (SpriteSet) resources.getResource(89);
        this.letterSize = this.tileSprite.frameValueAt(0, 0, 2);
        // Replaces the initial margin, so letters stay half a letter from each board edge.
        this.margin = this.letterSize / 2;
        this.choiceWidth = this.tileSprite.frameValueAt(0, 1, 2);
        this.choiceHeight = this.tileSprite.frameValueAt(0, 1, 3);
        this.choiceX = (areaWidth - this.choiceWidth) >> 1;
        delay = 3;
    }

    /**
     * Initializes the round: picks a word set, generates choices,
     * and spawns bouncing letters based on difficulty.
     */
    @Override
    public final void dealRound() {
        // Computed per round from the current hudY.
        this.centerY = hudY + (this.frameHeight >> 1);
        int stars = getLevel();
        roundsPlayed++;
        // A level outside 0 to 8 keeps the counts from the previous round.
        switch (stars) {
            case 0:
                this.choiceCount = 3;
                this.letterCount = randomInRange(4, 5);
                break;
            case 1:
                this.letterCount = randomInRange(5, 6);
                this.choiceCount = 3;
                break;
            case 2:
                this.letterCount = randomInRange(5, 6);
                this.choiceCount = 4;
                break;
            case 3:
                this.letterCount = randomInRange(6, 7);
                this.choiceCount = 4;
                break;
            case 4:
                this.letterCount = randomInRange(6, 7);
                this.choiceCount = 4;
                break;
            case 5:
                this.letterCount = randomInRange(6, 7);
                this.choiceCount = 5;
                break;
            case 6:
                this.letterCount = randomInRange(7, 8);
                this.choiceCount = 5;
                break;
            case 7:
                this.letterCount = randomInRange(8, 9);
                this.choiceCount = 5;
                break;
            case 8:
                this.letterCount = randomInRange(9, 10);
                this.choiceCount = 5;
                break;
        }
        this.choices = new String[this.choiceCount];
        // The selection starts in the middle: 3 choices give 1, 4 or 5 give 2.
        this.selectedIndex = this.choiceCount >> 1;
        // Centers the block of choices with 6 px gaps. Example: 3 choices of height 20 span 72, so
        // the first starts 36 above centerY.
        this.firstChoiceY = this.centerY - ((((this.choiceCount * this.choiceHeight) + ((this.choiceCount - 1) * 6)) >> 1));
        int rowIndex;
        // Levels 0 to 2 use word list 0, 3 to 5 list 1, and 6 and up list 2.
        if (stars < 3) {
            rowIndex = 0;
        } else if (stars < 6) {
            rowIndex = 1;
        } else {
            rowIndex = 2;
        }
        int textIdx = randomInRange(0, this.wordRows[rowIndex].length - 1);
        Vector allWords = new Vector();
        String rawLine = this.wordRows[rowIndex][textIdx];
        StringBuffer wordBuf = new StringBuffer();
        // Each line is split on commas, and empty fields stay as empty strings. The first word is
        // the answer and the rest are distractors. A line needs at least choiceCount words.
        for (int j = 0; j < rawLine.length(); j++) {
            char ch = rawLine.charAt(j);
            if (ch == ',') {
                allWords.addElement(wordBuf.toString());
                wordBuf = new StringBuffer();
            } else {
                wordBuf.append(ch);
            }
        }
        allWords.addElement(wordBuf.toString());
        int longestWord = 0;
        Vector shuffled = new Vector();
        String correct = (String) allWords.elementAt(0);
        shuffled.addElement(correct);
        allWords.removeElementAt(0);
        for (int j = 0; j < this.choiceCount - 1; j++) {
            int pickedIdx = randomInRange(0, allWords.size() - 1);
            shuffled.addElement(allWords.elementAt(pickedIdx));
            allWords.removeElementAt(pickedIdx);
        }
        // Choices are drawn without replacement. answerIndex ends at the last position whose text
        // equals the answer.
        for (int j = 0; j < this.choiceCount; j++) {
            int selectIdx = randomInRange(0, shuffled.size() - 1);
            this.choices[j] = (String) shuffled.elementAt(selectIdx);
            if (this.choices[j].equals(correct)) {
                this.answerIndex = j;
            }
            if (this.choices[j].length() > longestWord) {
                longestWord = this.choices[j].length();
            }
            shuffled.removeElementAt(selectIdx);
        }
        // Bits 0 to 25 stand for A to Z. Any letter used by any choice is cleared, so filler
        // letters never appear in any choice.
        int distractorMask = 0x3FFFFFF;
        for (int j = 0; j < this.choiceCount; j++) {
            distractorMask &= ~letterMask(this.choices[j]);
        }
        // Raised to the longest choice, so the answer's letters always fit in the pool.
        if (this.letterCount < longestWord) {
            this.letterCount = longestWord;
        }
        this.letters = new char[this.letterCount];
        this.angles = new int[this.letterCount];
        for (int j = 0; j < this.letterCount; j++) {
            this.angles[j] = randomInRange(0, 359);
        }
        this.xPos = new int[this.letterCount];
        this.yPos = new int[this.letterCount];
        // Two columns, so rows = ceil(n / 2). Example: 7 letters of size 16 give 4 rows spanning
        // 94 px, starting 47 above centerY.
        int lettersPerCol = (this.letterCount + 1) >> 1;
        this.letterStartY = this.centerY - ((((lettersPerCol * this.letterSize) + ((lettersPerCol - 1) * 10)) >> 1));
        StringBuffer letterPool = new StringBuffer();
        letterPool.append(this.choices[this.answerIndex]);
        // Whenever filler is needed, at least one letter must be absent from all choices.
        // Otherwise this loop cannot finish.
        while (letterPool.length() < this.letterCount) {
            int letterIdx = randomInRange(0, 25);
            if ((distractorMask & (1 << letterIdx)) != 0) {
                // 65 is 'A', so filler is always an uppercase letter.
                letterPool.append((char) (65 + letterIdx));
            }
        }
        for (int j = 0; j < this.letterCount; j++) {
            int chIdx = randomInRange(0, letterPool.length() - 1);
            this.letters[j] = letterPool.charAt(chIdx);
            letterPool.deleteCharAt(chIdx);
            // Every letter starts at the board center.
            this.xPos[j] = boardSize >> 1;
            this.yPos[j] = boardSize >> 1;
        }
        // Moves the columns up by a quarter of the board size.
        this.letterStartY -= (boardSize >> 2);
        enterPlay();
    }

    /**
     * Process player input: confirm the selected choice or move the selection.
     */
    @Override
    public final void onFire() {
        // Input is ignored while transitioning.
        if (this.transitioning) {
            return;
        }
        if (GameScreen.getInstance().isKeyDown(65536)) {
            chooseAnswer(this.selectedIndex);
        } else if (GameScreen.getInstance().isKeyDown(131072)) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            } else {
                this.selectedIndex = this.choiceCount - 1;
            }
        } else if (GameScreen.getInstance().isKeyDown(262144)) {
            if (this.selectedIndex < this.choiceCount - 1) {
                this.selectedIndex++;
            } else {
                this.selectedIndex = 0;
            }
        }
    }

    /**
     * Evaluate the player's answer choice.
     *
     * @param choice index of the chosen option
     */
    private void chooseAnswer(int choice) {
        if (this.answerIndex == choice) {
            win(true);
        } else {
            lose(true);
        }
    }

    /** Updates gauge and animates bouncing letters. */
    @Override
    public final void updateIdle() {
        this.highlighted = true;
        updateGauge();
        moveLetters();
    }

    /**
     * Animates bouncing letters: moves them across the board and
     * reflects direction off the bounds.
     */
    private void moveLetters() {
        // Letters stay still until six rounds have been dealt.
        if (this.transitioning || this.roundsPlayed < 6) {
            return;
        }
        this.moveTick++;
        // Letters move once every drawTick + 1 calls. With drawTick 0 they move on every call.
        if (this.moveTick <= this.drawTick) {
            return;
        }
        this.moveTick = 0;
        for (int i = 0; i < this.letterCount; i++) {
            int theta = FixedMath.mulByConst(FixedMath.toFixed(this.angles[i]));
            int dx = FixedMath.fixedMul(FixedMath.toFixed(this.speedLevel), FixedMath.cos(theta));
            this.xPos[i] += FixedMath.fromFixed(dx);
            // Negated so that angles between 0 and 180 move up the screen.
            int dy = -FixedMath.fromFixed(FixedMath.fixedMul(FixedMath.toFixed(this.speedLevel), FixedMath.sin(theta)));
            this.yPos[i] += dy;
            // Only the first edge hit is handled per move. The letter is clamped to that edge and
            // given a new angle pointing back inside.
            if (this.xPos[i] <= this.margin) {
                this.xPos[i] = this.margin;
                if (this.angles[i] > 180) {
                    this.angles[i] = randomInRange(270, 360);
                } else {
                    this.angles[i] = randomInRange(0, 90);
                }
            } else if (this.xPos[i] >= boardSize - this.margin) {
                this.xPos[i] = boardSize - this.margin;
                if (this.angles[i] > 270) {
                    this.angles[i] = randomInRange(90, 180);
                } else {
                    this.angles[i] = randomInRange(180, 270);
                }
            } else if (this.yPos[i] <= this.margin) {
                this.yPos[i] = this.margin;
                if (this.angles[i] > 90) {
                    this.angles[i] = randomInRange(180, 270);
                } else {
                    this.angles[i] = randomInRange(270, 360);
                }
            } else if (this.yPos[i] >= boardSize - this.margin) {
                this.yPos[i] = boardSize - this.margin;
                if (this.angles[i] > 270) {
                    this.angles[i] = randomInRange(0, 90);
                } else {
                    this.angles[i] = randomInRange(90, 180);
                }
            }
        }
    }

    /** Draws the bouncing letters and choice highlights onto the screen. */
    @Override
    public final void drawOverlay(Painter g) {
        paintLetters(g);
        for (int i = 0; i < this.choiceCount; i++) {
            // Uses the same row step as firstChoiceY and placeHint. All three must change
            // together.
            int y = this.firstChoiceY + (i * (this.choiceHeight + 6));
            if (i == this.selectedIndex) {
                this.cursorSprite.drawFrame(g, 0, 0, this.choiceX - 8, y + 3);
                this.tileSprite.drawFrame(g, 0, 1, this.choiceX, y);
                // The font is set before the text below, so only the selected choice uses font 88.
                getHud().setFont(88);
            } else {
                getHud().setFont(87);
                this.tileSprite.drawFrame(g, 0, 2, this.choiceX, y);
            }
            ByteTextUtil.drawAlignedString(g, this.choices[i], this.choiceX + (this.choiceWidth >> 1), y + (this.choiceHeight >> 1), 3);
        }
    }

    /** Draws the bouncing letter tiles inside the board area. */
    private void paintLetters(Painter g) {
        getHud().setFont(87);
        for (int i = 0; i < this.letterCount; i++) {
            int y;
            int x;
            // Even indices go in the left column and odd in the right. Each pair shares row i >>
            // 1.
            int col = i % 2;
            if (col == 1) {
                x = hudX + frameWidth - boardSize - 1;
            } else {
                x = hudX + 1;
            }
            x += this.xPos[i];
            y = this.letterStartY + ((i >> 1) * (10 + this.letterSize)) + this.yPos[i];
            this.tileSprite.drawFrame(g, 0, 0, x - (this.letterSize >> 1), y - (this.letterSize >> 1));
            ByteTextUtil.drawAlignedString(g, new StringBuffer().append(this.letters[i]).toString(), x, y, 3);
        }
    }

    /**
     * Builds a bitmask of which letters appear in the given string.
     *
     * @param word word to scan for letters
     * @return bitmask with 1 bit per letter A-Z
     */
    public final int letterMask(String word) {
        int mask = 0;
        for (int i = 0; i < word.length(); i++) {
            // Assumes uppercase A to Z. Any other character sets an unrelated bit, because Java
            // shifts use only the low 5 bits.
            mask |= 1 << (word.charAt(i) - 'A');
        }
        return mask;
    }

    /** Points the sprite at a randomly picked wrong choice. */
    @Override
    public final void placeHint() {
        // Re-rolls until it finds a wrong choice. This needs at least 2 choices, which levels 0 to
        // 8 always give.
        int i;
        for (i = randomInRange(0, this.choiceCount - 1);
             i == this.answerIndex;
             i = randomInRange(0, this.choiceCount - 1)) {
        }
        // Targets the vertical middle of that choice.
        this.animY = this.firstChoiceY + (i * (this.choiceHeight + 6)) + (this.choiceHeight / 2);
        this.animX = areaWidth >> 1;
    }
}
