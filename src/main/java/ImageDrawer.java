/*
 * Draws parts of images by clipping. It can draw one cell of a grid sprite sheet, a run of glyphs
 * from a horizontal digit strip, or an image region under one of the eight MIDP transforms. Each
 * method clips to the target rectangle and draws the whole image shifted so only the wanted part
 * shows. drawFrame and drawRotated reset the clip to the full MainCanvas screen afterwards, while
 * drawDigits restores the caller's clip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDrawer {
	public static void drawFrame(Graphics G, Image image, int x, int y,
			int frame, int frameW, int frameH) {
		G.setClip(x, y, frameW, frameH);
		// Frames per sheet row, numbered left to right and then down. A 64-wide sheet with frameW
		// 16 has 4 per row, so frame 6 is column 2, row 1, and the image is drawn at x - 32, y -
		// frameH.
		int imageFrameW = image.getWidth() / frameW;
		int frameX = x - frame % imageFrameW * frameW;
		int frameY = y - frame / imageFrameW * frameH;
		G.drawImage(image, frameX, frameY, Graphics.TOP | Graphics.LEFT);
		G.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	public static void drawDigits(Graphics G, Image image, String text, int x,
			int y, int digitWidth, int spacing) {
		int currentClipX = G.getClipX();
		int currentClipY = G.getClipY();
		int clipWidth = G.getClipWidth();
		int clipHeight = G.getClipHeight();

		for (int i = 0; i < text.length(); ++i) {
			String character = text.substring(i, i + 1);
			// For a one-character String, hashCode equals the character code, so '7' gives 55.
			int charCode = character.hashCode();
			// '/' is drawn with the glyph that follows '9'
			switch (charCode) {
			case 47:
				charCode = 58;
				break;

			case 58:
				charCode = 58;
			}

			int newX = i * (digitWidth + spacing) + x;
			// Glyph index in the strip: '7' gives 7, and the remapped '/' or ':' gives 10, the
			// cell after '9'.
			int value = charCode - '0';
			G.setClip(newX, y, digitWidth, image.getHeight());
			G.drawImage(image, newX - value * digitWidth, y, Graphics.TOP | Graphics.LEFT);
		}

		G.setClip(currentClipX, currentClipY, clipWidth, clipHeight);
	}

	public static void drawRotated(Graphics G, Image image, int srcX, int srcY,
			int width, int height, int transform, int dstX, int dstY) {
		// Transforms 0 to 3 keep the region's width and height, while 4 and up turn it a quarter,
		// so the clip takes the sides swapped.
		if (transform < 4) {
			G.setClip(dstX, dstY, width, height);
			G.clipRect(dstX, dstY, width, height);
		} else {
			G.setClip(dstX, dstY, height, width);
			G.clipRect(dstX, dstY, height, width);
		}

		drawRotatedRegion(G, image, srcX, srcY, width, height, transform, dstX,
				dstY);
		G.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	private static void drawRotatedRegion(Graphics G, Image image,
			int region_x_src, int region_y_src, int width, int height,
			int transform, int x_dest, int y_dest) {
		if (image != null && width - region_x_src <= image.getWidth()
				&& height - region_y_src <= image.getHeight()) {
			// For the one terminal value tested here, Nokia DirectGraphics draws the whole image
			// with a flip or rotation instead of drawRegion. Each offset shifts the image so the
			// chosen region lands at the destination.
			if (XMIDlet.terminal.equals("N7610")
					&& !XMIDlet.terminal.equals("X800")) {
				DirectGraphics dg = DirectUtils.getDirectGraphics(G);
				
				switch (transform) {
				case 0:
				case 4:
				default:
					dg.drawImage(image, x_dest - region_x_src, y_dest
							- region_y_src, 20, 0);
					break;

				case 1:
					dg.drawImage(image, x_dest - region_x_src, y_dest
							- (image.getHeight() - height - region_y_src), 20,
							16384);
					break;

				case 2:
					dg.drawImage(image, x_dest
							- (image.getWidth() - width - region_x_src), y_dest
							- region_y_src, 20, 8192);
					break;

				case 3:
					dg.drawImage(image, x_dest
							- (image.getWidth() - width - region_x_src), y_dest
							- (image.getHeight() - height - region_y_src), 20,
							180);
					break;

				case 5:
					dg.drawImage(image, x_dest
							- (image.getHeight() - height - region_y_src),
							y_dest - region_x_src, 20, 270);
					break;

				case 6:
					dg.drawImage(image, x_dest - region_y_src, y_dest
							- (image.getWidth() - width - region_x_src), 20, 90);
				}
			} else {
				G.drawRegion(image, region_x_src, region_y_src, width, height,
						transform, x_dest, y_dest, 0);
			}

		}
	}

	/**
	 * Draws the whole image with the given transform at x_dest, y_dest without setting any clip.
	 */
	public static void drawCentered(Graphics G, Image image, int x_dest,
			int y_dest, int transform) {
		drawRotatedRegion(G, image, 0, 0, image.getWidth(), image.getHeight(),
				transform, x_dest, y_dest);
	}
}
