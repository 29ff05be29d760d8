/**
 * Runs a letter round: dealRound picks distinct glyphs for a word drawn above a row of choice
 * cells, and for levels 0 to 8 exactly one cell holds a glyph absent from the word. onFire moves a
 * cursor along the cells and submits, and checkChoice wins on the absent glyph and loses on any
 * other. Word tiles overlap by a percentage penalty that keeps the word at most 122 pixels wide,
 * and updateIdle eases that penalty down one step per call. onConfigure must run before dealRound,
 * since it sets cellSize, charCount and the sprite sets.
 */
public final class WordPuzzleScreen extends MiniGame
{

    private SpriteSet cellFrame;
    private SpriteSet letterImages;
    private SpriteSet cursorSprite;
    private int rowX;
    private int rowY;
    private int cellSize;
    private int charCount;
    /**
     * Glyph index of each word tile, drawn with letterImages frame 1; entries are -1 only briefly
     * inside dealRound.
     */
    private int[] tileCodes;
    private int[] tileX;
    private int[] tileWidths;
    /**
     * Glyph index shown in each choice cell with frame 0; the winning cell is the one whose glyph
     * is not in tileCodes.
     */
    private int[] choiceChars;
    private int cursorIndex;
    private int startX;
    private int slotCount = 5;
    public int tileCount = 0;
    /**
     * Percentage by which every word tile except the last is narrowed, so tiles overlap; 0 means
     * full width.
     */
    public int penalty = 0;
    public int totalWidth = 0;

    public final void onLoad()
    {
        ResourceManager resources = ResourceManager.getInstance();
        // Marks the four resources that onConfigure later fetches with getResource; onUnload
        // releases the same ids.
        resources.markLoaded(106);
        resources.markLoaded(107);
        resources.markLoaded(108);
        resources.markLoaded(77);
        resourceId = 1007;
    }

    public final void onUnload()
    {
        ResourceManager resources = ResourceManager.getInstance();
        resources.unloadResource(106);
        resources.unloadResource(107);
        resources.unloadResource(108);
        resources.unloadResource(77);
    }

    public final void onConfigure(int args[])
    {
        ResourceManager resources = ResourceManager.getInstance();
        frameSprite = (SpriteSet)resources.getResource(106);
        frameWidth = frameSprite.frameValueAt(0, 0, 2);
        frameHeight = frameSprite.frameValueAt(0, 0, 3);
        // The shift binds after the subtraction, so hudX is half the free width; a frame wider
        // than the area leaves hudX at 0 and stores twice the lost half in frameOverflow, e.g.
        // areaWidth 176 and frameWidth 200 give -12 and an overflow of 24.
        hudX = areaWidth - frameWidth >> 1;
        if(hudX < 0)
        {
            frameOverflow = -2 * hudX;
            hudX = 0;
        }
        cursorSprite = (SpriteSet)resources.getResource(77);
        cellFrame = (SpriteSet)resources.getResource(107);
        letterImages = (SpriteSet)resources.getResource(108);
        // The cell width from frame value 2 is also used as its height when centring glyphs and
        // placing the cursor.
        cellSize = cellFrame.frameValueAt(0, 0, 2);
        delay = 3;
        // Each glyph is one animation of letterImages, so charCount bounds the glyph indexes
        // dealRound may pick.
        charCount = letterImages.animationCount();
    }

    public final void onReady()
    {
        // The choice row sits 25 pixels below the word tiles, which drawOverlay puts at hudY + 65.
        rowY = hudY + 90;
    }

    /**
     * Generates the letter puzzle for the level. Picks letter counts and
     * penalties based on the current difficulty.
     */
    public final void dealRound() {
        animating = true;
        frameDivisor = 4;
        roundsPlayed++;
        penalty = 0;
        totalWidth = 0;
        // An unlisted level keeps tileCount and slotCount from the previous round, with penalty
        // reset to 0.
        switch (getLevel()) {
            case 0:
                // 2 tiles, no penalty.
                tileCount = 2;
                penalty = 0;
                slotCount = 3;
                break;
            case 1:
                // moderate difficulty: 3 tiles, width penalty, 3 slots.
                penalty = 25;
                tileCount = 3;
                slotCount = 3;
                break;
            case 2:
                // harder: 4 tiles, wider penalty, 3 slots.
                penalty = 35;
                tileCount = 4;
                slotCount = 3;
                break;
            case 3:
                // 3 tiles, 4 slots.
                penalty = 50;
                tileCount = 3;
                slotCount = 4;
                break;
            case 4:
                // 4 tiles, 4 slots.
                penalty = 50;
                tileCount = 4;
                slotCount = 4;
                break;
            case 5:
                // 5 tiles, 4 slots.
                penalty = 50;
                tileCount = 5;
                slotCount = 4;
                break;
            case 6:
                // 4 tiles, 5 slots.
                penalty = 50;
                tileCount = 4;
                slotCount = 5;
                break;
            case 7:
                // 4 tiles, 5 slots, max penalty.
                penalty = 100;
                tileCount = 4;
                slotCount = 5;
                break;
            case 8:
                // 5 tiles, 5 slots, max penalty.
                penalty = 100;
                tileCount = 5;
                slotCount = 5;
                break;
            default:
                break;
        }
        // Center the cursor at the middle of the slot row.
        cursorIndex = slotCount >> 1;
        // Horizontally center the row of slot cells.
        rowX = frameOverflow + (areaWidth - slotCount * cellSize - (slotCount - 1) * 2) >> 1;
        // Build pools: tileCodes (the puzzle letters placed in the HUD) and
        // choiceChars (the letters shown in the cell row).
        tileCodes = new int[tileCount];
        tileX = new int[tileCount];
        tileWidths = new int[tileCount];
        choiceChars = new int[slotCount];
        // Fill the available glyph index pool.
        StringBuffer pool = new StringBuffer();
        // Each char in pool is a glyph index, and deleting a drawn index keeps later picks
        // distinct from it.
        for (int i = 0; i < charCount; i++) {
            pool.append((char) i);
        }
        // Pick distinct random glyphs as the candidate puzzle letters.
        StringBuffer picked = new StringBuffer();
        for (int i = 0; i < tileCount; i++) {
            // charCount must cover the tiles plus the extra choice glyphs; the largest listed
            // levels draw 6 indexes in total.
            int pick = MiniGame.randomInRange(0, pool.length() - 1);
            tileCodes[i] = pool.charAt(pick);
            picked.append(pool.charAt(pick));
            pool.deleteCharAt(pick);
        }
        // Mark some tiles as -1 so they are left out of the choice row.
        int blanks = tileCount - (slotCount - 1);
        int blanked = 0;
        while (blanked < blanks) {
            int pick = MiniGame.randomInRange(0, tileCodes.length - 1);
            if (tileCodes[pick] != -1) {
                tileCodes[pick] = -1;
                blanked++;
            }
        }
        // Build the choice row: the leftover non-blank tiles first.
        StringBuffer remaining = new StringBuffer();
        for (int idx = 0; idx < tileCount; idx++) {
            if (tileCodes[idx] != -1) {
                remaining.append((char) tileCodes[idx]);
            }
        }
        // Restore the picked letters back into the tile slots.
        for (int idx = 0; idx < tileCount; idx++) {
            // The -1 marks only chose the surviving glyphs; picked still holds every word glyph in
            // order.
            tileCodes[idx] = picked.charAt(idx);
        }
        // Top up the choice row with random new letters until there are enough.
        while (remaining.length() < slotCount) {
            int pick = MiniGame.randomInRange(0, pool.length() - 1);
            remaining.append(pool.charAt(pick));
            pool.deleteCharAt(pick);
        }
        // Shuffle the choice letters into the final choiceChars array.
        for (int idx = 0; idx < slotCount; idx++) {
            // Drawing and deleting random positions from remaining yields a permutation, so the
            // winning cell's position is random.
            int pick = MiniGame.randomInRange(0, remaining.length() - 1);
            choiceChars[idx] = remaining.charAt(pick);
            remaining.deleteCharAt(pick);
        }
        // Compute tile widths and grow the penalty until the total word width
        // is at most 122.
        totalWidth = 0;
        for (int i = 0; i < tileCount; i++) {
            if (i == tileCount - 1) {
                // Width is frame value 2 of frame 1, the frame drawn in the word row; integer
                // division rounds each narrowed width down.
                tileWidths[i] = letterImages.frameValueAt(tileCodes[i], 1, 2);
            } else {
                // Non-final tiles are compressed by the current penalty
                // percentage to force tighter spacing.
                tileWidths[i] = letterImages.frameValueAt(tileCodes[i], 1, 2)
                        * (100 - penalty) / 100;
            }
            totalWidth += tileWidths[i];
        }
        // Raises the penalty one point at a time until the word fits: three 50-wide tiles at
        // penalty 25 total 37 + 37 + 50 = 124, still 124 at 26, and fit at 27 with 36 + 36 + 50 =
        // 122.
        while (totalWidth > 122) {
            totalWidth = 0;
            penalty++;
            for (int i = 0; i < tileCount; i++) {
                if (i == tileCount - 1) {
                    tileWidths[i] = letterImages.frameValueAt(tileCodes[i], 1, 2);
                } else {
                    tileWidths[i] = letterImages.frameValueAt(tileCodes[i], 1, 2)
                            * (100 - penalty) / 100;
                }
                totalWidth += tileWidths[i];
            }
        }

        // Centre the word horizontally.
        startX = frameOverflow + (areaWidth - totalWidth) >> 1;
        tileX[0] = startX;
        for (int i = 1; i < tileCount; i++) {
            tileX[i] = tileX[i - 1] + tileWidths[i - 1];
        }
        highlighted = true;
        enterPlay();
    }

    public final void onFire()
    {
        // Input is ignored while the screen is transitioning; the three key codes are tested in
        // order, so only the first one held acts.
        if(!transitioning)
        {
            if(GameScreen.getInstance().isKeyDown(0x80000))
            {
                // Moving past either end wraps the cursor to the other end, e.g. from 0 to
                // slotCount - 1.
                cursorIndex--;
                if(cursorIndex < 0)
                {
                    cursorIndex = slotCount - 1;
                    return;
                }
            } else
            if(GameScreen.getInstance().isKeyDown(0x100000))
            {
                cursorIndex++;
                if(cursorIndex > slotCount - 1)
                {
                    cursorIndex = 0;
                    return;
                }
            } else
            if(GameScreen.getInstance().isKeyDown(0x10000))
            {
                checkChoice(cursorIndex);
                return;
            }
        }
    }

    private void checkChoice(int i)
    {
        boolean flag = false;
        for(int j = 0; j < tileCount; j++)
        {
            if(tileCodes[j] != choiceChars[i])
                continue;
            flag = true;
            break;
        }

        // A glyph found among the word tiles loses, and the one glyph absent from them wins.
        if(!flag)
        {
            win(true);
            return;
        } else
        {
            lose(true);
            return;
        }
    }

    public final void drawOverlay(Painter painter)
    {
        // Word tiles use frame 1 of each glyph at their precomputed x; choice cells use frame 0
        // centred in a cell, each cell cellSize + 2 pixels after the previous one.
        for(int i = 0; i < tileCount; i++)
            letterImages.drawFrame(painter, tileCodes[i], 1, tileX[i], hudY + 65);

        for(int j = 0; j < slotCount; j++)
        {
            int cellX = rowX + j * (cellSize + 2);
            int cellY = rowY;
            cellFrame.drawFrame(painter, 0, 0, cellX, cellY);
            cellX += cellSize >> 1;
            cellY += cellSize >> 1;
            letterImages.drawFrame(painter, choiceChars[j], 0, cellX, cellY);
            // The cursor sits below the selected cell: half a cell under its centre plus the
            // cursor frame's value 3.
            if(j == cursorIndex)
                cursorSprite.drawFrame(painter, 0, 0, cellX, cellY + (cellSize >> 1) + cursorSprite.frameValueAt(0, 0, 3));
        }
    }

    public final void placeHint()
    {
        boolean flag = false;
        int i;
        // Retries random cells until one holds a word glyph, so it needs dealRound to have left at
        // least one such cell, as every listed level does; animX and animY get that cell's centre
        // as drawOverlay computes it.
        do
        {
            i = MiniGame.randomInRange(0, choiceChars.length - 1);
            flag = false;
            for(int j = 0; j < tileCount; j++)
            {
                if(tileCodes[j] != choiceChars[i])
                    continue;
                flag = true;
                break;
            }

        } while(!flag);
        int cellX = rowX + i * (cellSize + 2);
        int cellY = rowY;
        cellX += cellSize >> 1;
        cellY += cellSize >> 1;
        animX = cellX;
        animY = cellY;
    }

    public final void updateIdle()
    {
        updateGauge();
        // Each call with a positive penalty lowers it by one and lays the word out again; the loop
        // below raises it back whenever the wider word no longer fits, so the penalty settles at
        // the smallest value that fits.
        if(penalty > 0 && getLevel() >= 0)
        {
            penalty--;
            totalWidth = 0;
            for(int i = 0; i < tileCount; i++)
            {
                if(i == tileCount - 1)
                    tileWidths[i] = letterImages.frameValueAt(tileCodes[i], 1, 2);
                else
                    tileWidths[i] = letterImages.frameValueAt(tileCodes[i], 1, 2) * (100 - penalty) / 100;
                totalWidth += tileWidths[i];
            }

            // Repeats dealRound's fitting so the word stays within 122 pixels.
            while(totalWidth > 122) 
            {
                totalWidth = 0;
                penalty++;
                for(int j = 0; j < tileCount; j++)
                {
                    if(j == tileCount - 1)
                        tileWidths[j] = letterImages.frameValueAt(tileCodes[j], 1, 2);
                    else
                        tileWidths[j] = letterImages.frameValueAt(tileCodes[j], 1, 2) * (100 - penalty) / 100;
                    totalWidth += tileWidths[j];
                }

            }
            // Tile positions are recomputed from the new widths with the same centring as
            // dealRound.
            startX = frameOverflow + (areaWidth - totalWidth) >> 1;
            tileX[0] = startX;
            for(int k = 1; k < tileCount; k++)
                tileX[k] = tileX[k - 1] + tileWidths[k - 1];

        }
    }

}
