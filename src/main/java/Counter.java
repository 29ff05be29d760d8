import javax.microedition.lcdui.Font;

/**
 * A HUD font: resource resourceId is a TileGrid holding the platform font's face, style, size and
 * red, green, blue colour.
 */
public final class Counter {
    /**
     * Resource id of a TileGrid. Row 0 of its cells holds face, style, size, red, green, blue, and
     * is read again on every call.
     */
    public int resourceId;
    public int color;

    private short[] font() {
        return ((TileGrid) ResourceManager.getInstance().getResource(resourceId)).cells[0];
    }

    private Font platformFont() {
        short[] f = font();
        return Font.getFont(f[0], f[1], f[2]);
    }

    public final int getHeight() {
        return platformFont().getHeight();
    }

    public final int getWidth(String s) {
        return platformFont().stringWidth(s);
    }

    public final void drawString(Painter g, int x, int y, String s) {
        short[] f = font();
        // Packs the three cells as 0xRRGGBB. For example, 255, 128, 0 gives 0xFF8000. The packed
        // value is also kept in the color field.
        color = (f[3] << 16) | (f[4] << 8) | f[5];
        g.graphics.setFont(platformFont());
        g.setColor(color);
        // 20 is Graphics.TOP | LEFT (16 + 4), so x, y is the top-left corner of the text.
        g.graphics.drawString(s, x, y, 20);
    }
}
