/*
 * Runs a scripted tutorial in which the player picks a mothership and then fills its limited space
 * with units before the game starts. The field step selects both the message drawn at the bottom
 * and the branch the input handlers take. onKeyPressed reads canvas game actions and
 * onPointerPressed reads touch codes from toActions, and the two mirror each other. The handlers
 * change step, ship type, cursor and unit counts, and paint reads them every frame to draw the
 * ship, the remaining space, five unit rows, blinking hints and the scrolling message, then
 * advances animTick. Every step change stamps lastInput and clears the scroll state, so input is
 * ignored and the new text stays still for inputDelay milliseconds.
 */
package app.pet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class TutorialScreen extends BaseScreen {
	public TutorialScreen() {
	}

	/**
	 * One-based ship choice, so shipType - 1 indexes shipCapacity. Both handlers clamp it to 1..2,
	 * although paint also has an image for 3.
	 */
	private int shipType = 1;
	/**
	 * Centre of the ship image, because paint draws it with anchor 3 (HCENTER | VCENTER).
	 */
	private int[] shipPos = new int[] { 56, 17 };
	/**
	 * 0 while the intro steps show the highlight images. Leaving step 7 sets it to 1, which hides
	 * the highlights and shows the cursor arrows for the rest of the screen's life.
	 */
	private int mode = 0;
	/**
	 * Two x, y pairs, the top-left corners of the pz_k_4 and pz_k_41 highlight images.
	 */
	private int[] highlightPos = new int[] { 15, 8, 92, 9 };
	private int[] titlePos = new int[] { 128, 4 };
	private int[] shipCapacity = new int[] { 30, 24, 40 };
	/**
	 * Field initializers run in textual order, so shipCapacity must stay declared above this line.
	 * Space starts at the first ship's capacity, 30. It drops by a unit's cost for each unit added
	 * and is refilled whenever the ship changes.
	 */
	private int remainingSpace = this.shipCapacity[this.shipType - 1];
	// negative entries are units that are still locked
	private int[] unitSlots = new int[] { 0, 2, -4, -6, -8 };
	/**
	 * Base image names. paint picks entry abs(slot)/2 and appends ".png", or "_h.png" for a locked
	 * slot.
	 */
	private String[] unitImages = new String[] { "g0_s", "g8_s", "g6_s", "g1_s", "g4_s", "g2_s", "g3_s", "g5_s", "g7_s", "g9_s" };
	/**
	 * Indexed by abs(slot)/2, while GameConfig.baseCost1 is indexed by the slot value itself. For
	 * example, slot 2 counts in unitCounts[1] and costs baseCost1[2], and locked slot -4 uses
	 * image and count index 2.
	 */
	private int[] unitCounts = new int[5];
	/**
	 * Six rows of {slot, count}, handed to UiUtil.startGame. Unused rows hold {-1, 0}.
	 */
	private int[][] loadout = new int[6][2];
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * drawText bumps scrollTick on each call and moves the text up one pixel on even ticks.
	 * scrollOffset is that upward pixel shift, always zero or negative.
	 */
	private int scrollTick = 0;
	private int scrollOffset = 0;
	/**
	 * Together with inputDelay (500 ms), this timestamp gates both handlers. It is also read by
	 * drawText, so a fresh message does not scroll until the delay has passed.
	 */
	private long lastInput = System.currentTimeMillis();
	private int step = 0;
	private int inputDelay = 500;
	/**
	 * Message area as {x, y, width, height}, used for line wrapping and as the clip.
	 */
	private int[] textArea = new int[] { 14, 140, 150, 40 };
	/**
	 * Selected unit row while step is 8, kept within 0..4 to match the five entries of unitSlots.
	 */
	private int cursor = 0;
	private int arrowOffset = 0;
	/**
	 * One message per step value, so the ten entries cover steps 0 to 9, and paint indexes this
	 * array directly with step.
	 */
	private String[] messages = new String[] { "\u6b22\u8fce\u6765\u5230\u5f02\u661f\u4fdd\u536b\u6218\u7684\u83dc\u5355\u6559\u5b66\u6a21\u5f0f\u3002\u786e\u8ba4\u952e\u7ee7\u7eed\uff01",
			"\u5728\u8fd9\u91cc\u6211\u4eec\u4f1a\u6559\u60a8\u5982\u679c\u9009\u62e9\u548c\u914d\u7f6e\u6211\u4eec\u7684\u6218\u6597\u5355\u4f4d\u4ee5\u53ca\u6bcf\u4e2a\u5355\u4f4d\u4f5c\u7528\uff1b\u786e\u8ba4\u952e\u7ee7\u7eed\uff01",
			"\u6211\u4eec\u73b0\u5728\u5c31\u5f00\u59cb\u5427\uff01\u786e\u8ba4\u952e\u7ee7\u7eed\uff01",
			"\u9996\u5148\u8bf7\u60a8\u4f7f\u7528\u5de6\u53f3\u65b9\u5411\u952e\u6216\u8005\u6570\u5b574\u30016\u952e\u9009\u62e9\u60a8\u8981\u51fa\u6218\u7684\u6bcd\u8230",
			"\u60a8\u8fd8\u6ca1\u6709\u9009\u62e9\u51fa\u6218\u7684\u6bcd\u8230",
			"\u505a\u7684\u975e\u5e38\u597d\uff1b\u5728\u753b\u9762\u7684\u53f3\u4e0a\u89d2\u663e\u793a\u4e86\u6bcd\u8230\u7684\u201c\u7a7a\u95f4\u627f\u8f7d\u91cf\u201d\uff0c\u4ed6\u51b3\u5b9a\u4e86\u6bcd\u8230\u6700\u591a\u627f\u8f7d\u7684\u602a\u7269\u6570\u91cf\u3002",
			"\u5728\u8fd9\u91cc\u6211\u4eec\u53ef\u4ee5\u9009\u62e9\u643a\u5e26\u7684\u602a\u7269\u7684\u79cd\u7c7b\u662f\u6570\u91cf\uff0c\u4ed6\u4eec\u53ef\u662f\u6211\u4eec\u4e3b\u8981\u7684\u6218\u6597\u529b",
			"\u7070\u8272\u7684\u602a\u7269\uff0c\u662f\u6211\u4eec\u6682\u65f6\u4e0d\u80fd\u9009\u62e9\u7684\uff0c\u4e0d\u8fc7\u968f\u7740\u5173\u5361\u7684\u9012\u8fdb\uff0c\u4ed6\u4eec\u4e5f\u4f1a\u9010\u4e00\u88ab\u6fc0\u6d3b",
			"\u8bf7\u60a8\u4f7f\u7528\u4e0a\u4e0b\u65b9\u5411\u952e\u6216\u80052\u30018\u6570\u5b57\u952e\u9009\u62e9\u602a\u7269\uff0c\u5de6\u53f3\u65b9\u5411\u952e\u6216\u80054\u30016\u6570\u5b57\u952e\u9009\u62e9\u602a\u7269\u7684\u6570\u91cf\uff0c\u914d\u7f6e\u597d\u4e24\u4e2a\u602a\u7269\u540e\uff0c\u6211\u4eec\u5c31\u53ef\u4ee5\u51fa\u51fb\u4e86\uff0c\u795d\u4f60\u6210\u529f\uff01",
			"\u60a8\u8fd8\u6ca1\u6709\u914d\u7f6e\u597d\u643a\u5e26\u7684\u602a\u7269\uff01" };
	/**
	 * Frame counter behind every blink. A value of animTick % 6 below 2 or 3 gives the on phase.
	 */
	private int animTick = 0;
	/**
	 * Each frame array is {x, y, width, height, thickness} for drawFrame. They are flashed at
	 * steps 5, 6 and 7 respectively.
	 */
	private int[] capacityFrame = new int[] { 106, 12, 38, 18, 2 };
	private int[] unitFrame = new int[] { 28, 65, 123, 35, 2 };
	private int[] lockedFrame = new int[] { 28, 100, 123, 35, 2 };
	/**
	 * Set by any left or right press, even one clamped at the end of the range. In step 3 it
	 * decides whether confirming goes to step 5 or to the reminder at step 4.
	 */
	private boolean shipChosen = false;

	/**
	 * Advances the tutorial on FIRE. At step 3 it also changes the ship, and at step 8 it moves
	 * the cursor and changes unit counts. A press that arrives within inputDelay of the last step
	 * change is dropped.
	 */
	public final void onKeyPressed(int keyCode) {
		if (System.currentTimeMillis() - this.lastInput < this.inputDelay) {
			return;
		}
		switch (this.step) {
		case 0:
			// FIRE advances the tutorial. Each advance sets scrollOffset and scrollTick to 0 so
			// the next message starts at its top.
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step++;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 1:
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step++;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 2:
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step++;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 3:
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				// Confirming before any ship press leads to step 4. FIRE there returns to step 3,
				// so the player loops until a ship is picked.
				if (!this.shipChosen) {
					this.scrollTick = 0;
					this.scrollOffset = 0;
					this.step = 4;
					this.lastInput = System.currentTimeMillis();
					return;
				}
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 5;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			// Changing the ship clears all counts and refills the space, since units already
			// loaded were charged against the old ship. For example, RIGHT from ship 1 sets
			// remainingSpace to shipCapacity[1] = 24. These presses do not touch lastInput, so
			// repeated presses are not throttled.
			if (this.canvas.getGameAction(keyCode) == Canvas.LEFT) {
				this.shipChosen = true;
				this.shipType--;
				if (this.shipType <= 0)
					this.shipType = 1;
				for (int i = 0; i < this.unitCounts.length; ++i)
					this.unitCounts[i] = 0;
				this.remainingSpace = this.shipCapacity[this.shipType - 1];
				return;
			}
			if (this.canvas.getGameAction(keyCode) == Canvas.RIGHT) {
				this.shipChosen = true;
				this.shipType++;
				if (this.shipType > 2)
					this.shipType = 2;
				for (int i = 0; i < this.unitCounts.length; ++i)
					this.unitCounts[i] = 0;
				this.remainingSpace = this.shipCapacity[this.shipType - 1];
				return;
			}
			break;
		case 4:
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 3;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 5:
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 6;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 6:
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 7;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 7:
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 8;
				// From here on paint shows the cursor arrows instead of the intro highlights.
				this.mode = 1;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 8:
			// Separate ifs are fine here because one key yields a single game action, so at most
			// one branch acts.
			if (this.canvas.getGameAction(keyCode) == Canvas.DOWN) {
				this.cursor++;
				if (this.cursor > 4)
					this.cursor = 4;
			}
			if (this.canvas.getGameAction(keyCode) == Canvas.UP) {
				this.cursor--;
				if (this.cursor < 0)
					this.cursor = 0;
			}
			// Removing a unit skips locked rows (negative slots) and rows already at zero, and
			// refunds that unit's cost to the free space.
			if (this.canvas.getGameAction(keyCode) == Canvas.LEFT
					&& this.unitSlots[this.cursor] >= 0
					&& this.unitCounts[this.unitSlots[this.cursor] / 2] > 0) {
				int cost = GameConfig.baseCost1[this.unitSlots[this.cursor]];
				this.unitCounts[this.unitSlots[this.cursor] / 2]--;
				this.remainingSpace += cost;
			}
			// Adding a unit is refused when its cost would push remainingSpace below zero. If a
			// unit cost 4, seven presses on 30 would leave 2 and the eighth would do nothing. So
			// remainingSpace never goes negative, which keeps paint's digit parsing valid.
			if (this.unitSlots[this.cursor] >= 0
					&& this.canvas.getGameAction(keyCode) == Canvas.RIGHT) {
				int cost = GameConfig.baseCost1[this.unitSlots[this.cursor]];
				if (this.remainingSpace - cost >= 0) {
					this.unitCounts[this.unitSlots[this.cursor] / 2]++;
					this.remainingSpace -= cost;
				}
			}
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				// The units in the first two rows (slots 0 and 2, counted in unitCounts[0] and
				// [1]) must both be loaded. Otherwise step 9 shows the reminder.
				if (this.unitCounts[0] > 0 && this.unitCounts[1] > 0) {
					this.saveLoadout();
					this.shipType = 1;
					// The game is started with ship type 1 and a fixed loadout: slot 0 and slot 2
					// with ten units each, and the other four rows set to {-1, 0}.
					this.loadout = new int[6][2];
					for (int i = 0; i < this.loadout.length; ++i)
						if (i < 2) {
							if (i == 0)
								this.loadout[i][0] = 0;
							else
								this.loadout[i][0] = 2;
							this.loadout[i][1] = 10;
						} else {
							this.loadout[i][0] = -1;
							this.loadout[i][1] = 0;
						}
					UiUtil.startGame(this.graphics,
							this.canvas, this.shipType, this.loadout);
					return;
				}
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 9;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 9:
			// Returns to the loadout step. mode stays 1, so the cursor and the counts are kept.
			if (this.canvas.getGameAction(keyCode) == Canvas.FIRE) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 8;
				this.lastInput = System.currentTimeMillis();
			}
			break;
		default:
			break;
		}
	}

	public final void onKeyReleased(int keyCode) {
	}

	public final void onEnter() {
	}

	/**
	 * Touch counterpart of onKeyPressed with identical transitions. Code 5 stands where FIRE does,
	 * 2 and 3 where LEFT and RIGHT do, and 0 and 1 where UP and DOWN do.
	 */
	public final void onPointerPressed(int x, int y) {
		if (System.currentTimeMillis() - this.lastInput < this.inputDelay) {
			return;
		}
		// toActions maps the touch point to the codes it hits, and hasAction tests membership.
		int[] touched = toActions(x, y);
		switch (this.step) {
		case 0:
			if (BaseScreen.hasAction(touched, 5)) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step++;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 1:
			if (BaseScreen.hasAction(touched, 5)) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step++;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 2:
			if (BaseScreen.hasAction(touched, 5)) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step++;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 3:
			if (BaseScreen.hasAction(touched, 5)) {
				if (!this.shipChosen) {
					this.scrollTick = 0;
					this.scrollOffset = 0;
					this.step = 4;
					this.lastInput = System.currentTimeMillis();
					return;
				}
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 5;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			if (BaseScreen.hasAction(touched, 2)) {
				this.shipChosen = true;
				this.shipType--;
				if (this.shipType <= 0)
					this.shipType = 1;
				for (int i = 0; i < this.unitCounts.length; ++i)
					this.unitCounts[i] = 0;
				this.remainingSpace = this.shipCapacity[this.shipType - 1];
				return;
			}
			if (BaseScreen.hasAction(touched, 3)) {
				this.shipChosen = true;
				this.shipType++;
				if (this.shipType > 2)
					this.shipType = 2;
				for (int i = 0; i < this.unitCounts.length; ++i)
					this.unitCounts[i] = 0;
				this.remainingSpace = this.shipCapacity[this.shipType - 1];
				return;
			}
			break;
		case 4:
			if (BaseScreen.hasAction(touched, 5)) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 3;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 5:
			if (BaseScreen.hasAction(touched, 5)) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 6;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 6:
			if (BaseScreen.hasAction(touched, 5)) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 7;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 7:
			if (BaseScreen.hasAction(touched, 5)) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 8;
				this.mode = 1;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 8:
			if (BaseScreen.hasAction(touched, 1)) {
				this.cursor++;
				if (this.cursor > 4)
					this.cursor = 4;
			}
			if (BaseScreen.hasAction(touched, 0)) {
				this.cursor--;
				if (this.cursor < 0)
					this.cursor = 0;
			}
			if (BaseScreen.hasAction(touched, 2)
					&& this.unitSlots[this.cursor] >= 0
					&& this.unitCounts[this.unitSlots[this.cursor] / 2] > 0) {
				int cost = GameConfig.baseCost1[this.unitSlots[this.cursor]];
				this.unitCounts[this.unitSlots[this.cursor] / 2]--;
				this.remainingSpace += cost;
			}
			// The test order differs from the key handler, but both conditions must hold either
			// way, so the effect is the same.
			if (BaseScreen.hasAction(touched, 3)
					&& this.unitSlots[this.cursor] >= 0) {
				int cost = GameConfig.baseCost1[this.unitSlots[this.cursor]];
				if (this.remainingSpace - cost >= 0) {
					this.unitCounts[this.unitSlots[this.cursor] / 2]++;
					this.remainingSpace -= cost;
				}
			}
			if (BaseScreen.hasAction(touched, 5)) {
				if (this.unitCounts[0] > 0 && this.unitCounts[1] > 0) {
					this.saveLoadout();
					this.shipType = 1;
					this.loadout = new int[6][2];
					for (int i = 0; i < this.loadout.length; ++i)
						if (i < 2) {
							if (i == 0)
								this.loadout[i][0] = 0;
							else
								this.loadout[i][0] = 2;
							this.loadout[i][1] = 10;
						} else {
							this.loadout[i][0] = -1;
							this.loadout[i][1] = 0;
						}
					UiUtil.startGame(this.graphics,
							this.canvas, this.shipType, this.loadout);
					return;
				}
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 9;
				this.lastInput = System.currentTimeMillis();
				return;
			}
			break;
		case 9:
			if (BaseScreen.hasAction(touched, 5)) {
				this.scrollTick = 0;
				this.scrollOffset = 0;
				this.step = 8;
				this.lastInput = System.currentTimeMillis();
			}
			break;
		default:
			break;
		}
	}

	public final void onPointerReleased(int x, int y) {
	}

	/**
	 * Redraws the whole screen each call, with later draws covering earlier ones, and resets the
	 * clip before most draws because the digit drawing narrows it.
	 */
	public final void paint() {
		this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		// Anchor 36 is BOTTOM | LEFT, so the background sits on the screen's bottom edge. Anchor
		// 20 is TOP | LEFT.
		this.graphics.drawImage(BaseScreen.loadImage("b1.png"), 0, GameConfig.screenHeight, 36);
		this.graphics.drawImage(BaseScreen.loadImage("bt_2.png"), 0, 0, 20);
		if (this.shipType == 1)
			this.graphics.drawImage(BaseScreen.loadImage("mj_cr.png"), this.shipPos[0], this.shipPos[1], 3);
		if (this.shipType == 2)
			this.graphics.drawImage(BaseScreen.loadImage("mj_cl.png"), this.shipPos[0], this.shipPos[1], 3);
		if (this.shipType == 3)
			this.graphics.drawImage(BaseScreen.loadImage("mj_cm.png"), this.shipPos[0], this.shipPos[1], 3);
		// During the intro the highlights are drawn every frame, except at step 3, where they
		// blink on two frames out of every six.
		if (this.mode == 0 && (this.step != 3 || this.animTick % 6 < 2)) {
			this.graphics.drawImage(BaseScreen.loadImage("pz_k_4.png"), this.highlightPos[0], this.highlightPos[1], 20);
			this.graphics.drawImage(BaseScreen.loadImage("pz_k_41.png"), this.highlightPos[2], this.highlightPos[3], 20);
		}
		this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		this.graphics.drawImage(BaseScreen.loadImage("wz_p6.png"), this.titlePos[0], this.titlePos[1], 3);
		this.graphics.drawImage(BaseScreen.loadImage("wz_p7.png"), 60, 40, 20);
		this.graphics.drawImage(BaseScreen.loadImage("b2.png"), 20, 53, 20);
		// sz1.png is one strip holding ten digit glyphs. Each is shown through a clip one tenth of
		// the strip's width, positioned using GameConfig.digitRanges.
		int digitWidth = BaseScreen.loadImage("sz1.png").getWidth();
		int digitHeight = BaseScreen.loadImage("sz1.png").getHeight();
		// remaining space is drawn with variable-width digits
		String spaceText = String.valueOf(this.remainingSpace);
		// digitRanges[d] holds the left and right pixel columns of digit d in the sz1 strip. The
		// number is centred in a 46-pixel box at x 102. For example, for "24" with glyph widths 8
		// and 9, the total is 17, so '2' is drawn at 116 and '4' at 124.
		int totalWidth = 0;
		for (int idx = 0; idx < spaceText.length(); idx++) {
			String digit = spaceText.substring(idx, idx + 1);
			totalWidth += GameConfig.digitRanges[Integer.parseInt(digit)][1] - GameConfig.digitRanges[Integer.parseInt(digit)][0];
		}
		int widthLeft = totalWidth;
		// widthLeft shrinks by each glyph's width, so totalWidth - widthLeft is the x advance
		// reached so far.
		for (int idx = 0; idx < spaceText.length(); idx++) {
			String digit = spaceText.substring(idx, idx + 1);
			this.graphics.setClip(102 + (46 - totalWidth) / 2 + (totalWidth - widthLeft), 12 + (20 - digitHeight) / 2,
					digitWidth / 10, digitHeight);
			// Shifting the strip left by the glyph's left column places that glyph at the clip
			// window's left edge.
			this.graphics.drawImage(BaseScreen.loadImage("sz1.png"), 102 + (46 - totalWidth) / 2 + (totalWidth - widthLeft)
					- GameConfig.digitRanges[Integer.parseInt(digit)][0], 12 + (20 - digitHeight) / 2, 20);
			widthLeft -= GameConfig.digitRanges[Integer.parseInt(digit)][1] - GameConfig.digitRanges[Integer.parseInt(digit)][0];
		}
		// Five rows, 16 pixels apart from y 68, each holding an image, a count and a total cost.
		for (int row = 0; row < 5; row++) {
			this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			String suffix = ".png";
			// A negative slot marks a locked unit, which uses the "_h.png" variant of the same
			// image.
			if (this.unitSlots[row] < 0)
				suffix = "_h.png";
			this.graphics.drawImage(BaseScreen.loadImage(new StringBuffer().append(this.unitImages[Math.abs(this.unitSlots[row]) / 2]).append(suffix).toString()), 33,
					68 + (row << 4), 20);
			String countText = String.valueOf(this.unitCounts[Math.abs(this.unitSlots[row]) / 2]);
			int smallWidth = BaseScreen.loadImage("sz2.png").getWidth();
			int smallHeight = BaseScreen.loadImage("sz2.png").getHeight();
			// sz2.png digits have equal cells of width/10, and digit d sits at offset d * cell.
			// The number is centred in a 22-pixel box at x 75. If the strip were 70 wide, "12"
			// would span 14 pixels starting at 79, and the '1' would be drawn with the strip at
			// 72.
			for (int idx = 0; idx < countText.length(); idx++) {
				String digit = countText.substring(idx, idx + 1);
				this.graphics.setClip(75 + (22 - smallWidth / 10 * countText.length()) / 2 + idx * smallWidth / 10,
						68 + (row << 4) + (16 - smallHeight) / 2, smallWidth / 10, smallHeight);
				this.graphics.drawImage(BaseScreen.loadImage("sz2.png"),
						75 + (22 - smallWidth / 10 * countText.length()) / 2 + idx * smallWidth / 10
						- Integer.parseInt(digit) * smallWidth / 10, 68 + (row << 4) + (16 - smallHeight) / 2, 20);
			}
			// The right column shows count times unit cost, centred in a 32-pixel box at x 118,
			// with the same digit method.
			int cost = GameConfig.baseCost1[Math.abs(this.unitSlots[row])];
			String costText = String.valueOf(this.unitCounts[Math.abs(this.unitSlots[row] / 2)] * cost);
			for (int idx = 0; idx < costText.length(); idx++) {
				String digit = costText.substring(idx, idx + 1);
				this.graphics.setClip(118 + (32 - smallWidth / 10 * costText.length()) / 2 + idx * smallWidth / 10,
						68 + (row << 4) + (16 - smallHeight) / 2, smallWidth / 10, smallHeight);
				this.graphics.drawImage(BaseScreen.loadImage("sz2.png"),
						118 + (32 - smallWidth / 10 * costText.length()) / 2 + idx * smallWidth / 10
						- Integer.parseInt(digit) * smallWidth / 10, 68 + (row << 4) + (16 - smallHeight) / 2, 20);
			}
			// Two arrows bracket the cursor row. arrowOffset toggles between 0 and 3 every three
			// frames, and the left arrow moves right as the right arrow moves left, so the pair
			// pulses inward together.
			if (this.mode == 1 && row == this.cursor) {
				if (this.animTick % 6 < 3)
					this.arrowOffset = 0;
				else
					this.arrowOffset = 3;
				UiUtil.drawMirrored(this.graphics, BaseScreen.loadImage("sj_1.png"), 20 + this.arrowOffset,
						68 + (row << 4) + (16 - BaseScreen.loadImage("sj_1.png").getHeight()) / 2);
				this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				this.graphics.drawImage(BaseScreen.loadImage("sj_1.png"),
						18 + BaseScreen.loadImage("b2.png").getWidth() - 6 - BaseScreen.loadImage("sj_1.png").getWidth() - this.arrowOffset,
						68 + (row << 4) + (16 - BaseScreen.loadImage("sj_1.png").getHeight()) / 2, 20);
			}
		}
		// Steps 5, 6 and 7 flash a green frame around the capacity number, the unit rows and the
		// locked rows, on for two frames out of six.
		if (this.step == 5) {
			if (this.animTick % 6 < 2)
				this.drawFrame(this.capacityFrame[0], this.capacityFrame[1], this.capacityFrame[2],
						this.capacityFrame[3], this.capacityFrame[4]);
		} else if (this.step == 6) {
			if (this.animTick % 6 < 2)
				this.drawFrame(this.unitFrame[0], this.unitFrame[1], this.unitFrame[2], this.unitFrame[3],
						this.unitFrame[4]);
		} else if (this.step == 7
				&& this.animTick % 6 < 2)
			this.drawFrame(this.lockedFrame[0], this.lockedFrame[1], this.lockedFrame[2],
					this.lockedFrame[3], this.lockedFrame[4]);
		int boxWidth = BaseScreen.loadImage("b4.png").getWidth();
		int boxHeight = BaseScreen.loadImage("b4.png").getHeight();
		// The message panel is centred horizontally with its bottom 10 pixels above the screen
		// bottom. an_3.png later uses the same placement.
		int boxY = GameConfig.screenHeight - boxHeight - 10;
		int boxX = (GameConfig.screenWidth - boxWidth) / 2;
		this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		this.graphics.drawImage(BaseScreen.loadImage("b4.png"), boxX, boxY, 20);
		this.drawText(this.messages[this.step], this.textArea, true);
		this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		this.graphics.drawImage(BaseScreen.loadImage("an_3.png"), (GameConfig.screenWidth - BaseScreen.loadImage("an_3.png").getWidth()) / 2,
				GameConfig.screenHeight - BaseScreen.loadImage("an_3.png").getHeight() - 10, 20);
		// The wrap keeps the counter positive without changing the pattern of the % 6 blinks,
		// because 600000 is a multiple of 6.
		this.animTick++;
		if (this.animTick > 600000)
			this.animTick = 0;
	}

	/**
	 * Draws thickness nested rectangles in 0x00FF00 green, each one a pixel larger on every side.
	 * A thickness of 2 draws (x, y, w, h) and (x-1, y-1, w+2, h+2).
	 */
	private void drawFrame(int x, int y, int width, int height,
			int thickness) {
		this.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		this.graphics.setColor(65280);
		for (int i = 0; i < thickness; i++)
			this.graphics.drawRect(x - i, y - i, width + (i << 1), height
					+ (i << 1));
	}

	/**
	 * Copies the first two unit slots and their counts into the first two loadout rows and marks
	 * the remaining rows empty with {-1, 0}.
	 */
	private void saveLoadout() {
		for (int i = 0; i < this.loadout.length; ++i)
			if (i < 2) {
				this.loadout[i][0] = this.unitSlots[i];
				this.loadout[i][1] = this.unitCounts[this.unitSlots[i] / 2];
			} else {
				this.loadout[i][0] = -1;
				this.loadout[i][1] = 0;
			}
	}

	// Splits the text into lines of a fixed character count and scrolls it when it overflows the area.
	private void drawText(String text, int[] area, boolean autoScroll) {
		// Line width is measured in characters using the width of one sample glyph, so each line
		// holds area[2] / charWidth characters.
		int charWidth = this.font.charsWidth("\u5fa1".toCharArray(), 0, "\u5fa1".toCharArray().length);
		int charsPerLine = area[2] / charWidth;
		int lineCount;
		// This rounds up. With 12 characters per line, a 30-character text gives 2 * 12 = 24 < 30,
		// hence 3 lines: 0-12, 12-24 and 24-30.
		if ((lineCount = text.length() / charsPerLine) * charsPerLine < text.length()) {
			lineCount++;
		}
		String[] lines = new String[lineCount];
		for (int i = 0; i < lines.length; i++) {
			if (i == lines.length - 1)
				lines[i] = text.substring(i * charsPerLine);
			else
				lines[i] = text.substring(i * charsPerLine, (i + 1) * charsPerLine);
		}
		this.graphics.setFont(this.font);
		this.graphics.setColor(16777215);
		// The clip hides lines that fall outside the area while they scroll through it.
		this.graphics.setClip(area[0], area[1], area[2], area[3]);
		for (int i = 0; i < lines.length; i++)
			this.graphics.drawString(lines[i], area[0], area[1] + i * this.font.getHeight() + this.scrollOffset, 20);
		// Scrolling happens only after inputDelay has passed since the last step change, and only
		// when the lines exceed the rows that fit (area height / font height). It moves one pixel
		// every second call.
		if (System.currentTimeMillis() - this.lastInput > this.inputDelay && lines.length > area[3] / this.font.getHeight()
				&& this.scrollTick % 2 == 0)
			this.scrollOffset--;
		this.scrollTick++;
		// When the offset has moved past the last line, the text starts over from the top. With
		// 13-pixel lines and 5 lines, the reset happens once the offset reaches -65.
		if (Math.abs(this.scrollOffset) / this.font.getHeight() + 1 > lines.length) {
			this.scrollOffset = 0;
			this.scrollTick = 0;
		}
	}
}
