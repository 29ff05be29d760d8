// Pattern memory mini-game: a sequence of marks is played back, then the
// player repeats it with the direction keys.
public final class PatternGame implements Actor {

    private GameScreen game;
    private ResourceManager resources;

    // Frame offsets for the side-panel animation played before each round.
    private static byte[] frameTable = new byte[] {0, 0, 0, 1, 2, 2, 2, 1, 0, 0, 0};

    // Screen state: 0 opening banner, 1 playing, 2 closing banner, 3 reward animation, 4 instructions dialog
    private int    mode;

    /**
     * Starting difficulty from params[0]; generateRound clamps the sum with difficultyAdjust to
     * the range 0..8, and in penalty mode it rises by one every third round up to 8.
     */
    private int    baseDifficulty;
    /**
     * Adds 3 points per unit to each round's base score of 30: a rate of 2 gives 36 per round, or
     * 72 while bonusTime runs.
     */
    private int    bonusRate;
    private int    difficultyAdjust;
    /**
     * Remaining ticks of the timed game, set to params[1] * 10. It drops by one each round tick
     * outside result feedback; at zero the closing banner starts. Reward options 0..2 add time,
     * capped at maxTimeLeft.
     */
    private int    timeLeft;
    private int    maxTimeLeft;
    /**
     * Per-round tick budget for penalty mode, reset by generateRound to 11000 / tickMillis ticks;
     * reaching zero ends the game at once.
     */
    private int    countdown;
    /**
     * Rounds generated so far. It drives clampPosition's pattern growth and the penalty-mode
     * difficulty ramp.
     */
    private int    roundCount;
    /**
     * Outcome of the latest evaluateRound, 0 for a match and 1 for a miss; it also picks the
     * feedback animation of resource 68.
     */
    private int    lastResult;

    /**
     * Set by deactivate and read back through isPaused; activate clears it.
     */
    private boolean active;
    private boolean finished;
    /**
     * Raised in phase 2 by the skip key when allowSkip holds. The host reads it through
     * isItemMenuRequested and answers with useItem, which clears it.
     */
    private boolean skipRequested;
    /**
     * Cleared for good in penalty mode and after any item is used, so at most one item per game is
     * possible.
     */
    private boolean allowSkip;
    /**
     * Ticks left on the double-score bonus. It counts down only during input phase 2, and
     * evaluateRound doubles gains and losses while it is positive.
     */
    private int    bonusTime;
    private int    score;

    /**
     * Index into frameTable for the intro animation of phase 1.
     */
    private int    step;
    private int    tickCount;
    /**
     * Added in pairs to the intro strip frame, and picks which label and which phase follow the
     * intro. Only zero is assigned here, so each intro leads into playback.
     */
    private int    variant;

    // Round sub-phase: 0 = playback, 1 = intro animation, 2 = awaiting input, 3 = result feedback
    private int    phase;

    /**
     * In playback, the count of marks already revealed, which renderRound draws.
     */
    private int    patternIndex;
    /**
     * One entry per column of the pattern: [0] is the grid column after centring, [1] is the row
     * 0..4 the player must repeat.
     */
    private byte[][] targets;
    /**
     * Number of player entries made in the current round, which is also the next slot of placed to
     * fill.
     */
    private int    filledCount;
    /**
     * Player entries parallel to targets: [0] is the pixel x of the matching column, [1] is the
     * chosen row, or -1 while still empty.
     */
    private short[][] placed;
    /**
     * Playback clock. It is seeded so that the first mark appears on the second tick and each
     * later mark one tick after the previous one.
     */
    private int    frameCount;
    /**
     * Ticks waited after playback ends. After 5 of them the player may press on early and the wait
     * hint shows; at 50 input starts anyway.
     */
    private int    warnCount;

    /**
     * Last key latched by handleRoundInput. updateRound consumes it and clears it at the end of
     * phases 0 and 2.
     */
    private int    input;
    /**
     * Key to highlight on the side panel for this tick only; updateRound clears it at the start of
     * every tick.
     */
    private int    displayInput;
    /**
     * Streak multiplier from the host while bonusEnabled holds, -1 after a miss. While positive,
     * each evaluateRound adds bonus * 10 points.
     */
    private int    bonus;
    /**
     * Frame index of the feedback animation in phase 3; a value of 0 tells updateRound to evaluate
     * the round first.
     */
    private int    resultTicks;

    private int    leftInset;
    private int    rightInset;
    /**
     * Left edge of the 128 x 108 grid, centred together with its side insets.
     */
    private int    originX;

    /**
     * Returned by isPassed once its thresholds are met; it is set to true here and not changed
     * afterwards.
     */
    private boolean canWin;
    private int    requiredCount;
    private int    rounds;
    /**
     * Success share in percent that isPassed requires, compared with integer division.
     */
    private int    percentThreshold;
    private int    successes;

    private boolean bonusEnabled;
    /**
     * Set by params[2] == 2: each round has its own countdown, a miss ends the game, misses cost
     * no points, and difficulty ramps up.
     */
    private boolean penaltyMode;
    private boolean started;

    /**
     * Horizontal position of the banner box; resetSlide puts it at -8.
     */
    private int    slideX;
    /**
     * Ticks the current banner has been held; advanceSlide compares it with game.getDelay for that
     * banner.
     */
    private int    slideTicks;

    // Reward selection, sub-animation tick + cycle counters
    private int    selectedOption;
    private int    subTicks;
    private int    subCount;

    private PagedTextBox panel;

    /**
     * Ticks waited after the last entry before feedback starts, and also zeroed when a miss jumps
     * straight to feedback.
     */
    private int    idleTicks;
    private int    screenWidth;

    /**
     * Free-running tick counter passed to the instructions panel while it is drawn.
     */
    private int    pressTicks;
    /**
     * Top edge of the grid, centred vertically with the frame pieces, label, time bar and score
     * board around it.
     */
    private int    originY;

    public PatternGame() {
        game = GameScreen.getInstance();
        resources = game.resourceManager;
    }

    public final void onShow() {
        // Marks every resource id this screen draws or reads. onHide unloads the same list, so any
        // id added here needs its matching unload there.
        resources.markLoaded(29);
        resources.markLoaded(30);
        resources.markLoaded(31);
        resources.markLoaded(51);
        resources.markLoaded(52);
        resources.markLoaded(67);
        resources.markLoaded(78);
        resources.markLoaded(75);
        resources.markLoaded(1003);
        resources.markLoaded(69);
        resources.markLoaded(70);
        resources.markLoaded(71);
        resources.markLoaded(72);
        resources.markLoaded(1040);
        resources.markLoaded(1041);
    }

    /**
     * params gives in order: base difficulty, time in tens of ticks, bonus mode (0 none, 1 streak,
     * 2 penalty), instructions flag, required rounds, pass percent and bonus rate. Other values of
     * params[2] leave both bonusEnabled and penaltyMode unchanged.
     */
    public final void setParams(int[] params) {
        int hudHeight;

        screenWidth = GameScreen.screenWidth();

        hudHeight = resources.getResourceValue(67, 0, 0, 3);
        // Takes from the screen height the frame edges, the label strip, the 108-pixel grid, the
        // time bar, the 16-pixel margin and the score board. It halves what is left, then moves
        // down past the time bar and label so that originY is the grid's top edge.
        originY = (GameScreen.screenHeight() - resources.getResourceValue(30, 0, 0, 3) - resources.getResourceValue(30, 9, 0, 3) - 108 - resources.getResourceValue(67, 0, 0, 3) - 16 - resources.getResourceValue(78, 0, 0, 3)) / 2 + hudHeight + resources.getResourceValue(30, 9, 0, 3);

        mode = 0;
        baseDifficulty = params[0];
        bonusRate = params[6];
        timeLeft = params[1] * 10;
        maxTimeLeft = params[1] * 10;
        // This value is replaced by generateRound for each round, but it also fills the penalty
        // time bar while the opening banner shows.
        countdown = 11000 / game.tickMillis;

        if (params[2] == 0) {
            bonusEnabled = false;
        } else if (params[2] == 1) {
            bonusEnabled = true;
        } else if (params[2] == 2) {
            bonusEnabled = false;
            penaltyMode = true;
        }

        if (params[3] == 1) {
            // The instructions dialog is shown before the opening banner; when updateDialog
            // reaches its last page it switches to mode 0.
            mode = 4;
        }

        requiredCount = params[4];
        percentThreshold = params[5];
        rounds = 0;
        successes = 0;
        difficultyAdjust = 0;

        roundCount = 0;
        // Phase 1 makes the first drawn frame show the intro strip. generateRound sets this state
        // again when the banner ends.
        phase = 1;
        step = 0;
        variant = 0;
        input = 0;

        active = false;
        finished = false;

        skipRequested = false;
        allowSkip = true;
        if (penaltyMode) {
            allowSkip = false;
        }

        score = 0;
        bonusTime = 0;

        leftInset = resources.getResourceValue(30, 4, 0, 2);
        rightInset = resources.getResourceValue(30, 1, 0, 2);
        // Example: a 240-pixel screen with insets of 20 and 12 gives (240 - 20 - 12 - 128) / 2 +
        // 20 = 60.
        originX = (screenWidth - leftInset - rightInset - 128) / 2 + leftInset;

        canWin = true;
        started = false;

        // The opening banner in mode 0 relies on this fresh slide state, because startRound waits
        // on advanceSlide(0).
        resetSlide();

        tickCount = 0;
        selectedOption = -1;
        subTicks = 0;
        subCount = 0;
        idleTicks = 0;

        // Places a 74-pixel text panel just above the 16-pixel bottom margin, filled with the
        // first line of text resource 1003.
        panel = new PagedTextBox(0, GameScreen.screenHeight() - 16 - 74, GameScreen.screenWidth() - 0, 74);
        game.setTextBox(panel);
        panel.paginate(((TextResource)resources.getResource(1003)).lines[0], 5, 0);

        pressTicks = 0;
        // -1 means no streak is active, so no multiplier is added or shown.
        bonus = -1;
    }

    public final void onHide() {
        resources.unloadResource(29);
        resources.unloadResource(30);
        resources.unloadResource(31);
        resources.unloadResource(51);
        resources.unloadResource(52);
        resources.unloadResource(67);
        resources.unloadResource(78);
        resources.unloadResource(75);
        resources.unloadResource(1003);
        resources.unloadResource(69);
        resources.unloadResource(70);
        resources.unloadResource(71);
        resources.unloadResource(72);
        resources.unloadResource(1040);
        resources.unloadResource(1041);

        // Drops the pattern and panel; setParams must run again before this screen is ticked or
        // rendered.
        targets = null;
        panel = null;
    }

    public final int getScore() {
        return score;
    }

    public final boolean isPaused() {
        return active;
    }

    public final boolean isGameOver() {
        return finished;
    }

    public final void update() {
        // Either of these keys sets the paused flag and skips all other input for this call.
        if (GameScreen.getInstance().isKeyDown(32768) || GameScreen.getInstance().isKeyDown(8192)) {
            deactivate();
            return;
        }
        // Only modes 1 and 4 read keys; the banners and the reward animation run on tick alone.
        switch (mode) {
        case 0:
            break;
        case 1:
            handleRoundInput();
            break;
        case 2:
            break;
        case 3:
            break;
        case 4:
            updateDialog();
            break;
        default:
            break;
        }
    }

    public final void tick() {
        switch (mode) {
        case 0:
            startRound();
            break;
        case 1:
            updateRound();
            break;
        case 2:
            completeCountdown();
            break;
        case 3:
            updateReward();
            break;
        case 4:
            advanceTimer();
            break;
        default:
            break;
        }
    }

    public final void render(Painter g) {
        switch (mode) {
        case 0:
            renderFrame(g);
            break;
        case 1:
            renderRound(g);
            break;
        case 2:
            renderSlide(g);
            break;
        case 3:
            renderReward(g);
            break;
        case 4:
            renderDialog(g);
            break;
        default:
            break;
        }
    }

    public final void deactivate() {
        active = true;
    }

    public final void activate() {
        active = false;
    }

    private void updateDialog() {
        // Each press shows the next page; on the last page a press leaves the dialog for the
        // opening banner.
        if (GameScreen.getInstance().isKeyDown(65536)) {
            if (panel.isLastPage()) {
                mode = 0;
            } else {
                panel.nextPage();
            }
        }
    }

    private void advanceTimer() {
        pressTicks++;
        // Brings the counter back to 0 if the increment overflows into negative values.
        if (pressTicks < 0) {
            pressTicks = 0;
        }
    }

    private void renderDialog(Painter g) {
        drawFrame(g);
        drawControls(g);
        panel.draw(g, true, pressTicks);
    }

    /**
     * Holds the opening banner until advanceSlide reports its delay has passed, then builds the
     * first round and starts play.
     */
    public final void startRound() {
        if (!advanceSlide(0)) {
            return;
        }
        mode = 1;
        generateRound();
    }

    // Banner shown between states; holds for the duration given per banner.

    private void resetSlide() {
        slideX = -8;
        slideTicks = 0;
    }

    /**
     * Returns true once the banner has been held for game.getDelay(gameFrameId) ticks and counts
     * one tick per call until then. slideX moves in steps of 100 only while it is left of -8, and
     * stops at -8.
     */
    private boolean advanceSlide(int gameFrameId) {
        if (slideX < -8) {
            slideX += 100;
            if (slideX > -8) {
                slideX = -8;
            }
            return false;
        }
        if (slideTicks >= game.getDelay(gameFrameId)) {
            return true;
        }
        slideTicks++;
        return false;
    }

    private void drawSlide(Painter g, int gameFrameId) {
        // The box is 16 pixels wider than the screen and starts at slideX, so at -8 it overhangs
        // both edges by 8 pixels.
        game.drawBox(g, slideX, (GameScreen.screenHeight() - 100) / 2, GameScreen.screenWidth() + 16, 100);
        game.drawSlideText(g, slideX + GameScreen.screenWidth() / 2 + 8, GameScreen.screenHeight() / 2, gameFrameId, slideTicks);
    }

    public final void renderFrame(Painter g) {
        drawFrame(g);
        drawControls(g);
        drawSlide(g, 0);
    }

    public final void handleRoundInput() {
        // Works only once per game in debug mode. In penalty mode it adds 700 points; otherwise it
        // sets the score to 500 and zeroes the time, so the next round tick starts the closing
        // banner.
        if (game.isKeyDown(2) && game.debugMode && !started) {
            started = true;
            if (penaltyMode) {
                score += 700;
            } else {
                score = 500;
                timeLeft = 0;
            }
        }
        switch (phase) {
        case 0:
            // During playback a press is latched; updateRound uses it to end the wait early once
            // warnCount is past 5.
            if (game.isKeyDown(65536)) {
                input = 65536;
                break;
            }
            break;
        case 1:
            break;
        case 2:
            // The skip key is checked first and, if it matches, stops the others from being read
            // this tick, even when skipping is not allowed.
            if (game.isKeyDown(16384)) {
                if (allowSkip) {
                    skipRequested = true;
                }
                break;
            }
            // Only one key is latched per call, checked in this fixed order; the codes map to rows
            // 2, 1, 3, 0 and 4 in updateRound.
            if (game.isKeyDown(65536)) {
                input = 65536;
                break;
            }
            if (game.isKeyDown(524288)) {
                input = 524288;
                break;
            }
            if (game.isKeyDown(1048576)) {
                input = 1048576;
                break;
            }
            if (game.isKeyDown(131072)) {
                input = 131072;
                break;
            }
            if (game.isKeyDown(262144)) {
                input = 262144;
                break;
            }
            break;
        default:
            break;
        }
    }

    public final void renderRound(Painter g) {
        drawFrame(g);
        drawControls(g);
        if (finished) {
            return;
        }
        switch (phase) {
        case 0:
            // Draws the marks revealed so far, each in its column at (column + 1) * 16 and its row
            // at (row + 1) * 18.
            for (int i = 0; i <= patternIndex - 1; i++) {
                if (targets[i][0] != -1) {
                    resources.drawResource(g, 30, 2, 0, originX + (targets[i][0] + 1) * 16, originY + (targets[i][1] + 1) * 18);
                }
            }
            break;
        case 1:
            break;
        case 2:
            // Player marks use the stored pixel x directly; only the row is converted to pixels.
            for (int i = 0; i <= filledCount - 1; i++) {
                resources.drawResource(g, 30, 3, 0, originX + placed[i][0], originY + (placed[i][1] + 1) * 18);
            }
            break;
        case 3:
            // The target pattern is shown only for slots the player reached, so after a miss just
            // the pattern up to and including the wrong entry appears.
            for (int i = 0; i < targets.length; i++) {
                if (targets[i][0] != -1 && placed[i][1] != -1) {
                    resources.drawResource(g, 30, 2, 0, originX + (targets[i][0] + 1) * 16, originY + (targets[i][1] + 1) * 18);
                }
            }
            for (int i = 0; i < placed.length; i++) {
                if (placed[i][1] != -1) {
                    resources.drawResource(g, 30, 3, 0, originX + placed[i][0], originY + (placed[i][1] + 1) * 18);
                }
            }
            // The feedback animation of resource 68 for this result, centred, 54 pixels into the
            // 108-pixel grid.
            resources.drawResource(g, 68, lastResult, resultTicks, screenWidth / 2, originY + 54);
            break;
        default:
            break;
        }
    }

    public final void completeCountdown() {
        // Holds the closing banner for its delay, then reports the game as over through
        // isGameOver.
        if (advanceSlide(1)) {
            finished = true;
        }
    }

    public final void renderSlide(Painter g) {
        drawFrame(g);
        drawControls(g);
        drawSlide(g, 1);
    }

    /**
     * Runs one round tick, in the order intro (1), playback (0), input (2) and feedback (3), and
     * then spends one tick of the game clock unless feedback is showing.
     */
    public final void updateRound() {
        displayInput = 0;
        tickCount++;
        switch (phase) {
        case 0:
            frameCount++;
            if (patternIndex < targets.length) {
                // Reveals at most one mark per tick. Example: a first column of 2 seeds frameCount
                // at 1; the next tick makes it 2, and the one after makes it 3, which reaches 2 +
                // 1 and shows the mark.
                if (frameCount >= (targets[patternIndex][0] + 1) * 1) {
                    patternIndex++;
                    // Sets the highlight for the row just revealed, using the reverse of the
                    // key-to-row mapping in phase 2.
                    switch (targets[patternIndex - 1][1]) {
                    case 0:
                        displayInput = 131072;
                        break;
                    case 1:
                        displayInput = 524288;
                        break;
                    case 2:
                        displayInput = 65536;
                        break;
                    case 3:
                        displayInput = 1048576;
                        break;
                    case 4:
                        displayInput = 262144;
                        break;
                    default:
                        break;
                    }
                }
            } else if (warnCount < 50) {
                warnCount++;
                // A press during the first 5 wait ticks is cleared at the end of this tick and has
                // no effect.
                if (warnCount > 5 && input == 65536) {
                    phase = 2;
                    patternIndex = 0;
                    step = 0;
                    warnCount = 0;
                }
            } else {
                phase = 2;
                patternIndex = 0;
                step = 0;
                warnCount = 0;
            }
            input = 0;
            break;
        case 1:
            step++;
            // After the 11 frames of frameTable the intro ends: variant 0 goes on to playback, any
            // other value goes straight to input.
            if (step > frameTable.length - 1) {
                if (variant == 0) {
                    phase = 0;
                    step = 0;
                    break;
                }
                phase = 2;
                step = 0;
            }
            break;
        case 2:
            if (input != 0 && filledCount < placed.length) {
                // The x position comes from the target column in the same slot, so each entry
                // lands under the mark it must match.
                placed[filledCount][0] = (short) ((targets[filledCount][0] + 1) * 16);
                displayInput = input;
                switch (input) {
                case 65536:
                    placed[filledCount][1] = 2;
                    break;
                case 131072:
                    placed[filledCount][1] = 0;
                    break;
                case 262144:
                    placed[filledCount][1] = 4;
                    break;
                case 524288:
                    placed[filledCount][1] = 1;
                    break;
                case 1048576:
                    placed[filledCount][1] = 3;
                    break;
                default:
                    break;
                }
                // A wrong row ends input at once. filledCount is still increased below, so the
                // wrong mark stays visible in the feedback.
                if (placed[filledCount][1] != -1 && placed[filledCount][1] != targets[filledCount][1]) {
                    phase = 3;
                    patternIndex = 0;
                    resultTicks = 0;
                    step = 0;
                    idleTicks = 0;
                }
                filledCount++;
            }
            bonusTime--;
            if (bonusTime < 0) {
                bonusTime = 0;
            }
            // After a full, correct sequence there is a grace period: feedback starts on the
            // fourth tick after the last entry.
            if (filledCount >= placed.length && phase == 2) {
                idleTicks++;
                if (idleTicks > 3) {
                    phase = 3;
                    patternIndex = 0;
                    resultTicks = 0;
                    step = 0;
                    idleTicks = 0;
                }
            }
            input = 0;
            break;
        case 3:
            // Scores the round only on the first feedback tick.
            if (resultTicks == 0) {
                lastResult = evaluateRound();
            }
            resultTicks++;
            // When the feedback animation ends, penalty mode ends the game after a miss and
            // otherwise starts a new round; the timed game starts a new round only while time
            // remains.
            if (resultTicks > resources.getFrameCount(68, lastResult) - 1) {
                if (penaltyMode) {
                    if (lastResult == 1) {
                        finished = true;
                        break;
                    }
                    generateRound();
                    break;
                }
                // With no time left, no new round starts and the tick ends here.
                if (timeLeft <= 0) {
                    break;
                }
                generateRound();
            }
            break;
        default:
            break;
        }
        // The feedback phase does not spend game time or the penalty countdown.
        if (phase != 3) {
            if (!penaltyMode) {
                timeLeft--;
                if (timeLeft <= 0) {
                    mode = 2;
                    resetSlide();
                }
            } else {
                countdown--;
                if (countdown <= 0) {
                    finished = true;
                }
            }
        }
    }

    /**
     * Compares each target row with the player's row in the same slot, so an empty slot counts as
     * a miss. On a match it adds 30 + 3 * bonusRate, doubled while bonusTime runs. On a miss it
     * subtracts the same amount in the timed game, with a floor of 0, and in penalty mode leaves
     * the score unchanged.
     */
    private int evaluateRound() {
        lastResult = 0;
        for (int i = 0; i < targets.length; i++) {
            if (targets[i][0] != -1 && placed[i][1] != targets[i][1]) {
                lastResult = 1;
                break;
            }
        }
        if (lastResult == 0) {
            if (bonusTime > 0) {
                score += (30 + 3 * bonusRate) * 2;
            } else {
                score += 30 + 3 * bonusRate;
            }
            successes++;
            // The host returns the streak multiplier to add; a miss ends the streak and sets bonus
            // back to -1.
            if (bonusEnabled) {
                bonus = game.addToStreak();
            }
        } else {
            if (!penaltyMode) {
                if (bonusTime > 0) {
                    score -= (30 + 3 * bonusRate) * 2;
                } else {
                    score -= 30 + 3 * bonusRate;
                }
                if (score < 0) {
                    score = 0;
                }
            }
            if (bonusEnabled) {
                game.endStreak();
                bonus = -1;
            }
        }
        rounds++;
        // Example: a bonus of 3 adds 30 on top of the round's points; the total is then capped at
        // 9999.
        if (bonusEnabled && bonus > 0) {
            score += bonus * 10;
        }
        if (score > 9999) {
            score = 9999;
        }
        return lastResult;
    }

    public final void renderReward(Painter g) {
        drawFrame(g);
        drawControls(g);
        switch (selectedOption) {
        case 0:
        case 1:
        case 2:
            // Plays the animation of the chosen option first. After that it draws a marker at the
            // current fill end of the time bar, cycling through the frames of entry 3.
            if (subTicks < resources.getFrameCount(69, selectedOption)) {
                resources.drawResource(g, 69, selectedOption, subTicks, 0, 0);
                break;
            } else {
                int wWidth = resources.getResourceValue(67, 0, 0, 2);
                int wCenter = (screenWidth - wWidth) / 2;
                // Same 104-pixel fill rule as the time bar drawn in drawControls.
                int fillW = 104 * timeLeft / maxTimeLeft;
                if (fillW > 104) {
                    fillW = 104;
                }
                resources.drawResource(g, 69, 3, subCount, wCenter + 3 + fillW, 3);
                break;
            }
        case 4:
        case 5:
        case 6:
            // The bonus-time options 4..6 use entries 0..2 of resource 70.
            if (subTicks < resources.getFrameCount(70, selectedOption - 4)) {
                resources.drawResource(g, 70, selectedOption - 4, subTicks, 0, 0);
                break;
            }
            break;
        case 7:
            if (subTicks < resources.getFrameCount(72, 0)) {
                resources.drawResource(g, 72, 0, subTicks, 0, 0);
            }
            // Options 7 and 8 also show their own banner, which updateReward waits on.
            drawSlide(g, 2);
            break;
        case 8:
            if (subTicks < resources.getFrameCount(71, 0)) {
                resources.drawResource(g, 71, 0, subTicks, 0, 0);
            }
            drawSlide(g, 3);
            break;
        default:
            break;
        }
    }

    /**
     * Advances the reward animation and applies its effect when it finishes, then returns to the
     * round where it left off.
     */
    private void updateReward() {
        subTicks++;
        switch (selectedOption) {
        case 0:
        case 1:
        case 2:
            if (subTicks > resources.getFrameCount(69, selectedOption) - 1) {
                subCount++;
                if (subCount > resources.getFrameCount(69, 3) - 1) {
                    // Example: option 1 adds 100 ticks of game time, but never beyond the starting
                    // amount.
                    timeLeft += 50 * (selectedOption + 1);
                    if (timeLeft > maxTimeLeft) {
                        timeLeft = maxTimeLeft;
                    }
                    mode = 1;
                    break;
                }
            }
            break;
        case 4:
        case 5:
        case 6:
            if (subTicks > resources.getFrameCount(70, selectedOption - 4) - 1) {
                // Example: with a 100 ms tick, option 5 gives 50 * 2 = 100 ticks of double score.
                bonusTime = 5000 / game.tickMillis * (selectedOption - 3);
                mode = 1;
            }
            break;
        case 7:
            // The banner is only advanced after the animation has finished; useItem's resetSlide
            // gives it a fresh hold.
            if (subTicks > resources.getFrameCount(72, 0) - 1 && advanceSlide(2)) {
                // Lowers the effective difficulty by one from the next generated round on, and
                // only when the base is above 0.
                triggerBonus();
                mode = 1;
                break;
            }
            break;
        case 8:
            if (subTicks > resources.getFrameCount(71, 0) - 1 && advanceSlide(3)) {
                // Replays the current pattern from its intro with all entries cleared.
                resetPlacements();
                mode = 1;
                break;
            }
            break;
        default:
            break;
        }
    }

    public final void drawFrame(Painter g) {
        game.drawBase(g);
        // The bar gets the value 7 only while input is possible and an item can still be used.
        if (mode == 1 && phase == 2) {
            if (allowSkip) {
                game.drawBar(g, 9388032, 7, 5);
            } else {
                game.drawBar(g, 9388032, -1, 5);
            }
        } else {
            game.drawBar(g, 9388032, -1, 5);
        }
        drawScoreBoard(g);
        g.setColor(0);
        g.fillRect(originX, originY, 128, 108);
        for (int i = 0; i < 5; i++) {
            // Five horizontal lines split the 108-pixel grid into six rows of 18 pixels.
            game.drawGridLine(g, originX, originY + 18 * (i + 1), 128, true, 6253933, 1382166, 51);
        }
        for (int i = 0; i < 3; i++) {
            // Three vertical lines split the 128-pixel grid into quarters, at 32, 64 and 96
            // pixels.
            game.drawGridLine(g, originX + 128 * (i + 1) / 4, originY, 108, false, 6253933, 1382166, 51);
        }
    }

    private void drawControls(Painter g) {
        switch (phase) {
        case 1: {
            int frame;
            // A zero entry keeps the base frame; other entries are moved by 2 for each variant
            // step.
            if ((frame = frameTable[step]) != 0) {
                frame += 2 * variant;
            }
            game.drawVerticalStrip(g, 30, 4 + frame, originX - leftInset, originY, 108);
            break;
        }
        default:
            game.drawVerticalStrip(g, 30, 4, originX - leftInset, originY, 108);
            break;
        }

        // Time bar at the top of the screen
        int barWidth = resources.getResourceValue(67, 0, 0, 2);
        int barX = (screenWidth - barWidth) / 2;
        int fillW;
        if (penaltyMode) {
            // Penalty mode shows the part of the per-round countdown that is left, scaled to 104
            // pixels.
            fillW = 104 * countdown / (11000 / game.tickMillis);
        } else if ((fillW = 104 * timeLeft / maxTimeLeft) > 104) {
            fillW = 104;
        }
        resources.drawResource(g, 67, 0, 2, barX, 0);
        for (int i = 0; i < fillW; i++) {
            resources.drawResource(g, 67, 2, 0, barX + 3 + i, 1);
        }

        game.drawVerticalStrip(g, 30, 1, originX + 128, originY, 108);
        game.drawHorizontalStrip(g, 30, 0, originX - leftInset, originY - resources.getResourceValue(30, 0, 0, 3), 128 + leftInset + rightInset);
        game.drawHorizontalStrip(g, 30, 0, originX - leftInset, originY + 108, 128 + leftInset + rightInset);

        game.setFontSize(1);
        String[] labels = ((TextResource)resources.getResource(1040)).lines;
        int labelHeight = resources.getResourceValue(30, 9, 0, 3);
        // Centres the text vertically in the label strip drawn above the grid.
        int textOffset = (labelHeight - game.fontHeight()) / 2;
        switch (phase) {
        case 0:
            resources.drawResource(g, 30, 9, 0, originX - leftInset, originY);
            game.drawText(labels[0], originX - leftInset + 3, originY - labelHeight + textOffset, 0);
            break;
        case 1:
            resources.drawResource(g, 30, 9, 0, originX - leftInset, originY);
            if (variant == 0) {
                game.drawText(labels[0], originX - leftInset + 3, originY - labelHeight + textOffset, 0);
                break;
            }
            game.drawText(labels[1], originX - leftInset + 3, originY - labelHeight + textOffset, 0);
            break;
        case 2:
            resources.drawResource(g, 30, 9, 0, originX - leftInset, originY);
            game.drawText(labels[1], originX - leftInset + 3, originY - labelHeight + textOffset, 0);
            break;
        case 3:
            resources.drawResource(g, 30, 9, 0, originX - leftInset, originY);
            game.drawText(labels[2], originX - leftInset + 3, originY - labelHeight + textOffset, 0);
            break;
        default:
            break;
        }

        // The hint shows only in the window where a press can end the playback wait early.
        if (warnCount > 5 && warnCount < 50) {
            game.drawWaitHint(g, originY + 108 + 5, warnCount);
        }

        // Highlight the key that was just shown or pressed
        int highlighted = -1;
        switch (displayInput) {
        case 65536:
            highlighted = 2;
            break;
        case 131072:
            highlighted = 0;
            break;
        case 262144:
            highlighted = 4;
            break;
        case 524288:
            highlighted = 1;
            break;
        case 1048576:
            highlighted = 3;
            break;
        default:
            break;
        }
        // Draws one key icon per row, beside the grid, using frame 1 for the row highlighted this
        // tick.
        for (int i = 0; i < 5; i++) {
            int frame;
            if (highlighted == i) {
                frame = 1;
            } else {
                frame = 0;
            }
            resources.drawResource(g, 29, i, frame, originX + 128 + rightInset / 2, originY + 18 * (i + 1));
        }
    }

    private void drawScoreBoard(Painter g) {
        int boardWidth = resources.getResourceValue(78, 0, 0, 2);
        int boardHeight = resources.getResourceValue(78, 0, 0, 3);
        int boardX = (screenWidth - boardWidth) / 2;
        int boardY = GameScreen.screenHeight() - 16 - boardHeight;
        resources.drawResource(g, 78, 0, 0, boardX, boardY);

        g.setColor(4071171);
        // A 1-pixel outline box 80 x 14 with a 78 x 12 black inside, 40 pixels into the board.
        g.fillRect(boardX + 40 - 1, boardY + 18 - 1, 80, 14);
        g.setColor(0);
        g.fillRect((boardX + 40 - 1) + 1, (boardY + 18 - 1) + 1, 78, 12);
        GraphicsHub.getInstance().setFont(75);
        int txtY = (14 - GraphicsHub.getInstance().scoreCounter.getHeight()) / 2;
        String scoreText = new StringBuffer().append("").append(score).toString();
        ByteTextUtil.drawAlignedString(g, scoreText, (boardX + 40 - 1) + 1, (boardY + 18 - 1) + txtY, 0);

        // The extra box sits directly above the score box, 15 pixels higher.
        int bonusBoxY = ((boardY + 18) - 1) - 14 - 1;
        if (bonusTime > 0) {
            g.setColor(4071171);
            g.fillRect(boardX + 40 - 1, bonusBoxY, 80, 14);
            g.setColor(0);
            g.fillRect((boardX + 40 - 1) + 1, bonusBoxY + 1, 78, 12);
            // Shows the remaining double-score time in whole seconds, rounded down.
            String timeText = new StringBuffer().append("").append(bonusTime * game.tickMillis / 1000).toString();
            ByteTextUtil.drawAlignedString(g, timeText, (boardX + 40 - 1) + 40, bonusBoxY + 7, 3);
            // Makes the tag blink: it is hidden on ticks where bonusTime is a multiple of 6.
            if (bonusTime % 6 != 0) {
                ByteTextUtil.drawAlignedString(g, "X2", (boardX + 40 - 1) + 80 - 1, (boardY + 18 - 1) + 7, 10);
            }
        }
        // During result feedback the streak multiplier is drawn in the same box and covers any
        // bonus-time display.
        if (bonusEnabled && bonus > 0 && phase == 3 && mode == 1) {
            g.setColor(4071171);
            g.fillRect(boardX + 40 - 1, bonusBoxY, 80, 14);
            g.setColor(0);
            g.fillRect((boardX + 40 - 1) + 1, bonusBoxY + 1, 78, 12);
            String bonusText = new StringBuffer().append("X").append(bonus).toString();
            ByteTextUtil.drawAlignedString(g, bonusText, (boardX + 40 - 1) + 40, bonusBoxY + 7, 3);
        }
    }

    /**
     * Sets a pattern length in the range min..max. Penalty mode picks it at random; otherwise it
     * grows by one every two rounds. Example: min 3 and round 5 give 3 + 2 = 5.
     */
    private int clampPosition(int roundsPlayed, int min, int max) {
        int clamped = 0;
        if (penaltyMode) {
            clamped = MiniGame.randomInRange(min, max);
        } else {
            clamped = min + roundsPlayed / 2;
            if (clamped > max) {
                clamped = max;
            }
        }
        return clamped;
    }

    /**
     * Builds a new pattern and resets the round for its intro. It splits a length of marks into
     * runs, gives each run a row different from the row before, and centres the columns on the
     * grid.
     */
    private void generateRound() {
        // Each round, including in penalty mode, gets a fresh countdown.
        countdown = 11000 / game.tickMillis;
        int cycleCount = 0;
        if (targets != null) {
            targets = null;
        }
        byte[] counts = new byte[3]; // mark count, run count
        int diff;
        if ((diff = baseDifficulty + difficultyAdjust) < 0) {
            diff = 0;
        }
        if (diff > 8) {
            diff = 8;
        }

        int len = 0;

        // Each difficulty sets the number of usable rows (cycleCount), the length range, and the
        // least number of runs. Higher levels have about as many runs as marks, so the row changes
        // at nearly every column.
        switch (diff) {
        case 0:
            cycleCount = 2;
            len = clampPosition(roundCount, 3, 5);
            counts[0] = (byte) len;
            counts[1] = (byte) MiniGame.randomInRange(2, len);
            break;
        case 1:
            cycleCount = 2;
            len = clampPosition(roundCount, 4, 6);
            counts[0] = (byte) len;
            counts[1] = (byte) MiniGame.randomInRange(3, len);
            break;
        case 2:
            cycleCount = 3;
            len = clampPosition(roundCount, 3, 4);
            counts[0] = (byte) len;
            counts[1] = (byte) MiniGame.randomInRange(2, len);
            break;
        case 3:
            cycleCount = 3;
            len = clampPosition(roundCount, 4, 5);
            counts[0] = (byte) len;
            counts[1] = (byte) MiniGame.randomInRange(4, len);
            break;
        case 4:
            cycleCount = 4;
            len = clampPosition(roundCount, 3, 4);
            counts[0] = (byte) len;
            counts[1] = (byte) MiniGame.randomInRange(3, len);
            break;
        case 5:
            cycleCount = 4;
            len = clampPosition(roundCount, 4, 5);
            counts[0] = (byte) len;
            counts[1] = (byte) MiniGame.randomInRange(len - 1, len);
            break;
        case 6:
            cycleCount = 4;
            len = clampPosition(roundCount, 5, 6);
            counts[0] = (byte) len;
            counts[1] = (byte) MiniGame.randomInRange(len - 1, len);
            break;
        case 7:
            cycleCount = 5;
            len = clampPosition(roundCount, 4, 6);
            counts[0] = (byte) len;
            counts[1] = (byte) MiniGame.randomInRange(len - 1, len);
            break;
        case 8:
            cycleCount = 5;
            len = clampPosition(roundCount, 5, 7);
            counts[0] = (byte) len;
            counts[1] = (byte) MiniGame.randomInRange(len - 1, len);
            break;
        }

        targets = new byte[counts[0]][2];
        byte[] weightTable = new byte[counts[1]];
        // Uses a band of cycleCount rows centred in the 5 rows. Example: 3 rows give lower 1 and
        // upper 3.
        int guard = (5 - cycleCount) / 2;
        int lower = guard;
        int upper = (5 - cycleCount) / 2 + cycleCount - 1;
        int span = upper - lower + 1;
        for (int i = 0; i < weightTable.length; i++) {
            if (i == 0) {
                weightTable[i] = (byte) MiniGame.randomInRange(lower, upper);
            } else {
                // Each run moves 1 to span - 1 rows on and wraps inside the band, so two runs next
                // to each other never share a row. Example: with band 1..3, row 3 plus 2 gives 5,
                // which wraps to 2.
                weightTable[i] = (byte) (weightTable[i - 1] + MiniGame.randomInRange(1, span - 1));
                if (weightTable[i] > upper) {
                    weightTable[i] -= span;
                }
            }
        }

        byte[] segments = new byte[counts[1]];
        // Gives each run at least one mark and makes the runs add up to the full length. Example:
        // 5 marks in 3 runs start with remaining 3; a first run of 2 leaves 2, a second run of 1
        // leaves 2, and the last run gets 2, so 2 + 1 + 2 = 5.
        int remaining = counts[0] - (counts[1] - 1);
        for (int j = 0; j < segments.length; j++) {
            if (j == segments.length - 1) {
                segments[j] = (byte) remaining;
            } else {
                segments[j] = (byte) MiniGame.randomInRange(1, remaining);
                remaining = remaining - segments[j] + 1;
            }
        }

        int segIdx = 0;
        int segFill = 0;
        for (int k = 0; k < targets.length; k++) {
            targets[k][0] = (byte) k;
            targets[k][1] = weightTable[segIdx];
            segFill++;
            if (segFill >= segments[segIdx]) {
                segFill = 0;
                segIdx++;
            }
        }

        // The last column is length - 1, so this centres the pattern on the columns 0..6. Example:
        // 3 marks are moved by 2 to columns 2..4.
        int centerShift = (6 - targets[targets.length - 1][0]) / 2;
        for (int m = 0; m < targets.length; m++) {
            targets[m][0] += centerShift;
        }

        patternIndex = 0;
        phase = 1;
        step = 0;
        variant = 0;
        // Seeded one below the first column so that playback reveals the first mark on the second
        // tick.
        frameCount = targets[0][0] * 1 - 1;
        warnCount = 0;
        filledCount = 0;

        if (placed != null) {
            placed = null;
        }
        placed = new short[targets.length][2];
        for (int n = 0; n < placed.length; n++) {
            placed[n][1] = -1;
        }

        // Penalty mode raises the base difficulty and bonus rate every third round after the
        // first, at rounds 3, 6, 9 and so on, each capped at 8. This runs after diff has been
        // taken, so it only affects later rounds.
        if (!penaltyMode || roundCount % 3 != 0 || roundCount <= 0) {
            // skip
        } else {
            baseDifficulty++;
            bonusRate++;
            if (baseDifficulty > 8) {
                baseDifficulty = 8;
            }
            if (bonusRate > 8) {
                bonusRate = 8;
            }
        }
        roundCount++;
    }

    public final boolean isItemMenuRequested() {
        return skipRequested;
    }

    /**
     * -1 only clears the request and leaves play unchanged. Any other option starts its reward
     * animation and uses up the skip for the rest of the game.
     */
    public final void useItem(int option) {
        skipRequested = false;
        if (option != -1) {
            allowSkip = false;
            selectedOption = option;
            mode = 3;
            subTicks = 0;
            subCount = 0;
            resetSlide();
        }
    }

    private void triggerBonus() {
        if (baseDifficulty > 0) {
            difficultyAdjust = -1;
        }
    }

    /**
     * Clears the player's entries and restarts the intro and playback of the same targets; the
     * score, the clocks and roundCount stay as they are.
     */
    private void resetPlacements() {
        patternIndex = 0;
        phase = 1;
        step = 0;
        variant = 0;
        filledCount = 0;

        if (placed != null) {
            placed = null;
            placed = new short[targets.length][2];
            for (int i = 0; i < placed.length; i++) {
                placed[i][1] = -1;
            }
        } else {
            placed = new short[targets.length][2];
            for (int i = 0; i < placed.length; i++) {
                placed[i][1] = -1;
            }
        }
    }

    public final boolean isPassed() {
        // Success must be strictly above the percentage, after integer division. Example: 10
        // rounds at 70 percent need more than 7 successes, so 8.
        if (rounds >= requiredCount && successes > rounds * percentThreshold / 100) {
            return canWin;
        }
        return false;
    }

    public final int getRoundsWon() {
        return successes;
    }

    public final int getRoundsPlayed() {
        return rounds;
    }
}
