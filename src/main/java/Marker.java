public final class Marker
{
    public SpriteSet sprite;
    public int posX;
    public int posY;
    public int width;
    public int offsetY;

    public Marker(SpriteSet sprite, int posX, int posY)
    {
        this.sprite = sprite;
        this.posX = posX;
        this.posY = posY;
        width = sprite.frameValueAt(this.posX, this.posY, 2);
        sprite.frameValueAt(this.posX, this.posY, 3);
    }

    public final void paint(Painter painter)
    {
        sprite.drawFrame(painter, posX, posY, offsetY, MiniGame.hudY + 40);
    }
}
