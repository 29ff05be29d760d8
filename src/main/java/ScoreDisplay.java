/**
 * Holds one animated score badge whose state picks which sprite animations paintDigit layers at
 * posX, posY, with value setting a fill stage and kind choosing the layering. activate and
 * startFade start the animated states 1 and 7. update advances frame once per call and, while
 * visible, returns states 1, 2 and 7 to 0 when their animation runs out, with state 1 passing
 * through 2 first. In help mode paintDigit also writes the value as text, using the screen's
 * ribbon sprite, cursor position and spinMode.
 */
public final class ScoreDisplay {
    public int kind = 0;
    /**
     * Selects the drawing branch in paintDigit; only states 0, 1, 2, 4, 5, 6, 7 and 9 have one,
     * and any other value draws nothing.
     */
    public int state;
    public int posIndex;
    public int value;
    public SpriteSet sprite;
    public int frame;
    public int timer;
    public int digitCount;
    public int posX;
    public int posY;
    public boolean visible = false;

    public ScoreDisplay(int kind, SpriteSet sprite, int posIndex) {
        this.sprite = sprite;
        this.posIndex = posIndex;
        this.kind = kind;
        sprite.frameValueAt(3, 0, 2);
    }

    public final void paintDigit(SlotScreen slotScreen, Painter painter, boolean helpMode) {
        // value is bucketed in fours and capped, so animations 3 to 7 serve as fill stages: value
        // 10 gives 2 (animation 5), and value 25 gives 6, clamped to 4 (animation 7).
        digitCount = value / 4;
        if (digitCount > 4)	digitCount = 4;
        ScoreCounter scoreCounter = slotScreen.getHud();
        switch (state) {
            default:
                break;

            // Value 0 shows animation 9 whatever the kind; a kind 0 badge stays on animation 3
            // unless the screen is transitioning, when it shows its stage like other kinds.
            case 0:
                if (value == 0) 	sprite.drawFrame(painter, 9, 0, posX, posY);
                else if (kind == 0&& !slotScreen.transitioning) {
                    sprite.drawFrame(painter, 3, frame, posX, posY);
                } else {
                    sprite.drawFrame(painter, 3 + digitCount, frame, posX, posY);
                }
                break;

            case 1:
                // Draw order sets layering: for kind 0, animation 1 lies under the filled or empty
                // face; for other kinds it is drawn between animation 10 and a still stage frame
                // on top.
                if (kind == 0) {
                    sprite.drawFrame(painter, 1, frame, posX, posY);
                    if (value > 0)	sprite.drawFrame(painter, 3, frame, posX, posY);
                    else	sprite.drawFrame(painter, 9, 0, posX, posY);
                } else {
                    sprite.drawFrame(painter, 10, 0, posX, posY);
                    sprite.drawFrame(painter, 1, frame, posX, posY);
                    sprite.drawFrame(painter, 3 + digitCount, 0, posX, posY);
                }
                break;

            case 2:
                // Same layering as state 7 but with animation 2, whose frame count update uses to
                // end this state.
                if (kind == 2 || kind == 1) {
                    sprite.drawFrame(painter, 3 + digitCount, 0, posX, posY);
                    sprite.drawFrame(painter, 2, frame, posX, posY);
                    sprite.drawFrame(painter, 10, 0, posX, posY);
                } else if (kind == 0)
                    sprite.drawFrame(painter, 2, frame, posX, posY);
                break;

            // Draws exactly as state 0.
            case 4:
                if (value == 0) {
                    sprite.drawFrame(painter, 9, 0, posX, posY);
                } else if (kind == 0 && !slotScreen.transitioning) {
                    sprite.drawFrame(painter, 3, frame, posX, posY);
                } else {
                    sprite.drawFrame(painter, 3 + digitCount, frame, posX, posY);
                }
                break;

            case 5:
                sprite.drawFrame(painter, 9, 0, posX, posY);
                break;

            case 6:
                // Recomputes the same capped stage as digitCount and overlays animation 8 on it.
                int stage = value / 4;
                if (stage > 4)
                    stage = 4;
                sprite.drawFrame(painter, 3 + stage, frame, posX, posY);
                sprite.drawFrame(painter, 8, frame, posX, posY);
                break;

            case 7:
                if (kind == 2 || kind == 1) {
                    sprite.drawFrame(painter, 3 + digitCount, 0, posX, posY);
                    sprite.drawFrame(painter, 11, frame, posX, posY);
                    sprite.drawFrame(painter, 10, 0, posX, posY);
                } else if (kind == 0)
                    sprite.drawFrame(painter, 2, frame, posX, posY);
                break;

            case 9:
                // For nonzero kinds, animation 14 is pushed down two pixels per missing stage, so
                // digitCount 1 gives offset 6; the post-increment makes each paint advance frame
                // on top of update.
                int offset = 0;
                if (kind != 0) {
                    offset = (4 - digitCount) * 2;
                    sprite.drawFrame(painter, 3 + digitCount, frame, posX, posY);
                }
                sprite.drawFrame(painter, 14, frame++, posX, posY + offset);
                break;
        }
        if (helpMode) {
            String valueText = "" + value;
            if (visible) {
                SpriteSet ribbon = slotScreen.ribbon;
                // The ribbon frame is 4 for value 0, 3 for values of 100 or more, otherwise the
                // screen's spinMode.
                if (value == 0)
                    ribbon.drawFrame(painter, 0, 4, slotScreen.cursorX, slotScreen.cursorY);
                else if (value >= 100)
                    ribbon.drawFrame(painter, 0, 3, slotScreen.cursorX, slotScreen.cursorY);
                else
                    ribbon.drawFrame(painter, 0, slotScreen.spinMode, slotScreen.cursorX, slotScreen.cursorY);
                scoreCounter.setFont(92);
                ByteTextUtil.drawAlignedString(painter, valueText, posX, slotScreen.cursorY + 2, 17);
                // spinMode is cleared after every visible help paint, so a spinMode-chosen ribbon
                // shows only until the next paint unless it is set again.
                slotScreen.spinMode = 0;
            } else {
                // Hidden badges still show their value text, in font 91 instead of 92 and without
                // a ribbon.
                scoreCounter.setFont(91);
                ByteTextUtil.drawAlignedString(painter, valueText, posX, slotScreen.cursorY + 2, 17);
            }
        }
    }

    public final void resetCounters() {
        frame = 0;
        timer = 0;
    }

    public final void activate() {
        // Only a resting badge in state 0 starts the state 1 animation; calls in any other state
        // are ignored.
        if (state == 0) {
            state = 1;
            resetCounters();
        }
    }

    public final void startFade() {
        // Restarts the state 7 animation from frame 0 unless it is already playing, so repeated
        // calls do not restart it.
        if (state != 7) {
            state = 7;
            resetCounters();
        }
    }

    public final void update(SlotScreen slotScreen) {
        // timer is set back to 0 each time it passes 0, so starting from 0, frame advances by one
        // on every call.
        timer++;
        if (timer > 0) {
            frame++;
            timer = 0;
        }
        // Hidden badges keep counting frames but never change state.
        if (visible) {
            switch (state) {
                case 1:
                    // Each animated state ends when frame reaches the frame count of the animation
                    // paintDigit draws for it: state 1 goes to 2 and then to 0, and state 7 goes
                    // to 0.
                    if (frame >= sprite.frameCountAt(1)) {
                        resetCounters();
                        state = 2;
                    }
                    break;

                case 2:
                    if (frame >= sprite.frameCountAt(2)) {
                        state = 0;
                        frame = 0;
                    }
                    break;

                case 7:
                    if (frame >= sprite.frameCountAt(11)) {
                        state = 0;
                        frame = 0;
                    }
                    break;
            }
        }
    }
}
