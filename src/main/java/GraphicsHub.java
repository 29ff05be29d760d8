/**
 * Lazily creates one shared hub around a single ScoreCounter, which gets font -1 on creation, and
 * forwards font selection, line height and text width queries to that counter.
 */
public final class GraphicsHub {
	public ScoreCounter scoreCounter;
	public static GraphicsHub instance;

	public static final GraphicsHub getInstance() {
		if(instance == null) {
			instance = new GraphicsHub();
			instance.scoreCounter = new ScoreCounter();
			instance.scoreCounter.setFont(-1);
		}

		return instance;
	}

	public final void setFont(int font) {
		scoreCounter.setFont(font);
	}

	public final int getFontHeight() {
		return scoreCounter.getHeight();
	}

	public final int measureText(String text) {
		return scoreCounter.getWidth(text);
	}

}
