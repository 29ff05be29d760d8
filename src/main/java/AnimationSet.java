/**
 * Holds a sequence of sprite frames read from a stream and forwards drawing and boundary queries
 * to them by index. Until load has filled the array, or after release has dropped it,
 * getFrameCount and getFrameValue return 0 and both draw methods draw nothing.
 */
public final class AnimationSet
{
    public SpriteFrame[] frames;

    public final void load(DataReader stream)
    {
        // The count is one unsigned byte, 0 to 255. A count of 0 reads no frame data and leaves
        // frames as it was.
        int count = stream.readByte() & 0xFF;
        if (count > 0)
        {
            this.frames = new SpriteFrame[count];
            for (int i = 0; i < count; i++)
            {
                SpriteFrame f = new SpriteFrame();
                f.load(stream);
                this.frames[i] = f;
            }
        }
    }

    public final void release()
    {
        if (this.frames == null) {
            return;
        }
        // Each frame releases its own data before the array is dropped.
        for (int i = 0; i < this.frames.length; i++)
        {
            SpriteFrame f = this.frames[i];
            f.release();
        }
        this.frames = null;
    }

    public final int getFrameCount()
    {
        if (this.frames == null) {
            return 0;
        }
        return this.frames.length;
    }

    public final int getFrameValue(int idx, int type)
    {
        if ((this.frames == null) || (this.frames.length == 0)) {
            return 0;
        }
        // Unlike the draw methods, idx is used as given here, so it must already lie between 0 and
        // length - 1.
        SpriteFrame f = this.frames[idx];
        return f.getBoundary(type);
    }

    public final void drawFrame(Painter p, int idx, int x, int y)
    {
        if ((this.frames == null) || (this.frames.length == 0)) {
            return;
        }
        // A running counter can be passed in: with 4 frames, idx 9 wraps to frame 1.
        idx %= this.frames.length;
        SpriteFrame f = this.frames[idx];
        f.draw(p, x, y);
    }

    public final void drawFrameTransformed(Painter p, int idx, int x, int y, int transform)
    {
        if ((this.frames == null) || (this.frames.length == 0)) {
            return;
        }
        idx %= this.frames.length;
        SpriteFrame f = this.frames[idx];
        f.drawTransformed(p, x, y, transform);
    }
}
