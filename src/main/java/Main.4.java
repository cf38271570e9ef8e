import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
	// lock used while waiting for the language choice



	// Layout: table count, then per table its column byte sizes, a 16-bit row count and the signed big-endian cells
	public static final void loadTileTables() {
		loadResource("");
		int pos = 3;
		{
			byte[] resourceData = Main.resourceData;
			pos++;
			byte tileSets;
			Main.mapTiles = new int[tileSets = resourceData[3]][];
			frameWidths = new int[tileSets];
		}
		for (int tableIndex = 0; tableIndex < frameWidths.length; tableIndex++) {
			byte tileCount;
			byte[] bytesPerCell = new byte[tileCount = Main.resourceData[pos++]];

			for (int col = 0; col < bytesPerCell.length; col++) {
				bytesPerCell[col] = Main.resourceData[pos++];
			}

			int rows;
			int[] cells = new int[(rows = (Main.resourceData[pos++] & 255) << 8 | Main.resourceData[pos++] & 255) * bytesPerCell.length];
			int cellIndex = 0;

			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < bytesPerCell.length; col++) {
					int value = 0;

					for (int byteIndex = 0; byteIndex < bytesPerCell[col]; byteIndex++) {
						int b = Main.resourceData[pos++];
						if (byteIndex > 0) {
							b &= 0xff;
						}

						value <<= 8;
						value |= b;
					}

					cells[cellIndex++] = value;
				}
			}

			Main.mapTiles[tableIndex] = cells;
			frameWidths[tableIndex] = tileCount;
		}

	}
	/* FIXED POINT MATH */

	public static final int fixedToInt(int val) {
		return val >> 12;
	}

	public static final int intToFixed(int val) {
		return val << 12;
	}

	public static final int fixedMul(int a, int b) {
		long va, vc;
		return (int) ((((va = (long) a) * (vc = (long) b))) >> 12);
	}

	public static final int fixedDiv(int a, int b) {
		long va, vc;
		return (int) ((((va = (long) a) << 12)) / ((vc = (long) b)));
	}

	public static final int fixedDivInt(int f, int i) {
		return intToFixed(f) / i;
	}

	public static final int fixedSqrt(int x) {
		// assuming x >= 0
		int guess = fixedDiv(x + 4096, 8192);
		for (int i = 0; i < 14; i++) {
			int newGuess = fixedDiv(guess + fixedDiv(x, guess), 8192);
			if (abs(guess - newGuess) < 2) {
				return newGuess;
			}
			guess = newGuess;
		}
		// result didn't converge in time
		return guess;
	}

	// binary search until an entry lies within 572 of the scaled offset
	public static final int findLineIndex(int offset) {
		if (lineOffsets == null) {
			lineOffsets = new int[]{};
		}

		int targetOffset = offset << 4;
		int lowerIndex = 0;
		int upperIndex = lineOffsets.length - 1;
		int currentIndex = (0 + upperIndex) / 2;

		for (int distance = abs(lineOffsets[currentIndex] - targetOffset); distance >= 572; distance = abs(lineOffsets[currentIndex] - targetOffset)) {
			if (lineOffsets[currentIndex] > targetOffset) {
				upperIndex = currentIndex - 1;
			} else {
				lowerIndex = currentIndex + 1;
			}
			currentIndex = (lowerIndex + upperIndex) / 2;
			if (lowerIndex >= upperIndex) {
				break;
			}
		}

		return currentIndex;
	}

	/* IMAGE LOADING -> GRAPHICS */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e1) {
			return null;
		}
	}

	public static final Image createImageFromBytes(byte[] bytes, int size) {
		return Image.createImage(bytes, 0, size);
	}

	public static final void drawImageRegion(Graphics g, Image img, int x, int y, int orientation) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), orientation, x, y, 20);
	}

	public static final void drawImageTiles(Graphics g, int x, int y, int w, int h, Image img, int tileIndex, int orientation) {
		int imageWidth;
		int columns = (imageWidth = img.getWidth()) / w;
		g.drawRegion(img, tileIndex % columns * w, tileIndex / columns * h, w, h, orientation, x, y, 20);
	}


	public static void runGameLoop() {
		try {
			while (!isThreadStale(13)) {
				long startTime = System.currentTimeMillis();
				incrementCounter();
				long endTime = System.currentTimeMillis();
				int elapsed = (int) (endTime - startTime);
				gameCanvas.update();
				int sleepTime = max(10, frameDelay - elapsed);
				try {
					Thread.sleep(sleepTime);
				} catch (Exception e) {
				}
			}
		} catch (Exception e1) {
		}
	}

	public static void pressFire() {
		startThread(13);
	}

	public static void pressSoftLeft() {
		clearThread(13);
	}

	public static void pressSelect() {
		clearThread(13);
	}

	public static void drawScreen(Graphics g, int width, int height) {
		if (!isRunning()) {
			refreshScene();
			tick();
			clearPending();
		}

		setClipRect(g, 0, 0, width, height);
		paintScene(g);
	}

	public static boolean handleKey(int key) {
		Main main = Main.instance;
		if (isRunning()) {
			if (key == -6) {
				pauseNow();
			}

			return true;
		} else if (main.active) {
			if (key == -6) {
				main.confirmLocale();
				return true;
			}

			return false;
		} else {
			if (key == -6) {
				if (trySoftKey(0)) {
					return true;
				}

				trySoftKey(5);
			} else if (key == -7) {
				if (trySoftKey(1)) {
					return true;
				}

				trySoftKey(3);
			} else {
				if (key != 0) {
					return false;
				}

				trySoftKey(3);
			}

			return true;
		}
	}

	public final void renderFrame(Graphics g, int width, int height) {
		drawLanguageMenu(g, width, height);
	}

	public final void loadLocaleAndWait() {
		countLanguages();
		title = detectLocale();
		if (title == null) {
			active = true;
			gameCanvas.update();
			synchronized (emptyString) {
				do {
					try {
						emptyString.wait();
					} catch (Exception e) {
					}

				} while (title == null);
			}
			active = false;
		}

	}

	public final void drawLanguageMenu(Graphics g, int width, int height) {
		setClipRect(g, 0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (active) {
			Font font = createFont();
			int menuItemHeight = min(font.getHeight() + 2, 320 / (languageCount == 0 ? 1 : languageCount));
			g.setFont(font);
			int textIndex = 0;
			int itemY = height / 2 - languageCount * menuItemHeight / 2;
			int optionIndex = 0;
			while (optionIndex < languageCount) {

				if (score == optionIndex) {
					g.setColor(0x444444);
					g.fillRect(0, itemY, width, menuItemHeight);
					g.setColor(0xFFFFFF);
				} else {
					g.setColor(0x444444);
				}

				int commaIndex = "English,Deutsch,Español,Français,Italiano".indexOf(44, textIndex);
				if (commaIndex == -1) {
					commaIndex = "English,Deutsch,Español,Français,Italiano".length();
				}

				int textLength = commaIndex - textIndex;
				g.drawSubstring("English,Deutsch,Español,Français,Italiano", textIndex, textLength, width / 2, itemY + 1, 17);
				itemY += menuItemHeight;
				textIndex = commaIndex + 1;
				optionIndex++;
			}

			g.setColor(0x444444);
			String selectText = splitField("Select,Wählen,Selecc.,Sélect.,Selez.", score, ',');
			g.drawString(selectText, 2, 318, 36);
		}
	}

	public final boolean handleCommand(int command) {
		int gameAction;
		if ((gameAction = mapKeyToAction(command)) == 6) {
			selectNextLanguage();
		} else if (gameAction == 1) {
			selectPrevLanguage();
		} else if (gameAction == 8 || gameAction == 5) {
			confirmLocale();
		} else {
			return false;
		}

		return true;
	}

	public final void confirmLocale() {
		title = splitField("", score, ',');
		synchronized (emptyString) {
			emptyString.notifyAll();
		}
	}


	private static String detectLocale() {
		String locale;
		if ((locale = System.getProperty("microedition.locale")) != null && !locale.equals("")) {
			// keep only the language part of "xx-YY" or "xx_YY"
			int separator = locale.indexOf('-');
			if (separator == -1) {
				separator = locale.indexOf('_');
			}

			if (separator != -1) {
				locale = locale.substring(0, separator);
			}

			if (!locale.equals("") && "".indexOf(locale) != -1) {
				if (locale.equals("")) {
					locale = "";
				}

				return locale;
			}
		}
		return null;
	}

	private void countLanguages() {
		this.languageCount = 1;
		String text = "";
		char delimiter = 44;
		int startIndex = 0;

		int index;
		for (; (index = text.indexOf(delimiter, startIndex)) != -1; startIndex = index + 1) {
			++this.languageCount;
			text = "";
			delimiter = 44;
		}

	}

	private final void selectNextLanguage() {
		++score;
		if (score >= languageCount) {
			score = 0;
		}
		gameCanvas.update();
	}

	private final void selectPrevLanguage() {
		--score;
		if (score < 0) {
			score = languageCount - 1;
		}
		gameCanvas.update();
	}
	
	public static final void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static final void restoreClip(Graphics g) {
		setClipRect(g, clipX, clipY, clipWidth, clipHeight);
	}

	public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static final void drawLineSegment(Graphics g, int x, int y, int x2, int y2) {
		g.drawLine(x, y, x2, y2);
	}

	public static final void addClipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}
	
	public static final void drawHLine(Graphics g, int x, int y, int x2) {
		g.drawLine(x, y, x2, y);
	}
	
	public static final void drawVLine(Graphics g, int x, int y, int y2) {
		g.drawLine(x, y, x, y2);
	}

	public static final Widget findSlot() {
		int found = getSpriteCell(0, getScene(), 4);
		if (found != 1) {
			return null;
		}
		return screens[getSpriteCell(0, getScene(), 8)];
	}

	public static final Widget createSlotAndLoad() {
		Widget slot;
		(slot = findSlot()).setLabel(pickRandomText());
		return slot;
	}

	public static final void registerSlot(Widget slot, int index, long panelPtr, int p2, int p3, int p4) {
		initSlot(slot, panelPtr, p2, p3, p4);
		screens[index] = slot;
	}

	private static final void initSlot(Widget slot, long panelPtr, int p2, int p3, int p4) {
		slot.initialize(panelPtr, p2, p3, p4);
	}

	private static final String pickRandomText() {
		int textIndex;
		if ((textIndex = getSpriteCell(0, getScene(), 9)) == 0) {
			return instance.getLabel();
		}
		return getName(66 + textIndex - 1);
	}

	public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int wrapMode, int startOffset, int style) {
		int totalHeight = fitLineWidths(width, height, text, wrapMode, startOffset);
		int currentLine = 0;
		int prevStyle = -1;
		int lineY = y;

		for (int lineIndex = 0; lineIndex < 20; lineIndex++) {
			short lineHeight;
			if ((lineHeight = lineWidths[lineIndex]) < 0) {
				return;
			}

			int lineMetrics = getFontBaseline(prevStyle = charWidthAt(prevStyle, text, currentLine, wrapMode, startOffset)) + 0;
			if (lineIndex == 0) {
				if ((style & 2) != 0) {
					lineY = lineY + height / 2 - totalHeight / 2 + lineMetrics / 2;
				} else if ((style & 32) != 0) {
					lineY = height - totalHeight + lineMetrics;
				}
			}

			drawTextLine(g, prevStyle, text, currentLine, lineHeight, x, lineY, style, false, width);
			lineY += lineMetrics;
			currentLine += lineHeight;
		}

	}

	public static final int measureLine(int font, int availableWidth, String text, int segmentStart) {
		int totalLength;
		if ((totalLength = text.length()) >= 1 && segmentStart < totalLength) {
			int lastSpaceIndex = -1;
			boolean shouldForceBreak = false;
			int lineStart = segmentStart;
			int currentWidth = 0;
			int spaceWidth = 0;

			while (!shouldForceBreak && currentWidth < availableWidth && lineStart < totalLength) {
				currentWidth += spaceWidth;
				char c = text.charAt(lineStart);
				spaceWidth = charAdvance(font, c);
				if (c == '{') {
					lineStart++;
					// skip markup up to the closing brace; a 't' inside moves to the next tab stop
					for (; c != '}' && lineStart < totalLength; lineStart++) {
						if ((c = text.charAt(lineStart)) == 't') {
							currentWidth = (currentWidth / 24 + 1) * 24;
						}
					}

					if (lineStart < totalLength) {
						currentWidth += spaceWidth;
						c = text.charAt(lineStart);
						spaceWidth = charAdvance(font, c);
						currentWidth += charWidth(font, c);
					}
				} else {
					currentWidth += charWidth(font, c);
				}

				if (c != ' ' && c != '\t') {
					if (c == '-' && currentWidth < availableWidth) {
						lastSpaceIndex = lineStart;
						lineStart++;
						continue;
					}
					if (c == '|') {
						shouldForceBreak = true;
						lineStart++;
						continue;
					}
					if (currentWidth < availableWidth) {
						lineStart++;
					}
					continue;
				}

				// spaces between digits and before ':', '?' or '!' are not break points
				if (lineStart < totalLength - 1) {
					char nextChar;
					if ((nextChar = text.charAt(lineStart + 1)) >= '0' && nextChar <= '9') {
						char prevChar;
						if (lineStart > 0 && ((prevChar = text.charAt(lineStart - 1)) < '0' || prevChar > '9')) {
							lastSpaceIndex = lineStart;
						}
					} else if (nextChar != ':' && nextChar != '?' && nextChar != '!') {
						lastSpaceIndex = lineStart;
					}
				} else {
					lastSpaceIndex = lineStart;
				}

				++lineStart;
			}

			if (!shouldForceBreak && lineStart < totalLength) {
				char c;
				if ((c = text.charAt(lineStart)) == ' ' || c == '\t') {
					for (; (c == ' ' || c == '\t') && lineStart < totalLength; c = text.charAt(lineStart), lineStart++) {
					}
					return lineStart - segmentStart;
				}
				if (lastSpaceIndex > -1) {
					lineStart = lastSpaceIndex + 1;
				}
			}

			return lineStart - segmentStart;
		} else {
			return 0;
		}
	}

	public static final void drawSpans(Graphics g, int x, int y, String text, int start, short[] lengths, int first, int count, int defWidth, int altWidth, int style) {
		int lineY = y;
		int font = -1;

		for (int lineIndex = 0; lineIndex < count; lineIndex++) {
			short length = lengths[first + lineIndex];
			font = charWidthAt(font, text, start, defWidth, altWidth);
			drawTextLine(g, font, text, start, length, x, lineY, style, false, clipX(currentClip()));
			lineY += getFontBaseline(font) + 0;
			start += length;
		}

	}

	public static final int charWidthAt(int font, String text, int start, int defWidth, int altWidth) {
		if (font < 0) {
			if (text.length() - start > 2) {
				char c1 = text.charAt(start + 1);
				char c2 = text.charAt(start + 2);

				// look back to the start of the paragraph for a "{h}" marker
				for (int i2 = start; i2 >= 0; i2--) {
					char c0;
					if ((c0 = text.charAt(i2)) == '{' && c1 == 'h' && c2 == '}') {
						return defWidth;
					}

					if (c0 == '|') {
						return altWidth;
					}

					c2 = c1;
					c1 = c0;
				}
			}

			return altWidth;
		} else if (start > 0 && text.charAt(start - 1) != '|') {
			return font;
		} else {
			return text.length() - start > 2 && text.charAt(start) == '{' && text.charAt(start + 1) == 'h' && text.charAt(start + 2) == '}' ? defWidth : altWidth;
		}
	}

	private static final int fitLineWidths(int width, int height, String text, int defWidth, int altWidth) {
		int totalHeight = 0;
		int lineStart = 0;
		int lineIndex = 0;
		int font = -1;

		while (lineIndex < 20 && lineStart < text.length() && totalHeight < height) {
			font = charWidthAt(font, text, lineStart, defWidth, altWidth);
			int fontHeight = getFontBaseline(font) + 0;
			lineWidths[lineIndex] = (short) measureLine(font, width, text, lineStart);
			totalHeight += fontHeight;
			lineStart += lineWidths[lineIndex];
			++lineIndex;
		}

		while (lineIndex < 20) {
			lineWidths[lineIndex] = -1;
			++lineIndex;
		}

		return totalHeight;
	}

	private static final void drawTextLine(Graphics g, int fontSize, String text, int startIdx, int length, int x, int lineY, int style, boolean underline, int pageHeight) {
		char lastChar;
		for (; length > 0 && ((lastChar = text.charAt(startIdx + length - 1)) == ' ' || lastChar == '\t' || lastChar == '|'); --length) {
		}

		int renderEnd = startIdx + length;
		int markerIndex;
		if ((markerIndex = text.indexOf("", startIdx)) >= startIdx && markerIndex < renderEnd) {
			style |= 1;
			style &= -9;
		} else if ((markerIndex = text.indexOf("", startIdx)) >= startIdx && markerIndex < renderEnd) {
			style &= -2;
			style &= -9;
		}

		if ((markerIndex = text.indexOf("", startIdx)) >= startIdx && markerIndex < renderEnd) {
			renderEnd = markerIndex + "".length();
		}

		if ((style & 1) != 0) {
			x += pageHeight / 2;
		} else if ((style & 8) != 0) {
			x += pageHeight;
		}

		int segmentStart;
		int braceIndex;
		for (segmentStart = startIdx; (braceIndex = text.indexOf(123, segmentStart)) >= 0 && braceIndex < renderEnd; segmentStart++) {
			x += drawText(fontSize, g, text, segmentStart, braceIndex - segmentStart, x, lineY, style);
			if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= renderEnd) {
				segmentStart = renderEnd;
				break;
			}

			if (text.charAt(segmentStart - 1) == 't') {
				x = (x / 24 + 1) * 24;
			}
		}

		drawText(fontSize, g, text, segmentStart, renderEnd - segmentStart, x, lineY, style);
		if (renderEnd < startIdx + length) {
			drawTextLine(g, fontSize, text, renderEnd, startIdx + length - renderEnd, 0, lineY, 24, underline, pageHeight);
		}

	}

	public static Widget createScreenOption() {
		return new OptionSlot();
	}
	
	public static Widget createFlagOption() {
		OptionSlot option;
		(option = new OptionSlot()).requiresSceneFlag = true;
		return option;
	}

	public static Widget createPlainSprite() {
		return new SpriteSlot();
	}

	public static final int buildPng(byte[] scratch, byte[] pixels, int width, int height,
	                                 byte[] palette, int paletteOffset, boolean hasText) {
		int off = 0;
		off = writeBytes(scratch, 0, emptyBytes, 0, emptyBytes.length);

		writeIntBigEndian(headerChunk, 4, width);
		writeIntBigEndian(headerChunk, 8, height);
		off = writeChunk(scratch, off, headerChunk);

		for (int i = 0; i < palette.length; i++) {
			pixelBuffer[i + 4] = palette[i];
		}
		off = writeChunkData(scratch, off, pixelBuffer, palette.length);

		if (hasText) {
			off = writeChunk(scratch, off, dataBuffer2);
		}

		off = writeImageData(scratch, off, pixels, width, height, paletteOffset);
		return writeChunk(scratch, off, iendChunkTag);
	}

	private static int writeChunk(byte[] data, int off, byte[] src) {
		return writeChunkData(data, off, src, src.length - 4);
	}

	private static int writeChunkData(byte[] data, int off, byte[] src, int dataLen) {
		off = writeIntBigEndian(data, off, dataLen);
		off = writeBytes(data, off, src, 0, dataLen + 4);
		off = writeCrc(data, off, src, 0, dataLen + 4);
		return off;
	}
}
