import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Light;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int speed = 80;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    private static int[] scoreTable = new int[72];
    private static int pendingScreen;
    private static boolean firstRun = true;
    private static final byte[] flags = new byte[11];
    private static boolean settingsDirty;
    private static final int[] offsets = new int[228];
    private static int loadProgress = 0;
    private static int loadTotal = 0;
    private static int lastLoadedIndex = -1;
    private static boolean paused;
    private static boolean suspended;
    private static int loadStep;
    public static int gameMode;
    private static int plteChunkType = chunkType("PLTE");
    private static byte[][] resourceData = new byte[288][];
    private static int resourceCount;
    private static byte[] dataBuffer;
    public static int screenId;
    private int pendingFlag;               // deferred action to perform on next runTick()
    public volatile boolean running;
    private static boolean initialized;
    private static int idleTicks;
    private static boolean inputLocked;
    public static int mapWidth;
    public static int mapHeight;
    private static int comboCount;
    private static int comboTimer;
    public static VehicleAgent player;
    public static boolean inGame;
    public static long sessionStart;
    public static int variantIndex;
    private static int menuSelection;
    public static boolean debugMode;
    private static int scrollOffset;
    private static int scrollTarget;
    public static final EffectManager effects;
    private static int shakeTimer;
    private static long stepStart;
    private static boolean[] visited;
    public static int selectedMission;
    private static int missionCount;
    public static final int[] colorTable;
    public static int difficultyBonus;
    public static byte[] tileData;
    public static final int[] stateStack;
    public static VehicleAgent[] agents;
    public static int variantCount;
    public static int gameSpeed;
    public static int menuIndex;
    public static int followTimer;
    public static byte[] missionCompleted;
    public static int mapDataSize;
    public static int customScene;
    public static int campaignLevel;
    public static boolean reloadPending;
    private static int cursorX;
    private static int cursorY;
    public static boolean gameOver;
    private static int loadedMask;
    private static int loadAttempts;
    private static int requestedMask;
    private static int rangeStart;
    private static int rangeLength;
    public static int viewX;
    public static int viewY;
    public static int cameraX;
    public static int cameraY;
    public static int firstCol;
    public static int lastCol;
    public static int firstRow;
    public static int lastRow;
    public static int parallaxX;
    public static int parallaxY;
    public static int tileSize;
    public static int halfTileSize;
    public static int particleCount;
    public static int lastParticleCount;
    private static int trailX;
    private static int trailY;
    private static int trailLength;
    private static int trailColor;
    private static int trailTimer;
    private static Light light;
    private static AffineTrans affine;
    private static int ambientLight;
    private static int directionalLight;
    private static char[] charBuffer;
    private static byte[] pixelBuffer;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageLines;

    public static final boolean isClose(VehicleAgent first, VehicleAgent second) {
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
        saveSettings(false);
    }

    public static void toggleGameOver() {
        gameOver = !gameOver;
        VehicleAgent.cacheValid = false;
    }

    public static void changeVolume() {
        int direction;
        // Only acts when a left or right key was pressed while the selected item's label matches
        // text 37.
        if ((direction = horizontalDirection(lastKeyCode())) != 0 && itemLabel(selectedItem()).equals(getText(37))) {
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
            saveSettings(false);
        }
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
        reloadPending = true;
        refreshScreen();
        finishStep(true);
    }

    public final void onRestartLevel() {
        restartLevel();
    }

    public static void restartLevel() {
        resetLevel();
        refreshScreen();
        finishStep(true);
    }

    public final void onRestartMission() {
        restartMission();
    }

    public final void restartMission() {
        resetMission();
        refreshScreen();
        finishStep(true);
    }

    public final void onResetGame() {
        resetGame();
    }

    public static void resetGame() {
        resetProgress();
        resetStatistics();
        refreshScreen();
        finishStep(true);
    }

    // Keeps loading until the requested resources are in and at least 500 ms have passed.
    public static void loadAllResources() {
        boolean loading = true;
        // Bit 1 is always requested; unless bit 0x20 is requested, every resource already loaded
        // in bits 2 to 0x10 and 6 to 25 is requested again and recorded as loaded.
        requestedMask |= 1;
        if ((requestedMask & 0x20) != 32) {
            int extra = loadedMask & 2 | loadedMask & 4 | loadedMask & 8 | loadedMask & 0x10 | loadedMask & allResourceBits();
            requestedMask |= extra;
            loadedMask |= requestedMask;
        }
        long startTime = System.currentTimeMillis();
        // Retries until a load pass succeeds and the 500 ms minimum has passed; any throwable,
        // including running out of memory, triggers a collection and another attempt.
        while (loading) {
            try {
                // A rangeLength of zero means no range, so -1 is passed for both bounds; otherwise
                // the last index loaded is rangeStart + rangeLength - 1.
                if (rangeLength == 0) {
                    if (loadResources(requestedMask, -1, -1, true, false)) {
                        loading = !finishTimedStep((int) (System.currentTimeMillis() - startTime));
                    }
                    continue;
                }
                if (loadResources(requestedMask, rangeStart, rangeStart + rangeLength - 1, true, false)) {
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
                if (loadResources(request, -1, -1, true, false)) {
                    // If less than 500 ms have passed since the step began, this sleeps 200 ms and
                    // returns false so the caller can try again later.
                    return finishAttempt(true);
                }
                return false;
            }
            if (!loadResources(request, start, start + length - 1, true, false)) {
                return false;
            }
            return finishAttempt(true);
        } catch (Throwable e) {
            System.gc();
            return false;
        }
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
            reloadPending = true;
            refreshScreen();
        }
        inGame = false;
        clearGame();
        finishStep(false);
    }

    public static void showInfoScreen() {
        showScreen(9, 1);
    }

    public static void completePreparation() {
        prepareScreen();
        finishAttempt(false);
    }

    public static void loadMissionResources() {
        // Loads exactly one resource, at the mission's index.
        tryLoad(67108882, missionResourceIndex(), 1);
    }

    public static void loadMenuResources() {
        tryLoad(0xa | allResourceBits(), 0, 0);
    }

    public final void onReturnToMenu() {
        showStatus((String) null);
        returnToMenu();
    }

    public static void returnToMenu() {
        clearGame();
        setMenuMode(true);
        openMainMenu();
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
            reloadPending = true;
            refreshScreen();
            int mission = Main.selectedMission;
            setMenuMode(false);
            if (mission >= 0 && mission <= 4) {
                // The level is the mission's completion value capped at 1, plus the difficulty
                // bonus, capped at 2.
                int level = min(2, min(1, missionCompleted[mission]) + difficultyBonus);
                int scene = mission;
                // Completed missions use the scene five positions further on, so scenes 0 to 4 are
                // first runs and 5 to 9 are replays.
                if (missionCompleted[mission] != 0) {
                    scene += 5;
                }
                launchScene(scene, mission, loadMapData(resourceId(12, mission, 2)), false, level);
            } else {
                int level = 0;
                // Campaign level 0 gives level -2, levels 1 to 5 give -1, and anything higher
                // gives 0.
                if (campaignLevel == 0) {
                    level -= 2;
                } else if (campaignLevel <= 5) {
                    level--;
                }
                launchScene(customScene, mission, loadMapData(currentMapId()), false, level);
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
        if (waitMinimum && stepElapsed() < 500) {
            try {
                Thread.sleep(500 - stepElapsed());
            } catch (Throwable e) {}
        }
        System.gc();
        synchronized (lock) {
            setState(49);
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
            setState(49);
        }
        return true;
    }

    private static final boolean finishAttempt(boolean waitMinimum) {
        if (waitMinimum && stepElapsed() < 500) {
            try {
                Thread.sleep(200L);
            } catch (Throwable e) {}
            return false;
        }
        System.gc();
        synchronized (lock) {
            setState(49);
        }
        return true;
    }

    private static final void startMenuScene() {
        launchScene(sceneForScreen(screenId), -1, -1, true, -1);
    }

    private static final void resetForNewGame() {
        resetStatistics();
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
                variantIndex = variantCount == 0 ? 0 : (variantIndex + 1) % variantCount;
                applyVariant();
                return;
            case 2374:
                if (!inGame) {
                    return;
                }
                followTimer = 0;
                followAgent(player);
                return;
            case 8820:
                setMoney(getMoney() + 100000);
                return;
            case 12899:
                setPoints(getPoints() + 100);
                refreshPoints();
                return;
            case 14131:
                unlockLevels();
                return;
            case 22131:
                if (!inGame) {
                    return;
                }
                if (agents[1] != null) {
                    followTimer = 0;
                    followAgent(agents[1]);
                    return;
                }
                break;
            case 26679:
                if (inGame) {
                    return;
                }
                followTimer = 0;
                followAgent(player);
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
        return loadState2(data, loadState(data, offset));
    }

    public static int writeState(byte[] data, int offset) {
        data[offset++] = (byte)(isMusicEnabled() ? 1 : 0);
        data[offset++] = (byte) getVolume();
        data[offset++] = (byte)(gameOver ? 1 : 0);
        return saveState2(data, saveState(data, offset));
    }

    public static void resetSettings() {
        setMusicEnabled(true);
        setVolume(3);
        gameOver = false;
        resetProgress();
        resetStatistics();
    }

    public static final void fillGradient(boolean vertical, int fromColor, int toColor) {
        int size = vertical ? screenHeight : screenWidth;
        int red = red(fromColor);
        int green = green(fromColor);
        int blue = blue(fromColor);
        // Masking keeps just the target's own channel before extracting it, so stray bits in the
        // other channels don't leak into the delta.
        int deltaRed = red(toColor & 0xff0000) - red;
        int deltaGreen = green(toColor & 0xff00) - green;
        int deltaBlue = blue(toColor & 0xff) - blue;
        // Uses at most 100 bands, or 20 when the size is 1, and never more bands than pixels, so
        // every band is at least one pixel.
        int steps = min(size == 1 ? 20 : 100, size);
        for (int step = 0; step < steps; step++) {
            int color = rgb(red + deltaRed * step / steps, green + deltaGreen * step / steps, blue + deltaBlue * step / steps);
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
        int red = red(fromColor);
        int green = green(fromColor);
        int blue = blue(fromColor);
        int deltaRed = red(toColor & 0xff0000) - red;
        int deltaGreen = green(toColor & 0xff00) - green;
        int deltaBlue = blue(toColor & 0xff) - blue;
        // Steps must be nonzero; step equal to steps gives exactly toColor, and step 0 gives
        // fromColor.
        return rgb(red + deltaRed * step / steps, green + deltaGreen * step / steps, blue + deltaBlue * step / steps);
    }

    public static final void drawGradientLine(int x1, int y1, int x2, int y2, int fromColor, int toColor) {
        int red = red(fromColor);
        int green = green(fromColor);
        int blue = blue(fromColor);
        int deltaRed = red(toColor & 0xff0000) - red;
        int deltaGreen = green(toColor & 0xff00) - green;
        int deltaBlue = blue(toColor & 0xff) - blue;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Uses at most 20 segments along the larger of dx and dy; if both are zero or negative,
        // steps is not positive and nothing is drawn.
        int steps = min(20, max(dx, dy));
        for (int step = 0; step < steps; step++) {
            int color = rgb(red + deltaRed * step / steps, green + deltaGreen * step / steps, blue + deltaBlue * step / steps);
            graphics.setColor(color);
            drawLine(graphics, x1 + dx * step / steps, y1 + dy * step / steps,
                    x1 + dx * (step + 1) / steps, y1 + dy * (step + 1) / steps);
        }
    }

    public static final void drawTitleBar(boolean plain, boolean withLabel) {
        Graphics g = graphics;
        if (!plain) {
            setClipRect(566951411723L);
            fillScreen(0);
            restoreClip();
            setClipRect(566943547395L);
            fillGradient(false, 0, 14191889);
            restoreClip();
            setClipRect(33777564148826115L);
            fillGradient(false, 14191889, 0);
            restoreClip();
            setClipRect(592713351171L);
            fillGradient(false, 0, 14191889);
            restoreClip();
            setClipRect(33777589918629891L);
            fillGradient(false, 14191889, 0);
            restoreClip();
            setClipRect(566951411723L);
            g.setColor(5584904);
            g.fillRect(0, 9, screenWidth, 1);
            g.setColor(4073993);
            g.fillRect(0, 10, screenWidth, 1);
            restoreClip();
        } else {
            setClipRect(566951411723L);
            g.setColor(0);
            g.fillRect(0, 3, screenWidth, 3);
        }
        // A light band sweeps across the bar once a second.
        int phase = currentTime() % 1000;
        // The band travels from 40 pixels left of the screen to 40 pixels past the right edge of
        // the bar; at phase 500 on a 240-pixel screen, x = -40 + 280*500/1000 = 100.
        int x = -40 + (screenWidth + 20 + 20) * phase / 1000;
        setClipRect(579821895683L, x, 0);
        fillGradient(false, 0, 16777215);
        restoreClip();
        setClipRect(5630079356108803L, x, 0);
        fillGradient(false, 16777215, 0);
        restoreClip();
        if (withLabel) {
            setClipRect(635670888467L);
            drawString(1, getText(213), 33);
            restoreClip();
        }
    }

    public static final int packColor(int rgb, int alpha, int bits) {
        return rgb | alpha << 24 | bits;
    }

    public static final void updateCamera() {
        long position;
        cameraX = toPixels(high(position = cameraPosition()));
        cameraY = toPixels(low(position));
        viewX = cameraX - 118;
        viewY = cameraY - 135;
        firstRow = viewY / 32;
        // Visible window is 236 pixels wide and 271 high, centred so the camera sits 118 pixels
        // from the left edge and 135 from the top; tiles are 32 pixels.
        lastRow = tileSpanEnd(firstRow, viewY, 271);
        firstCol = viewX / 32;
        lastCol = tileSpanEnd(firstCol, viewX, 236);
    }

    public static final void drawMap(boolean withEffects) {
        lastParticleCount = particleCount;
        particleCount = 0;
        updateCamera();
        prepareFrame();
        setClipRect(563065933005071L);
        drawBackgroundDecor();
        graphics.translate(-viewX, -viewY);
        if (withEffects) {
            drawEffects();
        }
        drawLayers();
        drawUnits();
        drawOverlay();
        graphics.translate(viewX, viewY);
        restoreClip();
    }

    private static final void drawLayers() {
        tileSize = 40;
        halfTileSize = tileSize >> 1;
        // Each pass shifts the view in proportion to its tile size against the 32-pixel base grid;
        // with tileSize 40 and cameraY 320 the shift is 320*40/32 - 320 = 80 pixels.
        parallaxY = cameraY * tileSize / 32 - cameraY;
        parallaxX = cameraX * tileSize / 32 - cameraX;
        // The 40-pixel layer is drawn before the 48-pixel one, so the larger layer ends up on top.
        drawLayer(true);
        tileSize = 48;
        halfTileSize = tileSize >> 1;
        parallaxY = cameraY * tileSize / 32 - cameraY;
        parallaxX = cameraX * tileSize / 32 - cameraX;
        drawLayer(false);
    }

    private static final void drawBackgroundDecor() {
        Graphics g;
        (g = graphics).setColor(10070715);
        // Two random decor sprites go on the screen each frame.
        for (int n = 0; n < 2; n++) {
            int x = randomPosition(236);
            int y = randomPosition(271);
            int frame = random(3);
            byte tile;
            // Decor is skipped on tiles 3 to 9 and drawn on every other tile.
            if (((tile = tileAt((viewX + x) / 32, (viewY + y) / 32)) < 3 || tile > 8) && tile != 9) {
                drawSprite(g, 147, x, y, frame);
            }
        }
    }

    private static final void drawEffects() {
        Effect effect = firstEffect();
        while (effect != null) {
            if (effect.active) {
                effect.draw();
            }
            effect = effect.next();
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
            int dx = random(spread) - (spread >> 1);
            int dy = random(spread) - (spread >> 1);
            drawLine(graphics, x + dx, y + dy, x + dx + 4, y + dy + 4);
        }
    }

    private static final void drawMarker(int x, int y, boolean large) {
        int sprite = large ? 141 : 142;
        drawSprite(graphics, sprite, x, y, random(2));
    }

    private static final void drawHorizontalRoad(int x, int y, int length, boolean forward, boolean highlight) {
        if (!forward) {
            length = -length;
        }
        graphics.setColor(highlight ? 5592405 : 4473924);
        drawLine(graphics, x, y, x + length, y);
        drawLine(graphics, x, y + 1, x + length, y + 1);
    }

    private static final void drawVerticalRoad(int x, int y, int length, boolean forward, boolean highlight) {
        if (!forward) {
            length = -length;
        }
        graphics.setColor(highlight ? 5592405 : 4473924);
        drawLine(graphics, x, y, x, y + length);
        drawLine(graphics, x + 1, y, x + 1, y + length);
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
        if (col + 1 < mapWidth && isRoadTile(tileTypeAt(col + 1, row))) {
            links = 1;
        }
        if (col - 1 >= 0 && isRoadTile(tileTypeAt(col - 1, row))) {
            links |= 2;
        }
        if (row - 1 >= 0 && isRoadTile(tileTypeAt(col, row - 1))) {
            links |= 4;
        }
        // The lower neighbour is checked against mapHeight inclusively, unlike the column check,
        // which stops below mapWidth.
        if (row + 1 <= mapHeight && isRoadTile(tileTypeAt(col, row + 1))) {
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
        drawLine(graphics, startX, startY, endX, endY);
        drawLine(graphics, startX, startY, endX + 1, endY);
        drawLine(graphics, startX, startY, endX, endY + 1);
        drawLine(graphics, startX + 1, startY, endX + 1, endY);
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
        drawSprite(graphics, 140, x1 + ((x2 - x1) * 3 >> 2) + offsetX, y1 + ((y2 - y1) * 3 >> 2) + offsetY, random(2));
    }
}
