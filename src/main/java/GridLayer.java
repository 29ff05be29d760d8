/**
 * A {@link SpriteSet} carrying a 2D int table whose rows are applied
 * as palettes to its part images.
 */
public final class GridLayer extends SpriteSet {

    private int[][] tiles;

    /** Loads a grid layer instance from a data stream. */
    public final Scene load(DataReader in, int param, Scene prev) {
        try {
            GridLayer layer = new GridLayer();
            layer.readFrames(in);
            return layer;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Reads table dimensions and data from the stream, then the base frame data. */
    public final void readFrames(DataReader in) {
        // The dimensions are signed bytes. The table precedes the base frame data in the stream,
        // so it must be read first.
        byte cols = in.readByte();
        byte rows = in.readByte();
        tiles = new int[cols][rows];
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                tiles[x][y] = in.readInt();
            }
        }
        super.readFrames(in);
    }

    /** Releases table data in addition to base frame data. */
    public final void release() {
        super.release();
        this.tiles = null;
    }

    /**
     * Applies the given table row as palette to every part image whose type field is 1.
     */
    public final void updateTiles(int paletteRow) {
        ResourceManager res = ResourceManager.getInstance();
        if (this.frames == null) return;
        for (int i = 0; i < this.frames.length; i++) {
            SpriteFrame[] parts;
            // Frames and parts that have no part list are skipped.
            if ((parts = this.frames[i].frames) == null) continue;
            for (int j = 0; j < parts.length; j++) {
                short[] imgIds;
                if ((imgIds = parts[j].partIds) == null) continue;
                for (int k = 0; k < imgIds.length; k++) {
                    ImageSprite image;
                    if ((image = (ImageSprite) res.getResource(imgIds[k])).imageType == 1) {
                        PngImage png = (PngImage) image;
                        // Row 0 of the table is always passed along with the selected row. Every
                        // listed image id must already be loaded, because a null resource throws
                        // here.
                        png.applyPalette(paletteRow, this.tiles[0], this.tiles[paletteRow]);
                    }
                }
            }
        }
    }
}
