/**
 * Measures score text height and width. A negative font falls back to ByteTextUtil's default
 * measures; otherwise the Counter measures it, using the font as its resourceId.
 */
public final class ScoreCounter {
    public Counter counter = new Counter();
    public int font;

    public final void setFont(int font) {
        this.font = font;
        if (font >= 0) {
            this.counter.resourceId = font;
        }
    }

    public final int getHeight() {
        if (this.font < 0) {
            return ByteTextUtil.lineHeight(-1);
        }
        return this.counter.getHeight();
    }

    public final int getWidth(String string) {
        if (this.font < 0) {
            return ByteTextUtil.stringWidth(-1, string);
        }
        return this.counter.getWidth(string);
    }
}
