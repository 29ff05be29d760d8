/**
 * Marker interface extending Scene.
 */
public interface StreamLoadable extends Scene {
}
