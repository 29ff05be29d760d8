/**
 * A game piece with a rotation, per-cell frame indices, a size and a position.
 */
public final class Piece {

    /**
     * Set by the constructor from constants[3] for rotations 0 and 2, and from constants[2] for
     * rotations 1 and 3.
     */
    public int sizeY;
    public int sizeX;
    /**
     * Frame index for each cell; draw skips any negative entry.
     */
    public int[] cells;
    /**
     * Always 0 to 3 after construction; it selects the row of rotated and adds to the animation
     * index in draw.
     */
    public int rotation;
    public static int[] keys = {79, 81, 80, 82, 83};
    /**
     * One factor list per shape type; generateShape draws each cell with randomInRange(0, factor -
     * 1), except that a factor of 1 after index 0 means a choice of 0 or -1.
     */
    public static int[][] shapes = {{1, 6, 1}, {1, 2, 2, 2, 1, 1, 4}, {2, 2, 2, 2, 2}, {1, 2, 2, 6}, {1, 5, 3}};
    public int posX;
    public int posY;
    public static int specialType = 2;
    /**
     * Drawn once per generateShape call for specialType, so every configuration from that call
     * shares the same value in cell 2.
     */
    public static int fixedValue = 0;

    /**
     * Compares element by element; arrays of different length are never equal.
     */
    public static final boolean equalArrays(int[] first, int[] second) {
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            if (first[i] == second[i]) continue;
            return false;
        }
        return true;
    }

    /**
     * Generates the given number of distinct random configurations for a shape type.
     */
    public static final int[][] generateShape(int shapeType, int count) {
        boolean used;
        if (shapeType == specialType) {
            fixedValue = MiniGame.randomInRange(0, 1);
        }
        int[] factors = shapes[shapeType];
        int n = factors.length;
        int[][] result = new int[count][n];
        int i = 0;
        while (i < count) {
            for (int j = 0; j < n; j++) {
                // Such a cell is either shown (0) or hidden (-1); a hidden cell is skipped by
                // draw.
                if (factors[j] == 1 && j != 0) {
                    if (MiniGame.randomInRange(0, 1) == 0) {
                        result[i][j] = 0;
                    } else {
                        result[i][j] = -1;
                    }
                } else {
                    result[i][j] = MiniGame.randomInRange(0, factors[j] - 1);
                }
                // For specialType, cell 2 is overwritten with the shared value whatever was drawn
                // above.
                if (shapeType == specialType && j == 2) {
                    result[i][j] = fixedValue;
                }
            }
            used = false;
            // Compares the new row with every earlier row; i only advances on a new one, so count
            // must not exceed the number of distinct configurations the factors allow.
            for (int j = 0; j < i; j++) {
                if (!equalArrays(result[j], result[i])) continue;
                used = true;
                break;
            }
            // a duplicate is regenerated in place
            if (used) continue;
            ++i;
        }
        return result;
    }

    public static SpriteSet resource;
    public static short[] constants;
    /**
     * Four rows, one per rotation, each holding four shorts per cell: x offset, y offset and two
     * extents that swap places in rotations 1 and 3.
     */
    public static short[][] rotated = new short[4][];

    /**
     * Computes the three further 90-degree rotations of the base shape in shapeData[0].
     */
    public static final void rotateShapes(short[][] shapeData) {
        int pointCount = shapeData[0].length;
        // Each cell takes four shorts, so a base row of 12 shorts gives 3 cells.
        int partCount = pointCount >> 2;
        short width = constants[2];
        short height = constants[3];
        for (int rot = 1; rot < 4; ++rot) {
            shapeData[rot] = new short[pointCount];
            for (int j = 0; j < partCount; ++j) {
                switch (rot) {
                    case 1: {
                        // Example: a cell at x 0, y 5 with extents 10 and 20, and constants[2] 30,
                        // becomes x -25, y -30, with extents 20 and 10.
                        shapeData[1][(j << 2) + 0] = (short) (-shapeData[0][(j << 2) + 1] - shapeData[0][(j << 2) + 3]);
                        shapeData[1][(j << 2) + 1] = (short) (-width + shapeData[0][(j << 2) + 0]);
                        shapeData[1][(j << 2) + 2] = shapeData[0][(j << 2) + 3];
                        shapeData[1][(j << 2) + 3] = shapeData[0][(j << 2) + 2];
                        break;
                    }
                    case 2: {
                        // Half-turn mirrors both axes: x becomes width - x - extent, y becomes -y
                        // - extent - height, extents unchanged.
                        shapeData[2][(j << 2) + 0] = (short) (-shapeData[0][(j << 2) + 0] - shapeData[0][(j << 2) + 2] + width);
                        shapeData[2][(j << 2) + 1] = (short) (-shapeData[0][(j << 2) + 1] - shapeData[0][(j << 2) + 3] - height);
                        shapeData[2][(j << 2) + 2] = shapeData[0][(j << 2) + 2];
                        shapeData[2][(j << 2) + 3] = shapeData[0][(j << 2) + 3];
                        break;
                    }
                    case 3: {
                        shapeData[3][(j << 2) + 0] = (short) (height + shapeData[0][(j << 2) + 1]);
                        shapeData[3][(j << 2) + 1] = (short) (-shapeData[0][(j << 2) + 0] - shapeData[0][(j << 2) + 2]);
                        shapeData[3][(j << 2) + 2] = shapeData[0][(j << 2) + 3];
                        shapeData[3][(j << 2) + 3] = shapeData[0][(j << 2) + 2];
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Must run before any Piece is built or drawn, since the constructor reads constants and draw
     * reads resource and rotated; table 2 of the first frame supplies the base shape and table 0
     * the size constants.
     */
    public static final void loadShape(int resourceId) {
        ResourceManager res = ResourceManager.getInstance();
        resource = (SpriteSet) res.getResource(resourceId);
        rotated[0] = res.getResourceTable(resourceId, 0, 0)[2];
        constants = res.getResourceTable(resourceId, 0, 0)[0];
        rotateShapes(rotated);
    }

    /**
     * Leaves rotated in place; loadShape must run again before new pieces are created.
     */
    public static final void release() {
        resource = null;
        constants = null;
    }

    /**
     * A rotation outside 0 to 3 is replaced by a random one; the cells array is held by reference.
     */
    public Piece(int[] cells, int rotation) {
        if (rotation < 0 || rotation >= 4) {
            this.rotation = MiniGame.randomInRange(0, 3);
        } else {
            this.rotation = rotation;
        }
        if (this.rotation == 0 || this.rotation == 2) {
            this.sizeX = constants[2];
            this.sizeY = constants[3];
        } else {
            this.sizeX = constants[3];
            this.sizeY = constants[2];
        }
        this.cells = cells;
    }

    public final void draw(Painter painter) {
        for (int i = 0; i < this.cells.length; i++) {
            if (this.cells[i] < 0) continue;
            // The animation index packs cell and rotation: cell 2 in rotation 3 uses animation 1 +
            // 8 + 3 = 12, frame cells[2].
            Piece.resource.drawFrame(painter, 1 + (i << 2) + this.rotation, this.cells[i], this.posX + Piece.rotated[this.rotation][i << 2], this.posY + Piece.rotated[this.rotation][(i << 2) + 1]);
        }
    }
}
