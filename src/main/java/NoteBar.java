// Note bar: made of note groups; marks/keys hold each beat's position on the bar and its note group, cursor is
// the scan position. draw draws it, tick moves the cursor or blinks, matchKey tells whether a key hits the
// current beat within the tolerance.
public final class NoteBar
{

    public int step;

    public int width;
    public int cursor;
    public int[] glyphs;
    public int[] offsets;
    public int[] segments;
    public int[] groups;
    public int[] marks;
    public int[] keys;
    public boolean blinking;
    public boolean active;
    public boolean done;
    public boolean ended;
    public int baseY;
    public int originX;
    public int blinkCount;

	/**
	 * Builds a note bar of the rhythm mini-game from the given parameters.
	 * @param level 	the number of beats (notes)
	 * @param refLength 	when 1, every note group holds a single note
	 */
	public NoteBar(int level, int refLength)
	{
		this.step = 0;
		this.blinking = false;
		this.active = false;
		this.done = false;
		this.ended = false;

		this.blinkCount = 0;

		int groupCount = 0;
		int[] groupLengths = new int[level];   // notes in each group (1 or 2)
		int totalWidth;
		this.marks = new int[level];
		this.keys = new int[level];

		int defaultGroupSize = 2;
		// Each group takes one or two beats, and two only while at least two remain, so the group
		// sizes always add up to level and marks/keys are filled exactly.
		for (int remaining = level; remaining > 0; remaining -= totalWidth)
		{
			totalWidth = MiniGame.randomInRange(1, (remaining == 1) || (refLength == 1) ? 1 : defaultGroupSize);
			groupLengths[(groupCount++)] = totalWidth;
		}
		int tempCount = groupCount;
		this.glyphs = new int[tempCount];
		this.offsets = new int[tempCount];
		this.groups = new int[tempCount];
		int[] perGroup = new int[tempCount];

		int w = 0;
		int slot = 0;
		int group;
		for (group = 0; group < tempCount; group++)
		{
			int glyphGroup = MiniGame.randomInRange(0, 3);
			int id;
			boolean ok;

			if (group == 0) {
				// the first group may not match the first group of a bar already on screen
				for(id = 0; true;) {
					ok = false;
					for (int j = 0; j < GameStage.items.size(); j++)
						if (((NoteBar)GameStage.items.elementAt(j)).groups[0] == glyphGroup)
						{ ok = true; break; }
					if (ok) {
						glyphGroup = MiniGame.randomInRange(0, 3);
					} else break;
				}
			}
			id = 0;
			if (groupLengths[group] == 1) {
				id = MiniGame.randomInRange(0, 2);
				// The high bits hold the note group and the low bits the frame id. draw reads the
				// id back with & 0xF, so ids must stay under 16; singles use 0-2 and pairs 3-8.
				this.glyphs[group] = (glyphGroup << 8 | id);
			} else if (groupLengths[group] == 2) {
				id = MiniGame.randomInRange(3, 8);
				this.glyphs[group] = (glyphGroup << 8 | id);
			}
			int len = MiniGame.randomInRange(8, 12);
			perGroup[group] = len;// a random number of cells per note segment (3 px a cell)
			if (group == 0) {
				if (level == 1) {
					// The shift applies after the subtraction: with len 10 and a frame value of
					// 14, this gives (30 - 14) >> 1 = 8.
					this.offsets[0] = (3 * len - GameStage.iconSprites.frameValueAt(0, id, 2) >> 1);// a single note is centred
				} else this.offsets[0] = 3;// with more notes the first sits in the first cell
			} else {
				// The glyph lands inside its own segment, which starts at cell w. len is at least
				// 8, so the range 1..len-4 is never empty.
				this.offsets[group] = 3 * (w + MiniGame.randomInRange(1, len - 4));// 3 px a cell
			}

			if (groupLengths[group] == 1)
			{
				// The beat mark sits 4 px into a frame 0 glyph and 2 px into the others; a
				// two-note group gets marks 2 and 6 px in.
				if (id == 0) this.marks[(slot)] = (this.offsets[group] + 4);
				else this.marks[(slot)] = (this.offsets[group] + 2);
				// keys hold the note group, not the frame, so matchKey compares the pressed key
				// with the group.
				this.keys[(slot++)] = glyphGroup;
			}
			else {
				this.marks[(slot)] = (this.offsets[group] + 2);
				this.keys[(slot++)] = glyphGroup;
				this.marks[(slot)] = (this.offsets[group] + 6);
				this.keys[(slot++)] = glyphGroup;
			}
			w += len;

			this.groups[group] = glyphGroup;
		}

		this.width = w * 3;
		this.segments = new int[w];
		int s = 0;

		for (group = 0; group < tempCount; group++)
		{
			int cells = perGroup[group];
			int t = this.groups[group];
			for (int cell = 0; cell < cells; cell++)
			{
				if (cell == 0) {
					// Segment low bits are 0 for a left cap, 1 for a middle and 2 for a right cap.
					// Neighbouring groups of the same note group get middles where they meet, so
					// they read as one run.
					if ((group != 0) && (this.groups[(group - 1)] == t)) this.segments[(s++)] = (t << 8 | 1);
					else this.segments[(s++)] = (t << 8 | 0);
				} else if (cell == cells - 1) {
					if ((group != tempCount - 1) && (this.groups[(group + 1)] == t)) this.segments[(s++)] = (t << 8 | 1);
					else this.segments[(s++)] = (t << 8 | 2);
				} else {
					this.segments[(s++)] = (t << 8 | 1);
				}
			}
		}

		this.cursor = this.marks[0];
		// Centres the bar in a 142 px field starting at x 15; width 90 gives 15 + 26 = 41, before
		// the HUD shift.
		this.originX = (15 + (142 - this.width) / 2);
		this.originX += MiniGame.hudX;
	}
	public final void draw(Painter g)
	{
		int len = this.segments.length;
		int barY = this.baseY + MiniGame.hudY;
		int i;
		int x;
		int which;
		int state;
		for (i = 0; i < len; i++)
		{
			x = this.originX + i * 3;
			which = this.segments[i] >> 8;
			state = this.segments[i] & 0xF;
			GameStage.bonusSprites.drawFrame(g, which, state, x, barY);
		}

		len = this.glyphs.length;
		for (i = 0; i < len; i++)
		{
			x = this.originX + this.offsets[i];
			which = this.glyphs[i] >> 8;
			state = this.glyphs[i] & 0xF;
			GameStage.iconSprites.drawFrame(g, which, state, x, barY + GameStage.rowHeight / 2);
		}
		int left;
		if (this.active)
		{
			int y = barY + GameStage.rowHeight;
			int n = this.width / 4;
			for (int layer = 0; layer < 2; layer++)
			{
				int lx = this.originX;
				// Layer 1 is clipped to the cursor's width, so it fills the bar over layer 0 only
				// up to the cursor.
				if (layer == 1) g.setClip(this.originX, 13 + MiniGame.hudY, this.cursor, 102);

				GameStage.effectSprites.drawFrame(g, layer, 0, lx, y);
				for (int j = 1; j < n - 1; j++)
				{
					int off = j * 4 + 4 >= this.width ? j * 4 - 4 : j * 4;
					x = this.originX + off;
					GameStage.effectSprites.drawFrame(g, layer, 1, x, y);
				}
				GameStage.effectSprites.drawFrame(g, layer, 2, this.originX + this.width - 4 - 1, y);
				for (int j = 0; j < this.marks.length; j++)
					GameStage.effectSprites.drawFrame(g, layer, 3, this.originX + this.marks[j], y);
			}
			// Restores the full-width play area clip before the cursor is drawn.
			g.setClip(0, 13 + MiniGame.hudY, MiniGame.getScreenWidth(), 102);

			GameStage.effectSprites.drawFrame(g, 2, 0, this.originX + this.cursor, y);
		} else if (this.blinking) {
			// Draws only on odd counts, so the bar flashes on every other tick.
			if (this.blinkCount % 2 == 1) {
				int y = barY + GameStage.rowHeight;
				int n = this.width / 4;
				g.setClip(this.originX, 13 + MiniGame.hudY, this.cursor, 102);
				left = this.originX;

				GameStage.effectSprites.drawFrame(g, 0, 0, left, y);
				GameStage.effectSprites.drawFrame(g, 3, 0, left, y);
				for (int j = 1; j < n - 1; j++)
				{
					int off = j * 4 + 4 >= this.width ? j * 4 - 4 : j * 4;
					x = this.originX + off;
					GameStage.effectSprites.drawFrame(g, 0, 1, x, y);
					GameStage.effectSprites.drawFrame(g, 3, 1, x, y);
				}
				GameStage.effectSprites.drawFrame(g, 0, 2, this.originX + this.width - 4 - 1, y);
				GameStage.effectSprites.drawFrame(g, 3, 2, this.originX + this.width - 4 - 1, y);
				for (int j = 0; j < this.marks.length; j++) {
					GameStage.effectSprites.drawFrame(g, 0, 3, this.originX + this.marks[j], y);
					GameStage.effectSprites.drawFrame(g, 3, 3, this.originX + this.marks[j], y);
				}
			}
		}
	}

    /**
     * Moves the cursor or blinks, once a tick.
     * While active the cursor moves on and finish() is called once it passes the current step's mark; while
     * blinking the ticks are counted, and when enough have passed the blinking ends and the bar resets.
     */
	public final void tick()
	{
		if (this.active) {
			// The cursor moves 4 px a tick, and the beat counts as missed once it is 5 px past the
			// current mark.
			this.cursor += 4;
			if (this.cursor >= this.marks[this.step] + 5) {
				finish();
				return;
			}
		} else if (this.blinking) {
			if (this.cursor > 0) {
				// blinkCount runs from 0 to 4, so the blink lasts five ticks before the bar
				// returns to step 0.
				if (this.blinkCount >= 4)
				{
					this.blinking = false;
					this.step = 0;
					this.cursor = this.marks[0];
				}
				this.blinkCount += 1;
			} else {
				this.blinking = false;
				this.step = 0;
				this.cursor = this.marks[0];
			}
		}
	}

	public final void finish()
	{
		this.active = false;
		GameStage.target = null;
		this.blinking = true;
		this.ended = true;
		this.blinkCount = 0;
		// Setting the cursor to the full width makes the blinking fill, which is clipped to it,
		// cover the whole bar.
		this.cursor = this.width;
	}

    /**
     * Checks that the key matches the current step and falls inside the hit window.
     * @param key the note index the player pressed
     * @return whether the current step was hit
     */
	public final boolean matchKey(int key)
	{
		if (key == this.keys[this.step])
		{
			// Both the note group and the timing must match; a right key that is too early or too
			// late returns false and does not advance.
			if (Math.abs(this.marks[this.step] - this.cursor) <= GameStage.hitTolerance)
			{
				// On the last beat step stays where it is and done is set, so keys and marks stay
				// indexed in range.
				if (this.step >= this.marks.length - 1) this.done = true; else this.step += 1;
				return true;
			}
			return false;
		}
		return false;
	}

	public final void activate()
	{
		this.active = true;
		this.blinking = false;
		this.step = 0;
		this.cursor = this.marks[0];
	}

	public final void reset()
	{
		// Unlike activate, this leaves blinking as it is.
		this.active = false;
		this.step = 0;
		this.cursor = this.marks[0];
	}

}
