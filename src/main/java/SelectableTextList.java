/**
 * Keeps a fixed-capacity list of strings in which only entries flagged in checked are shown,
 * selected and counted, and draws a window of at most visibleCount of them starting at
 * firstVisible. selectPrevious and selectNext skip unchecked entries with wrap-around and move
 * firstVisible so the selection stays inside the window; drawItems and collectVisible walk that
 * same window. addItem appends entries up to maxItems and ignores any beyond it.
 */
public class SelectableTextList {
    public String[] texts;
    public boolean[] checked;
    public int[] visibleIndices;
    public int visibleCount;
    public int itemCount;
    public int itemHeight;
    public int top;
    public int selectedIndex;
    public int firstVisible;
    public int normalColor;
    public int selectedColor;
    public int font;
    private int maxItems;
    public boolean open;

    public SelectableTextList(
            final int top,
            final int listHeight,
            final int itemHeight,
            final int font,
            final int normalColor,
            final int selectedColor,
            final int maxItems) {
        this.top = top;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.font = font;
        // A zero or negative item height falls back to the font's line height.
        if (itemHeight <= 0) {
            this.itemHeight = ByteTextUtil.lineHeight(this.font);
        } else {
            this.itemHeight = itemHeight;
        }
        // Whole rows that fit: listHeight 100 and itemHeight 12 give 8.
        this.visibleCount = listHeight / this.itemHeight;
        this.visibleIndices = new int[this.visibleCount];
        this.maxItems = maxItems;
        // With maxItems zero or negative the arrays stay null, and addItem returns at once because
        // itemCount 0 already reaches the limit.
        if (this.maxItems > 0) {
            this.texts = new String[this.maxItems];
            this.checked = new boolean[this.maxItems];
        }
        this.itemCount = 0;
    }

    public final void addItem(final String text, final boolean isChecked) {
        if (this.itemCount >= this.maxItems) {
            return;
        }
        this.texts[this.itemCount] = text;
        this.checked[this.itemCount] = isChecked;
        this.itemCount++;
    }

    /**
     * Needs at least one checked entry, since the skip loop below stops only on a checked one.
     */
    public final void selectPrevious() {
        this.selectedIndex--;
        if (this.selectedIndex < 0) {
            // Wrapping from the top selects the last entry and walks firstVisible back until the
            // window ends at the list end: 5 checked entries with visibleCount 3 stop at
            // firstVisible 2, showing 2, 3 and 4.
            this.selectedIndex = this.itemCount - 1;
            this.firstVisible = this.itemCount - 1;
            int toCheckVisCount = this.visibleCount;
            if (this.itemCount < this.visibleCount) {
                toCheckVisCount = this.itemCount;
            }
            while (true) {
                if (toCheckVisCount <= 1) {
                    break;
                }
                if (this.checked[this.firstVisible]) {
                    toCheckVisCount--;
                }
                this.firstVisible--;
                if (this.firstVisible < 0) {
                    this.firstVisible = 0;
                    break;
                }
            }
        }
        // Adding itemCount before the modulo keeps the index non-negative while stepping backward.
        while (!this.checked[(this.selectedIndex + this.itemCount) % this.itemCount]) {
            this.selectedIndex--;
            this.selectedIndex += this.itemCount;
            this.selectedIndex %= this.itemCount;
        }
        // Scrolls up so that a selection above the window becomes its first row.
        if (this.selectedIndex < this.firstVisible) {
            this.firstVisible = this.selectedIndex;
        }
    }

    public final void selectNext() {
        this.selectedIndex++;
        this.selectedIndex %= this.itemCount;
        while (!this.checked[this.selectedIndex]) {
            this.selectedIndex++;
            this.selectedIndex %= this.itemCount;
        }
        // Counts checked entries before the selection; 0 means it wrapped to the first shown
        // entry, so the window restarts there.
        int selectedTop = 0;
        for (int i = 0; i < this.selectedIndex; i++) {
            if (this.checked[i]) {
                selectedTop++;
            }
        }
        if (selectedTop == 0) {
            this.firstVisible = this.selectedIndex;
        }
        int visBot = 0;
        for (int i = this.selectedIndex; i < this.itemCount; i++) {
            if (this.checked[i]) {
                visBot++;
            }
        }
        int visTop = 0;
        for (int i = this.firstVisible; i < this.itemCount; i++) {
            if (this.checked[i]) {
                visTop++;
            }
        }
        // fullCount is the number of checked entries from firstVisible up to, but not including,
        // the selection.
        final int fullCount = visTop - visBot;
        boolean topOverflow = selectedTop >= this.visibleCount;
        boolean hiddenToScroll = visTop > this.visibleCount;
        boolean scrollFromTop = topOverflow && hiddenToScroll && visBot >= 1;
        boolean fitInRange = fullCount + 1 > this.visibleCount;
        // Scrolls one checked entry when the selection has fallen just past the window: 5 checked
        // entries, visibleCount 3, firstVisible 0 and selection 3 give selectedTop 3, visTop 5,
        // visBot 2 and fullCount 3, so firstVisible moves to 1.
        if (scrollFromTop && fitInRange) {
            this.firstVisible++;
            while (!this.checked[this.firstVisible]) {
                this.firstVisible++;
            }
        }
    }

    /**
     * Counts from index 0, not from firstVisible, so the result is the selection's rank among all
     * shown entries.
     */
    public final int countBeforeSelection() {
        int result = 0;
        for (int i = 0; i < this.itemCount && i != this.selectedIndex; i++) {
            if (this.checked[i]) {
                result++;
            }
        }
        return result;
    }

    public void drawItem(final Painter painter, final int index, final int x, final int y, final int anchor) {
        int col = this.normalColor;
        if (index == this.selectedIndex) {
            col = this.selectedColor;
        }
        // With a negative font the color goes to the painter and the font value is passed to
        // drawString in its place; otherwise the color itself is passed.
        if (this.font < 0) {
            painter.setColor(col);
            col = this.font;
        }
        ByteTextUtil.drawString(col, this.texts[index], x, y, anchor);
    }

    public final void drawItems(final Painter painter, final int x, final int anchor) {
        int y = this.top;
        int drawn = 0;
        painter.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        // Rows advance only for checked entries, so hidden entries leave no gaps.
        for (int i = this.firstVisible; i < this.itemCount && drawn < this.visibleCount; i++) {
            if (drawn >= this.itemCount) {
                break;
            }
            if (this.checked[i]) {
                drawItem(painter, i, x, y, anchor);
                y += this.itemHeight;
                drawn++;
            }
        }
    }

    public final void collectVisible() {
        int drawn = 0;
        // Walks the same window as drawItems; slots past the last one filled keep their earlier
        // values.
        for (int i = this.firstVisible; i < this.itemCount && drawn < this.visibleCount; i++) {
            if (drawn >= this.itemCount) {
                break;
            }
            if (this.checked[i]) {
                this.visibleIndices[drawn] = i;
                drawn++;
            }
        }
    }

    /** Journal: shows entry i. */
    public final void mark(int i) {
        this.checked[i] = true;
    }

    /** Journal: opens the list. */
    public final void begin() {
        this.open = true;
    }

    /** Journal: selects entry i. */
    public final void goTo(int i) {
        // Does not adjust firstVisible or check the entry's flag.
        this.selectedIndex = i;
    }

    /** Journal: closes the list. */
    public final void finish() {
        this.open = false;
    }
}
