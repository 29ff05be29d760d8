/*
 * Keeps an ordered list of ScreenSequence objects and runs at most one at a time; currentIndex
 * holds its position, or -1 when none runs. activateFirstReady starts the first sequence whose
 * conditions hold. updateCurrent, drawCurrent and finishCurrent then act on that sequence, and
 * finishCurrent clears the index and sets game.ready once advance reports the end.
 */
import java.util.Vector;

public final class SceneStack {
	public Vector items;
	private GameScreen game;
	public int currentIndex;

	public SceneStack(GameScreen game) {
		this.reset();
	}

	private void reset() {
		this.game = GameScreen.getInstance();
		this.items = new Vector();
		this.currentIndex = -1;
	}

	public final void add(ScreenSequence screen) {
		this.items.addElement(screen);
	}
	
	public final int size() {
		return this.items.size();
	}
	
	public final ScreenSequence get(int index){
		return (ScreenSequence) this.items.elementAt(index);
	}

	public final int activateFirstReady() {
		if(this.currentIndex == -1) {
			for(int i = 0; i < this.size(); ++i) {
				ScreenSequence item = this.get(i);
				if(item.allConditionsMet()) {
					this.game.resetState();
					this.currentIndex = i;
					item.restart();
					return this.currentIndex;
				}
			}
		}
		return -1;
	}

	public final void updateCurrent() {
		// Requires an active sequence; with currentIndex -1, elementAt throws.
		ScreenSequence sequence = this.get(this.currentIndex);
		sequence.enterCurrent();
	}

	public final void finishCurrent() {
		ScreenSequence sequence = this.get(this.currentIndex);
		if(sequence.advance()) {
			this.currentIndex = -1;
			this.game.ready = true;
		}

	}

	public final void drawCurrent(Painter g) {
		ScreenSequence sequence = this.get(this.currentIndex);
		sequence.drawCurrent(g);
	}
}
