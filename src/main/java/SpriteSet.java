/**
 * Holds a list of animations read from a resource stream and gives indexed access to their frame
 * counts, frame values and drawing. load builds a new instance from the stream and ignores its id
 * and listener arguments. release frees each animation and empties the list.
 */
public class SpriteSet implements Scene {
    public AnimationSet[] frames;

    public Scene load(DataReader dataInput, int resId, Scene listener) {
        SpriteSet sprite = new SpriteSet();
        sprite.readFrames(dataInput);
        return sprite;
    }

    public void readFrames(DataReader data) {
        // The count is an unsigned byte, 0 to 255. Zero leaves frames null, which every accessor
        // treats as empty.
        int size = data.readByte() & 255;
        if (size > 0) {
            this.frames = new AnimationSet[size];
            for (int i = 0; i < size; i++) {
                AnimationSet anim = new AnimationSet();
                anim.load(data);
                this.frames[i] = anim;
            }
        }
    }

    public void release() {
        if (this.frames != null) {
            int size = this.frames.length;
            for (int i = 0; i < size; i++) {
                this.frames[i].release();
            }
            this.frames = null;
        }
    }

    public final int frameCountAt(int index) {
        if (this.frames != null && index >= 0 && this.frames.length != 0) {
            return this.frames[index % this.frames.length].getFrameCount();
        }
        return 0;
    }

    public final int animationCount() {
        if (this.frames == null) {
            return 0;
        }
        return this.frames.length;
    }

    /**
     * The index wraps modulo the count: index 5 with 3 animations reads animation 2. A negative
     * index or an empty set gives 0.
     */
    public final int frameValueAt(int index, int frame, int field) {
        if (this.frames != null && index >= 0 && this.frames.length != 0) {
            return this.frames[index % this.frames.length].getFrameValue(frame, field);
        }
        return 0;
    }

    public final void drawFrame(Painter g, int index, int frame, int x, int y) {
        if (this.frames != null && index >= 0 && this.frames.length != 0) {
            this.frames[index % this.frames.length].drawFrame(g, frame, x, y);
        }
    }

    public final void drawFrameTransformed(Painter g, int index, int frame, int x, int y, int transform) {
        if (this.frames != null && index >= 0 && this.frames.length != 0) {
            this.frames[index % this.frames.length].drawFrameTransformed(g, frame, x, y, transform);
        }
    }
}
