/*
 * Runs a lane-matching minigame in which note bars move down a play area and the player presses
 * one of four keys to match them. onLoad and onConfigure flag and fetch sprite resources 120 to
 * 124, and onReady sets the row where bars start. updateIdle then spawns up to four bars and moves
 * them, and ends the round with a loss when a bar that has ended, or any bar while type is 2,
 * passes the bottom. onFire turns a key into a lane and passes it to selectTarget, which holds one
 * bar at a time in the shared static target and calls win once that bar is fully matched.
 * lastTarget keeps the bar after it leaves items, so getRoundPoints can score it.
 */
import java.util.Vector;

public final class GameStage extends MiniGame {

    // Pending lane key press awaiting resolution
    public int pendingLane = -1;

    // Sprite sets loaded from resources
    public SpriteSet hudSprites;     // lane button sprites

    /**
     * bonusSprites also sizes rowHeight in onConfigure: the height of its first frame plus one.
     */
    public static SpriteSet bonusSprites;
    public static SpriteSet iconSprites;
    public static SpriteSet effectSprites;

    // Note bar currently being matched
    public static NoteBar target;
    /**
     * Last bar that was fully matched or lost; getRoundPoints sizes the score from its mark count.
     */
    public static NoteBar lastTarget;

    // Height of a bar's row; ticks between moves
    public static int rowHeight;
    /**
     * Every numbered level in chooseSpawnType sets this to 1; the default case leaves the previous
     * value in place.
     */
    public int moveDelay = 0;

    // Tick for move frequency
    public int tickCounter = 0;

    // Active note bars on screen
    public static Vector items;

    // Y at which new bars start
    public int clock;

    // How far from a mark a key still hits it
    public static int hitTolerance;


    /**
     * Flags the same ids, 120 to 124, that onConfigure fetches and onUnload releases.
     */
    public final void onLoad() {
        ResourceManager resources = ResourceManager.getInstance();
        resources.markLoaded(120);
        resources.markLoaded(121);
        resources.markLoaded(122);
        resources.markLoaded(123);
        resources.markLoaded(124);
        resourceId = 1011;
    }

    public final void onUnload()
    {
        // Static references are dropped before the resources are unloaded; items must still be
        // non-null here, so onConfigure has to have run first.
        bonusSprites = null;
        iconSprites = null;
        target = null;
        items.removeAllElements();
        items = null;

        ResourceManager resources = ResourceManager.getInstance();
        resources.unloadResource(120);
        resources.unloadResource(121);
        resources.unloadResource(122);
        resources.unloadResource(123);
        resources.unloadResource(124);
    }

    public final void onConfigure(int config[])
    {
        items = new Vector(); // holds the note bars on screen

        // frameSprite = button bar sprite, used to measure HUD width
        ResourceManager resources = ResourceManager.getInstance();

        frameSprite = (SpriteSet)resources.getResource(120);
        // Field 2 of the first frame is used as the HUD width and field 3 as its height.
        frameWidth = frameSprite.frameValueAt(0, 0, 2);
        frameHeight = frameSprite.frameValueAt(0, 0, 3);
        // Centers the HUD. With areaWidth 100 and frameWidth 120, hudX is -10, so frameOverflow
        // becomes 20 and hudX is clamped to 0.
        hudX = (areaWidth - frameWidth) >> 1;
        if (hudX < 0)
        {
            frameOverflow = -2 * hudX;
            hudX = 0;
        }

        hudSprites = (SpriteSet)resources.getResource(121);
        bonusSprites = (SpriteSet)resources.getResource(123);
        // updateIdle subtracts this from 115 to find where a bar leaves the play area.
        rowHeight = bonusSprites.frameValueAt(0, 0, 3) + 1;

        iconSprites = (SpriteSet)resources.getResource(122);
        effectSprites = (SpriteSet)resources.getResource(124);
    }


    public final void onReady()
    {
        hudY -= 2;
        // New bars start at this baseY; 13 is also the top offset of the clip that drawOverlay
        // uses for bars.
        clock = 13;
    }

    public final void dealRound()
    {
        enterPlay();
    }

    /**
     * Each numbered level picks between two spawn types, except level 0, which yields 1 either
     * way, and levels 6 to 8, which always yield 4. At level 1, type 1 needs a coin flip and at
     * least four rounds played. Every numbered case sets hitTolerance to 6 and moveDelay to 1;
     * levels outside 0 to 8 return a random type from 1 to 3 and leave both values unchanged.
     */
    public final int chooseSpawnType() // returns type
    {
        int steepness = getLevel();

        switch (steepness)
        {
        case 0:
            hitTolerance = 6;
            moveDelay = 1;
            if (randomInRange(1, 2) == 2)
                return 1;
            return 1;

        case 1:
            hitTolerance = 6;
            moveDelay = 1;
            if (randomInRange(1, 2) == 2 && roundsPlayed >= 4)
                return 1;
            return 2;

        case 2:
            hitTolerance = 6;
            moveDelay = 1;
            if (randomInRange(1, 2) == 2) // 50% chance
                return 3;
            return 2;

        case 3:
            hitTolerance = 6;
            moveDelay = 1;
            if (randomInRange(1, 2) == 2)
                return 2;
            return 3;

        case 4:
            hitTolerance = 6;
            moveDelay = 1;
            if (randomInRange(1, 2) == 2)
                return 4;
            return 3;

        case 5:
            hitTolerance = 6;
            moveDelay = 1;
            if (randomInRange(1, 2) == 2)
                return 3;
            return 4;

        case 6:
        case 7:
        case 8:
            hitTolerance = 6;
            moveDelay = 1;
            return 4;

        default:
            return randomInRange(1, 3);
        }
    }

    public final void onFire()
    {
        // Keys are checked in a fixed order and only the first one held counts. These four bits
        // map to lanes 2, 3, 1 and 0, and frame is reset so the button flash restarts.
        if (GameScreen.getInstance().isKeyDown(131072))
        {
            pendingLane = 2;
            frame = 0;
            selectTarget(pendingLane);
        }
        else
        if (GameScreen.getInstance().isKeyDown(262144))
        {
            pendingLane = 3;
            frame = 0;
            selectTarget(pendingLane);
        }
        else
        if (GameScreen.getInstance().isKeyDown(524288))
        {
            pendingLane = 1;
            frame = 0;
            selectTarget(pendingLane);
        }
        else
        if (GameScreen.getInstance().isKeyDown(1048576))
        {
            pendingLane = 0;
            frame = 0;
            selectTarget(pendingLane);
        }
    }

    /**
     * Picks a bar only when none is held: the first bar in spawn order that has moved past the
     * start row (baseY > clock, so a bar that has not moved yet is skipped), is not blinking, and
     * has groups[0] equal to the lane. The same key is then matched against that target at once.
     */
    public final void selectTarget(int index)
    {
        if (target == null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                NoteBar notebar = (NoteBar)items.elementAt(i);
                if (notebar.baseY > clock && !notebar.blinking && notebar.groups[0] == index)
                {
                    target = notebar;
                    target.activate();
                    break;
                }
            }
        }

        if (target != null)
        {
            boolean success = false;
            success = target.matchKey(index);

            // On a miss the bar is reset and finished but stays in items, and the next key picks a
            // target afresh.
            if (!success) // failure
            {
                target.reset();
                target.finish();
                target = null;
            }
            else
            {
                // A partial match keeps target for the next key; only a bar that is done is
                // removed and counted as a win.
                if (target.done) // full success
                {
                    target.reset();
                    int removeIndex = -1;
                    // Searches by identity; if the bar is not found, nothing is removed.
                    for (int i = 0; i < items.size(); i++)
                    {
                        if (items.elementAt(i) == target)
                        {
                            removeIndex = i;
                            break;
                        }
                    }
                    if (removeIndex != -1)
                        items.removeElementAt(removeIndex);

                    // lastTarget is set before win so getRoundPoints scores this bar.
                    lastTarget = target;
                    target = null;
                    win(false);
                    highlighted = true;
                }
            }
        }
    }

    /**
     * For the last bar's mark count n the score is 8n + n(n-1)(n+1)/6. So n=1 gives 8, n=3 gives
     * 24+4=28 and n=4 gives 32+10=42. The score doubles while doubleTicks is positive, for example
     * to 56 for n=3, and is 0 before any bar is recorded.
     */
    public final int getRoundPoints() {

         if (lastTarget != null)
        {
            int noteCount = lastTarget.marks.length;
            int base = 8 * noteCount
                     + noteCount * (noteCount - 1) * (noteCount + 1) / 6;

            return base * ((doubleTicks > 0) ? 2 : 1);
        }
        return 0;
    }

    public final void updateIdle() {

        highlighted = true;

        int lastNoteY; // Y of the newest bar
        int minY;

        updateGauge();

        int nblocks = items.size();

        // At most four bars are on screen. An empty list spawns a bar at once; otherwise a new bar
        // waits until the newest one, the last element, is more than a random 45 to 60 below
        // clock, with the gap drawn afresh each tick.
        if (nblocks < 4)
        {
            if (nblocks == 0)
            {
                NoteBar first = new NoteBar(chooseSpawnType(), (getLevel() > 2) ? 2 : 1);
                first.baseY = clock;
                items.addElement(first);
                roundsPlayed++;
            }
            else
            {
                lastNoteY = ((NoteBar)items.elementAt(nblocks - 1)).baseY;
                minY  = clock + randomInRange(45, 60);

                if (lastNoteY > minY)
                {
                    NoteBar nb = new NoteBar(chooseSpawnType(), (getLevel() > 2) ? 2 : 1);
                    nb.baseY = clock;
                    items.addElement(nb);
                    roundsPlayed++;
                }
            }
        }

        // Uses post-increment: with moveDelay 1 the counter reads 0 (no move, becomes 1), then 1
        // (move, reset to 0). So bars step one pixel every second tick.
        if (tickCounter++ >= moveDelay) // bars move once every moveDelay + 1 ticks
        {
            tickCounter = 0;
            int index = 0;
            while (index < items.size()) // move all bars
            {
                NoteBar notebar = (NoteBar)items.elementAt(index);
                notebar.baseY++;

                // 13 + 102 = 115, the same span drawOverlay clips bars to; a bar leaves once its
                // row would cross it.
                if (notebar.baseY > (115 - rowHeight)) // off-screen
                {
                    // Other bars that leave are dropped without ending the round.
                    if (notebar.ended || type == 2) // lose
                    {
                        lastTarget = notebar;
                        lose(false);
                        finishRound();
                    }
                    if (notebar == target) target = null; // a bar playing as it leaves must not keep the next key
                    items.removeElementAt(index);
                    // next element shifts down to `index`
                }
                else {
                    index++;
                }
            }
        }

        // Every remaining bar is ticked on each call, including ticks where no bar moved.
        for (int index = 0; index < items.size(); index++)
        {
            ((NoteBar)items.elementAt(index)).tick();
        }
    }

    public final void drawOverlay(Painter painter)
    {
        for (int m = 0; m < items.size(); m++) // draw note bars only in play area
        {
            // The clip is set to the play strip before each bar and restored to the full screen
            // afterwards, so the HUD draws unclipped.
            painter.setClip(0, 13 + hudY, getScreenWidth(), 102);
            ((NoteBar)items.elementAt(m)).draw(painter);
        }
        painter.setClip(0, 0, getScreenWidth(), screenHeight);

        // lane button flash after a key press
        if (pendingLane > -1)
        {
            hudSprites.drawFrame(painter, pendingLane, frame, hudX, hudY);

            // frame restarts at 0 on each key press; once it reaches 3, the flash is drawn one
            // last time and the lane is cleared.
            if (frame >= 3) // flash finished
            {
                pendingLane = -1;
            }
        }
    }
}
