import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {



























    /**
     * Each table starts with a big-endian 16-bit base offset. The word for a slot is big-endian at
     * base + 4 + 2 * slot; slot 3, for example, reads bytes base + 10 and base + 11.
     */
    private static int readTileWord(int table, int slot) {
        int i = slot << 1;
        int base = ((imageChunks[table][0] & 0xff) << 8) + (imageChunks[table][1] & 0xff);
        return ((imageChunks[table][base + 4 + i] & 0xff) << 8) + (imageChunks[table][base + 4 + i + 1] & 0xff);
    }

    /**
     * For colour type 2, the two shorts are width and height, and the product is the byte count of
     * the raw pixels. Any other type is followed by a single length short.
     */
    private static int readHeader() throws Exception {
        colorType = imageReader.readUnsignedByte();
        if (colorType == 2) {
            fadeLevel = imageReader.readUnsignedShort();
            frameCount = imageReader.readUnsignedShort();
            return fadeLevel * frameCount;
        }
        return imageReader.readUnsignedShort();
    }


    /**
     * When skipHeader is true, the data is not read from imageReader again. The bytes already held
     * in pixelData or carDataBuffer from the previous call are reused, with colorType still set
     * from that call.
     */
    private static Image loadImage(boolean skipHeader) throws Exception {
        if (!skipHeader) {
            colorType = imageReader.readUnsignedByte();
        }
        Image image = null;
        if (colorType == 2) {
            image = decodeImageSimple(skipHeader);
        }
        if (image == null) {
            // The high nibble of header byte 2 picks a palette in frameData; 0 or a value above
            // paletteCount means the image bytes are used unchanged.
            int header = imageHeaders[cameraX2][2] & 0xff;
            int paletteIndex = (header & 0xf0) >> 4;
            image = (paletteIndex > 0 && paletteIndex <= paletteCount)
                    ? loadImagePalette(skipHeader, frameData[paletteIndex - 1])
                    : loadImageRaw(skipHeader);
        }
        stats[1]++;
        return image;
    }

    /**
     * Builds a PNG from raw pixel bytes. The low nibble of the mode byte is passed to buildPng;
     * the high nibble, when in range, picks a palette that overrides the one given by the 16-bit
     * data index.
     */
    private static final Image decodeImageSimple(boolean skipHeader) throws Exception {
        int dataIndex = ((imageHeaders[cameraX2][0] & 0xff) << 8) + (imageHeaders[cameraX2][1] & 0xff);
        int mode = imageHeaders[cameraX2][2] & 0xff;

        if (!skipHeader) {
            fadeLevel = imageReader.readUnsignedShort();
            frameCount = imageReader.readUnsignedShort();
            pixelData = new byte[fadeLevel * frameCount];
            hasData = true;
            readBytes(imageReader, pixelData, 0, fadeLevel * frameCount);
        }
        byte[] palette = frameData[dataIndex];
        // The palette nibble is masked off so only the low nibble reaches buildPng.
        if ((mode & 0xf0) != 0) {
            int paletteIndex = (mode & 0xf0) >> 4;
            if (paletteIndex > 0 && paletteIndex <= paletteCount) {
                palette = frameData[paletteIndex - 1];
            }
            mode &= ~0xf0;
        }
        int pngLength = buildPng(Main.resourceData, pixelData, fadeLevel, frameCount, palette, mode, true);
        return createImageFromBytes(Main.resourceData, pngLength);
    }

    private static final Image loadImagePalette(boolean skipHeader, byte[] pngValues) throws Exception {
        if (!skipHeader) {
            dataLength = imageReader.readUnsignedShort();
            readBytes(imageReader, resourceData, 0, dataLength);
            hasData = true;
        }
        // Offset 0 is the 8-byte PNG signature, so the first chunk starts at offset 8.
        int i = chunkDataStart(0);
        // Chunks are walked by their length fields until the IEND chunk. A chunk list without IEND
        // would read past dataLength.
        while (!isIendChunk(i)) {
            i = writeChunk(skipHeader, i, pngValues);
        }
        return createImageFromBytes(resourceData, dataLength);
    }

    private static final Image loadImageRaw(boolean skipHeader) throws Exception {
        if (!skipHeader) {
            dataLength = imageReader.readUnsignedShort();
            readBytes(imageReader, resourceData, 0, dataLength);
            hasData = true;
            pixelData = null;
        } else if (pixelData != null) {
            // Offset 41 is where the palette chunk data of the buffered image is copied back. This
            // is only right when that chunk sits at the same place as in the image last read.
            System.arraycopy(pixelData, 0, resourceData, 41, pixelData.length);
        }
        return createImageFromBytes(resourceData, dataLength);
    }

    /**
     * Byte 3 of the sprite holds the frame time. When bit 7 is set, the low 7 bits are scaled by
     * 10, so 0x85 means 50 time units per frame. A rate of 0 always shows frame 0.
     */
    private static final void drawSprite(Graphics g, int spriteSet, byte[] sprite, int x, int y, int time) {
        int spritex = x + sprite[4];
        int spritey = y + sprite[5];
        int spritew = sprite[6] & 0xff;
        int spriteh = sprite[7] & 0xff;
        int anchor = sprite[2];
        int cellCount = sprite[8] & 0xff;
        if (cellCount == 0) {
            return;
        }
        byte rateByte = sprite[3];
        int rateValue = 0;
        if ((rateByte & 0x80) != 0) {
            rateValue = (rateByte & 0x7f) * 10;
        } else {
            rateValue = rateByte & 0x7f;
        }
        int frame = (rateValue > 0 ? (time / rateValue) % cellCount : 0);
        int transform = 0;
        int len = ((sprite[0] & 0xff) << 8) + (sprite[1] & 0xff);
        // A length other than 7 means there is a table of 4-byte cells after byte 9: frame,
        // transform, dx, dy. Only the low nibble of the transform byte is kept.
        if (len != 7) {
            int cellOffset = 9 + frame * 4;
            transform = (sprite[1 + cellOffset] & ~0xf0);
            spritex += sprite[2 + cellOffset];
            spritey += sprite[3 + cellOffset];
            frame = sprite[0 + cellOffset];
        }
        if (spritew == 0) {
            Image image = getFrameImage(spriteSet, frame);
            if (transform == 0) {
                g.drawImage(image, spritex, spritey, anchor);
            } else {
                drawImageRegion(g, image, spritex, spritey, transform);
            }
        } else {
            // The anchor bits are handled here by hand because tiles are drawn from the top-left
            // corner: 8 is right, 1 is horizontal centre, 32 is bottom, 2 is vertical centre.
            if ((anchor & 8) > 0) {
                spritex -= spritew;
            } else if ((anchor & 1) > 0) {
                spritex -= spritew / 2;
            }
            if ((anchor & 32) > 0) {
                spritey -= spriteh;
            } else if ((anchor & 2) > 0) {
                spritey -= spriteh / 2;
            }
            // Odd transforms rotate by 90 degrees, so width and height trade places.
            if (transform % 2 == 1) {
                int swap = spritew;
                spritew = spriteh;
                spriteh = swap;
            }
            Image image = getFrameImage(spriteSet, 0);
            if (image == null) {
                return;
            }
            drawImageTiles(g, spritex, spritey, spritew, spriteh, image, frame, transform);
        }
    }

    /**
     * With a cell table, the count is (len - 7) / 4; for len 23 that gives 4 cells. Without one,
     * the image is split into a grid of cellW by cellH. cellH must not be 0 when cellW is not.
     */
    private static final int computeFrameCount(byte[] data, Image image, int fallback) {
        int len = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
        if (len != 7) {
            return (len - 7) / 4;
        }
        int cellW = data[6] & 0xff;
        int cellH = data[7] & 0xff;
        if (cellW == 0) {
            return fallback;
        }
        return image.getWidth() / cellW * (image.getHeight() / cellH);
    }

    // Replaces the data of a PLTE chunk and recomputes its CRC; returns the offset of the next chunk.
    private static final int writeChunk(boolean skipHeader, int i, byte[] paletteData) {
        int length = readInt32(i);
        i += 4;
        int type = readInt32(i);
        i += 4;

        if (type == chunkPaletteTag) {
            if (!skipHeader) {
                pixelData = new byte[length + 4];
                System.arraycopy(resourceData, i, pixelData, 0, length + 4);
            }
            System.arraycopy(paletteData, 0, resourceData, i, length);
            i += length;
            // The CRC covers the 4-byte chunk type and the chunk data, which is why it starts
            // length + 4 bytes back and spans length + 4 bytes. It is written big-endian after the
            // data, as PNG requires.
            int crc = (int) crc32(resourceData, i - length - 4, length + 4);
            resourceData[i + 3] = (byte) crc;
            crc >>>= 8;
            resourceData[i + 2] = (byte) crc;
            crc >>>= 8;
            resourceData[i + 1] = (byte) crc;
            crc >>>= 8;
            resourceData[i] = (byte) crc;
        } else {
            i += length;
        }
        // Skips the 4-byte CRC that follows the chunk data, so the result is the offset of the
        // next chunk's length field.
        return i + 4;
    }

    /**
     * Packs up to four characters big-endian into an int, so "IEND" matches a chunk type read with
     * readInt32. Longer strings keep only their last four characters.
     */
    private static final int fourCC(String s) {
        int r = 0;
        for (int i = 0; i < s.length(); ++i) {
            r = (r << 8) | ((int) s.charAt(i));
        }
        return r;
    }

    /**
     * Reads the type field, which sits 4 bytes after the chunk's length field.
     */
    private static final boolean isIendChunk(int offset) {
        int type = readInt32(offset + 4);
        if (type == chunkEndId) {
            return true;
        }
        return false;
    }

    private static final int chunkDataStart(int start) {
        return start + 8;
    }

    /**
     * Reads a big-endian 32-bit value from carDataBuffer, as PNG chunk fields are stored.
     */
    private static final int readInt32(int p) {
        return 
            (resourceData[p + 3] & 0xFF) +
            ((resourceData[p + 2] & 0xFF) << 8) +
            ((resourceData[p + 1] & 0xFF) << 16) +
            ((resourceData[p] & 0xFF) << 24);
    }

    public static final void loadFonts() {
        loadFontData();

        // Create fonts for each font resource
        createFonts();
    }

    public static final Font createFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static final int drawString(int fontId, String message, int x, int y, int anchor) {
        return drawStringAt(fontId, graphics, message, x, y, anchor);
    }

    public static final int drawText(int fontId, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
        int i = getFontType(fontId);
        if (i == 1) {
            return drawChars(fontId, g, text, start, length, x, y, anchor);
        }
        return 0;
    }

    public static final int drawStringAt(int fontId, Graphics g, String text, int x, int y, int anchor) {
        return drawText(fontId, g, text, 0, text.length(), x, y, anchor);
    }

    public static final int charWidth(int fontId, char chr) {
        int i = getFontType(fontId);
        if (i == 1) {
            return glyphAdvance(fontData[fontId], chr);
        }
        return 0;
    }

    public static final int charAdvance(int fontId, char chr) {
        int i = getFontType(fontId);
        if (i == 1) {
            return glyphSpacing(fontData[fontId], chr);
        }
        return 0;
    }

    public static final int getFontLineHeight(int id) {
        int i = getFontType(id);
        if (i == 1) {
            return computeLineHeight(id);
        }
        return 0;
    }

    public static final int getFontBaseline(int id) {
        int i = getFontType(id);
        if (i == 1) {
            return computeFontHeight(id);
        }
        return 0;
    }

    private static final int drawChars(int fontId, Graphics g, Object o, int startIndex, int textLen, int x, int y, int anchor) {
        if (textLen == 0) {
            return 0;
        }
        byte[] font = fontData[fontId];
        boolean isString = o instanceof String;

        int baseY = y + font[3];
        int penX = x;
        int spacing = 0;
        // Font bytes used here: 3 is the top offset, 4 the descent, 6 the shadow gap, 7 the glyph
        // sprite, 8 the shadow flag, 9 the shadow sprite.
        byte spriteId = font[7]; byte shadowId = font[9]; boolean drawShadow = font[8] != 0; int imgH = computeFontHeight(fontId); int imgW = getImageWidth(spriteId); int shadowGap = font[6]; int textW = 0;
        if ((anchor & 8) > 0) {
            textW = measureText(fontId, o, startIndex, textLen);
            penX = x - textW;
        } else if ((anchor & 1) > 0) {
            textW = measureText(fontId, o, startIndex, textLen) / 2;
            penX = x - textW;
        }
        if((anchor & 32) > 0) {
            baseY -= imgH;
        } else if((anchor & 2)	> 0) {
            baseY -= imgH / 2;
        } else if ((anchor & 64) > 0) {
            baseY -= imgH - font[4];
        }
        
        int initialX = penX;
        for (int i = startIndex; i < startIndex + textLen; i++) {
            // spacing of the previous glyph is added before drawing this one
            int charX = penX + spacing;
            char c = isString ? ((String)o).charAt(i) : ((char[])o)[i];
            int idx = glyphIndex(fontId, c);

            spacing = glyphSpacing(font, c);

            // Glyph index -2 draws a red box the size of one glyph cell. Index -1, used for spaces
            // and characters outside '!'..255, draws nothing but still moves the pen.
            if (idx == -2) {
                g.setColor(0xFF0000);
                g.fillRect(charX, baseY, imgW, imgH);
            } else if (idx != -1) {
                drawFrameAt(g, spriteId, charX, baseY, idx);
                if (drawShadow) {
                    int sh = shadowIndex(fontId, c);
                    if (sh != -1) {
                        drawFrameAt(g, shadowId, charX, baseY + shadowGap, sh);
                    }
                }
            }
            penX = charX + glyphAdvance(font, c);
        }
        if (textLen == 0) {
            return 0;
        }
        return penX - initialX;
    }

    /**
     * The glyph table starts at byte 11 and has one entry per character from '!' to 255, which is
     * 223 entries. The shadow table follows at 234 and the width table at 457.
     */
    private static final int glyphIndex(int fontId, char c) {
        if (c < '!' || c > 255) {
            return -1;
        }
        return fontData[fontId][11 + c - '!'];
    }

    private static final int shadowIndex(int fontId, char c) {
        if (c < '!' || c > 255) {
            return -1;
        }
        return fontData[fontId][234 + c - '!'];
    }

    private static final int glyphAdvance(byte[] font, char c) {
        if (c >= '!' && c <= 255) {
            // When byte 10 is set, each glyph has its own width from the table, adjusted by byte
            // 1. Otherwise every glyph is as wide as one cell of the sprite.
            int spacing = (font[10] != 0) ? (font[457 + c - '!'] - font[1] + getImageWidth(font[7])) : getImageWidth(font[7]);
            return spacing;
        } else {
            return 0;
        }
    }

    private static final int glyphSpacing(byte[] font, char c) {
        if (c < '!' || c > 255) {
            // A space-like character uses byte 2 as its gap. When byte 2 is negative, the cell
            // width is used instead.
            int spacing = (font[2] < 0) ? getImageWidth(font[7]) : font[2];
            return spacing;
        } else {
            int spacing = font[1] - getImageWidth(font[7]);
            return spacing;
        }
    }

    /**
     * The spacing is added between glyphs only, never after the last one. This must match
     * drawChars so that right and centre anchors line up.
     */
    private static final int measureText(int fontId, Object o, int startIndex, int textLen) {
        byte[] font = fontData[fontId];
        if (textLen == 0) {
            return 0;
        }
        boolean isString = o instanceof String;
        String s = null;
        char[] chars = null;
        if (isString) {
            s = (String)o;
        } else {
            chars = (char[])o;
        }

        int width = 0;

        for (int i = textLen - 1; i >= 0; i--) {
            char c = s != null ? s.charAt(startIndex + i) : chars[startIndex + i];
            int adv = glyphAdvance(font, c);
            width += adv;
            if (i < textLen - 1) {
                int spacing = glyphSpacing(font, c);
                width += spacing;
            }
        }
        return width;
    }

    private static final int computeFontHeight(int fontId) {
        byte[] data = fontData[fontId];
        int h = getImageHeight(data[7]) + data[3] + data[4];
        return h;
    }

    private static final int computeLineHeight(int fontId) {
        byte[] data = fontData[fontId];
        int h = getImageHeight(data[7]) + data[3] + fontData[fontId][5];
        return h;
    }

    public static final int getFontType(int id) {
        return fontData[id][0];
    }

    private static final Font createFontFromStyle(int style) {
        int face = style & 0x60;    // FACE_MONOSPACE (0x20) | FACE_PROPORTIONAL (0x40)
        int faceStyle = style & 0x07;
        int size = style & 0x18;    // SIZE_MEDIUM (0x00) | SIZE_SMALL (0x08) | SIZE_LARGE (0x10)
        Font font = Font.getFont(face, faceStyle, size);
        return font;
    }

    private static final void loadFontData() {
        int offs, len;
        loadResource("/fnt");
        // Byte 3 of the resource holds the font count, and each font follows as a big-endian
        // 16-bit length and its bytes. The count must not exceed the 4 slots in fontData.
        int count = resourceData[3];
        offs = 3 + 1;
        for (int i = 0; i < count; i++) {
            len = resourceData[offs++] & 0xFF;
            len = (len << 8) | (resourceData[offs++] & 0xFF);
            fontData[i] = new byte[len];
            System.arraycopy(resourceData, offs, fontData[i], 0, len);
            offs += len;
        }
    }

    /**
     * Type 0 fonts are system fonts built from the style byte. Type 1 fonts are bitmap fonts drawn
     * by drawChars.
     */
    private static final void createFonts() {
        int i;
        for (i = 0; i < 4; i++) {
            int type = getFontType(i);
            if (type == 0) {
                fonts[i] = createFontFromStyle(fontData[i][1]);
            }
        }
    }

    public static final int getHeldDirection() {
        int key = 0;
        if (isKeyPressed(1)) {
            key = 1; // KEY_UP
        } else if (isKeyPressed(6)) {
            key = 4; // KEY_DOWN
        } else if (isKeyPressed(2)) {
            key = 8; // KEY_LEFT
        } else if (isKeyPressed(5)) {
            key = 2; // KEY_RIGHT
        }
        return key;
    }

    public static final int getPressedDirection() {
        int key = 0;
        if (isKeyPressed(1)) {
            key = 1; // KEY_UP
        } else if (isKeyPressed(6)) {
            key = 4; // KEY_DOWN
        } else if (isKeyPressed(2)) {
            key = 8; // KEY_LEFT
        } else if (isKeyPressed(5)) {
            key = 2; // KEY_RIGHT
        } else {
            return key;
        }
        return key;
    }

    public static final boolean isKeyHeld(int key) {
        if (key >= 0) {
            if ((heldKeys & (1l << key)) > 0)
                return true;
            return false;
        }
        if ((heldNegKeys & (1l << -key)) > 0)
            return true;
        return false;
    }

    public static final boolean isKeyPressed(int key) {
        if ((pressedKeys & (1l << key)) > 0)
            return true;
        return false;
    }

    public static final void clearPressed() {
        pressedKeys = 0l;
    }

    public static final void clearHeld() {
        heldKeys = 0l;
        heldNegKeys = 0l;
    }

    public static final int getPressTime() {
        return frameIndex;
    }

    public static final int getReleaseTime() {
        return frameTime;
    }

    /**
     * Returns the negated press time when the marked key has since been released, or when it was
     * pressed less than minmillis ago. That way callers can tell a finished or too-short press.
     */
    public static final long getTimeMarker(long marker, int minmillis) {
        int t = getTimer();
        int x = getPressTime();
        int y = getReleaseTime();
        if (marker == x) {
            x = (x < y || (t - x) < minmillis) ? -x : x;
        }
        return x;
    }

    /**
     * Releases that arrive in the same tick as their press are deferred to here. This keeps a
     * quick tap visible for at least one tick.
     */
    public static final void clearPending() {
        pressedKeys &= ~pendingReleases;
        pendingReleases = 0l;

        heldKeys &= ~lastTickTime;
        lastTickTime = 0l;
        heldNegKeys &= ~pendingNegHeld;
        pendingNegHeld = 0l;
    }

    public static void pressKey(int keyCode) {
        synchronized (lock) {
            // This records the tick of the press. releaseKey compares bonusCount with it to decide
            // whether the release must wait for clearPending.
            lastKeyTime = bonusCount;
            if (keyCode == 0) { // no key?
                return;
            }

            Main instance = Main.instance;
            frameIndex = getTimer();

            // Key codes from -63 to 63 map to one bit each. Negative codes go into a separate mask
            // by their absolute value; other codes are not tracked as held.
            if (keyCode >= 0 && keyCode <= 63) {
                heldKeys |= (1l << keyCode);
                lastTickTime &= ~(1l << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                heldNegKeys |= (1l << -keyCode);
                pendingNegHeld &= ~(1l << -keyCode);
            }
            
            if (handleKey(keyCode)) {
                return;
            }

            if (!instance.running && instance.handleCommand(keyCode)) {
                return;
            }
            // The game action is stored as a bit in pressedKeys, so actions must stay below 64.
            int gameAction = mapKeyToAction(keyCode);
            if (gameAction != 0) {// a game action
                pressedKeys |= (1l << gameAction);
                pendingReleases &= ~(1l << gameAction);
            }
            handleDigitKey(keyCode);

            if (processMenuKeys()) {
                return;
            }
            if (gameAction != 0) { // a game action
                if (handleKey2(gameAction)) {
                    return;
                }
            }
            handleKeyAction(48);
        }
    }

    public static void releaseKey(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) { // no key?
                return;
            }
            frameTime = getTimer();

            if (bonusCount > lastKeyTime) {
                if (keyCode >= 0 && keyCode <= 63) {
                    heldKeys &= ~(1l << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    heldNegKeys &= ~(1l << -keyCode);
                }
            } else {
                if (keyCode >= 0 && keyCode <= 63) {
                    lastTickTime |= (1l << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    pendingNegHeld |= (1l << -keyCode);
                }
            }
            int gameAction = mapKeyToAction(keyCode);
            if (gameAction != 0) {// a game action
                if (bonusCount > lastKeyTime) {
                    pressedKeys &= ~(1l << gameAction);
                } else {
                    pendingReleases |= (1l << gameAction);
                }
            }
        }
    }

    public static final int navigateIndex(int index, int count, boolean wrap) {
        switch (getHeldDirection()) {
        case 1:
            index--;
            if (index < 0) {
                index = wrap ? count - 1 : 0;
            }
            clearPressed();
            break;

        case 4:
            index++;
            if (index > count - 1) {
                index = wrap ? 0 : count - 1;
            }
            clearPressed();
            break;
        }
        return index;
    }

    private static final boolean processMenuKeys() {
        if (getMode() == 0) {
            return false;
        }
        int current = getSceneValue();

        int next = navigateIndex(getSceneValue(), getMode(), true);
        if (next != current) {
            setSceneValue(next);
            return true;
        }
        return false;
    }

    public static final int mapKeyToAction(int keyCode) {
        int gameAction = 0;

        if (keyCode == 0) {
            gameAction = Canvas.FIRE;
            return gameAction;
        }

        if (keyCode == -6) {
            gameAction = 0;
            return gameAction;
        }
        
        if (keyCode == -7) {
            gameAction = 0;
            return gameAction;
        }

        gameAction = ((Canvas)gameCanvas).getGameAction(keyCode);
        return gameAction;
    }

    private static final void handleDigitKey(int keyCode) {
        int newId;
        if (keyCode == 42) { // *
            newId = 0;
        } else if (keyCode == 35) { // #
            applyCheat(currentId);
            newId = -1;
        } else {
            if (keyCode < 48 || keyCode > 57) {
                return;
            }
            // Digits build a hex-style code one nibble at a time. '*' starts over at 0, and '#'
            // passes the code on and sets it back to -1.
            currentId <<= 4;
            newId = currentId | (keyCode - 48);
        }
        currentId = newId;
    }

    public static final void loadGame() {
        loadRecord("gamedata");
    }

    /**
     * Any missing store, empty store or failure while reading falls back to resetSettings. The
     * store is not closed on those paths.
     */
    public static final void loadRecord(String aString) {
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore(aString, false)) != null) {
                if (rs.getNumRecords() != 0) {
                    rs.getRecord(1, resourceData, 0);
                    readState(resourceData, 0);
                    rs.closeRecordStore();
                    return;
                }
            }
            resetSettings();
        } catch (Exception e) {
            resetSettings();
        }
    }

    public static final void saveGame() {
        saveRecord("gamedata");
    }

    /**
     * The state is always kept as record 1. It is added the first time and overwritten after that.
     * Errors are ignored, so a failed save leaves the previous record.
     */
    public static final void saveRecord(String aString) {

        try {
            int offset = 0,
            length = writeState(resourceData, offset);
            RecordStore store;
            if((store = RecordStore.openRecordStore(aString, true)).getNumRecords() == 0) {
                store.addRecord(resourceData, offset, length);
            } else {
                store.setRecord(1, resourceData, offset, length);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes little-endian, unlike the big-endian PNG fields. Returns the offset after the written
     * bytes.
     */
    public static final int writeShort(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) ((value >> 8) & 0xff);
        return offset;
    }

    public static final int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xff);
        value >>= 8;
        buffer[offset++] = (byte) (value & 0xff);
        value >>= 8;
        buffer[offset++] = (byte) (value & 0xff);
        buffer[offset++] = (byte) ((value >> 8) & 0xff);
        return offset;
    }

    public static final int getSpriteCell(int spriteNumber, int col, int row) {
        // The cell is found at frameWidths * col + row, so col steps through rows of the tile
        // grid.
        return mapTiles[spriteNumber][frameWidths[spriteNumber] * col + row];
    }

    public static final int getSpriteRows(int spriteNumber) {
        return mapTiles[spriteNumber].length / frameWidths[spriteNumber];
    }
}
