/**
 * Draws one fixed sprite frame at a settable x on the row 40 pixels below MiniGame.hudY, caching
 * that frame's value 2 in width.
 */
public final class Marker
{
    public SpriteSet sprite;
    public int anim;
    public int frame;
    public int width;
    public int x;

    public Marker(SpriteSet sprite, int anim, int frame)
    {
        this.sprite = sprite;
        this.anim = anim;
        this.frame = frame;
        width = sprite.frameValueAt(this.anim, this.frame, 2);
        sprite.frameValueAt(this.anim, this.frame, 3);
    }

    public final void paint(Painter painter)
    {
        sprite.drawFrame(painter, anim, frame, x, MiniGame.hudY + 40);
    }
}
