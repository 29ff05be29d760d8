public final class MultiImageSprite extends SelectableTextList
{
    public BitmapImage[] images;

    public MultiImageSprite(int newWidth, int newHeight, int newX, int newY, int newFontN, int newBgN, int newN)
    {
        super(newWidth, newHeight, newX, newY, newFontN, newBgN, newN);
    }

    public final void drawItem(Painter p, int id, int x, int y, int anchor)
    {
        p.drawImage(this.images[id], x, y, anchor);
    }
}
