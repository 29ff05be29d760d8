// Piece data
public final class TilePair {
    public static SpriteSet sprites;

    //member var = params
    public int leftTile;
    public int leftFrame;
    public int rightTile;
    public int rightFrame;

    //member var = calculated/fixed offsets
    public int leftX;
    public int leftY;
    public int rightX;
    public int rightY;

    public TilePair(int tileA, int frameA, int tileB, int frameB) {
        // Orders the pair so the smaller tile index is always on the left; when the indices are
        // equal, tile A becomes the right piece.
        if (tileA < tileB) {
            this.leftTile = tileA;
            this.leftFrame = frameA;

            this.rightTile = tileB;
            this.rightFrame = frameB;
        } else {
            this.rightTile = tileA;
            this.rightFrame = frameA;

            this.leftTile = tileB;
            this.leftFrame = frameB;
        }

        // The offsets center a frame in a cardSpacing cell and cancel its own origin. Shift binds
        // looser than minus, so span 30, cardSpacing 20 and x 4 give leftX = -(10 >> 1) - 4 = -9.
        if (this.leftFrame != -1) {
            int x = sprites.frameValueAt(this.leftTile, this.leftFrame, 0);
            int y = sprites.frameValueAt(this.leftTile, this.leftFrame, 1);
            int span = sprites.frameValueAt(this.leftTile, this.leftFrame, 2);
            this.leftY = -y;
            this.leftX = -(span - MatchGameScreen.cardSpacing >> 1) - x;
        }
        // The right offsets need rightTile set as well as its frame.
        if (this.rightTile != -1 && this.rightFrame != -1) {
            int x = sprites.frameValueAt(this.rightTile, this.rightFrame, 0);
            int y = sprites.frameValueAt(this.rightTile, this.rightFrame, 1);
            int span = sprites.frameValueAt(this.rightTile, this.rightFrame, 2);
            this.rightY = -y;
            this.rightX = -(span - MatchGameScreen.cardSpacing >> 1) - x;
        }
    }

    public final void drawPair(Painter g, int x, int y) {
        int adjustedY = y;
        // Drawing is clipped to the card, inset by 2 pixels on each side.
        g.setClip(x + 2, y + 2, MatchGameScreen.cardSpacing - 4, MatchGameScreen.cardSpacing - 4);

        // When tile 1 pairs with tile 2 or 3, the right piece is drawn first and the left piece is
        // lowered by cardHalfSpacing, so the left lies on top. Otherwise the left piece comes
        // first and the right is lowered. The shift applies only when both frames are present.
        if (this.leftTile == 1 && (this.rightTile == 2 || this.rightTile == 3)) {
            if (this.rightTile != -1 && this.rightFrame != -1) {
                // Tile 3 gets frame 0 of animation 0 drawn beneath it at the same offset.
                if (this.rightTile == 3) {
                    sprites.drawFrame(g, 0, 0, x + this.rightX, y + this.rightY);
                }
                sprites.drawFrame(g, this.rightTile, this.rightFrame, x + this.rightX, y + this.rightY);
            }
            if (this.leftFrame != -1 && this.rightFrame != -1) {
                adjustedY += MatchGameScreen.cardHalfSpacing;
            }
            if (this.leftFrame != -1) {
                if (this.leftTile == 3) {
                    sprites.drawFrame(g, 0, 0, x + this.leftX, adjustedY + this.leftY);
                }
                sprites.drawFrame(g, this.leftTile, this.leftFrame, x + this.leftX, adjustedY + this.leftY);
            }
        } else {
            if (this.leftFrame != -1) {
                if (this.leftTile == 3) {
                    sprites.drawFrame(g, 0, 0, x + this.leftX, y + this.leftY);
                }
                sprites.drawFrame(g, this.leftTile, this.leftFrame, x + this.leftX, y + this.leftY);
            }
            if (this.rightTile != -1 && this.rightFrame != -1) {
                if (this.leftFrame != -1 && this.rightFrame != -1) {
                    adjustedY += MatchGameScreen.cardHalfSpacing;
                }
                if (this.rightTile == 3) {
                    sprites.drawFrame(g, 0, 0, x + this.rightX, adjustedY + this.rightY);
                }
                sprites.drawFrame(g, this.rightTile, this.rightFrame, x + this.rightX, adjustedY + this.rightY);
            }
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, MiniGame.getScreenWidth(), MiniGame.screenHeight);
    }
}
