/**
 * Runs a comparison mini-game: a one-digit equation hides one operand, and the player picks, from
 * three numbers, the one that makes "hidden value, operator, choice" true. onLoad and onUnload
 * mark and release the resources, onConfigure fetches sprites and centers the frame, and onReady
 * turns a layout table into three choice cells. Each dealRound then builds a question, its three
 * choices and the index of the correct one. onFire moves the selection or starts a confirm,
 * updateIdle runs the confirm blink and then calls win or lose, and drawBackground and drawOverlay
 * paint the frame, question and choices.
 */
public final class MathPuzzle extends MiniGame {

    public final void onLoad() {
        // Marks the five resource ids this game uses; onUnload releases the same five.
        ResourceManager resources = ResourceManager.getInstance();
        resources.markLoaded(116);
        resources.markLoaded(117);
        resources.markLoaded(118);
        resources.markLoaded(77);
        resources.markLoaded(119);
        resourceId = 1010;
    }

    public final void onUnload() {
        ResourceManager resources = ResourceManager.getInstance();
        resources.unloadResource(116);
        resources.unloadResource(117);
        resources.unloadResource(118);
        resources.unloadResource(77);
        resources.unloadResource(119);
    }

    public final void onConfigure(int[] params) {
        ResourceManager resources = ResourceManager.getInstance();
        frameSprite = (SpriteSet) resources.getResource(116);
        pointer = (SpriteSet) resources.getResource(77);
        highlight = (SpriteSet) resources.getResource(119);
        // Index 2 of frame 0 is used as the frame width and index 3 as its height.
        MiniGame.frameWidth = frameSprite.frameValueAt(0, 0, 2);
        frameHeight = frameSprite.frameValueAt(0, 0, 3);
        // Centers the frame horizontally; when the frame is wider than the area, frameOverflow
        // keeps the whole excess and hudX is clamped to 0. Example: areaWidth 160 and frameWidth
        // 176 give hudX -8, so frameOverflow becomes 16 and hudX becomes 0.
        MiniGame.hudX = (areaWidth - MiniGame.frameWidth) >> 1;
        if (MiniGame.hudX < 0) {
            frameOverflow = -2 * MiniGame.hudX;
            MiniGame.hudX = 0;
        }
    }

    public final void onReady() {
        ResourceManager resources = ResourceManager.getInstance();
        // Each cell takes four table values: x and y offsets from the HUD origin, then width and
        // height. cells has three rows, so the table's first row may hold at most twelve values.
        short[][] data = resources.getResourceTable(116, 0, 0);
        for (int i = 0; i < data[0].length / 4; i++) {
            cells[i][0] = MiniGame.hudX + data[0][i * 4 + 0];
            cells[i][1] = MiniGame.hudY + data[0][i * 4 + 1];
            cells[i][2] = data[0][i * 4 + 2];
            cells[i][3] = data[0][i * 4 + 3];
        }
    }

    public final void dealRound() {
        roundsPlayed++;
        // Clears the answer to none (-2) and starts the selection on the middle cell.
        answerIndex = -2;
        selected = 1;

        // If getLevel returns a value outside 0-8, no case runs, leaving an empty question, answer
        // 1 and mode 0.
        int a = MiniGame.randomInRange(1, 9);
        int b = MiniGame.randomInRange(1, 9);
        StringBuffer buffer = new StringBuffer();
        int answer = 1;
        int mode = 0;
        int sign = 0;

        switch (getLevel()) {
            case 0: case 1: case 2:
                // Rerolls equal operands so a-b or b-a is never 0; a zero answer would leave no
                // value below it for the smaller choice.
                for (; a == b; a = MiniGame.randomInRange(1, 9),
                        b = MiniGame.randomInRange(1, 9))
                    ;

                // One operand is hidden. ?-a=b gives a+b, a-?=b gives a-b (only when a>b), and
                // ?+a=b or a+?=b gives b-a (only when a<b), so the answer is always positive.
                // Example: a=7, b=3, sign 1 shows 7-?=3 with answer 4.
                if (a > b) {
                    sign = MiniGame.randomInRange(0, 1);
                    if (sign == 0) {
                        answer = a + b;
                        buffer.append("?-");
                        buffer.append(a);
                        buffer.append("=");
                        buffer.append(b);
                    } else {
                        answer = a - b;
                        buffer.append(a);
                        buffer.append("-?");
                        buffer.append("=");
                        buffer.append(b);
                    }
                } else {
                    sign = MiniGame.randomInRange(0, 1);
                    if (sign == 0) {
                        answer = a + b;
                        buffer.append("?-");
                        buffer.append(a);
                        buffer.append("=");
                        buffer.append(b);
                    } else {
                        sign = MiniGame.randomInRange(0, 1);
                        if (sign == 0) {
                            answer = b - a;
                            buffer.append("?+");
                            buffer.append(a);
                            buffer.append("=");
                            buffer.append(b);
                        } else {
                            answer = b - a;
                            buffer.append(a);
                            buffer.append("+?");
                            buffer.append("=");
                            buffer.append(b);
                        }
                    }
                }
                // Levels 0-2 always ask for the answer itself.
                mode = 1;
            break;
            // Same question rules as levels 0-2, but the comparison is picked at random.
            case 3: case 4: case 5:
                for (; a == b; a = MiniGame.randomInRange(1, 9),
                        b = MiniGame.randomInRange(1, 9))
                    ;

                if (a > b) {
                    sign = MiniGame.randomInRange(0, 1);
                    if (sign == 0) {
                        answer = a + b;
                        buffer.append("?-");
                        buffer.append(a);
                        buffer.append("=");
                        buffer.append(b);
                    } else {
                        answer = a - b;
                        buffer.append(a);
                        buffer.append("-?");
                        buffer.append("=");
                        buffer.append(b);
                    }
                } else {
                    sign = MiniGame.randomInRange(0, 1);
                    if (sign == 0) {
                        answer = a + b;
                        buffer.append("?-");
                        buffer.append(a);
                        buffer.append("=");
                        buffer.append(b);
                    } else {
                        sign = MiniGame.randomInRange(0, 1);
                        if (sign == 0) {
                            answer = b - a;
                            buffer.append("?+");
                            buffer.append(a);
                            buffer.append("=");
                            buffer.append(b);
                        } else {
                            answer = b - a;
                            buffer.append(a);
                            buffer.append("+?");
                            buffer.append("=");
                            buffer.append(b);
                        }
                    }
                }
                mode = MiniGame.randomInRange(0, 2);
            break;
            case 6: case 7: case 8:
                // Half the time these levels use the addition and subtraction rules above;
                // otherwise they use multiplication.
                sign = MiniGame.randomInRange(0, 1);
                if (sign == 0) {
                    for (; a == b; a = MiniGame.randomInRange(1, 9),
                            b = MiniGame.randomInRange(1, 9))
                        ;

                    if (a > b) {
                        sign = MiniGame.randomInRange(0, 1);
                        if (sign == 0) {
                            answer = a + b;
                            buffer.append("?-");
                            buffer.append(a);
                            buffer.append("=");
                            buffer.append(b);
                        } else {
                            answer = a - b;
                            buffer.append(a);
                            buffer.append("-?");
                            buffer.append("=");
                            buffer.append(b);
                        }
                    } else {
                        sign = MiniGame.randomInRange(0, 1);
                        if (sign == 0) {
                            answer = a + b;
                            buffer.append("?-");
                            buffer.append(a);
                            buffer.append("=");
                            buffer.append(b);
                        } else {
                            sign = MiniGame.randomInRange(0, 1);
                            if (sign == 0) {
                                answer = b - a;
                                buffer.append("?+");
                                buffer.append(a);
                                buffer.append("=");
                                buffer.append(b);
                            } else {
                                answer = b - a;
                                buffer.append(a);
                                buffer.append("+?");
                                buffer.append("=");
                                buffer.append(b);
                            }
                        }
                    }
                } else {
                    // answer is a multiplier from 2 to 5 and the shown product is a*answer, as
                    // a*?=product or ?*a=product; the operands may be equal here.
                    answer = MiniGame.randomInRange(2, 5);
                    int product = a * answer;
                    sign = MiniGame.randomInRange(0, 1);
                    if (sign == 0) {
                        buffer.append(a);
                        buffer.append("*?");
                        buffer.append("=");
                        buffer.append(product);
                    } else {
                        buffer.append("?*");
                        buffer.append(a);
                        buffer.append("=");
                        buffer.append(product);
                    }
                }
                mode = MiniGame.randomInRange(0, 2);
            break;
        }

        // Mode 0 (">") wants a choice below the answer, mode 1 ("=") the answer itself, and mode 2
        // ("<") a choice above it.
        operator = mode == 0 ? ">" : (mode == 1 ? "=" : "<");
        // smaller is drawn from 0 to answer-1 and larger from answer+1 to answer+10, so exactly
        // one of the three values meets any mode. Example: answer 4, smaller 2, larger 9 and
        // permutation {2,0,1} give values 9, 2, 4.
        int smaller = MiniGame.randomInRange(0, answer - 1);
        int larger = MiniGame.randomInRange(answer + 1, answer + 10);
        questionText = buffer.toString();

        // All six orderings of smaller (0), answer (1) and larger (2); one is picked to place the
        // values in the cells.
        int[][] permutations = new int[][]{
                {0, 1, 2}, {0, 2, 1}, {1, 0, 2},
                {1, 2, 0}, {2, 1, 0}, {2, 0, 1}};
        int[] values = new int[3];
        int pick = MiniGame.randomInRange(0, permutations.length - 1);
        for (int i = 0; i < 3; i++) {
            int value = permutations[pick][i];
            value = value == 0 ? smaller : (value == 1 ? answer : larger);
            values[i] = value;
            choices[i] = new StringBuffer().append(value).toString();
        }

        if (mode == 1) {
            for (int i = 0; i < 3; i++) {
                if (values[i] == answer) {
                    answerIndex = i;
                    break;
                }
            }
        } else if (mode == 0) {
            // In the example above, mode 0 finds 2 below 4, so answerIndex is 1.
            for (int i = 0; i < 3; i++) {
                if (values[i] < answer) {
                    answerIndex = i;
                    break;
                }
            }
        } else if (mode == 2) {
            for (int i = 0; i < 3; i++) {
                if (values[i] > answer) {
                    answerIndex = i;
                    break;
                }
            }
        }

        // The pointer starts under the middle cell: at its center x, and at its center y plus the
        // pointer frame's height value.
        pointerX = cells[selected][0] + cells[selected][2] / 2;
        pointerY = (cells[selected][1] + (cells[selected][3] / 2 +
                pointer.frameValueAt(0, 0, 3)));

        enterPlay();
        highlighted = true;
    }

    public final void onFire() {
        // While transitioning no input is read, and frameCount, which times the blink in
        // drawOverlay, stops.
        if (transitioning)
            return;

        frameCount++;
        // At most one key acts per call, checked in this order, and none act while a choice is
        // being confirmed.
        if (GameScreen.getInstance().isKeyDown(
                524288) && !confirming) {
            // The post-decrement compares the old value, so from 0 or -1 the selection wraps to 2.
            if (selected-- <= 0)
                selected = 2;
            elapsed = 0;
            return;
        }
        if (GameScreen.getInstance().isKeyDown(
                1048576) && !confirming) {
            // From -1 or 2 the selection wraps to 0; otherwise it steps up by one.
            if (selected == -1 || selected++ >= 2)
                selected = 0;
            elapsed = 0;
            return;
        }
        if (GameScreen.getInstance().isKeyDown(
                65536) && !confirming) {
            // A normal confirm starts blinkCounter at 0. With no selection it starts at 20, so
            // 20/scale is already past 3, and updateIdle ends the confirm on its next call with a
            // loss.
            if (selected != -1)
                blinkCounter = 0;
            else
                blinkCounter = 20;
            confirming = true;
        }
    }

    public final void drawOverlay(Painter pen) {
        ScoreCounter hud = getHud();
        hud.setFont(-1);
        pen.setColor(11380611);

        hud.setFont(118);
        // The counter color is saved before the font changes and restored at the end, so the
        // overlay leaves it as it found it.
        int answerAlt = hud.counter.color;
        int questionTop = MiniGame.hudY + 30;
        ByteTextUtil.drawAlignedString(pen, questionText,
                MiniGame.hudX + (MiniGame.frameWidth >> 1),
                questionTop, 17);
        // The row is laid out relative to hudX: "?" at 70, the operator at panelWidth (80) and the
        // answer box at answerOffset (90).
        ByteTextUtil.drawAlignedString(pen, "?",
                70 + MiniGame.hudX, 60 + MiniGame.hudY, 3);

        int counterX = answerOffset + MiniGame.hudX;
        int counterY = 60 + MiniGame.hudY - 5;
        frameSprite.drawFrame(pen, 1, 0, counterX, counterY);
        counterX += frameSprite.frameValueAt(1, 0, 2) / 2;
        // The chosen number blinks, shown for 8 of every 16 frameCount steps, and stays steady
        // while confirming.
        if (confirming || frameCount % 16 < 8)
            ByteTextUtil.drawAlignedString(pen,
                    choices[selected], counterX,
                    60 + MiniGame.hudY, 3);
        ByteTextUtil.drawAlignedString(pen, operator,
                panelWidth + MiniGame.hudX, 60 + MiniGame.hudY, 3);

        hud.setFont(117);
        for (int i = 0; i < 3; i++) {
            int baseX = cells[i][0] + cells[i][2] / 2;
            int baseY = cells[i][1] + cells[i][3] / 2;
            ByteTextUtil.drawAlignedString(
                    pen, choices[i], baseX, baseY, 3);
            if (selected == i) {
                // While confirming, the highlight frame advances with blinkCounter/scale, from 0
                // to 2, and is drawn above the pointer.
                if (confirming)
                    highlight.drawFrame(pen, 0, blinkCounter / scale, pointerX,
                            pointerY - pointer.frameValueAt(0, 0, 3));
                pointer.drawFrame(pen, 0, 0, pointerX,
                        pointerY + pointer.frameValueAt(0, 0, 3) / 2);
            }
        }

        hud.counter.color = answerAlt;
    }

    public final void updateIdle() {
        if (selected != -1) {
            pointerX = cells[selected][0] + cells[selected][2] / 2;
            pointerY = (cells[selected][1] + (cells[selected][3] / 2 +
                    pointer.frameValueAt(0, 0, 3)));
            elapsed++;
        }

        if (confirming) {
            // With scale 2, counting from 0 the seventh call reads blinkCounter 6, and 6/2 = 3
            // ends the confirm; the choice is then judged against answerIndex.
            if (blinkCounter++ / scale >= 3) {
                confirming = false;
                if (selected == answerIndex) {
                    win(true);
                    return;
                }
                lose(true);
                return;
            }
        } else {
            // The gauge advances only when no confirm is in progress.
            updateGauge();
        }
    }

    public final void drawBackground(Painter pen) {
        super.drawBackground(pen);
        pen.setClip(0, 0, MiniGame.getScreenWidth(),
                screenHeight);
        pen.setColor(10794419);
        pen.fillRect(MiniGame.hudX, MiniGame.hudY + 1,
                MiniGame.frameWidth, frameHeight - 2);
        pen.setColor(0);
        pen.drawRect(MiniGame.hudX + 9, MiniGame.hudY + 7,
                151, 123);
    }

    public final void placeHint() {
        int pick = 0;
        // Rerolls until the pick is not the answer cell, then centers the hint on that cell, so
        // after dealRound one of the two wrong cells is chosen.
        for (; (pick = MiniGame.randomInRange(0, 2)) == answerIndex;)
            ;

        animX = cells[pick][0] + cells[pick][2] / 2;
        animY = cells[pick][1] + cells[pick][3] / 2;
    }

    /**
     * x offset of the operator; answerOffset places the answer box 10 units to its right.
     */
    public static int panelWidth = 80;
    public static int answerOffset = panelWidth + 10;
    /**
     * Divisor that slows the confirm blink and the highlight frames.
     */
    public static int scale = 2;
    /**
     * -1 means no cell is selected; dealRound sets it to 1.
     */
    public int selected = -1;
    public String questionText;
    /**
     * -2 means no answer yet; dealRound sets it to 0-2.
     */
    public int answerIndex = -2;
    public SpriteSet pointer;
    public SpriteSet highlight;
    public boolean confirming = false;
    public int elapsed;
    public int blinkCounter;
    public int frameCount = 0;
    /**
     * Per cell: x, y, width and height, filled by onReady with the HUD offset added.
     */
    public int[][] cells = new int[3][4];
    public int pointerX;
    public int pointerY;
    public String operator;
    public String[] choices = new String[3];
}
