/**
 * The fonts ByteTextUtil measures and draws with: the platform fonts of Platform.fonts.
 */
public final class FontBank {
    /**
     * drawString wraps its font index by this count, so with 3 fonts font 5 draws as font 2.
     */
    public static int fontCount;

    public static final int lineHeight(int font) {
        return Platform.getFontHeight(font);
    }

    public static final int stringWidth(int font, String s) {
        return Platform.getStringWidth(font, s);
    }

    public static final int charWidth(int font, char[] ch, int offset, int length) {
        return Platform.getCharsWidth(font, ch, offset, length);
    }

    public static final void drawString(int font, String s, int x, int y, int anchor) {
        // Only drawing wraps the index; lineHeight, stringWidth and charWidth pass the font to
        // Platform unchanged.
        Platform.getScreen().drawText(font % fontCount, s, x, y, anchor);
    }
}
