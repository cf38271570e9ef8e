import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Light;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static final boolean collide(VehicleAgent first, VehicleAgent second) {
        // High and low halves of the packed position hold the two axes; both distances must be
        // within 82000 before either side gets an attack attempt.
        int abs = abs(high(first.basePosition) - high(second.basePosition));
        int abs2 = abs(low(first.basePosition) - low(second.basePosition));
        // The second attempt runs only when the first one fails, thanks to short-circuit
        // evaluation.
        if ((abs <= 82000 && abs2 <= 82000) && (first.attemptAttack(second) || second.attemptAttack(first))) {
            return true;
        }
        return false;
    }

    public static boolean isSoundSupported() {
        return true;
    }

    public static void toggleSound() {
        setVolume(getVolume() == 0 ? 3 : 0);
        saveGame();
    }

    public static void toggleGameOver() {
        gameOver = !gameOver;
        VehicleAgent.sharedEvade = false;
    }

    public static void changeVolume() {
        int direction;
        // Only acts when a left or right key was pressed while the selected item's label matches
        // text 37.
        if ((direction = axisDelta(getPressedDirection())) != 0 && getTextAt(getSceneValue()).equals(getName(37))) {
            int volume;
            // Volume runs from 0 to 4 and wraps in both directions.
            if ((volume = getVolume() + direction) >= 5) {
                volume = 0;
            }
            if (volume < 0) {
                volume = 4;
            }
            setVolume(volume);
            applyVolume();
            saveGame();
        }
    }

    // Sets the playing track to the volume (0 to 4 in quarters, as createPlayer does) and starts or
    // stops it to match.
    private static final void applyVolume() {
        try {
            if (currentPlayer != null) {
                Control control = ((Controllable) currentPlayer).getControl("VolumeControl");
                if (control != null) {
                    ((VolumeControl) control).setLevel(getVolume() * 100 / 4);
                }
            }
        } catch (Exception e) {}
        refreshTrack();
    }

    public static void resetLoadAttempts() {
        loadAttempts = 0;
    }

    public final void onStartGame() {
        startGame();
    }

    public static void startGame() {
        inGame = true;
        resetForNewGame();
        finishStep(true);
    }

    public final void onContinueGame() {
        continueGame();
    }

    public static void continueGame() {
        inGame = true;
        finishStep(true);
    }

    public final void onReloadLevel() {
        reloadLevel();
    }

    public static void reloadLevel() {
        isNewGame = true;
        refreshScreen();
        finishStep(true);
    }

    public final void onRestartLevel() {
        restartLevel();
    }

    public static void restartLevel() {
        initLevel();
        refreshScreen();
        finishStep(true);
    }

    public final void onRestartMission() {
        restartMission();
    }

    public final void restartMission() {
        resetRound();
        refreshScreen();
        finishStep(true);
    }

    public final void onResetGame() {
        resetGame();
    }

    public static void resetGame() {
        resetProgress();
        resetFlags();
        refreshScreen();
        finishStep(true);
    }

    // Keeps loading until the requested resources are in and at least 500 ms have passed.
    public static void loadAllResources() {
        boolean loading = true;
        // Bit 1 is always requested; unless bit 0x20 is requested, every resource already loaded
        // in bits 2 to 0x10 and 6 to 25 is requested again and recorded as loaded.
        listScrollTop |= 1;
        if ((listScrollTop & 0x20) != 32) {
            int extra = loadedMask & 2 | loadedMask & 4 | loadedMask & 8 | loadedMask & 0x10 | loadedMask & allResourceBits();
            listScrollTop |= extra;
            loadedMask |= listScrollTop;
        }
        long startTime = System.currentTimeMillis();
        // Retries until a load pass succeeds and the 500 ms minimum has passed; any throwable,
        // including running out of memory, triggers a collection and another attempt.
        while (loading) {
            try {
                // A rangeLength of zero means no range, so -1 is passed for both bounds; otherwise
                // the last index loaded is rangeStart + rangeLength - 1.
                if (rangeLength == 0) {
                    if (updateLoad(listScrollTop, -1, -1, true, false)) {
                        loading = !finishTimedStep((int) (System.currentTimeMillis() - startTime));
                    }
                    continue;
                }
                if (updateLoad(listScrollTop, rangeStart, rangeStart + rangeLength - 1, true, false)) {
                    loading = !finishTimedStep((int) (System.currentTimeMillis() - startTime));
                }
            } catch (Throwable e) {
                System.gc();
            }
        }
    }

    public static void abortLoading() {
        releaseLoader();
        loadAttempts = 0;
    }

    // The first attempt after a reset only counts; loading starts from the second one.
    private static final boolean tryLoad(int mask, int start, int length) {
        loadAttempts++;
        if (loadAttempts <= 1) {
            return false;
        }
        int request;
        // Same mask widening as in loadAllResources.
        if (((request = mask | 1) & 0x20) != 32) {
            request |= loadedMask & 2 | loadedMask & 4 | loadedMask & 8 | loadedMask & 0x10 | loadedMask & allResourceBits();
            loadedMask |= request;
        }
        try {
            if (length == 0) {
                if (updateLoad(request, -1, -1, true, false)) {
                    // If less than 500 ms have passed since the step began, this sleeps 200 ms and
                    // returns false so the caller can try again later.
                    return finishAttempt(true);
                }
                return false;
            }
            if (!updateLoad(request, start, start + length - 1, true, false)) {
                return false;
            }
            return finishAttempt(true);
        } catch (Throwable e) {
            System.gc();
            return false;
        }
    }

    // Drops a load in progress: closes the loader's streams and forgets the last request, so the
    // next load starts over.
    private static final void releaseLoader() {
        try {
            if (imageReader != null) {
                imageReader.close();
            }
            if (audioStream != null) {
                audioStream.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {}
        imageReader = null;
        audioStream = null;
        reader = null;
        lastX = -1;
    }

    public final void onLoadCancelled() {
        resetLoadAttempts();
        releaseLoader();
    }

    public final void onLoadFailed() {
        resetLoadAttempts();
        releaseLoader();
    }

    // Resource bits 6 to 25.
    private static final int allResourceBits() {
        return 0x3ffffc0;
    }

    public static void loadDefaultResources() {
        tryLoad(0, 0, 0);
    }

    public final void onLoadStarted() {
        resetLoadAttempts();
    }

    public static void loadMinimalResources() {
        tryLoad(32, 0, 0);
    }

    public static void loadGameResources() {
        tryLoad(0x1e | allResourceBits(), 0, 0);
    }

    public final void onQuitToMenu() {
        quitToMenu();
    }

    public static void quitToMenu() {
        if (inGame) {
            isNewGame = true;
            refreshScreen();
        }
        inGame = false;
        stopAllPieces();
        finishStep(false);
    }

    public static void showInfoScreen() {
        showScreen(9);
    }

    public static void completePreparation() {
        initGame();
        finishAttempt(false);
    }

    public static void loadMissionResources() {
        // Loads exactly one resource, at the mission's index.
        tryLoad(67108882, nearAgent, 1);
    }

    public static void loadMenuResources() {
        tryLoad(0xa | allResourceBits(), 0, 0);
    }

    public final void onReturnToMenu() {
        showMessage((String) null);
        returnToMenu();
    }

    // Whether the menu is up rather than a race; only recorded.
    private static boolean menuMode;

    private static final void setMenuMode(boolean on) {
        menuMode = on;
    }

    public static void returnToMenu() {
        stopAllPieces();
        setMenuMode(true);
        goToMenuScene();
        finishStep(false);
    }

    public static void loadResultResources() {
        tryLoad(0xa | allResourceBits(), 0, 0);
    }

    public final void onStartMission() {
        startMission();
    }

    public static void startMission() {
        if (inGame) {
            isNewGame = true;
            refreshScreen();
            int mission = Main.nearAgent;
            setMenuMode(false);
            if (mission >= 0 && mission <= 4) {
                // The level is the mission's completion value capped at 1, plus the difficulty
                // bonus, capped at 2.
                int level = min(2, min(1, bytes[mission]) + combo);
                int scene = mission;
                // Completed missions use the scene five positions further on, so scenes 0 to 4 are
                // first runs and 5 to 9 are replays.
                if (bytes[mission] != 0) {
                    scene += 5;
                }
                startLevel(scene, mission, getSpriteCell(12, mission, 2), false, level);
            } else {
                int level = 0;
                // Campaign level 0 gives level -2, levels 1 to 5 give -1, and anything higher
                // gives 0.
                if (hitCount == 0) {
                    level -= 2;
                } else if (hitCount <= 5) {
                    level--;
                }
                startLevel(rowOffset, mission, findCurrentRow(), false, level);
            }
        } else {
            setMenuMode(false);
            startMenuScene();
        }
        finishStep(false);
    }

    // Keeps a step on screen for at least 500 ms, then moves on to state 49.
    private static final void finishStep(boolean waitMinimum) {
        // Sleeps for whatever is left of the 500 ms, then collects garbage and switches to state
        // 49 while holding the lock.
        if (waitMinimum && elapsedTime() < 500) {
            try {
                Thread.sleep(500 - elapsedTime());
            } catch (Throwable e) {}
        }
        System.gc();
        synchronized (lock) {
            handleKeyAction(49);
        }
    }

    private static final boolean finishTimedStep(int elapsed) {
        // Under 500 ms it sleeps out the remainder and returns false without changing state, so
        // the caller checks again.
        if (elapsed < 500) {
            try {
                Thread.sleep(500 - elapsed);
            } catch (Throwable e) {}
            return false;
        }
        System.gc();
        synchronized (lock) {
            handleKeyAction(49);
        }
        return true;
    }

    private static final boolean finishAttempt(boolean waitMinimum) {
        if (waitMinimum && elapsedTime() < 500) {
            try {
                Thread.sleep(200L);
            } catch (Throwable e) {}
            return false;
        }
        System.gc();
        synchronized (lock) {
            handleKeyAction(49);
        }
        return true;
    }

    private static final void startMenuScene() {
        startLevel(completedIndexAt(currentLevel), -1, -1, true, -1);
    }

    private static final void resetForNewGame() {
        resetFlags();
    }

    public static int getDefaultOption() {
        return 0;
    }

    public static boolean isPauseSupported() {
        return true;
    }

    // Cheat codes.
    public static void applyCheat(int code) {
        switch (code) {
            case 550:
                // Cycles through the variants and wraps back to 0; if there are no variants, it
                // stays at 0 rather than dividing by zero.
                vehicleIndex = lapCount == 0 ? 0 : (vehicleIndex + 1) % lapCount;
                advanceTurn();
                return;
            case 2374:
                if (!inGame) {
                    return;
                }
                speedClass = 0;
                finishLane(player);
                return;
            case 8820:
                setElapsedBonus(getElapsedBonus() + 100000);
                return;
            case 12899:
                setElapsed(getElapsed() + 100);
                updateMoods();
                return;
            case 14131:
                updateAchievements();
                return;
            case 22131:
                if (!inGame) {
                    return;
                }
                if (agents[1] != null) {
                    speedClass = 0;
                    finishLane(agents[1]);
                    return;
                }
                break;
            case 26679:
                if (inGame) {
                    return;
                }
                speedClass = 0;
                finishLane(player);
                return;
            case 157299:
                debugMode = !debugMode;
                break;
            default:
                break;
        }
    }

    public static int readState(byte[] data, int offset) {
        // The first three bytes hold music on or off, the volume, and game over as 1; this order
        // has to match writeState.
        setMusicEnabled(data[offset++] != 0);
        setVolume(data[offset++]);
        gameOver = (data[offset++] == 1);
        // Each loader returns the offset just after what it read, so the next section begins
        // there.
        return readProgress(data, loadState(data, offset));
    }

    public static int writeState(byte[] data, int offset) {
        data[offset++] = (byte)(isMusicEnabled() ? 1 : 0);
        data[offset++] = (byte) getVolume();
        data[offset++] = (byte)(gameOver ? 1 : 0);
        return writeProgress(data, saveState(data, offset));
    }

    public static void resetSettings() {
        setMusicEnabled(true);
        setVolume(3);
        gameOver = false;
        resetProgress();
        resetFlags();
    }

    public static final void fillGradient(boolean vertical, int fromColor, int toColor) {
        int size = vertical ? screenHeight : screenWidth;
        int red = getRed(fromColor);
        int green = getGreen(fromColor);
        int blue = getBlue(fromColor);
        // Masking keeps just the target's own channel before extracting it, so stray bits in the
        // other channels don't leak into the delta.
        int deltaRed = getRed(toColor & 0xff0000) - red;
        int deltaGreen = getGreen(toColor & 0xff00) - green;
        int deltaBlue = getBlue(toColor & 0xff) - blue;
        // Uses at most 100 bands, or 20 when the size is 1, and never more bands than pixels, so
        // every band is at least one pixel.
        int steps = min(size == 1 ? 20 : 100, size);
        for (int step = 0; step < steps; step++) {
            int color = packRgb(red + deltaRed * step / steps, green + deltaGreen * step / steps, blue + deltaBlue * step / steps);
            graphics.setColor(color);
            if (vertical) {
                // Each band's height is the difference of two rounded boundaries, so the bands
                // meet without gaps and the last one ends exactly at the screen edge.
                graphics.fillRect(0, screenHeight * step / steps, screenWidth,
                        screenHeight * (step + 1) / steps - screenHeight * step / steps);
            } else {
                graphics.fillRect(screenWidth * step / steps, 0,
                        screenWidth * (step + 1) / steps - screenWidth * step / steps, screenHeight);
            }
        }
    }

    public static final int blendColor(int steps, int step, int fromColor, int toColor) {
        int red = getRed(fromColor);
        int green = getGreen(fromColor);
        int blue = getBlue(fromColor);
        int deltaRed = getRed(toColor & 0xff0000) - red;
        int deltaGreen = getGreen(toColor & 0xff00) - green;
        int deltaBlue = getBlue(toColor & 0xff) - blue;
        // Steps must be nonzero; step equal to steps gives exactly toColor, and step 0 gives
        // fromColor.
        return packRgb(red + deltaRed * step / steps, green + deltaGreen * step / steps, blue + deltaBlue * step / steps);
    }

    public static final void drawGradientLine(int x1, int y1, int x2, int y2, int fromColor, int toColor) {
        int red = getRed(fromColor);
        int green = getGreen(fromColor);
        int blue = getBlue(fromColor);
        int deltaRed = getRed(toColor & 0xff0000) - red;
        int deltaGreen = getGreen(toColor & 0xff00) - green;
        int deltaBlue = getBlue(toColor & 0xff) - blue;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Uses at most 20 segments along the larger of dx and dy; if both are zero or negative,
        // steps is not positive and nothing is drawn.
        int steps = min(20, max(dx, dy));
        for (int step = 0; step < steps; step++) {
            int color = packRgb(red + deltaRed * step / steps, green + deltaGreen * step / steps, blue + deltaBlue * step / steps);
            graphics.setColor(color);
            drawLineSegment(graphics, x1 + dx * step / steps, y1 + dy * step / steps,
                    x1 + dx * (step + 1) / steps, y1 + dy * (step + 1) / steps);
        }
    }

    public static final void drawTitleBar(boolean plain, boolean withLabel) {
        Graphics g = graphics;
        if (!plain) {
            drawSprite(566951411723L);
            fillScreen(0);
            popTransform();
            drawSprite(566943547395L);
            fillGradient(false, 0, 14191889);
            popTransform();
            drawSprite(33777564148826115L);
            fillGradient(false, 14191889, 0);
            popTransform();
            drawSprite(592713351171L);
            fillGradient(false, 0, 14191889);
            popTransform();
            drawSprite(33777589918629891L);
            fillGradient(false, 14191889, 0);
            popTransform();
            drawSprite(566951411723L);
            g.setColor(5584904);
            g.fillRect(0, 9, screenWidth, 1);
            g.setColor(4073993);
            g.fillRect(0, 10, screenWidth, 1);
            popTransform();
        } else {
            drawSprite(566951411723L);
            g.setColor(0);
            g.fillRect(0, 3, screenWidth, 3);
        }
        // A light band sweeps across the bar once a second.
        int phase = getTimer() % 1000;
        // The band travels from 40 pixels left of the screen to 40 pixels past the right edge of
        // the bar; at phase 500 on a 240-pixel screen, x = -40 + 280*500/1000 = 100.
        int x = -40 + (screenWidth + 20 + 20) * phase / 1000;
        drawSpriteAt(579821895683L, x, 0);
        fillGradient(false, 0, 16777215);
        popTransform();
        drawSpriteAt(5630079356108803L, x, 0);
        fillGradient(false, 16777215, 0);
        popTransform();
        if (withLabel) {
            drawSprite(635670888467L);
            drawString(1, getName(213), 33);
            popTransform();
        }
    }

    public static final int packColor(int rgb, int alpha, int bits) {
        return rgb | alpha << 24 | bits;
    }

    public static final void updateCamera() {
        long position;
        cameraX = fromFixed(high(position = getCursor()));
        cameraY = fromFixed(low(position));
        viewX = cameraX - 118;
        viewY = cameraY - 135;
        firstRow = viewY / 32;
        // Visible window is 236 pixels wide and 271 high, centred so the camera sits 118 pixels
        // from the left edge and 135 from the top; tiles are 32 pixels.
        lastRow = wrapRows(firstRow, viewY, 271);
        firstCol = viewX / 32;
        lastCol = wrapRows(firstCol, viewX, 236);
    }

    public static final void drawMap(boolean withEffects) {
        lastParticleCount = particleCount;
        particleCount = 0;
        updateCamera();
        drawMap();
        drawSprite(563065933005071L);
        drawBackgroundDecor();
        graphics.translate(-viewX, -viewY);
        if (withEffects) {
            drawEffects();
        }
        drawLayers();
        drawUnits();
        drawUnitsAndOverlays();
        graphics.translate(viewX, viewY);
        popTransform();
    }

    private static final void drawLayers() {
        tileSize = 40;
        halfTileSize = tileSize >> 1;
        // Each pass shifts the view in proportion to its tile size against the 32-pixel base grid;
        // with tileSize 40 and cameraY 320 the shift is 320*40/32 - 320 = 80 pixels.
        parallaxY = cameraY * tileSize / 32 - cameraY;
        parallaxX = cameraX * tileSize / 32 - cameraX;
        // The 40-pixel layer is drawn before the 48-pixel one, so the larger layer ends up on top.
        renderMap(true);
        tileSize = 48;
        halfTileSize = tileSize >> 1;
        parallaxY = cameraY * tileSize / 32 - cameraY;
        parallaxX = cameraX * tileSize / 32 - cameraX;
        renderMap(false);
    }

    private static final void drawBackgroundDecor() {
        Graphics g;
        (g = graphics).setColor(10070715);
        // Two random decor sprites go on the screen each frame.
        for (int n = 0; n < 2; n++) {
            int x = randomMod(236);
            int y = randomMod(271);
            int frame = nextRandom(3);
            byte tile;
            // Decor is skipped on tiles 3 to 9 and drawn on every other tile.
            if (((tile = getCellType((viewX + x) / 32, (viewY + y) / 32)) < 3 || tile > 8) && tile != 9) {
                drawFrameAt(g, 147, x, y, frame);
            }
        }
    }

    private static final void drawEffects() {
        // Effects are the map objects of category 2; drawUnits draws the others.
        Enemy effect = currentUnit;
        while (effect != null) {
            if (effect.getCategory() == 2) {
                effect.tick();
            }
            effect = effect.next();
        }
    }

    // Draws the cars and checkpoints, in node-list order.
    private static final void drawUnits() {
        for (Enemy node = currentUnit; node != null; node = node.next()) {
            if (node.getCategory() != 2) {
                node.tick();
            }
        }
    }

    // Thins the debris out when many particles were drawn in the last frames.
    public static final void drawDebris(int count, int x, int y, int spread) {
        particleCount += count;
        int peak;
        // Peak takes the larger of the previous frame's total and this frame's running total, so
        // thinning starts as soon as either one passes 10 particles.
        if ((peak = max(lastParticleCount, particleCount)) > 10) {
            // Scales the count by 10/peak but never below one line; with count 6 and peak 20 only
            // 3 lines are drawn.
            count = max(1, count * 10 / peak);
        }
        for (int n = 0; n < count; n++) {
            // Offsets are centred on the given point, landing in about -spread/2 up to +spread/2.
            int dx = nextRandom(spread) - (spread >> 1);
            int dy = nextRandom(spread) - (spread >> 1);
            drawLineSegment(graphics, x + dx, y + dy, x + dx + 4, y + dy + 4);
        }
    }

    private static final void drawMarker(int x, int y, boolean large) {
        int sprite = large ? 141 : 142;
        drawFrameAt(graphics, sprite, x, y, nextRandom(2));
    }

    private static final void drawHorizontalRoad(int x, int y, int length, boolean forward, boolean highlight) {
        if (!forward) {
            length = -length;
        }
        graphics.setColor(highlight ? 5592405 : 4473924);
        drawLineSegment(graphics, x, y, x + length, y);
        drawLineSegment(graphics, x, y + 1, x + length, y + 1);
    }

    private static final void drawVerticalRoad(int x, int y, int length, boolean forward, boolean highlight) {
        if (!forward) {
            length = -length;
        }
        graphics.setColor(highlight ? 5592405 : 4473924);
        drawLineSegment(graphics, x, y, x, y + length);
        drawLineSegment(graphics, x + 1, y, x + 1, y + length);
    }

    private static final boolean isRoadTile(int type) {
        if (type >= 20 && type <= 41 || type == 1 || type == 8) {
            return true;
        }
        return false;
    }

    // Links: 1 = right, 2 = left, 4 = up, 8 = down.
    private static final void drawRoadSegment(int x, int y, int col, int row, boolean highlight) {
        int links = 0;
        if (col + 1 < mapWidth && isRoadTile(getCellType(col + 1, row))) {
            links = 1;
        }
        if (col - 1 >= 0 && isRoadTile(getCellType(col - 1, row))) {
            links |= 2;
        }
        if (row - 1 >= 0 && isRoadTile(getCellType(col, row - 1))) {
            links |= 4;
        }
        // The lower neighbour is checked against mapHeight inclusively, unlike the column check,
        // which stops below mapWidth.
        if (row + 1 <= mapHeight2 && isRoadTile(getCellType(col, row + 1))) {
            links |= 8;
        }
        // Links to both sides draw one full-tile line centred on the tile; a single link draws
        // just a half-tile stub toward that neighbour.
        if ((links & 3) == 3) {
            drawHorizontalRoad(x - halfTileSize, y, tileSize, true, highlight);
        } else if ((links & 1) != 0) {
            drawHorizontalRoad(x, y, halfTileSize, true, highlight);
        } else if ((links & 2) != 0) {
            drawHorizontalRoad(x, y, halfTileSize, false, highlight);
        }
        int startX;
        int startY;
        int length;
        boolean forward;
        // Same rule on the vertical axis; a tile with no vertical link returns without drawing any
        // vertical segment.
        if ((links & 0xc) == 12) {
            startX = x;
            startY = y - halfTileSize;
            length = tileSize;
            forward = true;
        } else if ((links & 4) != 0) {
            startX = x;
            startY = y;
            length = halfTileSize;
            forward = false;
        } else {
            if ((links & 8) == 0) {
                return;
            }
            startX = x;
            startY = y;
            length = halfTileSize;
            forward = true;
        }
        drawVerticalRoad(startX, startY, length, forward, highlight);
    }

    private static final void drawThickLine(int x1, int y1, int x2, int y2, int color) {
        int endX;
        int endY;
        int startX;
        int startY;
        // The endpoints are ordered left to right, so the extra one-pixel offset lines always
        // widen toward the same side.
        if (x1 < x2) {
            endX = x2;
            endY = y2;
            startX = x1;
            startY = y1;
        } else {
            endX = x1;
            endY = y1;
            startX = x2;
            startY = y2;
        }
        graphics.setColor(color);
        drawLineSegment(graphics, startX, startY, endX, endY);
        drawLineSegment(graphics, startX, startY, endX + 1, endY);
        drawLineSegment(graphics, startX, startY, endX, endY + 1);
        drawLineSegment(graphics, startX + 1, startY, endX + 1, endY);
    }

    // Draws the arrow head three quarters of the way from the start to the end point.
    private static final void drawArrowHead(int direction, int x1, int y1, int x2, int y2) {
        int offsetX = 0;
        int offsetY = 0;
        if (direction == 9) {
            offsetY = -1;
        } else if (direction == 10) {
            offsetY = -1;
        } else if (direction == 11) {
            offsetX = 1;
        } else if (direction == 12) {
            offsetX = -1;
        }
        // The sprite sits at three quarters of the way along the segment, computed with a shift;
        // for x1 0 and x2 40 it lands at x 30, plus the per-direction nudge.
        drawFrameAt(graphics, 140, x1 + ((x2 - x1) * 3 >> 2) + offsetX, y1 + ((y2 - y1) * 3 >> 2) + offsetY, nextRandom(2));
    }
}
