/**
 * Runs a matching round: a center piece is shown among candidate pieces laid out in rows of three,
 * and the player moves a cursor over the candidates and confirms one. onConfigure centres the
 * frame, onReady derives the inner area from it, and dealRound chooses the shapes, the answer and
 * every position. onFire moves the cursor or sets locked. Once locked, updateIdle waits for the
 * cursor animation to finish and calls win only when cursor equals answerIndex, otherwise lose.
 */
public final class CardScreen extends MiniGame {
	private static int[] rowOffsets = new int[]{60, 133};
	private Piece[] cards;
	private Piece centerCard;
	/**
	 * Index into cards of the piece built from the same shape as centerCard; the confirmed cursor
	 * must equal it to win.
	 */
	private int answerIndex;
	private int count;
	private int baseX = 0;
	private int gap;
	private int centerX;
	public int areaX;
	public int areaY;
	public int areaW;
	public int areaH;
	private int cursor = 0;
	private SpriteSet cursorSprite;
	private int[] rowYs;
	private boolean locked = false;

	public final void onReady() {
		this.areaX = hudX + 10;
		this.areaY = hudY + 10;
		// The -1 here and the +1 in drawFrame give an outline inset 10 pixels per side: frameWidth
		// 176 yields areaW 155 and a drawn width of 156. It reads hudX and frameWidth as
		// onConfigure sets them.
		this.areaW = frameWidth - 20 - 1;
		this.areaH = frameHeight - 20;

		this.rowYs = new int[2];
		this.rowYs[0] = this.areaY;
		this.rowYs[1] = this.areaY + this.areaH;
	}

	public final void onLoad() {
		ResourceManager resources = ResourceManager.getInstance();
		resources.markLoaded(84);
		resources.markLoaded(77);
		int i = 0;

		for (int length = Piece.keys.length; i < length; ++i) {
			resources.markLoaded(Piece.keys[i]);
		}

		resourceId = 1005;
	}

	public final void onUnload() {
		ResourceManager resources = ResourceManager.getInstance();
		resources.unloadResource(84);
		resources.unloadResource(77);
		int i = 0;

		for (int length = Piece.keys.length; i < length; ++i) {
			resources.unloadResource(Piece.keys[i]);
		}

		Piece.release();
	}

	public final void onConfigure(int[] config) {
		ResourceManager resources = ResourceManager.getInstance();
		frameSprite = (SpriteSet) resources.getResource(84);
		frameWidth = frameSprite.frameValueAt(0, 0, 2);
		frameHeight = frameSprite.frameValueAt(0, 0, 3);
		// The subtraction binds before the shift: areaWidth 240 and frameWidth 176 give hudX 32; a
		// frame of 176 in an area of 160 gives -8, stored as frameOverflow 16 with hudX 0.
		hudX = areaWidth - frameWidth >> 1;
		if (hudX < 0) {
			frameOverflow = -2 * hudX;
			hudX = 0;
		}

		cursorSprite = (SpriteSet) resources.getResource(77);
		delay = 3;
		centerX = hudX + frameWidth / 2;
	}

	public final void placeHint() {
		int last = this.cards.length - 1;
		int pick;
		// Redraws until the pick differs from answerIndex, so the hint marks a wrong card; with
		// fewer than two cards it never ends, and dealRound gives at least two for levels 0 to 8.
		for (pick = MiniGame.randomInRange(0, last); pick == this.answerIndex; pick = MiniGame.randomInRange(0, last)) {
		}
		Piece card = this.cards[pick];
		animX = card.posX + card.sizeX / 2;
		animY = card.posY - card.sizeY / 2;
	}

	public final void dealRound() {
		++roundsPlayed;
		cursor = 1;
		locked = false;
		animating = true;
		frameDivisor = 2;
		// Levels 0-2 give two cards, 3-5 three, 6 five and 7-8 six; any other level keeps the last
		// count.
		switch (getLevel()) {
			case 0:
				count = 2;
				break;
			case 1:
				count = 2;
				break;
			case 2:
				count = 2;
				break;
			case 3:
				count = 3;
				break;
			case 4:
				count = 3;
				break;
			case 5:
				count = 3;
				break;
			case 6:
				count = 5;
				break;
			case 7:
				count = 6;
				break;
			case 8:
				count = 6;
		}
		int pick = MiniGame.randomInRange(0, Piece.keys.length - 1);
		Piece.loadShape(Piece.keys[pick]);
		// Makes count shapes from one key; the one at answerIndex also builds centerCard, so that
		// card is the match.
		int[][] shapes = Piece.generateShape(pick, count);
		answerIndex = MiniGame.randomInRange(0, count - 1);
		centerCard = new Piece(shapes[answerIndex], 0);
		centerCard.posX = 88 + hudX - centerCard.sizeX / 2;
		centerCard.posY = 90 + hudY;

		cards = new Piece[count];
		baseX = 0;
		gap = ((Piece.constants[2] > Piece.constants[3]) ? Piece.constants[2] : Piece.constants[3]) + 1;
		switch (count) {
		case 2:
			// Two cards straddle centerX: centerX 120 and gap 41 give baseX 100 and card centres
			// 100 and 141.
			baseX = centerX - gap / 2;
			for (int i = 0; i < 2; i++) {
				cards[i] = new Piece(shapes[i], 0);
				cards[i].posX = baseX + i * gap - cards[i].sizeX / 2;
				cards[i].posY = rowOffsets[0] + hudY;
			}
			break;
		case 3:
			// Three cards put the middle one on centerX; five or six add a second row from the
			// same baseX, aligned under the first columns.
			baseX = centerX - gap;
			for (int i = 0; i < 3; i++) {
				cards[i] = new Piece(shapes[i], 0);
				cards[i].posX = baseX + i * gap - cards[i].sizeX / 2;
				cards[i].posY = rowOffsets[0] + hudY;
			}
			break;
		case 4:
			baseX = centerX - gap;
			for (int i = 0; i < 3; i++) {
				cards[i] = new Piece(shapes[i], -1);
				cards[i].posX = baseX + i * gap - cards[i].sizeX / 2;
				cards[i].posY = rowOffsets[0] + hudY;
			}
			baseX = centerX - gap;
			for (int i = 3; i < 4; i++) {
				cards[i] = new Piece(shapes[i], -1);
				cards[i].posX = baseX + (i - 3) * gap - cards[i].sizeX / 2;
				cards[i].posY = rowOffsets[1] + hudY;
			}
			break;
		case 5:
			baseX = centerX - gap;
			for (int i = 0; i < 3; i++) {
				cards[i] = new Piece(shapes[i], -1);
				cards[i].posX = baseX + i * gap - cards[i].sizeX / 2;
				cards[i].posY = rowOffsets[0] + hudY;
			}
			baseX = centerX - gap;
			for (int i = 3; i < 5; i++) {
				cards[i] = new Piece(shapes[i], -1);
				cards[i].posX = baseX + (i - 3) * gap - cards[i].sizeX / 2;
				cards[i].posY = rowOffsets[1] + hudY;
			}
			break;
		case 6:
			baseX = centerX - gap;
			for (int i = 0; i < 3; i++) {
				cards[i] = new Piece(shapes[i], -1);
				cards[i].posX = baseX + i * gap - cards[i].sizeX / 2;
				cards[i].posY = rowOffsets[0] + hudY;
			}
			for (int i = 3; i < 6; i++) {
				cards[i] = new Piece(shapes[i], -1);
				cards[i].posX = baseX + (i - 3) * gap - cards[i].sizeX / 2;
				cards[i].posY = rowOffsets[1] + hudY;
			}
			break;
		}

		enterPlay();
	}

	public final void drawEffects(Painter g) {
		centerCard.draw(g);
	}

	public final void onFire() {
		if (!locked) {

			if (GameScreen.getInstance().isKeyDown(65536)) {
				frame = 0;
				highlighted = false;
				locked = true;
				return;
			}
			if (GameScreen.getInstance().isKeyDown(524288)) {
				// Left and right stay within a row: from cursor 3, 3 / 3 is 1 but 2 / 3 is 0, so
				// left does nothing.
				if (cursor > 0 && (cursor) / 3 == (cursor - 1) / 3) {
					--cursor;
					return;
				}
			} else if (GameScreen.getInstance().isKeyDown(1048576)) {
				if (cursor < count - 1 && (cursor) / 3 == (cursor + 1) / 3) {
					++cursor;
					return;
				}
			} else if (GameScreen.getInstance().isKeyDown(131072)) {
				if (cursor - 3 >= 0) {
					cursor -= 3;
					return;
				}
			} else if (GameScreen.getInstance().isKeyDown(262144)) {
				// Down needs a card three slots on: with five cards cursor 2 stays, since 5 is not
				// below 5.
				if (cursor + 3 < count) {
					cursor += 3;
					return;
				}
			}
		}
	}

	public final void updateIdle() {
		if (!locked) {
			highlighted = true;
			super.updateGauge();
			return;
		}
		// Resolves only when frame reaches the last index of cursor animation 0, which onFire
		// restarted at 0 on confirm.
		if (frame >= cursorSprite.frameCountAt(0) - 1) {
			if (cursor == answerIndex) {
				super.win(true);
				return;
			}
			super.lose(true);
			return;
		}
	}

	public final void drawFrame(Painter g) {
		g.setColor(13487026);
		g.fillRect(hudX + 2, hudY + 2, frameWidth - 4, frameHeight - 4);
		super.drawFrame(g);
		g.setColor(0);
		g.setClip(0, 0, MiniGame.getScreenWidth(), MiniGame.screenHeight);
		g.drawRect(areaX, areaY, areaW + 1, areaH);
	}

	public final void drawOverlay(Painter g) {
		// Second-row cards are painted after the center piece, so they cover it where they
		// overlap.
		for (int i = 0; i < 3 && i < count; i++) {
			cards[i].draw(g);
		}
		centerCard.draw(g);
		for (int i = 3; i < count; i++) {
			cards[i].draw(g);
		}
		int row = cursor / 3;
		int rowY = rowYs[row];
		int centerPx = cards[cursor].posX + cards[cursor].sizeX / 2;
		if (locked) {
			// Row 0 uses animation 1 at the area's top edge, row 1 animation 0 at the bottom; when
			// locked the frame is clamped to the last one and held there while transitioning.
			cursorSprite.drawFrame(g,
					row == 1 ? 0 : 1,
					((frame < cursorSprite.frameCountAt(0) - 1) && !transitioning ? frame : cursorSprite.frameCountAt(0) - 1),
					centerPx, rowY);
		} else {
			cursorSprite.drawFrame(g, row == 1 ? 0 : 1,
					0,
					centerPx, rowY);
		}

	}
}
