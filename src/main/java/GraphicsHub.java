public final class GraphicsHub {
	public ScoreCounter scoreCounter;
	public static GraphicsHub instance;

	public static final GraphicsHub getInstance() {
		if(instance == null) {
			instance = new GraphicsHub();
			instance.scoreCounter = new ScoreCounter();
			instance.scoreCounter.setValue(-1);
		}

		return instance;
	}

	public final void setState(int state) {
		scoreCounter.setValue(state);
	}

	public final int getState() {
		return scoreCounter.getValue();
	}

	public final int measureText(String text) {
		return scoreCounter.getValue(text);
	}

}
