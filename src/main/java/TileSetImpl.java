/**
 * Background task node created by Platform.createTileSet.
 */
public final class TileSetImpl extends TaskNode {
    public TileSetImpl(int id, String name) {
    }
}
