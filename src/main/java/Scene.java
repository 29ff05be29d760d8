/**
 * Contract for scenes: load returns a Scene, given a DataReader, an int request and a calling
 * Scene.
 */
public interface Scene {

	Scene load(DataReader in, int request, Scene caller);

	void release();
}
