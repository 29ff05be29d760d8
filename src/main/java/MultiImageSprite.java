/**
 * A selectable list whose drawItem paints images[id] at the given position and anchor. The images
 * array must therefore be set, and must cover every item id, before any drawing.
 */
public final class MultiImageSprite extends SelectableTextList
{
    public BitmapImage[] images;

    public MultiImageSprite(int top, int listHeight, int itemHeight, int font, int normalColor, int selectedColor, int maxItems)
    {
        super(top, listHeight, itemHeight, font, normalColor, selectedColor, maxItems);
    }

    public final void drawItem(Painter p, int id, int x, int y, int anchor)
    {
        p.drawImage(this.images[id], x, y, anchor);
    }
}
