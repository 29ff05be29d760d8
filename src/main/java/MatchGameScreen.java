/*
 * Runs a matching round: dealRound builds a target image from layered sprite slots, blanks one or
 * two of those slots, and deals shuffled cards that each carry frames for the blanked slots, one
 * of which holds the true frames. Resource ids are marked in onLoad, fetched in onConfigure and
 * released in onUnload, so onConfigure must run before dealRound. After each deal the panel slides
 * in through slidePhase and hudX in updateIdle or updateCountdown, and input is ignored while
 * isHidden is set. onFire either moves the selection across the two-column card grid or applies
 * the chosen card to cardValues and compares the result with the stored solution row to decide win
 * or lose.
 */
import java.util.Vector;

/**
 * Matching mini-game.
 */
public final class MatchGameScreen extends MiniGame {

    /**
     * Sprite-set resource ids for the three card types; a type's position in this array is the
     * digit that dealRound draws from its type pool.
     */
    private static final int[] cardIds = {110, 111, 112};
    /**
     * Replaced in onConfigure by the value read at index 2 of the card back sprite, which is also
     * halved into cardHalfSpacing there.
     */
    public static int cardSpacing = 43;
    public static int cardHalfSpacing;

    /**
     * Frame shown in each slot of the target image, copied from the solution row; the slots the
     * cards change are set to -1 until onFire fills them in.
     */
    public int[] cardValues;
    public SpriteSet[] cardImages;
    public int[] cardTypes;
    /**
     * One row per chosen type and one entry per animation slot, with -1 marking an empty slot; the
     * row at solutionIndex is what onFire compares against.
     */
    public int[][] cardGrid;
    public int solutionIndex = 0;
    /**
     * True while the panel slides in; onFire ignores input, and neither the selection highlight
     * nor the wait hint is drawn.
     */
    public boolean isHidden = false;
    public int selectedCard;
    public int cardCount;
    public TilePair[] cardPairs;
    /**
     * The card whose frames restore the solution; placeHint never points at it.
     */
    public TilePair firstPair;
    /**
     * 1 while hudX is being halved toward 0, 0 while it eases toward targetX.
     */
    public int slidePhase;
    public int targetX;
    public SpriteSet cardBack;
    public SpriteSet cursorSprite;
    public int offsetX = 0;
    public int offsetY = 0;

    @Override
    public final void onLoad() {
        ResourceManager resources = ResourceManager.getInstance();

        resources.markLoaded(109);  // frame

        resources.markLoaded(77);
        resources.markLoaded(113);
        resources.markLoaded(1041);

        for (int i = 0; i < cardIds.length; i++) {
            resources.markLoaded(cardIds[i]);
        }

        resourceId = 1008;
    }

    @Override
    public final void onUnload() {
        ResourceManager resources = ResourceManager.getInstance();

        resources.unloadResource(109);  // frame

        resources.unloadResource(77);
        resources.unloadResource(113);
        resources.unloadResource(1041);

        for (int i = 0; i < cardIds.length; i++) {
            resources.unloadResource(cardIds[i]);
        }

        // Drops the shared sprite set that dealRound assigns to TilePair.
        TilePair.sprites = null;
    }

    @Override
    public final void onConfigure(int[] params) {
        ResourceManager resources = ResourceManager.getInstance();

        frameSprite = (SpriteSet) resources.getResource(109);
        frameWidth = frameSprite.frameValueAt(0, 0, 2);
        frameHeight = frameSprite.frameValueAt(0, 0, 3);
        hudX = (areaWidth - frameWidth) >> 1;
        // A frame wider than the area is pinned at x 0, and frameOverflow holds the full overhang:
        // areaWidth 176 and frameWidth 200 give hudX -12, so frameOverflow is 24.
        if (hudX < 0) {
            frameOverflow = -2 * hudX;
            hudX = 0;
        }

        delay = 3;
        cursorSprite = (SpriteSet) resources.getResource(77);
        cardImages = new SpriteSet[3];
        for (int i = 0; i < cardIds.length; i++) {
            cardImages[i] = (SpriteSet) resources.getResource(cardIds[i]);
        }

        cardBack = (SpriteSet) resources.getResource(113);
        // Card pitch is read from the card back sprite; cursor placement and the hint point both
        // use it.
        cardSpacing = cardBack.frameValueAt(0, 0, 2);
        cardHalfSpacing = cardSpacing >> 1;
    }

    @Override
    public final void dealRound() {
        roundsPlayed++;
        selectedCard = 0;
        int variant = getLevel();
        int typeCount = 0, tileA = 0;
        // Levels form groups of three with one, two or three types; within a group the card count
        // goes 2, then 3, then a random 5 or 6, and only the last level of each group changes two
        // slots (tileA 2).
        switch (variant) {
            case 0: typeCount = 1; tileA = 1; cardCount = 2; delay = 3; break;
            case 1: typeCount = 1; tileA = 1; cardCount = 3; delay = 3; break;
            case 2: typeCount = 1; tileA = 2; cardCount = randomInRange(5, 6); delay = 3; break;

            case 3: typeCount = 2; tileA = 1; cardCount = 2; delay = 4; break;
            case 4: typeCount = 2; tileA = 1; cardCount = 3; delay = 4; break;
            case 5: typeCount = 2; tileA = 2; cardCount = randomInRange(5, 6); delay = 4; break;

            case 6: typeCount = 3; tileA = 1; cardCount = 2; delay = 5; break;
            case 7: typeCount = 3; tileA = 1; cardCount = 3; delay = 5; break;
            case 8: typeCount = 3; tileA = 2; cardCount = randomInRange(5, 6); delay = 5; break;
        }
        if (type == 2) {
            delay = 5;
        }

        solutionIndex = randomInRange(0, typeCount - 1);
        cardGrid = new int[typeCount][];
        cardTypes = new int[typeCount];

        // Picks typeCount distinct types by deleting each drawn digit from the pool, so no type
        // repeats.
        StringBuffer availableTypes = new StringBuffer("012");
        StringBuffer selectedTypes = new StringBuffer(3);

        while (selectedTypes.length() < typeCount) {
            int typeIdx = randomInRange(0, availableTypes.length() - 1);
            selectedTypes.append(availableTypes.charAt(typeIdx));
            availableTypes.deleteCharAt(typeIdx);
        }
        // The pool is emptied and reused below to collect the solution's filled slot indices other
        // than 0, each stored as one decimal character and read back by subtracting 48.
        if (availableTypes.length() > 0) {
            availableTypes = new StringBuffer();
        }

        for (int t = 0; t < typeCount; t++) {
            int spriteType = selectedTypes.charAt(t) - 48;
            cardTypes[t] = spriteType;
            int numCards = cardImages[spriteType].animationCount();
            cardGrid[t] = new int[numCards];

            if (t == solutionIndex) {
                cardValues = new int[numCards];
            }

            for (int c = 0; c < numCards; c++) {
                cardGrid[t][c] = -1;

                // Slots 0 and 1 are always filled; slot 2 and slots from 4 on are filled only on
                // levels above 2, on a coin flip; slot 3 is filled whenever slot 2 stayed empty,
                // otherwise on a coin flip, so when a slot 3 exists, slot 2 or 3 always holds a
                // frame.
                if (c < 2) {
                    cardGrid[t][c] = randomInRange(0, cardImages[spriteType].frameCountAt(c) - 1);
                }
                else if (c == 3) {
                    if (cardGrid[t][2] == -1 || randomInRange(0, 1) == 1) {
                        cardGrid[t][c] = randomInRange(0, cardImages[spriteType].frameCountAt(c) - 1);
                    }
                }
                else if (variant > 2) {
                    if (randomInRange(0, 1) == 1) {
                        cardGrid[t][c] = randomInRange(0, cardImages[spriteType].frameCountAt(c) - 1);
                    }
                }

                if (t == solutionIndex) {
                    cardValues[c] = cardGrid[t][c];
                    // Only filled slots other than 0 can become the slots the cards change.
                    if (c != 0 && cardGrid[t][c] != -1) {
                        availableTypes.append(c);
                    }
                }
            }
        }

        // Centers typeCount columns, spaced 45 px apart, within the frame.
        offsetX = frameWidth / 2 - (typeCount - 1) * 45 / 2;
        // Because + binds tighter than >>, the shift halves the whole sum: frameHeight 200 and 5
        // cards (3 rows of 40) give (8 + 200 - 120) >> 1 = 44.
        offsetY = 8 + (frameHeight - ((cardCount + 1) / 2 * 40)) >> 1;
        // The solution type's sprite set goes into TilePair.sprites, which the frame-count loop
        // below reads and onUnload clears.
        TilePair.sprites = cardImages[cardTypes[solutionIndex]];
        cardPairs = new TilePair[cardCount];

        Vector allPairs = new Vector();
        StringBuffer[] pairFrames = { new StringBuffer(), new StringBuffer() };
        int[] indices = { -1, -1 };
        int[] pairValues = { -1, -1 };

        // For each changed slot, picks one of the collected slots, keeps every wrong frame of it
        // as a digit in pairFrames[i], remembers the true frame, and blanks the slot in
        // cardValues; with tileA 1 the second index and value stay -1.
        for (int i = 0; i < tileA; i++) {
            int typeIdx = randomInRange(0, availableTypes.length() - 1);
            int cardIdx = availableTypes.charAt(typeIdx) - 48;
            availableTypes.deleteCharAt(typeIdx);

            for (int f = 0; f < TilePair.sprites.frameCountAt(cardIdx); f++) {
                if (f != cardValues[cardIdx]) {
                    pairFrames[i].append(f);
                }
            }

            pairValues[i] = cardValues[cardIdx];
            indices[i] = cardIdx;
            cardValues[cardIdx] = -1;
        }

        // The correct card carries the true frames of both changed slots.
        firstPair = new TilePair(indices[0], pairValues[0], indices[1], pairValues[1]);
        allPairs.addElement(firstPair);

        StringBuffer usedFramesA = new StringBuffer();
        StringBuffer usedFramesB = new StringBuffer();

        // Each other card takes an unused wrong frame from each pool; once both pools are empty it
        // reuses one wrong frame already dealt, taken from slot A's list first and from slot B's
        // only if A's is empty.
        for (int i = 1; i < cardCount; i++) {
            int frameA = -1;

            if (pairFrames[0].length() > 0) {
                int pick = randomInRange(0, pairFrames[0].length() - 1);
                frameA = pairFrames[0].charAt(pick) - 48;
                usedFramesA.append(pairFrames[0].charAt(pick));
                pairFrames[0].deleteCharAt(pick);
            }

            int frameB = -1;

            if (pairFrames[1].length() > 0) {
                int pick = randomInRange(0, pairFrames[1].length() - 1);
                frameB = pairFrames[1].charAt(pick) - 48;
                usedFramesB.append(pairFrames[1].charAt(pick));
                pairFrames[1].deleteCharAt(pick);
            }

            if (frameA == -1 && frameB == -1) {
                if (usedFramesA.length() > 0) {
                    int pick = randomInRange(0, usedFramesA.length() - 1);
                    frameA = usedFramesA.charAt(pick) - 48;
                    usedFramesA.deleteCharAt(pick);
                } else {
                    int pick = randomInRange(0, usedFramesB.length() - 1);
                    frameB = usedFramesB.charAt(pick) - 48;
                    usedFramesB.deleteCharAt(pick);
                }
            }

            allPairs.addElement(new TilePair(indices[0], frameA, indices[1], frameB));
        }

        // Shuffles by moving a random remaining pair into each position in turn.
        for (int i = 0; i < cardCount; i++) {
            int pick = randomInRange(0, allPairs.size() - 1);
            cardPairs[i] = (TilePair) allPairs.elementAt(pick);
            allPairs.removeElementAt(pick);
        }

        // Parks the panel at the right edge so the update methods slide it in toward the centered
        // targetX.
        isHidden = true;
        slidePhase = 1;
        hudX = areaWidth;
        targetX = (areaWidth - frameSprite.frameValueAt(0, 0, 2)) >> 1;
        super.enterScoring();
    }

    /**
     * Same slide-in reset as the end of dealRound, but followed by enterPlay instead of
     * enterScoring.
     */
    public final void endGame() {
        isHidden = true;
        slidePhase = 1;
        hudX = areaWidth;
        targetX = (areaWidth - frameSprite.frameValueAt(0, 0, 2)) >> 1;
        enterPlay();
    }

    @Override
    public final void updateIdle() {
        updateGauge();
        if (isHidden) {
            // Phase 1 halves hudX each tick, so 176 goes 88, 44, 22, 11, 5, 2, 1, 0 and then phase
            // 0 starts; phase 0 closes half the remaining gap, at least 1 px, so with targetX 8
            // hudX goes 4, 6, 7, 8 and the next tick reveals the panel.
            if (slidePhase == 1) {
                hudX = hudX >> 1;
                if (hudX <= 0) {
                    slidePhase = 0;
                    return;
                }
            } else if (slidePhase == 0) {
                if (hudX < targetX) {
                    int delta = targetX - hudX >> 1;
                    if (delta <= 0) {
                        delta = 1;
                    }
                    hudX += delta;
                    return;
                }

                isHidden = false;
                highlighted = true;
                return;
            }
        } else {
            // Once shown, the highlight flag is set again on every tick.
            highlighted = true;
        }
    }

    @Override
    public final void drawOverlay(Painter painter) {
        painter.setColor(0x5B6F6A);
        painter.fillRect(hudX, hudY, frameWidth, frameHeight);
        frameSprite.drawFrame(painter, 1, 0, hudX, hudY);

        int originX = hudX;
        int originY = hudY + 25;
        // Draws the target image from cardValues at a fixed 125 px offset, skipping empty slots;
        // slot 0 is skipped as well while slots 2 and 3 are both empty.
        for (int i = 0; i < cardValues.length; i++) {
            if (i == 0 && cardValues[2] == -1 && cardValues[3] == -1) {
                continue;
            }

            int frameIdx = cardValues[i];
            if (frameIdx == -1) {
                continue;
            }

            TilePair.sprites.drawFrame(painter, i, frameIdx, originX + 125, originY);
        }

        int selX = 0;
        int selY = 0;

        // Cards sit in two columns 40 px apart: card i is in row i >> 1 and column i & 1, so card
        // 3 is row 1, column 1.
        for (int i = 0; i < cardCount; i++) {
            int row = i >> 1;
            int col = i & 1;
            int cardX = originX + 15 + col * 40;
            int cardY = hudY + offsetY + row * 40;

            // The selected card uses the card back's second frame, and only once the panel is
            // shown.
            if (i == selectedCard && !isHidden) {
                cardBack.drawFrame(painter, 0, 1, cardX, cardY);
                cardPairs[i].drawPair(painter, cardX, cardY);
                selX = cardX;
                selY = cardY;
            } else {
                cardBack.drawFrame(painter, 0, 0, cardX, cardY);
                cardPairs[i].drawPair(painter, cardX, cardY);
            }
        }

        // The cursor is drawn only when a card was highlighted, detected by both recorded
        // coordinates being nonzero, and sits below that card.
        if (selX != 0 && selY != 0) {
            cursorSprite.drawFrame(painter, 0, 0,
                    selX + cardHalfSpacing,
                    selY + cardSpacing + cursorSprite.frameValueAt(0, 0, 3));
        }

        // The frame's top layer is drawn last, over the cards.
        frameSprite.drawFrame(painter, 1, 1, hudX, hudY);
    }

    @Override
    public final void onFire() {
        if (isHidden) {
            return;
        }

        // Only the first key found down in this chain is handled, so a blocked move ends the call
        // without checking the later keys.
        if (GameScreen.getInstance().isKeyDown(131072)) {
            // Moves up one row (minus 2) unless the selection is already in the top row.
            if (selectedCard > 1) {
                selectedCard -= 2;
                return;
            }
        } else if (GameScreen.getInstance().isKeyDown(262144)) {
            // Moves down one row unless that would pass the last card.
            if (selectedCard < cardCount - 2) {
                selectedCard += 2;
                return;
            }
        } else if (GameScreen.getInstance().isKeyDown(524288)) {
            // Moves left only within a row: from 3, 3 / 2 and 2 / 2 are both 1, so it goes to 2;
            // from 2, 1 / 2 is 0, so it stays.
            if (selectedCard > 0 && selectedCard / 2 == (selectedCard - 1) / 2) {
                selectedCard -= 1;
                return;
            }
        } else if (GameScreen.getInstance().isKeyDown(1048576)) {
            // Moves right only within a row and never past the last card.
            if (selectedCard < cardCount - 1 && selectedCard / 2 == (selectedCard + 1) / 2) {
                selectedCard += 1;
                return;
            }
        } else if (GameScreen.getInstance().isKeyDown(65536)) {
            // Writes the chosen card's frames into its slots; a -1 slot index means the card
            // changes only one slot.
            TilePair sel = cardPairs[selectedCard];
            if (sel.leftTile != -1) {
                cardValues[sel.leftTile] = sel.leftFrame;
            }
            if (sel.rightTile != -1) {
                cardValues[sel.rightTile] = sel.rightFrame;
            }

            // The round is won only if every slot, empty ones included, equals the solution row.
            boolean roundWon = true;
            for(int i = 0; i < cardValues.length; ++i) {
                if (cardValues[i] != cardGrid[solutionIndex][i]) {
                    roundWon = false;
                    break;
                }
            }

            if (roundWon) {
                win(true);
                return;
            }

            lose(true);
        }
    }

    @Override
    public final void drawFrame(Painter painter) {
        painter.setColor(0x5B6F6A);
        painter.fillRect(hudX, hudY, frameWidth, frameHeight);
        super.drawFrame(painter);
    }

    @Override
    public final boolean canEndEarly() {
        if (!isHidden) {
            return true;
        }
        return false;
    }

    @Override
    public final void drawEffects(Painter painter) {
        painter.setColor(0x5B6F6A);
        painter.fillRect(hudX, hudY, frameWidth, frameHeight);
        // Opens the clip to the full screen before drawing the panel.
        painter.setClip(0, 0, MiniGame.getScreenWidth(), MiniGame.screenHeight);
        frameSprite.drawFrame(painter, 0, 0, hudX, hudY);

        int originY = hudY + 25;
        // Each type's image is built by stacking all its filled slots at one point, with one
        // column per type, 45 px apart, starting at offsetX.
        for (int row = 0; row < cardGrid.length; row++) {
            int spriteType = cardTypes[row];
            for (int col = 0; col < cardGrid[row].length; col++) {
                int frameIdx = cardGrid[row][col];
                if (frameIdx == -1) {
                    continue;
                }

                int drawX = hudX + offsetX + row * 45;
                int drawY = originY;
                cardImages[spriteType].drawFrame(painter, col, frameIdx, drawX, drawY);
            }
        }

        frameSprite.drawFrame(painter, 0, 1, hudX, hudY);
        if (!isHidden) {
            game.drawWaitHint(painter, hudY + frameHeight - 35 + 9, 0);
        }
    }

    @Override
    public final void onGameEnd() {
        enterScoring();
    }

    @Override
    public final void updateCountdown() {
        // Same slide-in as updateIdle, but highlighted is cleared at the end of every call,
        // overriding the reveal's setting.
        super.updateCountdown();

        if (isHidden) {
            if (slidePhase == 1) {
                hudX = hudX >> 1;
                if (hudX <= 0) {
                    slidePhase = 0;
                }
            } else if (slidePhase == 0) {
                if (hudX < targetX) {
                    int delta = targetX - hudX >> 1;
                    if (delta <= 0) {
                        delta = 1;
                    }
                    hudX += delta;
                } else {
                    isHidden = false;
                    highlighted = true;
                }
            }
        }

        highlighted = false;
    }

    @Override
    public final void placeHint() {
        TilePair selected;
        int idx;
        do {
            // Redraws until it picks a card other than the correct one; every level deals at least
            // 2 cards, so such a card exists.
            idx = randomInRange(0, cardPairs.length - 1);
            selected = cardPairs[idx];
        } while(selected == firstPair);

        int row = idx >> 1;
        int col = idx & 1;
        int cardX = hudX + 15 + col * 40;
        int cardY = hudY + offsetY + row * 40;

        // The hint point is the card center, offset by half the card pitch on both axes.
        animX = cardX + cardHalfSpacing;
        animY = cardY + cardHalfSpacing;
    }

    @Override
    public final void prepareOutro() {
        // Snaps the panel to its centered position, skipping any slide still running.
        hudX = targetX;
    }

    /**
     * 5 until more than five rounds have been played, then 4.
     */
    public final int getRoundsPerStar() {
        if (roundsPlayed > 5) {
            return 4;
        }
        return 5;
    }
}
