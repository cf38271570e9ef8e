import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main  extends MIDlet implements PlayerListener, Runnable {

    private static final int readTileLayer(int n) {
        for (int i = 0; i < Main.mapHeight2; ++i) {
            for (int j = 0; j < Main.mapWidth; ++j) {
                setCellType(j, i, Main.resourceData[n]);
                ++n;
            }
        }
        return n;
    }

    private static final int readObjectLayer(int n) {
        for (int i = 0; i < Main.mapHeight2; ++i) {
            for (int j = 0; j < Main.mapWidth; ++j) {
                final byte tile = Main.resourceData[n];
                Main.palette[j + i * Main.mapWidth] = tile;
                ++n;
                // Tiles 42-50 mark the start cells of the agents.
                switch (tile) {
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                        Main.agentX[tile - 42] = j;
                        Main.agentY[tile - 42] = i;
                        break;
                    case 47:
                    case 48:
                    case 49:
                        Main.agentX[tile - 47 + 5] = j;
                        Main.agentY[tile - 47 + 5] = i;
                        break;
                    case 50:
                        Main.agentX[8] = j;
                        Main.agentY[8] = i;
                        break;
                    default:
                        break;
                }
            }
        }
        return n;
    }

    public static long getCursor() {
        return Main.cursor;
    }

    public static final void updateCursor(final long n) {
        final int oldCellX = (fromFixed(high(Main.cursor)) - 118) / 32;
        final int oldCellY = (fromFixed(low(Main.cursor)) - 135) / 32;
        final int x = high(n);
        final int y = low(n);
        final int clampedX = clamp(x, Main.cursorMarginX, toPixel(Main.mapWidth) - Main.cursorMarginX);
        final int clampedY = clamp(y, Main.cursorMarginY, toPixel(Main.mapHeight2) - Main.cursorMarginY);
        final long packed = pack(clampedX, clampedY);
        if (packed == Main.cursor) {
            return;
        }
        Main.cursor = packed;
        if (oldCellX != (fromFixed(clampedX) - 118) / 32 || oldCellY != (fromFixed(clampedY) - 135) / 32) {
            requestRedraw();
        }
    }

    public static void resetState() {
        Main.resetMotion();
    }

    public static final void resetMotion() {
        Main.motion = 0L;
    }

    public static void processTurn() {
        if (Main.player.velocity != 0L) {
            handleKeyAction(52);
        }
        Main.motion = Main.scaleLong(Main.motion, 9);
        Main.motion = Main.divideLong(Main.motion, 10);
        advanceTurn();
        if (Main.abs(Main.high(Main.motion)) < 300 && Main.abs(Main.low(Main.motion)) < 300) {
            handleKeyAction(52);
        }
    }

    public static final void advanceTurn() {
        final Enemy a = Main.allies[Main.vehicleIndex];
        Enemy actor;
        if (a != null) {
            actor = a;
        }
        else {
            actor = Main.player;
        }
        Main.motion = Main.divideLong(Main.addLong(actor.velocity, Main.motion), 2);
        updateCursor(Main.addLong(actor.position, Main.scaleLong(Main.motion, 4)));
    }

    public static String getNameText() {
        return getName(118 + Main.menuIndex);
    }

    public static String getHelpText() {
        return getName(122 + Main.menuIndex);
    }

    public static int getSlotCount() {
        return 4;
    }

    public static String getMenuText(final int n) {
        return getName(118 + n);
    }

    public final void requestRepaint() {
        this.paintRequested = true;
    }

    public static String getOptionText(final int n) {
        return getName(178 + n);
    }

    public static final int writeScores(final byte[] array, int n) {
        for (int i = 0; i < 12; ++i) {
            n = writeInt(array, n, Main.bestTimes[i]);
        }
        return n;
    }

    public static final int readScores(final byte[] array, int n) {
        for (int i = 0; i < 12; ++i) {
            Main.bestTimes[i] = (((array[n++] & 0xFF) | (array[n++] << 8 & 0xFF00) | (array[n++] << 16 & 0xFF0000) | (array[n++] << 24 & 0xFF000000)));
        }
        return n;
    }

    public static final void clearScores() {
        for (int i = 0; i < 12; ++i) {
            Main.bestTimes[i] = 0;
        }
    }

    public static void resetScores() {
        clearScores();
    }

    public static boolean isTimeExpired() {
        if (Main.bestTimes[Main.course] == 0 || Main.bestTimes[Main.course] >= Main.player.tier - Main.lastTick) {
            return true;
        }
        return false;
    }

    public static final void recordTime() {
        Main.bestTimes[Main.course] = Main.player.tier - Main.lastTick;
    }

    public static final String getScoreText(final int n) {
        if (Main.bestTimes[n] == 0) {
            return getName(212);
        }
        return formatClock(Main.bestTimes[n]);
    }

    public static final int saveState(final byte[] array, int n) {
        for (int i = 0; i < 12; ++i) {
            array[n++] = (byte)(Main.unlocked[i] ? 1 : 0);
        }
        for (int j = 0; j < 12; ++j) {
            array[n++] = (byte)(Main.completed[j] ? 1 : 0);
        }
        return n = writeScores(array, n);
    }

    public static final int loadState(final byte[] array, int n) {
        for (int i = 0; i < 12; ++i) {
            Main.unlocked[i] = (array[n++] != 0);
        }
        for (int j = 0; j < 12; ++j) {
            Main.completed[j] = (array[n++] != 0);
        }
        return n = readScores(array, n);
    }

    public static final void resetFlags() {
        for (int i = 0; i < 12; ++i) {
            Main.unlocked[i] = false;
        }
        if (clampNonNegative(0) == 0) {
            Main.unlocked[0] = true;
        }
        if (clampNonNegative(3) == 3) {
            Main.unlocked[3] = true;
        }
        for (int j = 0; j < 12; ++j) {
            Main.completed[j] = false;
        }
        Main.completed[0] = true;
        Main.completed[1] = true;
        Main.completed[2] = true;
        clearScores();
    }

    public static String getResultText() {
        if (Main.difficulty == 2) {
            setBuilderText(getName(150));
            replacePlaceholder(Main.textBuffer, 0, "");
            return Main.textBuffer.toString();
        }
        final String scoreText = getScoreText(Main.course);
        final String formatClock = formatClock(Main.player.tier - Main.lastTick);
        setBuilderText(getName(158));
        replacePlaceholder(Main.textBuffer, 0, formatClock);
        replacePlaceholder(Main.textBuffer, 1, scoreText);
        return Main.textBuffer.toString();
    }

    public static boolean isUnlocked(final int n) {
        return Main.unlocked[n];
    }

    public static boolean isCompleted(final int n) {
        return Main.completed[n];
    }

    public static void unlock(final int n) {
        if (clampNonNegative(n) == n) {
            Main.unlocked[n] = true;
        }
    }

    public static void complete(final int n) {
        Main.completed[n] = true;
    }

    public static void updateAchievements() {
        for (int i = 0; i < 12; ++i) {
            unlock(i);
        }
        for (int j = 0; j < 12; ++j) {
            complete(j);
        }
    }

    public static int getItemPrice() {
        return getSpriteCell(16, unlockedIndexAt(Main.selectedItem), 0);
    }

    public static int getItemField(final int n) {
        return getSpriteCell(16, unlockedIndexAt(Main.selectedItem), 1 + n);
    }

    public static int getItemBonus() {
        return getSpriteCell(16, unlockedIndexAt(Main.selectedItem), 7);
    }

    public static int countUnlocked() {
        int n = 0;
        for (int i = 0; i < 12; ++i) {
            if (Main.unlocked[i] && clampNonNegative(i) == i) {
                ++n;
            }
        }
        return n;
    }

    public static String getItemName(final int n) {
        return getName(182 + unlockedIndexAt(n));
    }

    public static final int unlockedIndexAt(final int n) {
        int i = -1;
        for (int j = 0; j < 12; ++j) {
            if (Main.unlocked[j] && clampNonNegative(j) == j && ++i == n) {
                return j;
            }
        }
        return 0;
    }

    public static int countCompleted() {
        int n = 0;
        for (int i = 0; i < 12; ++i) {
            if (Main.completed[i]) {
                ++n;
            }
        }
        return n;
    }

    public static String getGradeName(final int n) {
        return getName(166 + getSpriteCell(14, completedIndexAt(n), 0));
    }

    public static final int completedIndexAt(final int n) {
        int i = -1;
        for (int j = 0; j < 12; ++j) {
            if (Main.completed[j] && ++i == n) {
                return j;
            }
        }
        return 0;
    }

    public static final void initReports() {
        for (int i = 0; i <= 4; ++i) {
            final int clampNonNegative = clampNonNegative(getSpriteCell(12, i, 2));
            Main.agents[i] = new VehicleAgent(Main.instance, 1, 3, i, clampPositive(getSpriteCell(16, clampNonNegative, 0)));
            Main.agents[i].configure(clampNonNegative, getSpriteCell(16, clampNonNegative, 7), 0);
        }
        for (int j = 5; j <= 7; ++j) {
            Main.agents[j] = new VehicleAgent(Main.instance, 3, 3, j, clampPositive(getSpriteCell(13, j - 5, 0)));
        }
        Main.agents[8] = new VehicleAgent(Main.instance, 4, 2, 8, -1);
    }

    public static final boolean containsReport(final VehicleAgent vehicleAgent) {
        for (int i = 0; i < 9; ++i) {
            if (Main.agents[i] == vehicleAgent) {
                return true;
            }
        }
        return false;
    }

    public static final void layoutReports() {
        if (!Main.agentsPlaced) {
            if (Main.agentLabels == null) {
                Main.agentLabels = new String[9];
                Main.labelOffsets = new int[9];
                for (int i = 0; i < 9; ++i) {
                    int n;
                    if (i <= 4) {
                        Main.labelOffsets[i] -= getImageHeight(61 + 5 * getSpriteCell(16, clampNonNegative(getSpriteCell(12, i, 2)), 0)) / 2;
                        n = 199 + i;
                    }
                    else if (i >= 5 && i <= 7) {
                        Main.labelOffsets[i] -= getImageHeight(61 + 5 * clampPositive(getSpriteCell(13, i - 5, 0))) / 2;
                        n = 204;
                    }
                    else {
                        Main.labelOffsets[i] -= getImageHeight(143) / 2;
                        n = 205;
                    }
                    final int n5 = n;
                    setBuilderText(getName(147));
                    replacePlaceholder(Main.textBuffer, 0, getName(n5));
                    Main.agentLabels[i] = Main.textBuffer.toString();
                }
            }
            for (int j = 0; j < Main.agents.length; ++j) {
                int n6;
                if (j >= 0 && j <= 4) {
                    n6 = clampNonNegative(getSpriteCell(12, j, 2));
                    Main.agents[j].configure(n6, getSpriteCell(16, n6, 7), 0);
                    Main.agents[j].reinit(1, 3, j, clampPositive(getSpriteCell(16, n6, 0)));
                }
                Main.agents[j].setPosition(Main.agentX[j], Main.agentY[j]);
                if (j <= 8) {
                    n6 = 0;
                    if (j <= 4) {
                        n6 = getSpriteCell(12, j, 3);
                    }
                    else if (j <= 7) {
                        n6 = getSpriteCell(13, j - 5, 2);
                    }
                    Main.agents[j].setCell(Main.agentX[j], Main.agentY[j], n6);
                    Main.agents[j].resetState(Main.angleForIndex(n6));
                }
            }
            Main.agentsPlaced = true;
        }
    }

    public static final void clearReports() {
        if (Main.agentsPlaced) {
            for (int i = 0; i < Main.agents.length; ++i) {
                Main.agents[i].release();
            }
            Main.agentsPlaced = false;
            Main.nearAgent = -1;
        }
    }

    public static final boolean isNearPlayer(final Enemy actor) {
        return isClose(Main.player, actor);
    }

    public static final boolean isClose(final Enemy actor, final Enemy actor2) {
        if (Main.abs(actor.tileX() - actor2.tileX()) <= 2 && Main.abs(actor.tileY() - actor2.tileY()) <= 2) {
            return true;
        }
        return false;
    }

    public static final boolean isReadyToPlay() {
        if (Main.agentsPlaced && Main.clock.now > Main.lastInteraction + 1500) {
            return true;
        }
        return false;
    }

    public static final void selectNearby() {
        if (isReadyToPlay()) {
            Main.nearAgent = -1;
            for (int i = 0; i < 9; ++i) {
                final VehicleAgent vehicleAgent = Main.agents[i];
                if (isNearPlayer(vehicleAgent)) {
                    Main.nearAgent = i;
                    return;
                }
            }
        }
    }

    public static void tryInteract() {
        performInteraction();
    }

    public static final boolean performInteraction() {
        if (Main.nearAgent != -1) {
            if (Main.nearAgent >= 0 && Main.nearAgent <= 4) {
                Main.lastInteraction = Main.clock.now;
                handleKeyAction(55);
                return true;
            }
            if (Main.nearAgent >= 5 && Main.nearAgent <= 7) {
                Main.lastInteraction = Main.clock.now;
                handleKeyAction(54);
                return true;
            }
            if (Main.nearAgent == 8) {
                handleKeyAction(53);
                return true;
            }
        }
        return false;
    }

    public static final void updateMoods() {
        for (int i = 0; i < 5; ++i) {
            Main.moods[i] = 0;
            if (Main.bytes[i] >= Main.visitLimits[i]) {
                Main.moods[i] = 1;
            }
            else if (getElapsed() > Main.targets[i] * Main.shadowColors[i] / 100) {
                Main.moods[i] = 1;
            }
            else if (getElapsed() < Main.targets[i] * Main.menuColors[i] / 100) {
                Main.moods[i] = -1;
            }
        }
    }

    public static final void randomizeTargets() {
        if (isTimeExceeded()) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            Main.targets[i] = getSpriteCell(12, i, 0) - 20 + randomMod(40) + 1;
        }
        updateMoods();
    }

    public static boolean hasTwoOrMore() {
        if (countSlotsWith(true) > 1) {
            return true;
        }
        return false;
    }

    public static boolean isNeutral() {
        if (Main.moods[Main.nearAgent] == 0) {
            return true;
        }
        return false;
    }

    public static boolean canExpand() {
        if (getElapsedBonus() > Main.stake * 2 && Main.bonus == -1) {
            return true;
        }
        return false;
    }

    public static boolean hasEnough() {
        if (getElapsedBonus() >= Main.stake) {
            return true;
        }
        return false;
    }

    // Scales n by the agent's target ratio, rounded down to a multiple of n2.
    private static final int scaledAmount(final int n, final int n2) {
        final int n3 = Main.targets[Main.nearAgent];
        int i = Main.maxPercent[Main.nearAgent];
        if (getElapsed() > 0) {
            i = 100 * n3 / getElapsed();
        }
        if (i > Main.maxPercent[Main.nearAgent]) {
            i = Main.maxPercent[Main.nearAgent];
        }
        final int scaled = n * ((i > 100) ? ((i - 100) / 3 + 100) : (100 - (100 - i) / 3)) / 100;
        return scaled - scaled % n2;
    }

    public static void saveSelection() {
        Main.currentSlot = Main.bonus;
    }

    public static void resetRound() {
        Main.offsetY = 0;
        Main.rowOffset = 0;
        Main.combo = 0;
        Main.bonus = -1;
        Main.offerStyle = -1;
        Main.roundLength = scaledAmount(45, 10);
        if (Main.nearAgent == 4) {
            Main.roundLength = Main.roundLength * 3 / 2;
        }
        Main.stake = scaledAmount(getSpriteCell(12, Main.nearAgent, 1), 100);
    }

    public static boolean isModeOneReady() {
        if (Main.difficulty == 1 && Main.bonus != -1) {
            return true;
        }
        return false;
    }

    public static void selectItem() {
        final int itemIndex = getSpriteCell(12, Main.nearAgent, 2);
        Main.offerStyle = (byte)getSpriteCell(16, itemIndex, 7);
        Main.bonus = getSpriteCell(16, clampNonNegative(itemIndex), 0);
        Main.stake = 0;
        Main.roundLength += 15;
    }

    public static void doubleStake() {
        ++Main.combo;
        Main.stake *= 2;
    }

    public static boolean isModeTwoReady() {
        if (Main.difficulty == 2 && Main.bonus != -1) {
            return true;
        }
        return false;
    }

    public static boolean canRetry() {
        int n;
        if (Main.targets[Main.nearAgent] > getElapsed()) {
            n = 2;
        }
        else {
            n = 1;
        }
        if (Main.combo < n) {
            return true;
        }
        return false;
    }

    public static boolean shouldSell() {
        if (isLocked()) {
            return false;
        }
        if (getValueOf(clampNonNegative(getSpriteCell(12, Main.nearAgent, 2))) * 2 < getValue2() * 3) {
            return false;
        }
        if (Main.targets[Main.nearAgent] * 9 > getElapsed() * 10) {
            return true;
        }
        return false;
    }

    public static String getAmountText() {
        final String formatNumber = formatNumber(Main.stake);
        setBuilderText(getName(98 + Main.nearAgent));
        replacePlaceholder(Main.textBuffer, 0, formatNumber);
        return Main.textBuffer.toString();
    }

    public static String getTitleText() {
        return getName(93 + Main.nearAgent);
    }

    public static String getDescText() {
        return getName(113 + Main.nearAgent);
    }

    public static String getStatusText() {
        if (Main.moods[Main.nearAgent] < 0) {
            return getName(103 + Main.nearAgent);
        }
        return getName(108 + Main.nearAgent);
    }

    public static boolean isLocked() {
        return isSlotActive(getSpriteCell(16, clampNonNegative(getSpriteCell(12, Main.nearAgent, 2)), 0));
    }

    public static void settle() {
        if (Main.bonus != -1) {
            setSlotActive(Main.currentSlot, false);
        }
        else {
            setElapsedBonus(getElapsedBonus() - Main.stake);
        }
    }

    public static final int writeSelection(final byte[] array, int n) {
        array[n++] = (byte)Main.currentSlot;
        System.arraycopy(Main.slotData, 0, array, n, 32);
        n += 32;
        return n;
    }

    public static final int readSelection(final byte[] array, int n) {
        Main.currentSlot = array[n++];
        System.arraycopy(array, n, Main.slotData, 0, 32);
        n += 32;
        return n;
    }

    // Each of the 4 slots takes 8 bytes; byte 6 is the active flag, byte 7 the style.
    public static final void resetSlots() {
        for (int i = 0; i < Main.slotData.length; ++i) {
            Main.slotData[i] = 0;
        }
        for (int j = 0; j < 4; ++j) {
            if (Main.slotData[j * 8 + 6] != 2) {
                Main.slotData[j * 8 + 6] = 1;
                break;
            }
        }
        selectFirstFree();
    }

    public static final boolean isSlotActive(final int n) {
        if (Main.slotData[n * 8 + 6] == 1) {
            return true;
        }
        return false;
    }

    public static final void setSlotActive(final int n, final boolean b) {
        Main.slotData[n * 8 + 6] = (byte)(b ? 1 : 0);
    }

    public static void refreshSlots() {
        selectFirstFree();
    }

    public static final void selectFirstFree() {
        for (int i = 0; i < 4; ++i) {
            Main.currentSlot = i;
            if (getSlotField(6) == 1) {
                return;
            }
        }
    }

    public static final byte getSlotField(final int n) {
        return Main.slotData[Main.currentSlot * 8 + n];
    }

    public static final void setSlotField(final int n, final byte b) {
        Main.slotData[Main.currentSlot * 8 + n] = b;
    }

    public static final void setSlotValue(final int n, final int n2, final byte b) {
        Main.slotData[n * 8 + n2] = b;
    }

    public static boolean canAffordNext() {
        if (getMaxRowLevel() > getElapsedBonus()) {
            return false;
        }
        return hasChanged();
    }

    public static final boolean hasChanged() {
        if (Main.selectedStyle != getSlotField(7)) {
            return true;
        }
        return false;
    }

    public static void selectCurrent() {
        Main.currentSlot = findOwnedSlot(Main.selectedOwned);
    }

    public static boolean canAffordAlt() {
        if (getBonusRate() > getElapsedBonus()) {
            return false;
        }
        return isEligible();
    }

    public static final boolean isEligible() {
        final byte slotField = getSlotField(Main.selectedUpgrade);
        if (Main.selectedUpgrade == 3 || Main.selectedUpgrade == 4 || Main.selectedUpgrade == 5) {
            if (slotField < 1) {
                return true;
            }
            return false;
        }
        else {
            if (slotField < 4) {
                return true;
            }
            return false;
        }
    }

    public static boolean canAfford() {
        if (getPrice() <= getElapsedBonus()) {
            return true;
        }
        return false;
    }

    public static final int countSlotsWith(final boolean b) {
        int n = 0;
        for (int i = 0; i < 4; ++i) {
            if (Main.slotData[i * 8 + 6] == (b ? 1 : 0)) {
                ++n;
            }
        }
        return n;
    }

    public static boolean hasMoreThanOne() {
        if (countSlotsWith(true) > 1) {
            return true;
        }
        return false;
    }

    public static boolean hasFewerThanFour() {
        if (countSlotsWith(true) < 4) {
            return true;
        }
        return false;
    }

    public static void payAndClear() {
        setElapsedBonus(getElapsedBonus() + getValue2());
        for (int i = 0; i < 8; ++i) {
            Main.slotData[Main.currentSlot * 8 + i] = 0;
        }
        selectFirstFree();
    }

    public static void discardSelected() {
        setElapsedBonus(getElapsedBonus() - getPrice());
        Main.currentSlot = findFreeSlot(Main.selectedShopSlot);
        for (int i = 0; i < 8; ++i) {
            Main.slotData[Main.currentSlot * 8 + i] = 0;
        }
        setSlotField(6, (byte)1);
    }

    public static void sellSlot() {
        setSlotField(7, (byte)Main.selectedStyle);
        setElapsedBonus(getElapsedBonus() - getMaxRowLevel());
    }

    public static void upgradeSlot() {
        setSlotField(Main.selectedUpgrade, (byte)(getSlotField(Main.selectedUpgrade) + 1));
        setElapsedBonus(getElapsedBonus() - getBonusRate());
    }

    public static final int getPrice() {
        return getSpriteCell(10, findFreeSlot(Main.selectedShopSlot), 0);
    }

    public static final int getValue2() {
        int n = getSpriteCell(10, Main.currentSlot, 0);
        for (int i = 0; i < 6; ++i) {
            n += getSlotField(i) * getSpriteCell(11, i, 0) * getSpriteCell(10, Main.currentSlot, 1) / 100;
        }
        return n * 60 / 100;
    }

    public static final int getValueOf(final int n) {
        final int clampPositive = clampPositive(getSpriteCell(16, n, 0));
        int n2 = getSpriteCell(10, clampPositive, 0);
        for (int i = 0; i < 6; ++i) {
            n2 += getSpriteCell(16, n, 1 + i) * getSpriteCell(11, i, 0) * getSpriteCell(10, clampPositive, 1) / 100;
        }
        return n2 * 60 / 100;
    }

}
