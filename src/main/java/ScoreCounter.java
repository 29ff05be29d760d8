public final class ScoreCounter {
    public Counter counter = new Counter();
    public int value;

    public final void setValue(int value) {
        this.value = value;
        if (value >= 0) {
            this.counter.count = value;
        }
    }

    public final int getValue() {
        if (this.value < 0) {
            return ByteTextUtil.lineHeight(-1);
        }
        return this.counter.getValue();
    }

    public final int getValue(String string) {
        if (this.value < 0) {
            return ByteTextUtil.stringWidth(-1, string);
        }
        return this.counter.getValue(string);
    }
}
