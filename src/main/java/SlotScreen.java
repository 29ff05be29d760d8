/**
 * Runs a round in which the selected one of two numeric slots starts a few steps off its posIndex
 * and the player nudges it back, then confirms. dealRound draws a minimum, maximum and multiplier
 * by level and round, builds five lamp markers and both slots from them, and offsets the selected
 * value. onFire adjusts that value within 0 to 100 or calls finishSpin, which sets state 5 on a
 * match and 4 otherwise. onUpdate then plays the result bar and deals a new round after a win, or
 * calls finishRound after a loss.
 */
public final class SlotScreen extends MiniGame {
	/**
	 * Three groups of sprite ids; dealRound picks a group per slot and one id from it, and the
	 * group index also goes to that slot and its marker.
	 */
	private int[][] tabGroups = new int[][]{{93}, {99, 100, 101, 102}, {94, 95, 96, 97, 98}};
	private ScoreDisplay[] slots;
	public SpriteSet ribbon;
	public Marker[] buttons;
	private SpriteSet lampSprite;
	public SpriteSet barSprite;
	public int cursorX;
	public int cursorY;
	/**
	 * The slot the player adjusts, 0 or 1; the other stays in state 4.
	 */
	private int selected = 0;
	/**
	 * Last adjust direction, 1 after a decrease and 2 after an increase; dealRound does not reset
	 * it.
	 */
	public int spinMode = 0;

	public final void onLoad() {
		ResourceManager resources = ResourceManager.getInstance();
		// onUnload frees the same six ids and every tabGroups entry, so both lists must change
		// together.
		resources.markLoaded(90);
		resources.markLoaded(91);
		resources.markLoaded(92);
		resources.markLoaded(103);
		resources.markLoaded(104);
		resources.markLoaded(105);

		for (int j = 0; j < this.tabGroups.length; ++j) {
			for (int elemIndex = 0; elemIndex < this.tabGroups[j].length; ++elemIndex) {
				resources.markLoaded(this.tabGroups[j][elemIndex]);
			}
		}

		resourceId = 1006;
	}

	public final void onUnload() {
		ResourceManager resources = ResourceManager.getInstance();
		resources.unloadResource(90);
		resources.unloadResource(91);
		resources.unloadResource(92);
		resources.unloadResource(103);
		resources.unloadResource(104);
		resources.unloadResource(105);

		for (int j = 0; j < this.tabGroups.length; ++j) {
			for (int elemIndex = 0; elemIndex < this.tabGroups[j].length; ++elemIndex) {
				resources.unloadResource(this.tabGroups[j][elemIndex]);
			}
		}

	}

	public final void onConfigure(int[] config) {
		ResourceManager resources = ResourceManager.getInstance();
		// Must run before dealRound, which builds every marker from lampSprite.
		this.lampSprite = (SpriteSet) resources.getResource(104);
		frameSprite = (SpriteSet) resources.getResource(90);
		frameWidth = frameSprite.frameValueAt(0, 0, 2);
		frameHeight = frameSprite.frameValueAt(0, 0, 3);
		hudX = areaWidth - frameWidth >> 1;
		if (hudX < 0) {
			frameOverflow = -2 * hudX;
			hudX = 0;
		}

		barSprite = (SpriteSet) resources.getResource(105);
		ribbon = (SpriteSet) resources.getResource(103);
	}

	public final void dealRound() {
		++roundsPlayed;
		ResourceManager resources = ResourceManager.getInstance();
		transitioning = false;
		// Unset values stay 1; with minLevel 1 the first slot's value is the multiplier itself.
		int minLevel = 1;
		int maxLevel = 1;
		int multiplier = 1;
		switch (getLevel()) {
			case 0: {
				// From round 3 on, roll 1-2 randomises only maxLevel and selects slot 1, roll 3-4
				// randomises minLevel and maxLevel, and roll 5-10 multiplier and maxLevel, the
				// last two with either slot. Round 1 takes the first case and round 2 the second.
				// Levels 0-2 differ only in ranges.
				int roll = MiniGame.randomInRange(1, 10);
				if (!(this.roundsPlayed == 1 || this.roundsPlayed > 2 && roll <= 2)) {
					if (this.roundsPlayed == 2 || this.roundsPlayed > 2 && roll <= 4) {
						minLevel = MiniGame.randomInRange(1, 5);
						maxLevel = MiniGame.randomInRange(2, 5);
						this.selected = MiniGame.randomInRange(0, 1);
						break;
					}

					multiplier = MiniGame.randomInRange(1, 5);
					maxLevel = MiniGame.randomInRange(2, 5);
					this.selected = MiniGame.randomInRange(0, 1);
					break;
				}

				maxLevel = MiniGame.randomInRange(2, 5);
				this.selected = 1;
				break;
			}
			case 1: {
				int roll = MiniGame.randomInRange(1, 10);
				if (!(this.roundsPlayed == 1 || this.roundsPlayed > 2 && roll <= 2)) {
					if (this.roundsPlayed == 2 || this.roundsPlayed > 2 && roll <= 4) {
						minLevel = MiniGame.randomInRange(4, 7);
						maxLevel = MiniGame.randomInRange(4, 7);
						this.selected = MiniGame.randomInRange(0, 1);
						break;
					}

					multiplier = MiniGame.randomInRange(4, 7);
					maxLevel = MiniGame.randomInRange(4, 7);
					this.selected = MiniGame.randomInRange(0, 1);
					break;
				}

				maxLevel = MiniGame.randomInRange(4, 7);
				this.selected = 1;
				break;
			}
			case 2: {
				int roll = MiniGame.randomInRange(1, 10);
				if (!(this.roundsPlayed == 1 || this.roundsPlayed > 2 && roll <= 2)) {
					if (this.roundsPlayed == 2 || this.roundsPlayed > 2 && roll <= 4) {
						minLevel = MiniGame.randomInRange(6, 9);
						maxLevel = MiniGame.randomInRange(6, 9);
						this.selected = MiniGame.randomInRange(0, 1);
						break;
					}

					multiplier = MiniGame.randomInRange(6, 9);
					maxLevel = MiniGame.randomInRange(6, 9);
					this.selected = MiniGame.randomInRange(0, 1);
					break;
				}

				maxLevel = MiniGame.randomInRange(6, 9);
				this.selected = 1;
				break;
			}
			case 3: {
				// Levels 3-5 keep the roll split but draw more: 1-2 (and round 1) randomise
				// minLevel and maxLevel, 3-4 (and round 2) multiplier and maxLevel, 5-10 all
				// three, with either slot each time.
				int roll = MiniGame.randomInRange(1, 10);
				if (!(this.roundsPlayed == 1 || this.roundsPlayed > 2 && roll <= 2)) {
					if (this.roundsPlayed == 2 || this.roundsPlayed > 2 && roll <= 4) {
						multiplier = MiniGame.randomInRange(1, 7);
						maxLevel = MiniGame.randomInRange(2, 7);
						this.selected = MiniGame.randomInRange(0, 1);
						break;
					}

					multiplier = MiniGame.randomInRange(1, 5);
					minLevel = MiniGame.randomInRange(1, 5);
					maxLevel = MiniGame.randomInRange(2, 5);
					this.selected = MiniGame.randomInRange(0, 1);
					break;
				}

				minLevel = MiniGame.randomInRange(1, 5);
				maxLevel = MiniGame.randomInRange(2, 5);
				this.selected = MiniGame.randomInRange(0, 1);
				break;
			}
			case 4: {
				int roll = MiniGame.randomInRange(1, 10);
				if (!(this.roundsPlayed == 1 || this.roundsPlayed > 2 && roll <= 2)) {
					if (this.roundsPlayed == 2 || this.roundsPlayed > 2 && roll <= 4) {
						multiplier = MiniGame.randomInRange(4, 7);
						maxLevel = MiniGame.randomInRange(4, 7);
						this.selected = MiniGame.randomInRange(0, 1);
						break;
					}

					multiplier = MiniGame.randomInRange(4, 7);
					minLevel = MiniGame.randomInRange(4, 7);
					maxLevel = MiniGame.randomInRange(4, 7);
					this.selected = MiniGame.randomInRange(0, 1);
					break;
				}

				minLevel = MiniGame.randomInRange(4, 7);
				maxLevel = MiniGame.randomInRange(4, 7);
				this.selected = MiniGame.randomInRange(0, 1);
				break;
			}
			case 5: {
				int roll = MiniGame.randomInRange(1, 10);
				if (!(this.roundsPlayed == 1 || this.roundsPlayed > 2 && roll <= 2)) {
					if (this.roundsPlayed == 2 || this.roundsPlayed > 2 && roll <= 4) {
						multiplier = MiniGame.randomInRange(6, 9);
						maxLevel = MiniGame.randomInRange(6, 9);
						this.selected = MiniGame.randomInRange(0, 1);
						break;
					}

					multiplier = MiniGame.randomInRange(6, 9);
					minLevel = MiniGame.randomInRange(6, 9);
					maxLevel = MiniGame.randomInRange(6, 9);
					this.selected = MiniGame.randomInRange(0, 1);
					break;
				}

				minLevel = MiniGame.randomInRange(6, 9);
				maxLevel = MiniGame.randomInRange(6, 9);
				this.selected = MiniGame.randomInRange(0, 1);
				break;
			}
			case 6:
				// Levels 6-8: round 1, and later an even coin, draw multiplier and maxLevel with
				// slot 1; otherwise all three values and the slot are random.
				if (!(this.roundsPlayed == 1 || this.roundsPlayed > 1 && MiniGame.randomInRange(1, 2) == 2)) {
					multiplier = MiniGame.randomInRange(1, 5);
					minLevel = MiniGame.randomInRange(1, 5);
					maxLevel = MiniGame.randomInRange(2, 5);
					this.selected = MiniGame.randomInRange(0, 1);
					break;
				}

				multiplier = MiniGame.randomInRange(1, 5);
				maxLevel = MiniGame.randomInRange(2, 5);
				this.selected = 1;
				break;
			case 7:
				if (!(this.roundsPlayed == 1 || this.roundsPlayed > 1 && MiniGame.randomInRange(1, 2) == 2)) {
					multiplier = MiniGame.randomInRange(4, 7);
					minLevel = MiniGame.randomInRange(4, 7);
					maxLevel = MiniGame.randomInRange(4, 7);
					this.selected = MiniGame.randomInRange(0, 1);
					break;
				}

				multiplier = MiniGame.randomInRange(4, 7);
				maxLevel = MiniGame.randomInRange(4, 7);
				this.selected = 1;
				break;
			case 8:
				// Tests the coin the other way round, with the same even odds.
				if (!(this.roundsPlayed == 1 || this.roundsPlayed > 1 && MiniGame.randomInRange(1, 2) != 2)) {
					multiplier = MiniGame.randomInRange(4, 9);
					minLevel = MiniGame.randomInRange(4, 9);
					maxLevel = MiniGame.randomInRange(4, 9);
					this.selected = MiniGame.randomInRange(0, 1);
					break;
				}

				multiplier = MiniGame.randomInRange(4, 9);
				maxLevel = MiniGame.randomInRange(4, 9);
				this.selected = 1;
				break;
			default:
				break;
		}

		int totalWidth = 0;
		this.buttons = null;
		this.buttons = new Marker[5];
		int firstGroup = MiniGame.randomInRange(0, 2);
		int firstSpriteId = this.tabGroups[firstGroup][MiniGame.randomInRange(0, this.tabGroups[firstGroup].length - 1)];
		int secondGroup = MiniGame.randomInRange(0, 2);
		int secondSpriteId = this.tabGroups[secondGroup][MiniGame.randomInRange(0, this.tabGroups[secondGroup].length - 1)];
		// Markers 0 and 3 take minLevel - 1 and maxLevel - 1, markers 1 and 4 the two group
		// indices, and marker 2 a fixed 0.
		this.buttons[0] = new Marker(this.lampSprite, 1, minLevel - 1);
		this.buttons[1] = new Marker(this.lampSprite, 0, firstGroup);
		this.buttons[2] = new Marker(this.lampSprite, 2, 0);
		this.buttons[3] = new Marker(this.lampSprite, 1, maxLevel - 1);
		this.buttons[4] = new Marker(this.lampSprite, 0, secondGroup);

		for (int elemIndex = 0; elemIndex < 5; ++elemIndex) {
			totalWidth += this.buttons[elemIndex].width + 5;
		}

		// Centres the row, whose width counts a 5-pixel gap after each marker: five markers 20
		// wide give 125, so with frameWidth 176 the first sits at hudX + 25 and each next one 25
		// further right.
		this.buttons[0].x = hudX + (frameWidth - totalWidth >> 1);

		for (int elemIndex = 1; elemIndex < 5; ++elemIndex) {
			this.buttons[elemIndex].x = this.buttons[elemIndex - 1].x + this.buttons[elemIndex - 1].width + 5;
		}

		this.slots = new ScoreDisplay[2];
		int firstValue = minLevel * multiplier;
		// Slots sit on a 130-pixel span centred in the frame, at offsets 32 and 97, on row hudY +
		// 109, which drawExtra also uses for the bar.
		int slotBaseX = hudX + (frameWidth - 130 >> 1);
		this.slots[0] = new ScoreDisplay(firstGroup, (SpriteSet) resources.getResource(firstSpriteId), firstValue);
		this.slots[0].posY = 109 + hudY;
		this.slots[0].posX = slotBaseX + 32;
		this.slots[0].state = 4;
		this.slots[0].value = firstValue;
		int secondValue = maxLevel * multiplier;
		this.slots[1] = new ScoreDisplay(secondGroup, (SpriteSet) resources.getResource(secondSpriteId), secondValue);
		this.slots[1].posY = 109 + hudY;
		this.slots[1].posX = slotBaseX + 65 + 32;
		this.slots[1].state = 4;
		this.slots[1].value = secondValue;
		this.slots[this.selected].state = 0;
		this.slots[this.selected].visible = true;
		int delta = MiniGame.randomInRange(1, 5);
		int target;
		// Shifts the selected value one to five steps from posIndex in either direction, clamped
		// to 0..100: posIndex 98 plus 4 stores 100, and a clamp at an end can leave it equal to
		// posIndex.
		if ((target = MiniGame.randomInRange(0, 1) == 0 ? this.slots[this.selected].posIndex - delta : this.slots[this.selected].posIndex + delta) < 0) {
			target = 0;
		}

		if (target >= 100) {
			target = 100;
		}

		this.slots[this.selected].value = target;
		// The cursor marks the selected slot, 4 pixels below its y.
		this.cursorX = this.slots[this.selected].posX;
		this.cursorY = this.slots[this.selected].posY + 4;
		enterPlay();
		highlighted = true;
	}

	public final void onFire() {
		// Confirm ends the round; left and right change the value by one within 0 to 100 and start
		// the slot's fade or activate effect.
		if (GameScreen.getInstance().isKeyDown(65536)) {
			this.finishSpin();
		} else if (GameScreen.getInstance().isKeyDown(524288)) {
			if (this.slots[this.selected].value > 0) {
				this.spinMode = 1;
				--this.slots[this.selected].value;
				this.slots[this.selected].startFade();
			}
		} else if (GameScreen.getInstance().isKeyDown(1048576) && this.slots[this.selected].value < 100) {
			this.spinMode = 2;
			++this.slots[this.selected].value;
			this.slots[this.selected].activate();
		}

	}

	public final void onUpdate() {
		// Each bar frame lasts two updates, so 6 frames finish at frame 12; a loss then calls
		// finishRound, and a win deals the next round straight away.
		switch (state) {
			case 4:
				++frame;
				if (frame / 2 >= this.barSprite.frameCountAt(1)) {
					super.lose(false);
					finishRound();
				}
				break;
			case 5:
				++frame;
				if (frame / 2 >= this.barSprite.frameCountAt(0)) {
					super.win(false);
					dealRound();
				}
		}

	}

	public final void updateIdle() {
		super.updateGauge();

		for (int i = 0; i < this.slots.length; ++i) {
			this.slots[i].update(this);
		}

	}

	public final void drawBackground(Painter g) {
		super.drawBackground(g);
		// The fill starts below hudY by the frame's field 1, from the same entry whose fields 2
		// and 3 give its size.
		g.setColor(10794419);
		g.fillRect(hudX, hudY + this.frameSprite.frameValueAt(0, 0, 1), frameWidth - 1, frameHeight);
	}

	public final void drawOverlay(Painter g) {
		// Sets a whole-screen clip, then paints every marker, then both slots' digits on top.
		g.setClip(0, 0, MiniGame.getScreenWidth(), MiniGame.screenHeight);
		int elemIndex = 0;

		while (true) {
			if (elemIndex >= this.buttons.length) {
				int i = 0;

				while (true) {
					if (i >= 2) {
						return;
					}

					this.slots[i].paintDigit(this, g, true);
					++i;
				}
			}

			this.buttons[elemIndex].paint(g);
			++elemIndex;
		}
	}

	public final void drawExtra(Painter g) {
		g.setClip(0, 0, MiniGame.getScreenWidth(), MiniGame.screenHeight);
		int i = 0;

		while (true) {
			try {
				// A failing marker paint ends the loop quietly, so the bar below still draws.
				if (i >= this.buttons.length) {
					break;
				}

				this.buttons[i].paint(g);
			} catch (Exception e) {
				break;
			}

			++i;
		}

		switch (state) {
			case 4:
				// Same animations as onUpdate: 1 for a miss and 0 for a match, centred on the
				// frame at the slot row.
				this.barSprite.drawFrame(g, 1, frame / 2, hudX + (frameWidth >> 1), 109 + hudY);
				break;
			case 5:
				this.barSprite.drawFrame(g, 0, frame / 2, hudX + (frameWidth >> 1), 109 + hudY);
				break;
			default:
		}

	}

	public final void finishSpin() {
		// frame restarts at 0 for the result bar; outcome 0 goes with state 5, and outcome 1 with
		// state 4.
		highlighted = false;
		frame = 0;
		if (this.slots[this.selected].value == this.slots[this.selected].posIndex) {
			outcome = 0;
			state = 5;
		} else {
			outcome = 1;
			state = 4;
		}

		// Returns the selected slot to state 4, like the other one.
		for (int i = 0; i < 2; ++i) {
			this.slots[this.selected].state = 4;
		}

	}
}
