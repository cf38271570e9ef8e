import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static final void updateNodes() {
        abortFlag = false;
        Enemy current = currentUnit;

        while(current != null) {
            current.update();
            if(abortFlag) break;
            current = current.next();
        }
    }

    public static final void tickNodes() {
        while(currentUnit != null) {
            currentUnit.release();
        }
    }

    public static final void insertNode(Enemy node) {
        registerNode(node);
        linkNode(node, null, currentUnit);
        node.onAdd();
    }

    public static final void removeNode(Enemy node) {
        unregisterNode(node);
        unlinkNode(node);
        node.onRemove();
    }

    // Inserts the node into the list kept sorted by sortKey, starting the search from prev/next.
    public static final void linkNode(Enemy node, Enemy prev, Enemy next) {
        int key = node.getCategory();

        while(next != null && next.getCategory() < key) {
            prev = next;
            next = next.next();
        }
        while(prev != null && prev.getCategory() > key) {
            next = prev;
            prev = prev.prev();
        }

        Enemy.link(prev, node);
        Enemy.link(node, next);
        if(prev == null) {
            currentUnit = node;
        }
    }

    public static final void unlinkNode(Enemy node) {
        if(node == currentUnit) {
            currentUnit = node.next();
        }
        Enemy.link(node.prev(), node.next());
    }

    // Negative cell values are node slots: -1 is slot 0, -2 is slot 1 and so on.
    public static final Enemy nodeAt(byte slot) {
        return nodeSlots[-(slot + 1)];
    }

    public static final void registerNode(Enemy node) {
        trimNodes();
        allocateSlot(node);
        bonusPoints++;
        placeNode(node);
    }

    public static final void unregisterNode(Enemy node) {
        clearNodeCell(node, node.tileX(), node.tileY());
        freeSlot(node);
        bonusPoints--;
    }

    public static final void moveNode(Enemy node, long pos) {
        int newX = toTile(high(pos));
        int oldX = node.tileX();
        int newY = toTile(low(pos));
        int oldY = node.tileY();
        if(oldX != newX || oldY != newY) {
            clearNodeCell(node, newX, newY);
            placeNode(node);
        }
    }

    private static final void trimNodes() {
        if(bonusPoints < 128) {
            return;
        }
        Enemy node = currentUnit;

        while(node != null) {
            if(node.canCapture()) {
                node.release();
                return;
            }
            node = node.next();
        }
    }

    private static final void placeNode(Enemy node) {
        int x = node.tileX();
        int y = node.tileY();
        node.cellValue = readCell(x, y);
        writeCell(x, y, node.slot);
    }

    private static final void clearNodeCell(Enemy node, int x, int y) {
        Enemy current = getNodeAt(x, y);
        Enemy prev = null;

        while(current != node) {
            prev = current;
            current = current.nextInCell();
        }

        if(prev == null) {
            writeCell(x, y, node.cellValue);
        } else {
            prev.cellValue = node.cellValue;
        }

        node.cellValue = 0;
    }

    public static final int tileCenter(int i) {
        return i * 49152 + 24576;
    }

    public static final long packTile(int x, int y) {
        return pack(tileCenter(x), tileCenter(y));
    }

    public static final int toTile(int i) {
        if(i < 0) {
            return (i - 49152) / 49152;
        }
        return i / 49152;
    }

    public static final boolean isOnMap(long pos) {
        return inBounds(toTile(high(pos)), toTile(low(pos)));
    }

    public static final boolean inBounds(int x, int y) {
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight2) {
            return true;
        }
        return false;
    }

    public static final void setCellType(int x, int y, byte value) {
        Enemy node = getNodeAt(x, y);
        if(node == null) {
            cellGrid[y * mapWidth + x] = value;
        } else {
            byte link;
            // the underlying cell value is kept by the last node stacked on the cell
            while((link = node.cellValue) < 0) {
                node = nodeAt(link);
            }
            node.cellValue = value;
        }
        markCellDirty(x, y);
    }

    public static final Enemy getNodeAt(int x, int y) {
        if(!inBounds(x, y)) {
            return null;
        }
        byte value = cellGrid[y * mapWidth + x];
        if(value >= 0) {
            return null;
        }
        return nodeAt(value);
    }

    public static final byte getCellType(int x, int y) {
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight2) {
            byte value = cellGrid[y * mapWidth + x];
            if(value < 0) {
                return nodeAt(value).cellType();
            }
            return value;
        }
        return 0;
    }

    public static final byte cellTypeAt(int x, int y) {
        byte value = cellGrid[y * mapWidth + x];
        if(value < 0) {
            return nodeAt(value).cellType();
        }
        return value;
    }

    private static final byte readCell(int x, int y) {
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight2) {
            return cellGrid[y * mapWidth + x];
        }
        return 0;
    }

    private static final void writeCell(int x, int y, byte value) {
        cellGrid[y * mapWidth + x] = value;
    }

    private static final void allocateSlot(Enemy node) {
        while(nodeSlots[nextSlot] != null) {
            nextSlot++;
            if(nextSlot == 127) {
                nextSlot = 0;
            }
        }
        nodeSlots[nextSlot] = node;
        node.slot = (byte)(-(nextSlot + 1));
    }

    private static final void freeSlot(Enemy node) {
        nodeSlots[-(node.slot + 1)] = null;
    }

    public static final void ensureBackBuffer() {
        if(backBuffer == null) {
            backBuffer = Image.createImage(288, 320);
            backGraphics = backBuffer.getGraphics();
        }
    }

    public static final Graphics getBackGraphics() {
        return backGraphics;
    }

    public static final void markAllDirty() {
        fullRedraw = true;
        requestRedraw();
    }

    public static final void markCellDirty(int x, int y) {
        if(outsideBuffer(x, y)) {
            return;
        }
        dirtyCells[y % 10 * 9 + x % 9] = true;
        requestRedraw();
    }

    public static final void requestRedraw() {
        bufferDirty = true;
    }

    // The back buffer wraps around in both directions, so the view is drawn in up to four pieces.
    public static final void drawMap() {
        Graphics screen = graphics;
        long camera;
        int left = fromFixed((int)((camera = getCursor()) >> 32)) - 118;
        int top = fromFixed((int)(camera & 0xffffffffL)) - 135;
        if(bufferDirty) {
            redrawBuffer(left, top);
        }
        int offsetX = left % 288;
        int offsetY = top % 320;
        int splitX = 288 - offsetX;
        int splitY = 320 - offsetY;
        drawSprite(563065933005071L);
        int width = 236 < splitX ? 236 : splitX;
        int height = 271 < splitY ? 271 : splitY;
        setClipRect(screen, 0, 0, width, height);
        screen.drawImage(backBuffer, -offsetX, -offsetY, 20);
        if(splitY < 271) {
            setClipRect(screen, 0, splitY, width, 271 - splitY);
            screen.drawImage(backBuffer, -offsetX, splitY, 20);
        }
        if(splitX < 236) {
            setClipRect(screen, splitX, 0, 236 - splitX, height);
            screen.drawImage(backBuffer, splitX, -offsetY, 20);
        }
        if(splitX < 236 && splitY < 271) {
            setClipRect(screen, splitX, splitY, 236 - splitX, 271 - splitY);
            screen.drawImage(backBuffer, splitX, splitY, 20);
        }
        popTransform();
    }

    private static final boolean needsRedraw(int x, int y) {
        if(fullRedraw) {
            return true;
        }
        if(y >= bufferTileY && x >= bufferTileX && y < bufferTileY + 10 && x < bufferTileX + 9) {
            return dirtyCells[y % 10 * 9 + x % 9];
        }
        return true;
    }

    public static final boolean outsideBuffer(int x, int y) {
        if(y >= bufferTileY && x >= bufferTileX && y < bufferTileY + 10 && x < bufferTileX + 9) {
            return false;
        }
        return true;
    }

    private static final void redrawBuffer(int left, int top) {
        bufferDirty = false;
        setClipRect(backGraphics, 0, 0, 288, 320);
        int firstCol = left / 32;
        int firstRow = top / 32;
        int maxCol = mapWidth - 1;
        int viewCol = firstCol + 9 - 1;
        int lastCol = maxCol < viewCol ? maxCol : viewCol;
        int maxRow = mapHeight2 - 1;
        int viewRow = firstRow + 10 - 1;
        int lastRow = maxRow < viewRow ? maxRow : viewRow;
        for(int row = firstRow; row <= lastRow; row++) {
            int drawY = row * 32 % 320;
            int rowBase = row % 10 * 9;
            for(int col = firstCol; col <= lastCol; col++) {
                if(needsRedraw(col, row)) {
                    int drawX = col * 32 % 288;
                    cellAnimated = false;
                    drawTile(backGraphics, col, row, drawX, drawY);
                    // animated cells stay dirty so they are drawn again next time
                    dirtyCells[rowBase + col % 9] = cellAnimated;
                    if(cellAnimated) {
                        bufferDirty = true;
                    }
                }
            }
        }
        setClipRect(backGraphics, 0, 0, 288, 320);
        bufferTileX = firstCol;
        bufferTileY = firstRow;
        fullRedraw = false;
    }

    public final Widget getPrimaryView() {
        return createPlainSprite();
    }

    public final Widget getSecondaryView() {
        return createScreenOption();
    }

    public final Widget getTertiaryView() {
        return createFlagOption();
    }

    // Screen ids are scene ids; the scene shown before is kept as the one to return to.
    public static final void showScreen(int screen) {
        changeScene(screen, false);
    }

    public static void pressKeyFour() {
        showScreen(4);
    }

    public static void pressKeyTwo() {
        showScreen(2);
    }

    public final void handleKeyPress() {
        if(canContinue()) {
            pressKeyFour();
        } else {
            pressKeyTwo();
        }
    }

    public static void pressKeyZero() {
        showScreen(0);
    }

    public static void requestRestart() {
        stopCurrentTrack();
    }

    public static final void stopCurrentTrack() {
        stopTrack();
    }

    public static void resetScene() {
        clearEffects();
        resetMotion();
        player.resetState(player.heading >> 2);
        stopAllPieces();
        clearReports();
        layoutReports();
        Enemy node = currentUnit;

        while(node != null) {
            node.setPosition(node.tileX(), node.tileY());
            node = node.next();
        }
    }

    // Effects are the only nodes that may be dropped (canCapture).
    private static final void clearEffects() {
        Enemy node = currentUnit;

        while(node != null) {
            Enemy next = node.next();
            if(node.canCapture()) {
                node.release();
            }
            node = next;
        }
    }

    public static final String formatNumber(int value) {
        int original = value;
        if(value == offsetX) {
            return cachedTimeText;
        }

        setBuilderText("");
        StringBuffer sb = textBuffer;
        String separator = getName(215);
        if(separator == null || separator.length() == 0) {
            separator = " ";
        }

        int group = 0;
        sb.append('$');

        while(true) {
            int digit = value % 10;
            value /= 10;
            sb.insert(1, (char)(48 + digit));
            if(value == 0) {
                offsetX = original;
                cachedTimeText = sb.toString();
                return cachedTimeText;
            }
            if(group++ % 3 == 2) {
                sb.insert(1, separator);
            }
        }
    }

    public static final String formatCount(int count) {
        if(count == cachedCount) {
            return cachedCountText;
        }

        setBuilderText(getName(154));
        StringBuffer sb = textBuffer;
        replacePlaceholder(sb, 0, String.valueOf(count));

        cachedCount = count;
        cachedCountText = sb.toString();
        return cachedCountText;
    }

    public static final int getSeconds(int ms) {
        return (ms / 1000) % 60;
    }

    public static final int getMinutes(int ms) {
        return (ms / 60 / 1000) % 60;
    }

    public static final String formatClock(int time) {
        if(time == cachedClockKey) {
            return cachedClockText;
        }

        setBuilderText("");
        StringBuffer sb = textBuffer;
        sb.append(getMinutes(time));
        sb.append(getName(211));
        int seconds = getSeconds(time);
        if(seconds < 10) {
            sb.append(0);
        }
        sb.append(seconds);

        cachedClockKey = time;
        cachedClockText = sb.toString();
        return cachedClockText;
    }

    public static final void setBuilderText(String text) {
        textBuffer.setLength(0);
        textBuffer.append(text);
    }

    private static final void expireMessage() {
        if(pendingMessage != null && messageTime + 1500 < clock.now) {
            pendingMessage = null;
        }
    }

    public static final void showMessage(String text) {
        pendingMessage = text;
        messageTime = clock.now;
    }

    public static final int tileDistance(long pos) {
        int dx = high(pos);
        int dy = low(pos);
        return fixedMul(dx, dx) + fixedMul(dy, dy);
    }

    public static void initGame() {
        cursorMarginX = intToFixed(236) / 2;
        cursorMarginY = intToFixed(271) / 2;
        System.gc();
        bulletCount = randomMod(Integer.MAX_VALUE);
        player = new VehicleAgent(instance, 0, 0, -1, -1);
        initLanes();
        initReports();
        ensureBackBuffer();
    }

    public static void syncClock() {
        clock.sync();
    }

    public static void updateFrame() {
        frameNow++;
        waitForTick();
        updateNodes();
        advanceTurn();
    }

    public static void updatePlaying() {
        frameNow++;
        clock.update();
        waitForTick();
        if(lastTick == 0) {
            lastTick = clock.now;
            baseTick = lastTick;
        }
        updateNodes();
        resolveOverlaps();
        selectNearby();
        if(agentsPlaced && isKeyHeld(42)) {
            if(performInteraction()) {
                return;
            }
        }
        if(getScene() == 46) {
            advanceTurn();
        }
        countActiveLanes();
        expireMessage();
    }

    public static void updateGameOver() {
        frameNow++;
        clock.update();
        waitForTick();
        updateNodes();
        resolveOverlaps();
        advanceTurn();
        if(elapsedTime() > 1500) {
            if(active2) {
                if(difficulty == 1) {
                    handleKeyAction(56);
                } else {
                    handleKeyAction(57);
                }
            } else {
                handleKeyAction(51);
            }
        }
        expireMessage();
    }

    private static final void waitForTick() {
        do {
            bulletCount = randomMod(Integer.MAX_VALUE);
        } while(bulletCount < 1073741823);
        randomShift = clock.now;
    }

    public static void startClock() {
        clock.start();
    }

    public static void stopClock() {
        clock.stop();
    }

    public static final int angleForIndex(int i) {
        if(i == 0) return 90;
        if(i == 1) return 0;
        if(i == 2) return 270;
        return 180;
    }

    public static final long packTilePos(int x, int y) {
        return pack(24576 + 49152 * x, 24576 + 49152 * y);
    }

    public static final void spawnSprite(VehicleAgent v, int x, int y, int angle, int dx, int dy) {
        long pos = packTilePos(x, y);
        if(dy != 0 || dx != 0) {
            pos = addLong(pos, pack(fixedMul(49152, fixedDivInt(dx, 100)), fixedMul(49152, fixedDivInt(dy, 100))));
        }
        v.setPosition(pos);
        v.setCell(x, y, angle);
        v.resetState(angleForIndex(angle));
    }

    public static final void trySpawn(int x, int y, int angle, int dy, int dx) {
        if(!spawned) {
            spawnSprite(player, x, y, angle, dx, dy);
            spawned = true;
            advanceTurn();
        }
    }

    public static final int nextRandom(int n) {
        return (bulletCount >> randomShift++ % 26) % n;
    }

    public static boolean isInitialized() {
        return isFinished;
    }

    public static final int readSpriteHeader(int i) {
        int size = ((resourceData[i++] << 8) & 0xff00) | (resourceData[i++] & 255);
        scriptData = new byte[size];
        int entryCount = resourceData[i++];
        colorsA = new int[entryCount];
        int dataStart = i;

        for(int j = 0; j < entryCount; j++) {
            int id = resourceData[i++];
            colorsA[id] = i - 1 - dataStart;

            int frameCount = resourceData[i++];
            if(frameCount > maxSprite) {
                maxSprite = frameCount;
            }

            for(int f = 0; f < frameCount; f++) {
                i += 3;
                int layer = resourceData[i++];
                i += layer;
            }
        }

        colorsB = new int[maxSprite];
        System.arraycopy(resourceData, dataStart, scriptData, 0, size - 1);

        return i;
    }

    private static final void selectSprite(int sprite) {
        if(cachedSprite != sprite) {
            int i = colorsA[sprite];
            int frameCount = scriptData[i + 1];
            i += 2;

            for(int f = 0; f < frameCount; f++) {
                int id = scriptData[i];
                colorsB[id] = i;
                i += 3;
                int layer = scriptData[i++];
                i += layer;
            }

            cachedSprite = sprite;
        }
    }

    public static final int getSpriteWidth(int sprite, int frame) {
        selectSprite(sprite);
        return scriptData[colorsB[frame] + 1];
    }

    public static final int getSpriteHeight(int sprite, int frame) {
        selectSprite(sprite);
        return scriptData[colorsB[frame] + 2];
    }

    public static final int getSpriteOriginX(int sprite, int frame) {
        selectSprite(sprite);
        return scriptData[colorsB[frame] + 3];
    }

    public static final int getSpriteDelta(int sprite, int frame, int index) {
        selectSprite(sprite);
        return scriptData[colorsB[frame] + 4 + index];
    }

    public static final void loadLevel(boolean resetView) {
        boolean loadedBefore = false;
        if(!initialized) {
            loadResourceEntry("/levels", 0, false);
            int i = 0;
            mapWidth = resourceData[i++];
            mapHeight2 = resourceData[i++];
            i = readObjectLayer(readTileLayer(i));
            int size = ((resourceData[i++] << 8) & 0xff00) | (resourceData[i++] & 255);
            glyphData = new byte[size];
            int levelCount = resourceData[i++];
            levelOffsets = new int[levelCount];
            int dataStart = i;

            for(int j = 0; j < levelCount; j++) {
                int id = resourceData[i++];
                levelOffsets[id] = i - 1 - dataStart;

                int pointCount = resourceData[i++];
                i += pointCount * 3;
                if(pointCount > goldCount) {
                    goldCount = pointCount;
                }
            }

            System.arraycopy(resourceData, dataStart, glyphData, 0, size);
            enemies = new Enemy[goldCount];
            readSpriteHeader(i);
            initialized = true;
        } else {
            loadedBefore = true;
        }

        resetLevelState(loadedBefore);
        if(resetView) {
            trySpawn(getLevelTileA(12, 0), getLevelTileB(12, 0), getLevelTileC(12, 0), 0, 0);
            player.loadStats();
        }
        markAllDirty();
        System.gc();
    }

    public static final int getLevelWidth(int i) {
        return glyphData[levelOffsets[i] + 1];
    }

    public static final int getLevelTileA(int i, int j) {
        return glyphData[levelOffsets[i] + 2 + j * 3 + 0];
    }

    public static final int getLevelTileB(int i, int j) {
        return glyphData[levelOffsets[i] + 2 + j * 3 + 1];
    }

    public static final int getLevelTileC(int i, int j) {
        return glyphData[levelOffsets[i] + 2 + j * 3 + 2];
    }

    private static final void resetLevelState(boolean reset) {
        if(reset) {
            for(int i = mapWidth * mapHeight2 - 1; i >= 0; i--) {
                palette[i] = (byte)(palette[i] & 0x7f);
            }
        }
        clearReports();
        tickNodes();
        spawned = false;
    }

    public static final int getCellFlags(int x, int y) {
        return getCellType(x, y) & 0x3f;
    }

    public static final byte getTileFlag(int x, int y) {
        return palette[x + y * mapWidth];
    }

    public static final void revealTile(int x, int y, long pos) {
        int index = x + y * mapWidth;
        byte tile = palette[index];
        if(tile == 2) {
            markCellDirty(x, y);
        }

        // the top bit marks the tile as revealed
        palette[index] |= 128;
        if(tile == 8) {
            revealNeighbors(x, y);
        }

        int itemKind;
        switch(tile) {
            case 13:
            case 17:
                itemKind = 18;
                break;
            case 14:
                itemKind = 14;
                break;
            case 15:
            case 16:
            case 18:
                itemKind = 0;
                break;
            case 19:
                Enemy.sendFrom(instance, 16, packTile(x, y), pos);
                return;
            default:
                itemKind = 13;
                break;
        }

        if(itemKind != 0) {
            Enemy.spawnEffect(instance, itemKind, packTile(x, y));
        }
    }

    private static final void revealNeighbors(int x, int y) {
        revealNeighbor(x, y - 1);
        revealNeighbor(x, y + 1);
        revealNeighbor(x - 1, y);
        revealNeighbor(x + 1, y);
    }

    private static final void revealNeighbor(int x, int y) {
        int index = x + y * mapWidth;
        byte tile = palette[index];
        if(tile == 1 || (tile >= 20 && tile <= 41)) {
            palette[index] |= 128;
            revealNeighbors(x, y);
            Enemy.spawnEffect(instance, 17, packTile(x, y));
        }
    }

    public static final int toPixel(int i) {
        return i * 49152;
    }

    // World units to pixels: a 32-pixel tile is 49152 units.
    public static final int fromFixed(int i) {
        return i / 1536;
    }
}
