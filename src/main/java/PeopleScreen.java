/*
 * Shows the player's profile: name, level, title, best combo, best score, experience, experience
 * needed for the next level, and unlocked specials. The constructor loads images from two pak
 * files and reads the best values from the score table. render then animates the rows into place,
 * and update waits for one of two keys. Both keys release the images and switch the scene through
 * MainCanvas. Nearly all state is static, so a new instance resets the cursor, the counters and
 * the layout but keeps level, experience and unlocked.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 角色界面

public final class PeopleScreen implements GameScene {
	private boolean loaded = false;
	public static final String[] titles = {
		"\u521d\u6765\u4e4d\u5230", "\u7565\u6709\u5c0f\u6210", "\u660e\u65e5\u4e4b\u661f", "\u72ec\u5b64\u6c42\u8d25", "\u4e16\u5916\u9ad8\u4eba", "\u65e0\u6240\u4e0d\u80fd"
	};
	public static String[] specialNames;
	public static String[] tipTexts;
	public static String defaultName;
	public static int level;
	public static int titleIndex;
	private static int maxCombo;
	private static int maxScore;
	public static int experience;
	/**
	 * One entry per special name; an entry of 1 means unlocked.
	 */
	public static byte[] unlocked;
	public static int selectedIndex;
	public static int[] bonusFlags;
	/**
	 * Base value and per-level increment used by computeLevelValue.
	 */
	private static byte[] levelBase;
	private static Image peopleBgImage;
	private static Image skillImage;
	private static Image positionImage;
	private static Image numberImage;
	private static Image backImage;
	private static Image buttonImage;
	private static Image killNameImage;
	private static Image helpImage;
	private static int animStep;
	/**
	 * Three layouts, chosen by MainCanvas.layoutIndex. Each has eight rows of {x, y}, one for each
	 * profile line.
	 */
	private static int[][][] layoutPositions;
	private static boolean[] revealed;
	/**
	 * Per-row {x offset, y}. An x offset of -1 keeps the row hidden, and 0 puts it at its final
	 * place.
	 */
	private static int[][] drawPositions;
	/**
	 * State 1 is the animated profile and state 2 draws the purchase panel. Any other value does
	 * nothing in update.
	 */
	private static int state;
	private static Image starImage;
	public static int cursor;
	private static int[] pairCounts;
	private static int fontHeight;
	private static int panelHeight;
	private static int extraCounter;
	private static int lineHeight;
	private static int paddingLarge;
	private static int paddingMedium;
	private static int paddingSmall;
	private static int paddingTiny;
	public static int baseValue;
	public static int multiplier;
	public static int minValue;

	static {
		specialNames = (new String[] {
			"\u8d85\u7ea7\u7206\u7834\u5fc5\u6740"
		});
		tipTexts = (new String[] {
			"\u8d85\u723d\u7206\u7834\u5fc5\u6740\uff0c\u4f7f\u7528\u540e100%\u5f39\u6b63\u786e\uff0c\u83b7\u53d6\u9ad8\u5206\u5229\u5668!"
		});
		defaultName = "\u65e0\u540d";
		level = 1;
		// Sized to match specialNames, so one entry here.
		unlocked = new byte[specialNames.length];
		selectedIndex = 0;
		bonusFlags = (new int[] {
			1
		});
		levelBase = (new byte[] {
			30, 3
		});
		layoutPositions = (new int[][][] {
			new int[][] {
				new int[] {
					70, 60
				}, new int[] {
					70, 86
				}, new int[] {
					70, 112
				}, new int[] {
					100, 138
				}, new int[] {
					100, 164
				}, new int[] {
					90, 190
				}, new int[] {
					100, 216
				}, new int[] {
					100, 242
				}
			}, new int[][] {
				new int[] {
					55, 41
				}, new int[] {
					55, 60
				}, new int[] {
					55, 79
				}, new int[] {
					78, 98
				}, new int[] {
					78, 117
				}, new int[] {
					66, 136
				}, new int[] {
					78, 155
				}, new int[] {
					78, 174
				}
			}, new int[][] {
				new int[] {
					58, 25
				}, new int[] {
					58, 43
				}, new int[] {
					58, 61
				}, new int[] {
					85, 79
				}, new int[] {
					85, 97
				}, new int[] {
					72, 115
				}, new int[] {
					85, 133
				}, new int[] {
					85, 151
				}
			}
		});
		// Sized from layout 0, so every layout must have the same eight rows.
		revealed = new boolean[layoutPositions[0].length];
		drawPositions = new int[layoutPositions[0].length][layoutPositions[0][0].length];
		state = 1;
		cursor = 0;
		pairCounts = (new int[] {
			0, 0
		});
		fontHeight = 0;
		panelHeight = 217;
		// Runs when the class is initialised, so MainCanvas.font must already be non-null by then.
		lineHeight = MainCanvas.font.getHeight() + 2;
		paddingLarge = 10;
		paddingMedium = 5;
		paddingSmall = 3;
		paddingTiny = 2;
		baseValue = levelBase[0];
		multiplier = 1;
		minValue = 1;
	}

	public PeopleScreen() {
		XMIDlet.frameInterval = 30;
		fontHeight = MainCanvas.fontHeight;
		cursor = 0;
		maxCombo = maxTableValue(1);
		maxScore = maxTableValue(2);
		cursor = 0;
		extraCounter = 0;
		cursor = 0;
		// Hides all rows again so the slide-in animation restarts each time the screen opens.
		resetLayout();
		PakArchive pak;
		peopleBgImage = (pak = new PakArchive((new StringBuffer()).append(MainCanvas.pakDir).append("/people.pak").toString())).loadImage("/property.png");
		skillImage = pak.loadImage("/skill.png");
		positionImage = pak.loadImage("/position.png");
		numberImage = pak.loadImage("/num.png");
		backImage = pak.loadImage("/back.png");
		buttonImage = pak.loadImage("/button.png");
		killNameImage = pak.loadImage("/killName.png");
		starImage = pak.loadImage("/star.png");
		helpImage = new PakArchive((new StringBuffer()).append(MainCanvas.pakDir).append("/help.pak").toString()).loadImage("/help.png");
		System.gc();
		loaded = true;
	}

	/**
	 * Level 1 gives 30; level 4 gives 30 + 3 * 3 = 39. The result is also stored in baseValue.
	 */
	public static int computeLevelValue() {
		return baseValue = levelBase[0] + (level - 1) * levelBase[1];
	}

	private static void resetLayout() {
		for(int i = 0; i < drawPositions.length; i++) {
			drawPositions[i][0] = -1;
			drawPositions[i][1] = layoutPositions[MainCanvas.layoutIndex][i][1];
			revealed[i] = false;
		}
		animStep = 0;
	}

	/**
	 * Scans columns 1 and 2 of every best record. Pos 1 returns the column-1 maximum, and any
	 * other value returns the column-2 maximum. An empty table returns -1.
	 */
	private static int maxTableValue(int pos) {
		int maxFirst = -1;
		int maxSecond = -1;
		for(int i = 0; i < ScoreScreen.bestRecords.length; i++) {
			if(ScoreScreen.bestRecords[i][1] > maxFirst) {
				maxFirst = ScoreScreen.bestRecords[i][1];
			}
			if(ScoreScreen.bestRecords[i][2] > maxSecond) {
				maxSecond = ScoreScreen.bestRecords[i][2];
			}
		}

		if(pos == 1) {
			return maxFirst;
		} else {
			return maxSecond;
		}
	}

	public static void unlockAllItems() {
		for(int i = 0; i < unlocked.length; i++) {
			unlocked[i] = 1;
		}
		SaveManager.save();
	}

	/**
	 * This equals next * (340 + 61 * next), where next is level + 1. For level 1, next is 2 and
	 * the result is 2 * 462 = 924.
	 */
	public static int computeExpNeeded(int level) {
		int next = level + 1;
		return next * (400 - (60 - next) + next * 60);
	}

	/**
	 * Integer division by 459 - level. At level 1, 1000 becomes 1000 / 458 = 2.
	 */
	public static int scaleByLevel(int value) {
		return value / (460 - (level + 1));
	}

	private static void releaseImages() {
		peopleBgImage = null;
		skillImage = null;
		positionImage = null;
		numberImage = null;
		backImage = null;
		buttonImage = null;
		helpImage = null;
		starImage = null;
		System.gc();
	}

	public final void update() {
		switch(state) {
		case 0:
		default:
			break;

		case 1:
			// Before leaving, images are released. returnScene is set to 13 after the request, so
			// the purchase scene can come back here.
			if(MainCanvas.isPressed(327680)) {
				releaseImages();
				PurchaseScreen.screenState = 0;
				PurchaseScreen.selectedItem = 3;
				MainCanvas.requestScene(12, "\u52a0\u8f7d\u4e2d...");
				MainCanvas.returnScene = 13;
			}
			if(MainCanvas.isPressed(131072)) {
				releaseImages();
				// A returnScene of 0 means no return target, so scene 2 is used.
				if(MainCanvas.returnScene != 0) {
					MainCanvas.requestScene(MainCanvas.returnScene, "\u52a0\u8f7d...");
				} else {
					MainCanvas.requestScene(2, "");
				}
			}
			break;
		}
	}

	public final void render(Graphics gfx) {
		if(!loaded) {
			return;
		}
		int startX = 0;
		gfx.setFont(MainCanvas.font);
		if(fontHeight == 0) {
			fontHeight = gfx.getFont().getHeight();
		}
		switch(state) {
		case 1:
			// Stops at 24 (eight rows times three frames). After that the last row stays in phase
			// 0 every frame.
			if(animStep < layoutPositions[0].length * 3) {
				animStep++;
			}
			startX = 0;
			// For the first frames the background slides in from the right. With a width of 240,
			// step 1 gives x = 160 and step 2 gives x = 80. From step 3 on, x is 0.
			if(animStep < 3) {
				startX = MainCanvas.screenWidth - animStep * (MainCanvas.screenWidth / 3);
			}
			gfx.drawImage(peopleBgImage, startX, 0, 0);
			if(animStep >= 3) {
				// From step 3 on, each row gets three frames: step 3 is row 0 phase 0, step 5 is
				// row 0 phase 2, and step 6 is row 1 phase 0.
				int index = (animStep - 3) / 3;
				int phase = animStep % 3;
				int baseX = layoutPositions[MainCanvas.layoutIndex][index][0];
				int nextIndex;
				if((nextIndex = index + 1) > layoutPositions[0].length - 1) {
					nextIndex = -100;
				}
				switch(phase) {
				case 0:
					if(!revealed[index] && drawPositions[index][0] == -1) {
						// The row first appears two thirds of the way from its final x toward the
						// right edge. With width 240 and base x 70, the offset is 2 * 170 / 3 =
						// 113.
						drawPositions[index][0] = 2 * (MainCanvas.screenWidth - baseX) / 3;
					}
					break;

				case 1:
				default:
					break;

				case 2:
					revealed[index] = true;
					break;
				}
				// 最后一项或已显示的项停在最终位置
				if(nextIndex == -100 || revealed[index]) {
					drawPositions[index][0] = 0;
				}
				if(drawPositions[0][0] != -1) {
					TextRenderer.drawShadowedText(gfx, defaultName, layoutPositions[MainCanvas.layoutIndex][0][0] + drawPositions[0][0], drawPositions[0][1], 14809705, 1863682);
				}
				if(drawPositions[1][0] != -1) {
					// The number image is a strip of ten digit glyphs, so a glyph is one tenth of
					// its width. This gives the width of the level digits, and the skill frame is
					// placed right after them.
					int digitStep = (new StringBuffer()).append("").append(level).toString().length() * numberImage.getWidth() / 10;
					ImageDrawer.drawDigits(gfx, numberImage, (new StringBuffer()).append("").append(level).toString(), layoutPositions[MainCanvas.layoutIndex][1][0] + drawPositions[1][0], drawPositions[1][1], numberImage.getWidth() / 10, 0);
					ImageDrawer.drawFrame(gfx, skillImage, layoutPositions[MainCanvas.layoutIndex][1][0] + drawPositions[1][0] + digitStep, drawPositions[1][1], 1, skillImage.getWidth(), skillImage.getHeight() / 2);
				}
				if(drawPositions[2][0] != -1) {
					// The title is frame titleIndex of six frames stacked vertically in
					// positionImage.
					ImageDrawer.drawFrame(gfx, positionImage, layoutPositions[MainCanvas.layoutIndex][2][0] + drawPositions[2][0], drawPositions[2][1], titleIndex, positionImage.getWidth(), positionImage.getHeight() / 6);
				}
				if(drawPositions[3][0] != -1) {
					ImageDrawer.drawDigits(gfx, numberImage, (new StringBuffer()).append("").append(maxCombo).toString(), layoutPositions[MainCanvas.layoutIndex][3][0] + drawPositions[3][0], drawPositions[3][1], numberImage.getWidth() / 10, 0);
				}
				if(drawPositions[4][0] != -1) {
					ImageDrawer.drawDigits(gfx, numberImage, (new StringBuffer()).append("").append(maxScore).toString(), layoutPositions[MainCanvas.layoutIndex][4][0] + drawPositions[4][0], drawPositions[4][1], numberImage.getWidth() / 10, 0);
				}
				if(drawPositions[5][0] != -1) {
					ImageDrawer.drawDigits(gfx, numberImage, (new StringBuffer()).append("").append(experience).toString(), layoutPositions[MainCanvas.layoutIndex][5][0] + drawPositions[5][0], drawPositions[5][1], numberImage.getWidth() / 10, 0);
				}
				if(drawPositions[6][0] != -1) {
					ImageDrawer.drawDigits(gfx, numberImage, (new StringBuffer()).append("").append(computeExpNeeded(level)).toString(), layoutPositions[MainCanvas.layoutIndex][6][0] + drawPositions[6][0], drawPositions[6][1], numberImage.getWidth() / 10, 0);
				}
				if(drawPositions[7][0] != -1) {
					int rowY = drawPositions[7][1];
					boolean unlockedAny = false;
					// Draws one name image per unlocked special, stacked downward. If none is
					// unlocked, frame 0 of the skill image is drawn instead.
					for(int row = 0; row < unlocked.length; row++) {
						if(unlocked[row] == 1) {
							ImageDrawer.drawFrame(gfx, killNameImage, layoutPositions[MainCanvas.layoutIndex][7][0] + drawPositions[7][0], rowY, 0, killNameImage.getWidth(), killNameImage.getHeight());
							rowY += killNameImage.getHeight();
							unlockedAny = true;
						}
					}
					if(!unlockedAny) {
						ImageDrawer.drawFrame(gfx, skillImage, layoutPositions[MainCanvas.layoutIndex][7][0] + drawPositions[7][0], drawPositions[7][1], 0, skillImage.getWidth(), skillImage.getHeight() / 2);
					}
				}
				int buttonX = 2;
				int backX = MainCanvas.screenWidth - backImage.getWidth() - 2;
				// Device type 3 swaps the sides of the action button and the back image.
				if(MainCanvas.deviceType == 3) {
					buttonX = MainCanvas.screenWidth - buttonImage.getWidth() - 2;
					backX = 2;
				}
				int buttonY = MainCanvas.screenHeight - buttonImage.getHeight() / 2 - 2;
				ImageDrawer.drawFrame(gfx, buttonImage, buttonX, buttonY, 1, buttonImage.getWidth(), buttonImage.getHeight() / 2);
				gfx.drawImage(backImage, backX, buttonY, 0);
				// Centres the star vertically within one half-height button frame. It cycles
				// through five horizontal frames, one per frame count.
				int starY = (buttonImage.getHeight() / 2 - starImage.getHeight()) / 2;
				ImageDrawer.drawFrame(gfx, starImage, buttonX, buttonY + starY, MainCanvas.frameCount % 5, starImage.getWidth() / 5, starImage.getHeight());
			}
			break;

		case 2:
			PurchaseScreen.paintBottomBar(gfx);
			PurchaseScreen.fillPanel(gfx, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			break;
		}
		// Restores the full-screen clip, which the frame drawing may have narrowed.
		gfx.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}
}
