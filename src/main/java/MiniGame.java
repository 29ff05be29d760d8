/*
 * Base for a timed mini-game screen that moves through numbered states: -1 before setup, 0 paging
 * intro text, 1 a sliding panel that ends by calling dealRound, 2 a countdown, and 3 play; tick
 * sends any other state to onUpdate. Subclasses fill in hooks such as dealRound, onFire,
 * updateIdle and the draw methods. setParams must run first, because it reads the argument array,
 * sizes the gauge in ticks and places the HUD sprites. Each frame, tick() advances the current
 * state, update() reacts to keys, and render() draws the layers in a fixed order. A gauge of ticks
 * counts down to a loss or an outro, items started by useItem play an animation before their
 * effect applies, and win and lose adjust the score and start an outcome transition.
 */
import java.util.Random;

public class MiniGame implements Actor {

	public int areaBottom;
	public SpriteSet boxSprite;
	/**
	 * Screen size is read from Platform once, when the class loads, and every instance shares it.
	 */
	private static Random random = new Random();
	public static int screenHeight = getScreenHeight();
	private static int screenWidth = getScreenWidth();
	public static int hudOffset = 0;
	public static int hudX = 0;
	public static int hudY = 0;
	public static int frameWidth;
	public int areaWidth;
	public int offsetY;
	public int frameOverflow;
	private int panelX;
	private int panelY;
	private int boxX;
	public int boxY;
	public int type;
	private boolean showResult;
	private PagedTextBox menu;
	private int menuFrame;
	public int roundsWon;
	public int roundsPlayed;
	public int passPercent;
	public int passCount;
	public int resourceId;
	public GameScreen game;
	public int timeLimit;
	public int doubleTicks;
	public int doubleSeconds;
	public int frameHeight;
	public SpriteSet frameSprite;
	private SpriteSet resultSprite;
	public boolean ready;
	public int state;
	public boolean gameOver;
	public boolean paused;
	public boolean transitioning;
	public boolean itemMenuRequested;
	public boolean highlighted;
	private int startLevel;
	private int levelPenalty;
	public int menuAction;
	private boolean actionLocked;
	public int outcome;
	private SpriteSet outcomeSprite;
	public int countdown;
	public int delay;
	public int score;
	private int comboCount;
	private int hitSnapshot;
	private boolean showCombo;
	public int frame;
	public int ticksPerSecond;
	public int maxGauge;
	public int gauge;
	public SpriteSet gaugeSprite;
	private int clock;
	private int gaugeX;
	public int gaugeFill;
	public SpriteSet anim;
	public int action;
	public int animIndex;
	public int time;
	public int animX;
	public int animY;
	public int ticksPerFrame;
	public int timeBonus;
	public boolean animating;
	private int animClock;
	public int frameDivisor;
	public int slideX;
	public int slideFrames;
	public int stars;

	public MiniGame() {
		offsetY = 0;
		showResult = false;
		// With both pass thresholds at MAX_VALUE, isPassed stays false until setParams supplies
		// args[4] and args[5].
		passPercent = Integer.MAX_VALUE;
		passCount = Integer.MAX_VALUE;
		resourceId = 0;
		this.game = GameScreen.getInstance();
		timeLimit = 60;
		doubleTicks = 0;
		frameHeight = 0;
		// useItem clears ready after the first item; footer and item-menu checks depend on it.
		this.ready = true;
		state = -1;
		gameOver = false;
		paused = false;
		transitioning = false;
		itemMenuRequested = false;
		highlighted = false;
		levelPenalty = 0;
		actionLocked = false;
		countdown = 0;
		score = 0;
		comboCount = 0;
		showCombo = false;
		maxGauge = 0;
		gauge = 0;
		action = -1;
		ticksPerFrame = 1;
		timeBonus = 0;
		animClock = 0;
		frameDivisor = 1;
		slideX = 0;
		slideFrames = 0;
		stars = 0;
	}
	
	private static int rand() {
		int value;
        if((value = random.nextInt()) < 0) {
           value = -value;
        }
        return value;
     }
     
     // returns -1 when the range is empty
     public static final int randomInRange(int min, int max) {
        // Example: min 3 and max 5 give rand() % 3 + 3, which lies in 3..5.
        return max < min?-1:rand() % (max - min + 1) + min;
     }
	
	public final int getLevel() {
		if(type == 2) {
			int level;
        	// Type 2 earns one level per getRoundsPerStar wins, capped at 8, and also stores it in
        	// stars, which scales getRoundPoints; for example, 14 wins / 3 = 4.
        	if((level  = this.roundsWon/getRoundsPerStar()) > 8) {
        		level = 8;
        	}
             this.stars = level;
             return level;
        }else {
           // A start level of 0 stays 0; any other start level drops by one once makeEasier sets
           // levelPenalty.
           return startLevel == 0?startLevel:startLevel - levelPenalty;
        }
     }
	public int getRoundsPerStar(){
		return 3;
	}

	/**
	 * Only 5, 10 and 15 choose a banner part, so other values keep the previous animIndex. The
	 * seconds become doubleTicks only when updateAction sees the banner end.
	 */
	public final void doubleScore(int seconds) {
		this.doubleSeconds = seconds;
		anim = (SpriteSet) ResourceManager.getInstance().getResource(70);
		if (seconds == 5) {
			animIndex = 0;
		} else if (seconds == 10) {
			animIndex = 1;
		} else if (seconds == 15) {
			animIndex = 2;
		}
		time = 0;
		animX = 0;
		animY = 0;
		ticksPerFrame = 1;
	}

	/**
	 * Animation for item 8: updateAction plays its first part, centres the second part on screen,
	 * then calls onGameEnd. A ticksPerFrame of 2 holds each frame for two draws.
	 */
	public final void replay() {
		anim = (SpriteSet) ResourceManager.getInstance().getResource(71);
		time = 0;
		animX = 0;
		animY = 0;
		ticksPerFrame = 2;

	}

	public final int getRoundsWon() {
		return roundsWon;
	}

	public final int getRoundsPlayed() {
		return roundsPlayed;
	}

	/**
	 * The gauge receives timeBonus seconds of ticks only after updateAction has played the banner
	 * part and then part 3.
	 */
	public final void addTime(int seconds) {
		anim = (SpriteSet) ResourceManager.getInstance().getResource(69);
		timeBonus = seconds;
		if (seconds == 5) {
			animIndex = 0;
		} else if (seconds == 10) {
			animIndex = 1;
		} else if (seconds == 15) {
			animIndex = 2;
		}
		time = 0;
		animX = 0;
		animY = 0;
	}

	/**
	 * levelPenalty lowers getLevel by one for non-type-2 games from now on, and action 7 opens
	 * panel 2 when this animation ends.
	 */
	public final void makeEasier() {
		levelPenalty = 1;
		anim = (SpriteSet) ResourceManager.getInstance().getResource(72);
		time = 0;
		animX = 0;
		animY = 0;
		ticksPerFrame = 2;

	}

	public final void showHint() {
		anim = (SpriteSet) ResourceManager.getInstance().getResource(73);
		animIndex = 0;
		time = 0;
		animX = 0;
		animY = 0;
	}

	private int getSpeed() {
		return 0;
	}

	public void placeHint() {

	}

	/**
	 * Runs once per tick while an item animation plays. time advances in drawAnimation, not here,
	 * so each check compares draws made divided by ticksPerFrame against the frame count of the
	 * current part. Once the effect is applied, action returns to -1 and anim is dropped, which
	 * releases update() and tick() again.
	 */
	public final void updateAction() {
		switch (action) {
			case 0:
			case 1:
			case 2:
				// Items 0-2 play the banner first, then part 3 at the gauge's current fill end, so
				// the second part appears where the bar stops.
				if(time/ticksPerFrame >= anim.frameCountAt(animIndex)) {
					if(animIndex < 3) {
						time = 0;
						animIndex = 3;
						ticksPerFrame = 2;
						animX = gaugeX + 3 + gaugeFill;
						animY = 1 + this.getSpeed();
						return;
					}

					action = -1;
					anim = null;
					// Example: a 10 second bonus at 20 ticks per second adds 200 ticks, capped at
					// maxGauge.
					gauge += timeBonus * ticksPerSecond;
					if(gauge > maxGauge) {
						gauge = maxGauge;
						return;
					}
				}
				break;
			case 3:
				if(time/ticksPerFrame >= anim.frameCountAt(animIndex)) {
					// The hint has two parts, with the placeHint hook running between them. After
					// the second part, showResult makes render draw the result sprite at animX,
					// animY.
					if(animIndex == 0) {
						time = 0;
						placeHint();
						animIndex = 1;
						return;
					}
					showResult = true;
					action = -1;
					anim = null;
				}
				break;
			case 4:
			case 5:
			case 6:
				if(time/ticksPerFrame >= anim.frameCountAt(animIndex)) {
					// Example: 10 seconds with 50 ms ticks gives 200 ticks of doubled points,
					// which updateGauge counts down while the gauge is above zero.
					doubleTicks = this.doubleSeconds * 1000 / this.game.tickMillis;
					action = -1;
					anim = null;
				}
				break;
			case 7:
				if(time/ticksPerFrame >= anim.frameCountAt(animIndex)) {
					// Panel 2 only slides and unlocks, because handleMenuSelect acts only on 0 and
					// 1.
					beginPhase(2);
					action = -1;
					anim = null;
				}
				break;
			case 8:
				if(time/ticksPerFrame >= anim.frameCountAt(animIndex)) {
					if(animIndex == 0) {
						time = 0;
						animX = screenWidth >> 1;
						animY = screenHeight >> 1;
						animIndex = 1;
						return;
					}

					action = -1;
					anim = null;
					onGameEnd();
				}
				break;
			default:
		}
	}

	public final void drawAnimation(Painter g) {
		if (anim != null) {
			// The clip is widened first because earlier layers may have narrowed it.
			g.setClip(0, 0, screenWidth, screenHeight);
			anim.drawFrame(g, animIndex, time / ticksPerFrame, animX, animY);
			time++;
		}
	}

	/**
	 * updateCountdown calls this every tick. In type 2 the gauge drains only in state 3 on
	 * non-GameStage screens or in state 2 on MatchGameScreen; other types drain whenever this
	 * runs.
	 */
	public final void updateGauge() {
		this.clock += 1;
		if (this.gauge > 0) {
			if (this.type == 2) {
				if ((this.state == 3 && !(this instanceof GameStage)) || (this.state == 2 && this instanceof MatchGameScreen)) {
					this.gauge -= 1;
				}
			} else {
				this.gauge -= 1;
			}
			if (this.doubleTicks > 0) {
				this.doubleTicks -= 1;
			}
		} else if (!this.actionLocked) {
			if (this.type == 2) {
				this.lose(false);
				this.finishRound();
			} else {
				this.enterOutro();
			}
		}
	}

	public final void activate() {
		this.paused = false;
	}

	public final int getScore() {
		return this.score;
	}

	public final boolean isPassed() {
		// roundsPlayed must exceed passCount, and this test runs before the division. Example:
		// passCount 4 and passPercent 60, with 3 wins in 5 rounds, give 300 / 5 = 60, so the game
		// counts as passed.
		return this.roundsPlayed > this.passCount && 100 * this.roundsWon / this.roundsPlayed >= this.passPercent;
	}

	public final void update() {
		// Either of these two keys pauses, ahead of every other check.
		if (GameScreen.getInstance().isKeyDown(32768) || GameScreen.getInstance().isKeyDown(8192)) {
			deactivate();
			return;
		}
		// Input is ignored during a pause, an outcome transition, game over, an item animation or
		// a sliding panel.
		if (paused || transitioning || gameOver || action != -1 || actionLocked) {
			return;
		}
		// debug shortcut: raises the score
		if (GameScreen.getInstance().isKeyDown(2) && game.debugMode) {
			if (type == 2) {
				score += 700;
			} else {
				score = 500;
				gauge = 0;
			}
		}
		switch (state) {
		case 0:
			// The key turns pages; on the last page it moves to state 1 and drops the text box.
			if (GameScreen.getInstance().isKeyDown(65536)) {
				if (menu.isLastPage()) {
					enterMenu();
					menu = null;
					return;
				}
				menu.nextPage();
				return;
			}
			break;
		case 1:
			return;
		case 2:
			return;
		case 3:
			// The item menu may claim input only outside type 2, before any item was used and
			// while highlighted. In every other case onFire runs on each update in play, not only
			// on a key press.
			if (type != 2 && ready && highlighted && GameScreen.getInstance().isKeyDown(16384)) {
				itemMenuRequested = true;
				return;
			}
			onFire();
			break;
		default:
			break;
		}
	}

	public void onFire() {
	}

	public final boolean isGameOver() {
		return gameOver;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final boolean isItemMenuRequested() {
		if (!this.ready && !this.itemMenuRequested) {
			return false;
		}
		return this.itemMenuRequested;
	}

	public final void tick() {
		if (this.paused) {
			return;
		}
		switch (this.state) {
		case 0: 
			++this.menuFrame;
			// menuFrame resets on wrap-around so the marker clock passed to the text box never
			// goes negative.
			if (this.menuFrame < 0) {
				this.menuFrame = 0;
			}
			break;
		case 1: 
			this.handleMenuSelect();
			break;
		case 2:
			updateCountdown();
			break;
		case 3:
			// Play gives priority to the outcome transition, then to a running item animation,
			// then to a sliding panel, and only then to the idle hook.
			frame++;
			if (transitioning)
				updateTransition();
			else if (action != -1)
				updateAction();
			else if (actionLocked)
				handleMenuSelect();
			else
				updateIdle();
			break;
		default: 
			frame++;
			onUpdate();
			break;
		}
		// animClock drives the HUD frame in drawFrame and advances only while animating is set.
		if (animating) {
			animClock++;
		}
	}

	public void onUpdate() {
	}

	public void updateIdle() {
	}

	public final void updateTransition() {
		int elapsed = frame;
		// frame is counted up in tick; with a 10-frame outcome animation the round finishes when
		// frame reaches 9.
		if (elapsed > outcomeSprite.frameCountAt(outcome) - 2) {
			transitioning = false;
			finishRound();
		}
	}

	public boolean canEndEarly() {
		return true;
	}

	public void updateCountdown() {
		countdown--;
		updateGauge();
		// The countdown ends at zero, or early on the key when canEndEarly allows it; endGame then
		// enters play by default.
		if (countdown > 0 && (!canEndEarly() || !GameScreen.getInstance().isKeyDown(65536))) {
			return;
		}
		countdown = 0;
		endGame();
	}

	public void dealRound() {
	}

	public final void render(Painter g) {
		drawBackground(g);
		drawFrame(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		// The score box is hidden while the intro text pages.
		if (state != 0)
			drawScore(g);
		switch (state) {
		case 0:
			menu.draw(g, true, menuFrame);
			break;
		case 1:
			drawMenu(g);
			break;
		case 2:
			drawEffects(g);
			break;
		case 3:
			drawOverlay(g);
			if (transitioning)
				drawOutcome(g);
			if (actionLocked)
				drawMenu(g);
			break;
		default:
			drawExtra(g);
		}
		// Type 2 GameStage screens draw no gauge.
		if (type == 2) {
			if (!(this instanceof GameStage))
				drawGauge(g);
		} else
			drawGauge(g);

		if (showResult) {
			g.setClip(0, 0, screenWidth, screenHeight);
			resultSprite.drawFrame(g, 0, 0, animX, animY);
		}
		// Drawing the animation also advances it, since drawAnimation increments time.
		if (action != -1)
			drawAnimation(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		drawFooter(g);
	}

	public void drawBackground(Painter g) {
		game.drawBase(g);
	}

	private void drawFooter(Painter g) {
		// Three footer variants: item-menu mode, where the bar is skipped when scrollIndex is 1;
		// items unavailable; and items available.
		if (isItemMenuRequested()) {
			if (GameScreen.getInstance().scrollIndex != 1) {
				game.drawBar(g, 13412, 0, 2);
			}
		} else if(!this.highlighted || !this.ready || this.type == 2) {
			game.drawBar(g, 13412, -1, 5);
		} else {
			game.drawBar(g, 13412, 7, 5);
		}
	}

	private final void drawGauge(Painter g) {
		// Example: a gauge of 600 out of 1200 gives 52 of 104 fill slices. setParams must already
		// have set a non-zero maxGauge.
		this.gaugeFill = this.gauge * 104 / this.maxGauge;
		g.setClip(0, 0, screenWidth, screenHeight);
		// Under ten seconds of ticks, outside state 0, the frame index follows clock >> 1 so the
		// gauge animates; otherwise frame 2 is fixed.
		if (this.gauge < 10 * this.ticksPerSecond && state != 0) {
			this.gaugeSprite.drawFrame(g, 0, this.clock >> 1, this.gaugeX, 0);
		} else {
			this.gaugeSprite.drawFrame(g, 0, 2, this.gaugeX, 0);
		}

		// One slice is drawn per fill unit, stepping x by one from 3 past gaugeX.
		for (int i = 0; i < this.gaugeFill; ++i) {
			this.gaugeSprite.drawFrame(g, 2, 0, this.gaugeX + 3 + i, 1);
		}

	}

	public void drawFrame(Painter g) {
		frameSprite.drawFrame(g, 0, animClock / frameDivisor, hudX, hudY);
	}

	private final void handleMenuSelect() {
		// After the slide and its delay: 0 deals a round, 1 ends the game, and any other value
		// just unlocks.
		if (advanceSlide(menuAction)) {
			if (menuAction == 0) {
				dealRound();
			} else if (menuAction == 1) {
				this.gameOver = true;
			}

			this.actionLocked = false;
		}

	}

	private final void drawMenu(Painter g) {
		drawPanel(g, menuAction);
	}

	private void drawPanel(Painter g, int tip) {
		// The box is 16 wider than the screen and starts at slideX, which settles at -8, so when
		// settled it overhangs 8 pixels on each side.
		game.drawBox(g, slideX, (GameScreen.screenHeight() - 100) / 2, GameScreen.screenWidth() + 16, 100);
		game.drawSlideText(g, slideX + GameScreen.screenWidth() / 2 + 8, GameScreen.screenHeight()/2, tip, slideFrames);
	}

	private boolean advanceSlide(int type) {
		// Slide-in moves 100 per tick and clamps at -8; for example -208, -108, -8. Then
		// slideFrames counts up to game.getDelay for this panel.
		if(this.slideX < -8) {
			this.slideX += 100;
			if(this.slideX > -8) { this.slideX = -8;}

		} else if(this.slideFrames >= game.getDelay(type)) {
			return true;
		} else {
			++this.slideFrames;
		}

		return false;
	}

	private void resetSlide() {
		// Starting at -8 skips the slide-in unless slideX is moved lower elsewhere.
		this.slideX = -8;
		this.slideFrames = 0;
	}

	public void drawExtra(Painter g) {
	}

	public void drawEffects(Painter g) {
	}

	public void drawOverlay(Painter g) {
	}

	public final void drawScore(Painter g) {
		ScoreCounter hud = getHud();
        // The shared HUD font is switched to 75 for the score and restored at the end.
        int savedFont = hud.font;
        hud.setFont(75);
        g.setClip(0, 0, screenWidth, screenHeight);
        boxSprite.drawFrame(g, 0, 0, boxX + 1, boxY + 1);   
        int top = boxY + 18;
        int left = boxX + 40;
        g.setClip(left, top, 80, 14);
        g.setColor(4071171);
        g.drawRect(left, top, 80, 14);
        g.setColor(0);
        g.fillRect(left + 1, top + 1, 79, 13);
        ByteTextUtil.drawAlignedString(g, (new StringBuffer()).append(this.score).toString(), left, top + 2, 0);
        if(doubleTicks > 0) {
            // X2 blinks off on every sixth clock value and stays hidden while the combo box shows.
            if(clock%6 != 0 && !showCombo) {
            	ByteTextUtil.drawAlignedString(g, "X2", left + 80, top + 2, 24);
            }

              // A second box sits 15 pixels above the score box and shows the doubled time left in
              // seconds; for example, 200 ticks at 50 ms shows 10.
              top = boxY + 18 - 14 - 1;
              g.setClip(left, top + 14 - 14, 80, 14);
              g.setColor(4071171);
              g.drawRect(left, top, 80, 14);
              g.setColor(0);
              g.fillRect(left + 1, top + 1, 79, 13);
              ByteTextUtil.drawAlignedString(g, (new StringBuffer()).append(this.doubleTicks * game.tickMillis / 1000).toString(), left + 40 - 10, top + 2, 18);
        }

        // The combo box uses the same spot, drawn last, and hides once the gauge has fallen more
        // than one second of ticks below its value at the win.
        if(showCombo) {
              top = boxY + 18 - 14 - 1;
              g.setClip(left, top + 14 - 14, 80, 14);
              g.setColor(4071171);
              g.drawRect(left, top, 80, 14);
              g.setColor(0);
              g.fillRect(left + 1, top + 1, 79, 13);
              ByteTextUtil.drawAlignedString(g, (new StringBuffer()).append("X").append(this.comboCount).toString(), left + 40 - 10, top + 2, 18);
              if(this.hitSnapshot - this.gauge > this.ticksPerSecond) {
                 this.showCombo = false;
              }
        }

        hud.setFont(savedFont);
        g.setClip(0, 0, screenWidth, screenHeight);
     }

	public final void deactivate() {
		this.paused = true;
	}

	
	public void onGameEnd() {
	}

	public void finishRound() {
		// In type 2 a loss ends the game; a win, or any result in other types, deals the next
		// round.
		if(this.type == 2 && this.outcome == 1) {
            this.gameOver = true;
        } else {
        	dealRound();
        }
     }

	public void endGame() {
		enterPlay();
	}

	public final void useItem(int item) {
		// action keeps the item number so updateAction can pick the matching branch; -1 starts
		// nothing and leaves ready unchanged.
		ticksPerFrame = 1;
		this.action = item;
		if(item == 0) {
			addTime(5);
		} else if(item == 1) {
			addTime(10);
		} else if(item == 2) {
			addTime(15);
		} else if(item == 3) {
			showHint();
		} else if(item == 4) {
			doubleScore(5);
		} else if(item == 5) {
			doubleScore(10);
		} else if(item == 6) {
			doubleScore(15);
		} else if(item == 7) {
			makeEasier();
		} else if(item == 8) {
			replay();
		}
		if(item != -1) {
			ready = false;
		}
		itemMenuRequested = false;
	}


	public final void enterMenu() {
		this.state = 1;
		this.beginPhase(0);
	}

	/**
	 * actionLocked blocks update() and, in state 3, sends tick to handleMenuSelect until the panel
	 * finishes.
	 */
	private final void beginPhase(int idx) {
		this.menuAction = idx;
		this.resetSlide();
		this.actionLocked = true;
	}

	public final void enterScoring() {
		this.state = 2;
		// Example: delay 2 at 20 ticks per second gives 40 + 60 = 100 ticks.
		this.countdown = this.delay*this.ticksPerSecond + 3 * this.ticksPerSecond;
		Platform.currentTimeMillis();
		if (this.type == 2) {
			this.resetGauge();
		}

	}

	private void resetGauge() {
		// Eleven seconds of ticks; for example 220 at 20 ticks per second.
		maxGauge = 11 * ticksPerSecond;
		gauge = maxGauge;
	}

	 public final void enterPlay() {
        this.state = 3;
        // MatchGameScreen keeps its gauge from state 2 instead of refilling it here.
        if(this.type == 2 && !(this instanceof MatchGameScreen)) {
           this.resetGauge();
        }

     }

	public final void enterOutro() {
		// The prepareOutro hook runs before panel 1 slides in; when that panel finishes, gameOver
		// is set.
		prepareOutro();
		beginPhase(1);
	}

	public void prepareOutro() {
	}

	public void onLoad() {
	}

	public void onUnload() {
	}

	public void onConfigure(int[] info) {
	}

	public final void onShow() {
		ResourceManager resources = ResourceManager.getInstance();
		resources.markLoaded(69);
		resources.markLoaded(70);
		resources.markLoaded(72);

		// SlotScreen instances skip three of the shared ids; onHide still unloads all of them.
		if (!(this instanceof SlotScreen)) {
			resources.markLoaded(73);
			resources.markLoaded(71);
			resources.markLoaded(68);
		}

		resources.markLoaded(74);
		resources.markLoaded(78);
		resources.markLoaded(67);
		resources.markLoaded(75);

		// The subclass hook runs before this game's own text resource is marked.
		this.onLoad();
		resources.markLoaded(resourceId);
	}

	public void onReady() {
	}

	public final void setParams(int[] args) {
		// args layout: [0] start level (0..8, otherwise 0), [1] seconds (60 when not positive),
		// [2] type, [3] intro flag, [4] pass count, [5] pass percent, [6] stars.
		type = 0;
		areaBottom = screenHeight - 16;
		if (args != null && args.length > 0) {
			startLevel = args[0];
		}

		if (startLevel < 0 || startLevel > 8) {
			startLevel = 0;
		}

		if (args != null && args.length > 1) {
			timeLimit = args[1];
		}

		if (timeLimit <= 0) {
			timeLimit = 60;
		}

		if (args != null && args.length > 2) {
			type = args[2];
		}

		// Example: 50 ms ticks give 20 per second, so 60 seconds fill a gauge of 1200.
		ticksPerSecond = 1000 / GameScreen.getInstance().tickMillis;
		maxGauge = timeLimit * ticksPerSecond;
		gauge = maxGauge;
		ResourceManager resources = ResourceManager.getInstance();
        this.outcomeSprite = (SpriteSet)resources.getResource(68);
        this.boxSprite = (SpriteSet)resources.getResource(78);
        // The shift binds after the subtraction, so this centres the box: a 240 wide screen and a
        // 160 wide box give 40.
        this.boxX = screenWidth - this.boxSprite.frameValueAt(0, 0, 2) >> 1;
        this.boxY = this.areaBottom - this.boxSprite.frameValueAt(0, 0, 3) - 1;
        this.areaWidth = screenWidth;
        this.panelX = this.areaWidth - this.outcomeSprite.frameValueAt(0, 3, 2);
        this.panelY = this.boxY - this.outcomeSprite.frameValueAt(1, 3, 3);
        this.gaugeSprite = (SpriteSet)resources.getResource(67);
        this.resultSprite = (SpriteSet)resources.getResource(74);
        // onConfigure runs before hudY is computed, so a subclass can set frameHeight here.
        this.onConfigure(args);
		gaugeX = areaWidth - gaugeSprite.frameValueAt(0, 0, 2) >> 1;
		int gaugeHeight = gaugeSprite.frameValueAt(0, 0, 3);
		int boxHeight = boxSprite.frameValueAt(0, 0, 3);
		// Centres the frame between the gauge and the score box. Example: screen 320, box 40,
		// gauge 10 and frame 100 give 10 + 127 - 50 = 87.
		hudY = (gaugeHeight + (screenHeight - 16 - boxHeight - gaugeHeight >> 1)) - (frameHeight >> 1);
		// When args[3] is given and is not 1, the intro text is skipped; otherwise the first line
		// of resourceId is paged in state 0.
		if (args != null && args.length >= 4 && args[3] != 1) {
			enterMenu();
		} else {
			TextResource text = (TextResource) resources.getResource(resourceId);
			menu = new PagedTextBox(0, GameScreen.screenHeight() - 16 - 74,
					GameScreen.screenWidth() - 0, 74);
			GameScreen.getInstance().setTextBox(menu);
			menu.paginate(text.lines[0], 5, 0);
			state = 0;
		}
		menuFrame = 0;
		if (args != null && args.length > 4) {
			passCount = args[4];
		}
		if (args != null && args.length > 5) {
			passPercent = args[5];
		}
		if (args != null && args.length > 6) {
			stars = args[6];
		}
		onReady();
	}

	public final void onHide() {
		ResourceManager resources = ResourceManager.getInstance();
		resources.unloadResource(68);
		resources.unloadResource(69);
		resources.unloadResource(70);
		resources.unloadResource(71);
		resources.unloadResource(72);
		resources.unloadResource(73);
		resources.unloadResource(74);
		resources.unloadResource(78);

		resources.unloadResource(67);
		resources.unloadResource(75);
		resources.unloadResource(resourceId);

		onUnload();
	}

		
	/**
	 * Starts the win transition only when animate is set; either way the round is counted and
	 * scored.
	 */
	public final void win(boolean animate) {
		this.transitioning = animate;
		this.frame = 0;
		this.outcome = 0;
		this.showResult = false;
		this.highlighted = false;
		++this.roundsWon;
		this.score += this.getRoundPoints();
        if(this.type == 1) {
           // Type 1 adds 10 points per streak step returned by the screen and shows the combo box,
           // remembering the gauge at this moment.
           this.comboCount = game.addToStreak();
           this.score += this.comboCount*10;
           if(this.comboCount > 0) {
              this.showCombo = true;
              this.hitSnapshot = this.gauge;
           }
        }
        if(this.score > 9999) {
           this.score = 9999;
        }

	}

	public int getRoundPoints() {
		// Example: 4 stars give 42 points, or 84 while doubled.
		return (30 + 3 * stars) * (doubleTicks > 0 ? 2 : 1);
	}

	public final void lose(boolean draw) {
		transitioning = draw;
		frame = 0;
		outcome = 1;
		showResult = false;
		highlighted = false;
		int points = getRoundPoints();
		// Only types 0 and 1 lose points, type 1 also ending the streak, and the score never drops
		// below zero.
		if (type == 1) {
			game.endStreak();
			score -= points;
		} else if (type == 0) {
			score -= points;
		}
		if (score < 0) {
			score = 0;
		}
	}

	public final void drawOutcome(Painter g) {
		outcomeSprite.drawFrame(g, outcome, frame, panelX, panelY);
	}
	
	public final ScoreCounter getHud() {
	      return GraphicsHub.getInstance().scoreCounter;
	   }
	
	public static final int getScreenWidth() {
		return Platform.getScreenWidth();
	}

	public static final int getScreenHeight() {
		return Platform.getScreenHeight();
	}
}
