/*
 * Runs the song selection screen. Left and right inputs step RhythmGame.songIndex with wraparound,
 * and each step reloads the song's preview image and its time digits. render draws the layout, the
 * song's properties, the turning preview and the time. Nearly all state is static: images loaded
 * by the constructor stay until releaseImages clears them just before a scene request, and render
 * draws nothing while imagesLoaded is false. Confirming requests a purchase scene, opens an
 * on-screen prompt, or requests scene 6; the prompt records its answer in confirmed and then
 * requests scene 6.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SongSelectScreen implements GameScene {
	private int tick;
	private int frame;
	private static boolean imagesLoaded;
	private static PakArchive pak;
	private static Image[] images;
	private static Image background;
	private static Image renderedBackground;
	private static Image songNameImage;
	private int[] frameIndexes;
	private static Image digitImage;
	private static Image timeImage;
	private static int[] digits;
	private static Image propertyImage;
	private static Image nameImage;
	private static Image numberImage;
	private static Image modeImage;
	public static int[] timeTable;
	public static boolean confirmed;
	private static boolean menuActive;
	private static int ticks;
	private static String prompt;
	private static String[] promptLines;
	private static Image helpImage;
	private static boolean askRanking;
	private int[][][] positions;
	private static int[] availability;

	public SongSelectScreen() {
		// Six frames each of Sprite transforms 0, 5, 3 and 6 (none, 90, 180, 270 degrees), so the
		// preview turns a quarter every six frames over a 24-frame cycle.
		frameIndexes = new int[] { 0, 0, 0, 0, 0, 0, 5, 5, 5, 5, 5, 5, 3, 3, 3,
				3, 3, 3, 6, 6, 6, 6, 6, 6 };
		// Time display positions, layout 0 for screens at least 240 high and layout 1 below that:
		// minutes digit, first time glyph, tens digit, ones digit, second time glyph.
		positions = new int[][][] { { { 45, 141 }, { 55, 141 }, { 71, 141 },
				{ 81, 141 }, { 97, 141 } }, { { 60, 105 }, { 70, 105 },
				{ 86, 105 }, { 96, 105 }, { 106, 105 } } };
		tick = 0;
		frame = 0;
		XMIDlet.frameInterval = 33;
		MainCanvas.inputEnabled = true;
		MainCanvas.updateEnabled = true;
		MainCanvas.renderEnabled = true;
		MainCanvas.frameCount = 0;
		TextRenderer.setOffset(1, 6);
		images = new Image[21];
		// Must run before loadImages, which on device type 5 sizes renderedBackground from
		// background.
		loadLevelImage();
		SaveManager.load();
		MainMenuScreen.loadRecord();
		loadImages();
		// A 0 entry marks a locked item and 1 an available one.
		availability[0] = PeopleScreen.unlocked[0] == 1 ? 1 : 0;
		availability[1] = PeopleScreen.multiplier == 1 ? 0 : 1;
		availability[2] = PeopleScreen.minValue == 1 ? 0 : 1;
	}

	public final void update() {
		if (MainCanvas.isPressed(1)) {
			RhythmGame.autoPlay = true;
		}
		if (!menuActive) {
			// With ads enabled, a song whose save entry is not 1 goes to the purchase screen. With
			// askRanking set, the confirm menu opens instead of leaving.
			if (MainCanvas.isPressed(327680)) {
				if (AppConfig.adsEnabled
						&& MainCanvas.saveData[RhythmGame.songIndex] != 1) {
					releaseImages();
					PurchaseScreen.screenState = 0;
					PurchaseScreen.selectedItem = 0;
					MainCanvas.requestScene(12, "\u8bfb\u53d6\u4e2d...");
					menuActive = false;
				} else if (askRanking) {
					menuActive = true;
				} else {
					boolean locked = false;

					for (int i = 0; i < availability.length; i++) {
						if (availability[i] == 0) {
							locked = true;
						}
					}

					if (locked) {
						// nextInt() % 3 lies in -2..2, so Math.abs gives an index 0..2. If the
						// first pick is available, the loop draws again until it hits a locked
						// entry, which exists because locked is true.
						int random = Math
								.abs((new Random()).nextInt() % availability.length);

						if (availability[random] == 1) {
							do {
								random = Math.abs((new Random()).nextInt()
										% availability.length);
							} while (availability[random] != 0);
						}

						PurchaseScreen.screenState = 0;
						// Purchase items for the three entries start at 3, so entry 2 selects item
						// 5.
						PurchaseScreen.selectedItem = random + 3;
						MainCanvas.requestScene(12, "\u8bfb\u53d6\u4e2d...");
						MainCanvas.returnScene = 6;
						return;
					} else {
						releaseImages();
						MainCanvas.requestScene(6, "\u8bfb\u53d6\u4e2d...");
						return;
					}
				}
			}
			if (MainCanvas.isPressed(131072)) {
				releaseImages();
				MainCanvas.requestScene(2, "\u8bfb\u53d6\u4e2d...");
				menuActive = false;
			}
			if (MainCanvas.isPressed(16384)) {
				// Stepping left from song 0 wraps to the last song, and stepping right from the
				// last wraps to 0.
				if (RhythmGame.songIndex > 0) {
					RhythmGame.songIndex -= 1;
				} else {
					RhythmGame.songIndex = RhythmGame.songFiles.length - 1;
				}
				loadLevelImage();
			}
			if (MainCanvas.isPressed(32768)) {
				if (RhythmGame.songIndex < RhythmGame.songFiles.length - 1) {
					RhythmGame.songIndex += 1;
					loadLevelImage();
				} else {
					RhythmGame.songIndex = 0;
					loadLevelImage();
				}
			}
		} else if (menuActive && askRanking) {
			// Counts ticks while the prompt is open, wrapping to 0 once past 65530.
			ticks = (ticks > 65530) ? 0 : (ticks + 1);
			// Either of two inputs accepts and the release of a third declines; both paths request
			// scene 6 and differ only in confirmed.
			if (MainCanvas.isPressed(65536)
					|| MainCanvas.isPressed(327680)) {
				confirmed = true;
				releaseImages();
				MainCanvas.requestScene(6, "\u8bfb\u53d6\u4e2d...");
				menuActive = false;
				return;

			}
			if (MainCanvas.isReleased(131072)) {
				confirmed = false;
				releaseImages();
				MainCanvas.requestScene(6, "\u8bfb\u53d6\u4e2d...");
				menuActive = false;
			}
		}

	}

	private static void loadLevelImage() {
		try {
			// Cleared first so a failed load leaves null instead of the previous song's image.
			background = null;
			background = Image.createImage(MainCanvas.midDir
					+ RhythmGame.songOrderAlt[RhythmGame.songIndex] + ".png");
		} catch (IOException ex) {
			System.out.println("loadSomePic========Erroy");
		}

		// Splits the song's length in seconds into minutes, tens and ones, so 290 gives 4, 5 and
		// 0. songIndex must stay below the 12 entries of timeTable.
		int time = timeTable[RhythmGame.songIndex];
		digits[0] = time / 60;
		digits[1] = time % 60 / 10;
		digits[2] = time % 60 % 10;
	}

	public final void render(Graphics G) {
		if (!imagesLoaded) {
			return;
		}
		G.drawImage(images[0], 0, 0, 20);
		// The pointer sheet holds two frames side by side: frame 0 is drawn at the left and frame
		// 1 at the right.
		int pointerFrameWidth = images[1].getWidth() / 2;
		int pointerFrameHeight = images[1].getHeight();
		int pointerY = 34;

		if (MainCanvas.screenWidth == 176) {
			pointerY = 16;
		}

		// Both pointers take the same sine term with opposite signs, so they sway in opposite
		// directions.
		ImageDrawer.drawFrame(
				G,
				images[1],
				2 - Scaler.sine(MainCanvas.frameCount * 11) / 68,
				pointerY, 0, pointerFrameWidth, pointerFrameHeight);
		ImageDrawer.drawFrame(
				G,
				images[1],
				40 + background.getWidth() + Scaler.sine(MainCanvas.frameCount * 11) / 68
						- pointerFrameWidth + 5, pointerY, 1,
				pointerFrameWidth, pointerFrameHeight);
		// Defaults, overridden below for screens 320, 240 and 208 pixels wide.
		int xStart = 4;
		int yStart = MainCanvas.screenHeight - 78;
		int yStep = 18;
		int padding = 5;
		int yOffset = 2;
		int songNameX = 60;
		int songNameY = 80;

		if (MainCanvas.screenWidth == 320) {
			xStart = 4;
			yStart = MainCanvas.screenHeight - 102;
			songNameX = 81;
			songNameY = 106;
			yOffset = 2;
		}

		if (MainCanvas.screenWidth == 240) {
			xStart = 15;
			yStep = 24;
			yStart = 162;
			yOffset = 0;
			padding = 15;
			songNameX = 78;
			songNameY = 106;
		}

		if (MainCanvas.screenWidth == 208) {
			songNameX = 64;
			songNameY = 81;
		}

		for (int i = 0; i < 5; i++) {
			if (i > 2
					&& (MainCanvas.screenWidth < 240 || MainCanvas.screenWidth == 320)) {
				xStart = 99;
				ImageDrawer.drawFrame(G, propertyImage, xStart, yStart + (i - 2) * yStep, i,
						propertyImage.getWidth(), propertyImage.getHeight() / 5);
			} else {
				ImageDrawer.drawFrame(G, propertyImage, xStart, yStart + i * yStep, i,
						propertyImage.getWidth(), propertyImage.getHeight() / 5);
			}

			switch (i) {
			case 0:
				// Song title from an 11-row sheet, raised 2 pixels.
				ImageDrawer.drawFrame(G, nameImage, xStart + 0 + propertyImage.getWidth()
						+ padding, yStart + 0 - 2, RhythmGame.songOrder[RhythmGame.songIndex],
						nameImage.getWidth(), nameImage.getHeight() / 11);
				break;

			case 1:
				// The star level picks the two mode frames: level 3 gives 0 and 3, 2 gives 0 and
				// 2, 1 gives 1 and 3, and any other level gives 1 and 2.
				int firstModeFrame = 1;

				if (RhythmGame.starLevels[RhythmGame.songIndex] == 2
						|| RhythmGame.starLevels[RhythmGame.songIndex] == 3) {
					firstModeFrame = 0;
				}
				ImageDrawer.drawFrame(G, modeImage, xStart
						+ propertyImage.getWidth() + padding, yStart + i
						* yStep, firstModeFrame, modeImage.getWidth(),
						modeImage.getHeight() / 4);
				break;

			case 2:
				ImageDrawer.drawDigits(G, numberImage, RhythmGame.songSpeeds[RhythmGame.songIndex] + "",
						xStart + propertyImage.getWidth() + padding,
						yStart + i * yStep, numberImage.getWidth() / 10, 0);
				break;

			case 3:
				// yOffset matches the label shift: 2 where rows 3 and 4 move up, and 0 on 240-wide
				// screens where they stay put.
				ImageDrawer.drawDigits(G, numberImage, RhythmGame.songCounts[RhythmGame.songIndex] + "",
						xStart + propertyImage.getWidth() + padding,
						yStart + (i - yOffset) * yStep,
						numberImage.getWidth() / 10, 0);
				break;

			case 4:
				int secondModeFrame = 2;

				if (RhythmGame.starLevels[RhythmGame.songIndex] == 3
						|| RhythmGame.starLevels[RhythmGame.songIndex] == 1) {
					secondModeFrame = 3;
				}
				ImageDrawer.drawFrame(G, modeImage, xStart
						+ propertyImage.getWidth() + padding, yStart + (i - yOffset)
						* yStep, secondModeFrame, modeImage.getWidth(),
						modeImage.getHeight() / 4);
			}

		}

		// Device type 5 builds a new transformed copy of the preview every frame; other devices
		// draw it through drawRotated with the same transform.
		if (MainCanvas.deviceType == 5) {
			renderedBackground = Image.createImage(background, 0, 0,
					background.getWidth(), background.getHeight(),
					frameIndexes[MainCanvas.frameCount % frameIndexes.length]);
			G.drawImage(renderedBackground, 23, -10, 0);
		} else {
			int backgroundY = -10;

			if (MainCanvas.screenWidth == 208)
				backgroundY = -3;
			ImageDrawer.drawRotated(
					G,
					background,
					0,
					0,
					background.getWidth(),
					background.getHeight(),
					frameIndexes[MainCanvas.frameCount % frameIndexes.length],
					(MainCanvas.screenWidth == 320) ? 25 : 23,
					backgroundY);
		}
		G.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		// Centres the name on songNameX, and a negative left edge is moved to 1.
		int songNameXClipped = songNameX - songNameImage.getWidth() / 2;

		if (songNameXClipped < 0) {
			songNameXClipped = 1;
		}
		ImageDrawer.drawFrame(G, songNameImage, songNameXClipped, songNameY
				+ 0, RhythmGame.songOrderAlt[RhythmGame.songIndex],
				songNameImage.getWidth(), songNameImage.getHeight() / 12);
		// images[20] holds two stacked frames drawn in the bottom corners, and device type 3 swaps
		// which frame goes left and which goes right.
		ImageDrawer.drawFrame(G, images[20], 0, MainCanvas.screenHeight
				- images[20].getHeight() / 2, (MainCanvas.deviceType == 3) ? 1
				: 0, images[20].getWidth(), images[20].getHeight() / 2);
		ImageDrawer.drawFrame(G, images[20], MainCanvas.screenWidth
				- images[20].getWidth(), MainCanvas.screenHeight
				- images[20].getHeight() / 2, (MainCanvas.deviceType == 3) ? 0
				: 1, images[20].getWidth(), images[20].getHeight() / 2);
		int posIndex = 0;

		if (MainCanvas.screenHeight < 240)
			posIndex = 1;
		// Every listed time has a one-digit value here, so the 10-pixel spacing never applies.
		ImageDrawer.drawDigits(G, digitImage, digits[0] + "",
				positions[posIndex][0][0], positions[posIndex][0][1], 10, 10);
		ImageDrawer.drawFrame(G, timeImage, positions[posIndex][1][0],
				positions[posIndex][1][1], 0, timeImage.getWidth() / 2,
				timeImage.getHeight());
		ImageDrawer.drawDigits(G, digitImage, digits[1] + "",
				positions[posIndex][2][0], positions[posIndex][2][1], 10, 10);
		ImageDrawer.drawDigits(G, digitImage, digits[2] + "",
				positions[posIndex][3][0], positions[posIndex][3][1], 10, 10);
		ImageDrawer.drawFrame(G, timeImage, positions[posIndex][4][0],
				positions[posIndex][4][1], 1, timeImage.getWidth() / 2,
				timeImage.getHeight());
		// Drawn last so the prompt covers the rest of the screen.
		if (menuActive && askRanking) {
			drawHelp(G);
		}

	}

	private static void loadImages() {
		pak = new PakArchive(MainCanvas.pakDir + "/menu.pak");
		images[0] = pak.loadImage("/SelectSong.png");
		images[1] = pak.loadImage("/SelectSongPoint.png");
		digitImage = pak.loadImage("/num.png");
		timeImage = pak.loadImage("/time_ms.png");
		propertyImage = pak.loadImage("/propertyImg.png");
		numberImage = pak.loadImage("/num1.png");
		modeImage = pak.loadImage("/mode.png");

		// Slots 2 to 19 load "/0.png" to "/17.png".
		for (int i = 2; i < images.length - 1; i++) {
			images[i] = pak.loadImage("/" + (i - 2) + ".png");
		}

		images[images.length - 1] = pak.loadImage("/menu.png");
		if (MainCanvas.deviceType == 5) {
			// A mutable image sized from background, so loadLevelImage must have run first.
			renderedBackground = Image.createImage(background.getWidth(),
					background.getHeight());
		}
		// A failed load is ignored and leaves that field null.
		try {
			nameImage = Image.createImage(MainCanvas.midDir + "name.png");
			songNameImage = Image.createImage(MainCanvas.midDir + "songName.png");
		} catch (IOException ex2) {
		}

		pak = null;
		// Set before the help image loads. On device type 3, helpImage stays null and drawHelp
		// fills with black instead.
		imagesLoaded = true;
		if (MainCanvas.deviceType == 3) {
			return;
		}
		helpImage = new PakArchive(MainCanvas.pakDir + "/help.pak").loadImage("/help.png");
	}

	private static void releaseImages() {
		// Cleared first so render returns early; only the constructor reloads these images.
		imagesLoaded = false;
		pak = null;
		images = null;
		background = null;
		songNameImage = null;
		propertyImage = null;
		timeImage = null;
		digitImage = null;
		nameImage = null;
		helpImage = null;
		renderedBackground = null;
		numberImage = null;
		modeImage = null;
		System.gc();
	}

	private static void drawHelp(Graphics g) {
		if (helpImage != null) {
			g.drawImage(helpImage, 0, 0, 0);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth,
					MainCanvas.screenHeight);
		}
		g.setColor(0);

		for (int i = 0; i < promptLines.length; i++) {
			TextRenderer.drawStyledText(
					g,
					promptLines[i],
					MainCanvas.screenWidth
							- TextRenderer.textWidth(promptLines[i]) >> 1,
					2 + MainCanvas.screenHeight / 4 + (TextRenderer.baseOffset + 2) * i,
					16777215, 0, 253456);
		}

		int lineHeight = TextRenderer.fontLineHeight();
		// The bottom strip, one font line plus one pixel high, is redrawn with the background
		// before the labels at leftTextX and rightTextX go on top.
		int startY = MainCanvas.screenHeight - lineHeight - 1;
		g.setClip(0, startY, MainCanvas.screenWidth,
				MainCanvas.screenHeight - startY);

		if (helpImage != null) {
			g.drawImage(helpImage, 0, 0, 0);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth,
					MainCanvas.screenHeight);
		}
		g.setClip(0, 0, MainCanvas.screenWidth,
				MainCanvas.screenHeight);
		TextRenderer.drawStyledText(MainCanvas.graphics, "\u786e\u5b9a",
				MainCanvas.leftTextX, MainCanvas.textY, -1, -16777216, 253456);
		TextRenderer.drawStyledText(MainCanvas.graphics, "\u53d6\u6d88",
				MainCanvas.rightTextX, MainCanvas.textY, -1, -16777216, 253456);
	}

	static {
		imagesLoaded = false;
		digits = new int[3];
		propertyImage = null;
		nameImage = null;
		timeTable = new int[] { 290, 78, 180, 224, 324, 278, 227, 197, 229,
				375, 245, 288 };
		confirmed = false;
		menuActive = false;
		ticks = 0;
		prompt = "\u662f\u5426\u8fdb\u884c\u79ef\u5206\u6392\u884c?";
		// Wrapped once at class load, so MainCanvas.screenWidth must already be set when this
		// class first loads.
		promptLines = TextRenderer.wrapText(prompt, MainCanvas.screenWidth - 25);
		helpImage = null;
		// Fixed from AppConfig.vibrateEnabled at class load.
		askRanking = AppConfig.vibrateEnabled;
		availability = new int[3];
	}
}
