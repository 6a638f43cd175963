/*
 * Keeps a shared font and offers text helpers that use it: splitting, width-based wrapping,
 * first-match replacement and measurement. It also draws text with outline or shadow copies.
 * setFontSize swaps the shared font, and wrapText, textWidth and drawStyledText all use whatever
 * font is current. After setFontSize(-1) the font is null until another size is set.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 文本渲染与格式化工具

public final class TextRenderer {
	/**
	 * Last size requested; -1 means none, and a repeated size is ignored.
	 */
	private static int fontSize = -1;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int baseOffset;
	private static int offsetX;
	private static int offsetY;

	public static final void setFontSize(int size) {
		if(size == fontSize) {
			return;
		}
		fontSize = size;
		if(size == -1) {
			font = null;
			baseOffset = 0;
			return;
		} else {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
			baseOffset = font.getHeight() - 2;
			return;
		}
	}

	/**
	 * A piece is counted at each separator and at the last character. "a,b" gives ["a", "b"], and
	 * "a,b," also gives ["a", "b"] because a trailing separator adds no empty piece. ",a" gives
	 * ["", "a"], and an empty text gives an empty array.
	 */
	public static String[] splitOnChar(String text, char c) {
		int count = 0;
		int iteration = 0;
		do {
			if(iteration >= text.length()) {
				break;
			}
			if(text.charAt(iteration) == c || iteration == text.length() - 1) {
				count++;
			}
			iteration++;
		} while(true);
		String result[] = new String[count];
		count = 0;
		iteration = 0;
		for(int i = 0; i < text.length(); i++) {
			if(text.charAt(i) == c) {
				result[count] = text.substring(iteration, i);
				iteration = i + 1;
				count++;
			}
			if(i == text.length() - 1 && text.charAt(i) != c) {
				result[count++] = text.substring(iteration, text.length());
			}
		}

		return result;
	}

	/**
	 * A line ends when its width reaches maxWidth or at a newline, and the newline itself is
	 * dropped. With 6-pixel characters and maxWidth 20, widths 6, 12, 18 and 24 break at index 3,
	 * so the first line is characters 0 to 2. The line buffer is sized by the input length because
	 * there can't be more breaks than characters. An empty input gives an empty array.
	 */
	public static String[] wrapText(String input, int maxWidth) {
		int lineStart = 0;
		int breakPos = 0;
		int currentWidth = 0;
		int lineCount = 0;
		String lines[] = new String[input.length()];
		for(int i = 0; i < input.length(); i++) {
			currentWidth += font.charWidth(input.charAt(i));
			if(currentWidth >= maxWidth || input.charAt(i) == '\n') {
				breakPos = i;
				lines[lineCount] = new String(input.substring(lineStart, breakPos));
				lineStart = i;
				if(input.charAt(i) == '\n') {
					lineStart++;
				}
				// the breaking character starts the next line, so its width counts there
				currentWidth = input.charAt(i) == '\n' ? 0 : font.charWidth(input.charAt(i));
				lineCount++;
			}
		}

		// Takes the text after the last break, or the whole input when no break happened.
		if(breakPos < input.length()) {
			if(input.charAt(breakPos) == '\n') {
				breakPos++;
			}
			lines[lineCount] = new String(input.substring(breakPos, input.length()));
			lineCount++;
		}
		String result[] = new String[lineCount];
		for(int i = 0; i < lineCount; i++) {
			result[i] = lines[i];
		}

		return result;
	}

	/**
	 * Replaces only the first match; if there is no match, the source is returned unchanged.
	 */
	public static String replaceFirst(String source, String search, String replacement) {
		int pos = source.indexOf(search);
		if(pos == -1) {
			return source;
		}
		return (new StringBuffer()).append(source.substring(0, pos)).append(replacement).append(source.substring(pos + search.length(), source.length())).toString();
	}

	public static final int textWidth(String text) {
		return font.stringWidth(text) - 1;
	}

	public static final int fontLineHeight() {
		// before any size is set, the font keeps its initial size
		if(fontSize != -1) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		}
		return font.getHeight() + 3;
	}

	public static final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	// 按 flags 的各位在 3x3 偏移格中逐格绘制文本
	private static void drawOutlined(Graphics gfx, String text, int x, int y, int color, int flags) {
		if(flags == 0) {
			return;
		}
		int dx = x - 1;
		int dy = y - 1;
		int mask = 1;
		gfx.setColor(color);
		while(true) {
			if((mask & flags) != 0) {
				gfx.drawString(text, dx, dy, Graphics.TOP | Graphics.LEFT);
			}
			dx++;
			if(dx > x + 1) {
				dy++;
				if(dy > y + 1) {
					return;
				}
				dx = x - 1;
			}
			mask <<= 1;
		}
	}

	/**
	 * The low nine flag bits place the main colour, and bits 9 to 17 place the shadow colour,
	 * which is drawn first so the text stays on top. For example, 0x10 | (0x100 << 9) draws a
	 * shadow at the lower right and the text at the centre.
	 */
	public static void drawStyledText(Graphics gfx, String text, int x, int y, int normalColor, int shadowColor, int styleFlags) {
		// 带 0x40000 标志且以数字开头的文本不在此绘制
		if((styleFlags & 0x40000) != 0 && text.charAt(0) >= '0' && text.charAt(0) <= '9') {
			return;
		}
		gfx.setFont(font);
		drawOutlined(gfx, text, x, y, shadowColor, styleFlags >> 9);
		drawOutlined(gfx, text, x, y, normalColor, styleFlags);
	}

	public static void drawShadowedText(Graphics gfx, String text, int x, int y, int shadowColor, int textColor) {
		// Draws four copies offset by one pixel (left, right, up and down) in the shadow colour,
		// then the text on top of them.
		gfx.setColor(shadowColor);
		gfx.drawString(text, x - 1, y, 0);
		gfx.drawString(text, x + 1, y, 0);
		gfx.drawString(text, x, y - 1, 0);
		gfx.drawString(text, x, y + 1, 0);
		gfx.setColor(textColor);
		gfx.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
