public final class GraphicsHub {
	public ScoreCounter graphics;
	public static GraphicsHub instance;

	public static final GraphicsHub getInstance() {
		if(instance == null) {
			instance = new GraphicsHub();
			instance.graphics = new ScoreCounter();
			instance.graphics.setValue(-1);
		}

		return instance;
	}

	public final void setState(int state) {
		graphics.setValue(state);
	}

	public final int getState() {
		return graphics.getValue();
	}

	public final int measureText(String text) {
		return graphics.getValue(text);
	}

}
