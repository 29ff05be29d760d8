/**
 * Shows word-wrapped text inside a rectangle as a window of lines from firstLine up to lastLine,
 * with small arrows when lines are cut off above or below and, if showScrollbar is set, a bevelled
 * scrollbar. setText wraps the text to the inner width and derives visibleLines, thumbHeight and
 * scrollbarX, so it has to run before scrolling or drawing lines; until then lines is null and
 * only the background, icon and title are drawn. scrollBy keeps firstLine in range and recomputes
 * lastLine and the thumb position that drawContents reads.
 */
public final class ScrollingTextBox {
    public int left;
    public int top;
    public int width;
    public int height;
    public int headerHeight;
    public int padding;
    private int borderWidth;
    private boolean showScrollbar;
    public int paddingLeft;
    public int paddingRight;
    private int scrollbarX;
    public int thumbHeight;
    public int thumbOffset;
    private String title;
    private int titleWidth;
    private String[] lines;
    private int firstLine;
    private int lastLine;
    private int visibleLines;
    private int lineHeight;
    private int lineSpacing;
    private int textColor;
    private int backColor;
    private int fontStyle;
    private BitmapImage icon;
    private int titleColor;
    private int iconIndex;
    public boolean isEnabled;
    private int topInset;
    private int bottomInset;
    public int contentHeight;

    public ScrollingTextBox(
            final int left,
            final int top,
            final int width,
            final int height,
            final boolean showScrollbar) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.iconIndex = -1;
        this.title = null;
        this.lines = null;
        this.headerHeight = 0;
        this.padding = 0;
        this.topInset = 0;
        this.bottomInset = 0;
        // 0xFFFFFFFF is -1 as an int, so by default drawContents skips the background fill, as it
        // does for any negative color.
        this.backColor = 0xFFFFFFFF;
        this.textColor = 0xFFFFFF;
        this.showScrollbar = showScrollbar;
        this.paddingRight = 4;
        this.paddingLeft = 4;
        resetScroll();
    }

    public static ScrollingTextBox create(
            final int left,
            final int top,
            final int width,
            final int height,
            final boolean showScrollbar) {
        return new ScrollingTextBox(left, top, width, height, showScrollbar);
    }

    public final void setColors(final int backColor, final int textColor) {
        this.backColor = backColor;
        this.textColor = textColor;
    }

    public final void setText(final String text, final int lineSpacing, final int fontStyle) {
        this.fontStyle = fontStyle;
        this.lineHeight = ByteTextUtil.lineHeight(fontStyle);
        this.lineSpacing = lineSpacing;
        if (text == null || text.equals("")) {
            this.lines = null;
        } else {
            // A 10 px strip is reserved for the scrollbar and taken off the wrap width.
            this.borderWidth = this.showScrollbar ? 10 : 0;
            this.lines = ByteTextUtil.wrapText(text, this.width - this.paddingLeft - this.paddingRight - this.borderWidth, this.fontStyle);
            this.firstLine = 0;
            // Lines that fit after the header and padding: height 100, no header or padding,
            // lineHeight 12 and lineSpacing 2 give 102 / 14 = 7.
            this.visibleLines = ((this.height - this.headerHeight - this.padding * 2) - this.padding + this.lineSpacing) / (this.lineHeight + this.lineSpacing);
            scrollBy(0);
            this.contentHeight = (this.height - this.padding * 2) - this.topInset - this.bottomInset;
            // Thumb size scales with the visible share: contentHeight 100, 7 visible of 20 lines
            // gives 35.
            this.thumbHeight = this.contentHeight * this.visibleLines / this.lines.length;
            this.scrollbarX = (this.left + this.width - this.borderWidth) - this.paddingRight;
            // scrollBy ran before contentHeight and thumbHeight were updated, so its thumbOffset
            // may be stale and is reset here.
            this.thumbOffset = 0;
        }
    }

    /**
     * Resets only the thumb position; firstLine and lastLine are kept.
     */
    public final void resetScroll() {
        this.thumbOffset = 0;
    }

    public final void scrollBy(final int linesToScroll) {
        // Only text longer than the window scrolls; shorter text shows every line from firstLine,
        // which is 0 after setText.
        if (this.lines != null && this.lines.length > this.visibleLines) {
            // Clamps firstLine so the window stays full: 20 lines with 7 visible allow 0 to 13.
            this.firstLine += linesToScroll;
            if (this.firstLine < 0) {
                this.firstLine = 0;
            } else if (this.firstLine > this.lines.length - this.visibleLines) {
                this.firstLine = this.lines.length - this.visibleLines;
            }
            this.lastLine = this.firstLine + this.visibleLines;
        } else if (this.lines != null) {
            this.lastLine = this.lines.length;
        }
        if (this.lines != null && this.lines.length > this.visibleLines) {
            // Multiplies before dividing to keep integer precision: contentHeight 100, thumbHeight
            // 35, firstLine 6 and 13 scrollable lines give 65 * 6 / 13 = 30, and firstLine 13 puts
            // the thumb at the track bottom, 65.
            this.thumbOffset = this.contentHeight - this.thumbHeight;
            this.thumbOffset *= this.firstLine;
            this.thumbOffset /= this.lines.length - this.visibleLines;
        }
    }

    public final void draw(final Painter painter, final int alignment) {
        drawContents(painter, alignment, 2);
    }

    public final void drawContents(final Painter painter, final int alignment, final int alignX) {
        int textY = this.top + this.padding;
        // Without an icon index the background is filled unless backColor is negative; with one,
        // the icon image is drawn if it is loaded.
        if (this.iconIndex < 0) {
            if (this.backColor >= 0) {
                painter.setColor(this.backColor);
                painter.fillRect(this.left, this.top, this.width, this.height);
            }
        } else if (this.icon != null) {
            painter.drawImage(this.icon, this.left, this.top, 20);
        }
        painter.setColor(this.textColor);
        // The title is drawn centered on titleWidth, and only while isEnabled is false.
        if (this.title != null && !this.isEnabled) {
            int titleX = this.left + this.width / 2;
            titleX -= this.titleWidth / 2;
            ByteTextUtil.drawString(this.titleColor, this.title, titleX, textY, 20);
        }
        if (this.lines == null) {
            return;
        }
        final int lineCount = this.lastLine - this.firstLine;
        // Centers the shown lines vertically, ignoring padding and header: height 100, 7 lines,
        // lineHeight 12 and lineSpacing 2 give (100 - 98 - 2) / 2 = 0.
        textY = this.top + (this.height - lineCount * (this.lineHeight + this.lineSpacing) - this.lineSpacing) / 2;
        final boolean hasScroll = this.lines.length > this.visibleLines;
        int textX = 0;
        // Keeps bits 1, 4 and 8: exactly 1 centers, 4 places lines alignX from the left, 8
        // right-aligns before the scrollbar strip, and any other value, combinations included,
        // keeps textX from the previous line, 0 for the first.
        final int align = alignment & 0xD;
        for (int i = this.firstLine; i < this.lastLine; i++) {
            final int lineWidth = ByteTextUtil.stringWidth(this.fontStyle, this.lines[i]);
            switch (align) {
                case 1:
                    textX = this.left + (this.width - this.borderWidth - lineWidth) / 2;
                    break;
                case 4:
                    textX = this.left + alignX;
                    break;
                case 8:
                    textX = this.left + this.width - this.borderWidth - this.paddingRight - lineWidth;
                    break;
                default:
                    // any other alignment keeps the previous x position
                    break;
            }
            ByteTextUtil.drawString(this.fontStyle, this.lines[i], textX, textY, 20);
            textY += this.lineHeight + this.lineSpacing;
        }
        if (hasScroll) {
            if (this.firstLine > 0) {
                // Up arrow on the top edge when lines are hidden above, down arrow on the bottom
                // edge when lines are hidden below.
                drawArrow(painter, this.left + this.width / 2, this.top, 0);
            }
            if (this.lastLine < this.lines.length) {
                drawArrow(painter, this.left + this.width / 2, this.top + this.height, 1);
            }
        }
        if (!hasScroll || !this.showScrollbar) {
            return;
        }
        // bevelled scrollbar track followed by the thumb
        final int scrollY = this.top + this.padding + this.topInset;
        painter.setColor(0x7D7D7D);
        painter.fillRect(this.scrollbarX, scrollY, this.borderWidth, this.contentHeight);
        // The track is edged dark on top and left and light on bottom and right, while the thumb
        // below is edged the opposite way.
        painter.setColor(0);
        painter.drawLine(this.scrollbarX - 1, scrollY - 1, this.scrollbarX - 1, (scrollY - 1 + this.contentHeight) + 1);
        painter.drawLine(this.scrollbarX - 1, scrollY - 1, (this.scrollbarX - 1 + this.borderWidth) + 1, scrollY - 1);
        painter.setColor(0xFFFFFF);
        painter.drawLine((this.scrollbarX - 1 + this.borderWidth) + 1, scrollY - 1, (this.scrollbarX - 1 + this.borderWidth) + 1, (scrollY - 1 + this.contentHeight) + 1);
        painter.drawLine((this.scrollbarX - 1 + this.borderWidth) + 1, (scrollY - 1 + this.contentHeight) + 1, this.scrollbarX, (scrollY - 1 + this.contentHeight) + 1);
        painter.setColor(0xC8C8C8);
        painter.fillRect(this.scrollbarX + 1, scrollY + this.thumbOffset, this.borderWidth - 2, this.thumbHeight);
        painter.setColor(0xFFFFFF);
        painter.drawLine(this.scrollbarX + 1, scrollY + this.thumbOffset, this.scrollbarX + 1, (scrollY + this.thumbOffset + this.thumbHeight) - 1);
        painter.drawLine(this.scrollbarX + 1, scrollY + this.thumbOffset, (this.scrollbarX + 1 + this.borderWidth) - 2, scrollY + this.thumbOffset);
        painter.setColor(0);
        painter.drawLine(this.scrollbarX + this.borderWidth, scrollY + this.thumbOffset, this.scrollbarX + this.borderWidth, scrollY + this.thumbOffset + this.thumbHeight);
        painter.drawLine(this.scrollbarX + this.borderWidth, (scrollY + this.thumbOffset + this.thumbHeight) - 1, this.scrollbarX + 1, (scrollY + this.thumbOffset + this.thumbHeight) - 1);
    }

    /**
     * Draws a three-row triangle of widths 5, 3 and 1 centered on centerX; direction 0 stacks the
     * rows upward from just above arrowY to point up, any other value stacks them downward from
     * arrowY to point down.
     */
    private void drawArrow(final Painter painter, final int centerX, final int arrowY, final int arrowDirection) {
        painter.setColor(0xFFFFFF);
        int y = arrowY;
        int x = centerX - 2;
        int width = 5;
        int step = 1;
        if (arrowDirection == 0) {
            y--;
            step = -1;
        }
        for (int i = 0; i < 3; i++) {
            painter.fillRect(x, y, width, 1);
            x++;
            y += step;
            width -= 2;
        }
    }

    /**
     * Unlike resetScroll, this moves the window itself, and scrollBy(0) then recomputes lastLine
     * and the thumb.
     */
    public final void scrollToTop() {
        this.firstLine = 0;
        scrollBy(0);
    }
}
