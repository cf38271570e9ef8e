import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Screen painting for menus, dialogs, result lists and the map, with the shared state they use.
public class Main extends MIDlet implements PlayerListener, Runnable {

    public static final void drawTitle(String s) {
        if (s == null) {
            return;
        }
        drawSprite(7600747802918931L);
        drawString(3, s, 36);
        popTransform();
    }

    public static final void drawBlinkIndicator() {
        Widget menu;
        if ((menu = findSlot()) != null && (!menu.isReady() || Widget.isBlinking())) {
            drawSprite(32370893632765955L);
            int phase;
            if ((phase = getTimer() % 4000) > 2000) {
                phase = 4000 - phase;
            }
            graphics.setColor(blendColor(2000, phase, 16777215, 7829367));
            graphics.fillRect(0, 0, screenHeight, screenHeight);
            graphics.fillRect(screenHeight + 1, 0, screenHeight, screenHeight);
            graphics.fillRect(2 * screenHeight + 2, 0, screenHeight, screenHeight);
            popTransform();
        }
    }

    public static final void drawHeader(String s) {
        drawSprite(3096233335324695L);
        drawFrame(graphics, 6, 12, 11);
        popTransform();
        drawSprite(10414595620995087L);
        drawString(3, s, 36);
        popTransform();
        drawSprite(44473067800035343L);
        drawString(0, getBonusText(), 40);
        popTransform();
    }

    public static final void drawPlayScreen() {
        if (isPaintable()) {
            clearScreen();
            drawNameEntryOverlay();
        }
        drawMap(true);
        drawHud(true);
        drawPendingMessage();
        if (debugMode) {
            drawSprite(563065933005071L);
            drawString(1, new StringBuffer().append(player.tileX()).append("").append(player.tileY()).toString(), 0);
            popTransform();
        }
    }

    public static final void clearScreen() {
        drawSprite(15728960L);
        fillScreen(0);
        popTransform();
    }

    public static final void showMessage(int i) {
        showMessage(getName(i), true);
    }

    public static final void clearBackground() {
        drawSprite(914843762689L);
        fillScreen(0);
        popTransform();
    }

    public static final void showMessage(String s, boolean z) {
        if (isPaintable()) {
            clearScreen();
            drawMap(false);
            drawHud(z);
            drawNameEntryOverlay();
        }
        boolean unchanged;
        if (!isPaintable() && getValue() == lastValue) {
            unchanged = true;
        } else {
            lastValue = getValue();
            drawSwapBackdrop();
            clearBackground();
            drawTitle(s);
            unchanged = false;
        }
        drawMainMenu(unchanged);
    }

    public static final void showProgress(int i) {
        showProgress(getName(i));
    }

    public static final void showProgress(String s) {
        if (isPaintable()) {
            drawMap(false);
            drawHud(true);
            drawNameEntryOverlay();
        }
        drawSwapBackdrop();
        clearBackground();
        drawTitle(s);
        drawBackdrop(true);
        drawSprite(6756421655855159L);
        StringBuffer buffer;
        int argIndex;
        String argText;
        if (bonus != -1) {
            int start = getElapsed() + (difficulty == 2 ? 0 : -(rowOffset + roundLength));
            String text = formatCount(start + sinScale(90 * (max(300, min(1800, elapsedTime())) - 300) / 1500, getElapsed() - start));
            setBuilderText(getName(difficulty == 2 ? 159 : 156));
            buffer = Main.textBuffer;
            argIndex = 1;
            argText = text;
        } else {
            int secondStart = getElapsedBonus() + offsetY * (difficulty == 2 ? 0 : -1) + stake * (difficulty == 2 ? 1 : -2);
            int firstStart = getElapsed() + (difficulty == 2 ? 0 : -(rowOffset + roundLength));
            int firstDelta = sinScale(90 * (max(1950, min(3450, elapsedTime())) - 1950) / 1500, getElapsed() - firstStart);
            int secondDelta = sinScale(90 * (max(300, min(1800, elapsedTime())) - 300) / 1500, getElapsedBonus() - secondStart);
            String firstText = formatCount(firstStart + firstDelta);
            String secondText = formatNumber(secondStart + secondDelta);
            setBuilderText(getName(155));
            replacePlaceholder(Main.textBuffer, 1, firstText);
            buffer = Main.textBuffer;
            argIndex = 0;
            argText = secondText;
        }
        replacePlaceholder(buffer, argIndex, argText);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, Main.textBuffer.toString(), 0, 1, 20);
        popTransform();
    }

    public static final void showDialog(int i, boolean z) {
        showDialog(getName(i), z);
    }

    public static final void showDialog(int i) {
        showDialog(getName(i), true);
    }

    public static final void showDialog(String s, boolean z) {
        if (isPaintable()) {
            clearScreen();
            drawMap(false);
            drawHud(z);
            drawSwapBackdrop();
            clearBackground();
            drawTitle(s);
            drawBackdrop(true);
            drawNameEntryOverlay();
        }
        drawMenuOverlay();
    }

    public static final void showMenu(int i, boolean z) {
        showMenu(getName(i), z);
    }

    public static final void showMenu(String s, boolean z) {
        if (isPaintable()) {
            drawTitleBackdrop();
            drawNameEntryOverlay();
            drawPanelTop();
        }
        drawTopAndBottomBars();
        drawFrameTop();
        if (z) {
            drawFrameBottom();
        }
        drawTitle(s);
        boolean unchanged;
        if (!isPaintable() && getValue() == lastValue) {
            unchanged = true;
        } else {
            lastValue = getValue();
            drawSlideIn(true);
            unchanged = false;
        }
        drawMainMenu(unchanged);
    }

    public static final void showPlainMenu(int i) {
        showPlainMenu();
    }

    public static final void showPlainMenu() {
        if (isPaintable()) {
            drawTitleBackdrop();
            drawNameEntryOverlay();
            drawPanelTop();
            drawSlideIn(true);
            drawBackdrop(true);
            drawNameEntryOverlay();
        }
        drawTopAndBottomBars();
        drawFrameTop();
        drawFrameBottom();
        drawMenuOverlay();
    }

    public static final void showList(int i) {
        showList(getName(i));
    }

    public static final void showList(String s) {
        if (isPaintable()) {
            drawTitleBackdrop();
            drawHeader(s);
        }
        drawTitleBackdropAlt();
        showCar();
        drawWipeIn();
        if (!isPaintable() && getValue() == lastValue) {
            drawMainMenu(true);
            return;
        }
        lastValue = getValue();
        drawSlideIn(false);
        drawMainMenu(false);
        drawNameEntryOverlay();
    }

    public static final void showList(String s, String s1) {
        if (isPaintable()) {
            drawTitleBackdrop();
            drawHeader(s);
            drawSlideIn(false);
            drawBackdrop(true);
            drawNameEntryOverlay();
        }
        drawTitleBackdropAlt();
        showCar();
        drawWipeIn();
        drawTitle(s1);
        drawMenuOverlay();
    }

    public static final void showPanel(int i) {
        showPanel(getName(i));
    }

    public static final void showPanel(String s) {
        if (isPaintable()) {
            drawTitleBackdrop();
            drawTitleBackdropAlt();
            drawSlideIn(false);
            drawCaption(s);
            drawMenu(false);
            drawNameEntryOverlay();
        }
    }

    public static final void showSidePanel() {
        if (isPaintable()) {
            clearScreen();
            drawTitleBackdrop();
            drawPanelTop();
            drawPanelBottom();
            drawNameEntryOverlay();
        }
        drawTopAndBottomBars();
        drawFrameTop();
        drawMenu(true);
    }

    public static final void refreshScreen() {
        drawSprite(15728960L);
        if (isPaintable()) {
            fillScreen(0);
        }
        drawTitleBar(!isPaintable(), true);
        popTransform();
    }

    public static int getStatusBits(int i) {
        String s;
        if ((s = getTextAt(i)).equals(getName(37))) {
            return packColor(1073741824, getVolume(), 11658501);
        }
        if (s.equals(getName(38))) {
            return packColor(536870912, gameOver ? 1 : 0, 11658501);
        }
        return 0;
    }

    public static void refreshScreenPlain() {
        drawSprite(15728960L);
        if (isPaintable()) {
            fillScreen(0);
        }
        drawTitleBar(!isPaintable(), false);
        popTransform();
    }

    public static void paintResume() {
        refreshScreen();
    }

    public static void paintLoading() {
        clearScreen();
        drawNameEntryOverlay();
        drawSprite(15728960L);
        drawFrame(graphics, 14, 120, 160);
        drawWrappedText(graphics, 0, -4, 240, 320, getName(217), 1, 1, 3);
        popTransform();
    }

    public static void paintMenuRefresh() {
        showMenu(null, true);
    }

    public static void paintTitle() {
        refreshScreen();
    }

    public final void onTitle() {
        paintTitle();
    }

    public static void paintMainMenu() {
        showMenu(47, true);
    }

    public static void paintMainMenuIfRunning() {
        if (isRunning()) {
            showMenu(47, true);
        }
        drawNameEntryOverlay();
    }

    public static void paintOptionsMenu() {
        showMenu(48, true);
    }

    public final void paintNameEntry() {
        showPanel(getNameText());
    }

    public final void onSidePanel() {
        paintSidePanel();
    }

    public static void paintSidePanel() {
        showSidePanel();
    }

    public final void paintNameEdit() {
        showPanel(getNameText());
    }

    public static void paintInfoStart() {
        showPanel(49);
    }

    public static void paintInfoScroll() {
        showPanel(49);
    }

    public static void paintInfoNext() {
        showPanel(49);
    }

    public static void paintInfoPrevious() {
        showPanel(49);
    }

    public static void paintInfoSelect() {
        showPanel(49);
    }

    public static void paintInfoEnd() {
        showPanel(49);
    }

    public static void paintPlainMenu() {
        showPlainMenu();
    }

    public static void paintPlainMenuStart() {
        showPlainMenu(47);
    }

    public static void paintPlainMenuScroll() {
        showPlainMenu(47);
    }

    public static void paintTransitionIn() {
        refreshScreen();
    }

    public static void paintPlainMenuNext() {
        showPlainMenu(47);
    }

    public static void paintPlainMenuPrevious() {
        showPlainMenu(47);
    }

    public static void paintTransitionOut() {
        refreshScreen();
    }

    public static void paintPlainMenuSelect() {
        showPlainMenu(47);
    }

    public static void paintAboutOpen() {
        showPanel(50);
    }

    public static void paintAboutScroll() {
        showPanel(50);
    }

    public static void paintAboutClose() {
        refreshScreen();
    }

    public final void onAboutClose() {
        paintAboutClose();
    }

    public static void paintDialogRefresh() {
        showDialog(null, true);
    }

    public static void paintSettingsMenu() {
        showMenu(51, true);
    }

    public final void paintLevelSelect() {
        int changed = !isPaintable() && getValue() == lastValue ? 0 : 1;
        showMenu(null, false);
        if (changed != 0) {
            drawLevelInfo();
        }
    }

    public final void paintLevelConfirm() {
        int changed = !isPaintable() && getValue() == lastValue ? 0 : 1;
        showMenu(null, false);
        if (changed != 0) {
            drawLevelInfo();
        }
    }

    private static void drawLevelInfo() {
        drawSprite(5911502804746317L);
        fillScreen(0);
        int index = completedIndexAt(currentLevel);
        String score = getScoreText(getSpriteCell(14, index, 0));
        setBuilderText(getName(149));
        replacePlaceholder(textBuffer, 0, getName(206 + getSpriteCell(14, index, 2)));
        replacePlaceholder(textBuffer, 1, score);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), 0, 1, 20);
        popTransform();
    }

    public static void paintPauseMenu() {
        showMenu(53, true);
    }

    public static void paintSidePanelOpen() {
        showSidePanel();
    }

    public static void paintSidePanelClose() {
        showSidePanel();
    }

    public static void paintPlainMenuEnd() {
        showPlainMenu();
    }

    public static void paintRefreshStart() {
        refreshScreen();
    }

    public static void paintRefreshNext() {
        refreshScreen();
    }

    public static void paintRefreshDone() {
        refreshScreen();
    }

    public final void onRefreshDone() {
        paintRefreshDone();
    }

    public static void paintWaitStart() {
        refreshScreen();
    }

    public static void paintWait() {
        refreshScreen();
    }

    public final void onWait() {
        paintWait();
    }

    public static void paintWaitNext() {
        refreshScreen();
    }

    public final void onWaitNext() {
        paintWait();
    }

    public static void paintWaitEnd() {
        refreshScreen();
    }

    public final void onWaitEnd() {
        paintWait();
    }

    public static void paintResultsList() {
        showList(54);
    }

    public static void paintBonusList() {
        showList(55);
        if (hasChanged()) {
            drawTitle(formatNumber(getMaxRowLevel()));
        }
    }

    public static void paintBonusTotal() {
        showList(getName(55), formatNumber(getMaxRowLevel()));
    }

    public static void paintTimeList() {
        showList(56);
    }

    public static void paintRecordList() {
        showList(57);
        if (isEligible()) {
            drawTitle(formatNumber(getBonusRate()));
        }
    }

    public static void paintRecordTotal() {
        showList(getName(57), formatNumber(getBonusRate()));
    }

    public static void paintScoreList() {
        showList(58);
        drawTitle(formatNumber(getPrice()));
    }

    public static void paintResultsTotal() {
        showList(getName(54), formatNumber(getPrice()));
    }

    public static void paintResultsEnd() {
        showList(getName(54), null);
    }

    public static void paintResultsClose() {
        showList(getName(54), null);
    }

    public static void paintGameStart() {
        drawPlayScreen();
        if (lapCount != -1 && elapsedTime() < 500 && (startTime == 0 || clock.now - startTime < 1000)) {
            drawSprite(563065933005071L);
            drawOutlinedText("");
            popTransform();
        }
    }

    public final void onGameStart() {
        paintGameStart();
    }

    public static void paintGame() {
        drawPlayScreen();
    }

    public static void paintGameDialog() {
        showDialog(59, true);
    }

    public static void paintGameResume() {
        drawPlayScreen();
    }

    public static String formatRecord(int i) {
        String count = formatCount(targets[i]);
        setBuilderText(getName(157));
        replacePlaceholder(textBuffer, 0, getName(199 + i));
        replacePlaceholder(textBuffer, 1, count);
        return textBuffer.toString();
    }

    public final void paintRecordOpen() {
        showDialog(formatRecord(nearAgent), true);
    }

    public final void paintRecordScroll() {
        showDialog(formatRecord(nearAgent), true);
    }

    public final void paintRecordNext() {
        showDialog(formatRecord(nearAgent), true);
    }

    public final void paintRecordPrevious() {
        showDialog(formatRecord(nearAgent), true);
    }

    public final void paintRecordSelect() {
        showDialog(formatRecord(nearAgent), true);
    }

    public final void paintRecordMessage() {
        showMessage(formatRecord(nearAgent), true);
    }

    public final void paintRecordClose() {
        showDialog(formatRecord(nearAgent), true);
    }

    // Bold yellow text with a black outline in the top right corner.
    private static final void drawOutlinedText(String s) {
        graphics.setFont(Font.getFont(0, 1, 16));
        graphics.setColor(0);
        graphics.drawString(s, 234, 0, 24);
        graphics.drawString(s, 236, 0, 24);
        graphics.drawString(s, 234, 2, 24);
        graphics.drawString(s, 236, 2, 24);
        graphics.setColor(16776960);
        graphics.drawString(s, 235, 1, 24);
    }

    public static void paintGameCountdown() {
        drawPlayScreen();
        drawSprite(563065933005071L);
        int seconds;
        String text;
        drawOutlinedText(text = String.valueOf(seconds = max(0, min(remainingTime() / 1000 + 1, 3))));
        popTransform();
    }

    public static void paintGamePlaying() {
        drawPlayScreen();
    }

    public static void paintProgressLoad() {
        showProgress(60);
    }

    public static void paintProgressSave() {
        showProgress(61);
    }

    public static void paintDialogOpen() {
        showDialog(null, true);
    }

    public static void paintDialogScroll() {
        showDialog(null, true);
    }

    public static void paintDialogClose() {
        showDialog(null, true);
    }

    public static void paintConfirmDialog() {
        showDialog(62);
    }

    public static void paintCreditsPanel() {
        showPanel(63);
    }

    public static void paintCreditsClose() {
        refreshScreen();
    }

    public static void paintExitStart() {
        refreshScreen();
    }

    public final void onExitStart() {
        paintExitStart();
    }

    public static void paintExitNext() {
        refreshScreen();
    }

    public static void paintExitWait() {
        refreshScreen();
    }

    public static void paintExitDone() {
        refreshScreen();
    }

    public static void paintPromptOpen() {
        showDialog(null, true);
    }

    public static void paintPromptClose() {
        showDialog(null, true);
    }

    public static void paintExitEnd() {
        refreshScreen();
    }

    public static void paintGameOver() {
        showMessage(64);
    }

    public static void paintGameOverIfRunning() {
        if (isRunning()) {
            showMessage(64);
        }
        drawNameEntryOverlay();
    }

    public static void paintNoticeOpen() {
        showDialog(null, true);
    }

    public static void paintNoticeScroll() {
        showDialog(null, true);
    }

    public static void paintNoticeClose() {
        showDialog(null, true);
    }

    // Colour of a map cell by its terrain type.
    private static int terrainColor(int i) {
        switch (i) {
            case 1:
            case 10:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
            case 38:
            case 47:
            case 48:
            case 49:
            case 50:
            case 55:
            case 56:
            case 57:
            case 58:
                return 3361885;
            case 2:
            case 22:
            case 23:
            case 24:
            case 25:
            case 35:
            case 36:
            case 39:
            case 40:
            case 43:
            case 44:
            case 45:
            case 46:
            case 51:
            case 52:
            case 53:
            case 54:
                return 4941946;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 42:
            case 59:
                return 1979458;
            case 9:
                return 4030120;
            case 11:
                return 6395235;
            case 12:
                return 4941946;
            case 13:
                return 2177609;
            case 41:
                return 2177609;
            default:
                return 0;
        }
    }

    private final void drawMinimap(boolean skipCells) {
        int i = 0;
        int scale = min(1, 2);
        int width = 120 * scale;
        int height = 120 * scale;
        int left = (236 - width) / 2;
        int top = (271 - height) / 2;
        int markerSize = max(scale, 3);
        drawSprite(563065933005071L);
        Graphics target = Main.graphics;
        if (isPaintable()) {
            target.setColor(6259352);
            target.fillRect(left - 3, top - 3, width + 6, height + 6);
            target.setColor(1979458);
            target.fillRect(left - 2, top - 2, width + 4, height + 4);
            if (skipCells) {
                popTransform();
                return;
            }
            for (int x = 0; x < 120; x++) {
                for (int y = 0; y < 120; y++) {
                    target.setColor(terrainColor(getCellFlags(x, y)));
                    target.fillRect(left + x * scale, top + y * scale, scale, scale);
                }
            }
            for (int n = 0; n < 9; n++) {
                Graphics graphics;
                int color;
                if (n <= 4) {
                    graphics = target;
                    color = 16711680;
                } else if (n <= 7) {
                    graphics = target;
                    color = 255;
                } else {
                    graphics = target;
                    color = 65280;
                }
                graphics.setColor(color);
                target.fillRect(left + agents[n].tileX() * scale - markerSize / 2, top + agents[n].tileY() * scale - markerSize / 2, markerSize, markerSize);
            }
        }
        int playerX = player.tileX();
        int playerY = player.tileY();
        Graphics graphics;
        int color;
        if (getTimer() / 300 % 2 == 0) {
            graphics = target;
            color = 16777215;
        } else {
            graphics = target;
            color = terrainColor(getCellFlags(playerX, playerY));
        }
        graphics.setColor(color);
        target.fillRect(left + playerX * scale - markerSize / 2, top + playerY * scale - markerSize / 2, markerSize, markerSize);
        popTransform();
    }

    public final void paintMapCursor() {
        if (isPaintable()) {
            clearScreen();
            drawMap(false);
            drawHud(true);
            drawNameEntryOverlay();
        }
        drawMinimap(true);
    }

    public final void paintMap() {
        if (isPaintable()) {
            clearScreen();
            drawMap(false);
            drawHud(true);
            drawNameEntryOverlay();
        }
        drawMinimap(false);
    }

    public static void paintMapDialogOpen() {
        showDialog(null, true);
    }

    public static void paintMapDialogClose() {
        showDialog(null, true);
    }
}
