import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
	
	
	public static final int findCurrentRow() {
		int i = getValue2();
		int j = currentSlot * 3;
		int k = currentSlot * 3 + 2;
		for (int l = j; l <= k; l++) {
			if (getValueOf(l) > i) {
				return max(l - 1, j);
			}
		}
		return k;
	}
	
	public static final int getMaxRowLevel() {
		return getSpriteCell(10, currentSlot, 2);
	}
	
	public static final int getBonusRate() {
		return getSpriteCell(11, selectedUpgrade, 0) * getSpriteCell(10, currentSlot, 1) / 100;
	}
	
	public static String getSlotLabel() {
		String s = formatNumber(getPrice());
		setBuilderText(getName(126 + findFreeSlot(selectedShopSlot)));
		replacePlaceholder(textBuffer, 1, s);
		return textBuffer.toString();
	}
	
	public static String getRowLabel() {
		String s = formatNumber(getMaxRowLevel());
		setBuilderText(getName(141));
		replacePlaceholder(textBuffer, 0, s);
		return textBuffer.toString();
	}
	
	public static String getTimeLabel() {
		String s = formatNumber(getValue2());
		setBuilderText(getName(130 + currentSlot));
		replacePlaceholder(textBuffer, 1, s);
		return textBuffer.toString();
	}
	
	public static String getBonusLabel() {
		String s = formatNumber(getBonusRate());
		setBuilderText(getName(134 + selectedUpgrade));
		replacePlaceholder(textBuffer, 1, s);
		return textBuffer.toString();
	}
	
	public static void saveAndStopTrack() {
		saveGame();
		stopCurrentTrack();
	}
	
	public static final int clampPositive(int i) {
		if (i < 0) {
			i = 0;
		}
		return i;
	}
	
	public static final int clampNonNegative(int i) {
		if (i < 0) {
			i = 0;
		}
		return i;
	}
	
	public static int countOwnedSlots() {
		return countSlotsWith(true);
	}
	
	public static String getOwnedSlotName(int count) {
		return getOptionText(findOwnedSlot(count));
	}
	
	private static final int findOwnedSlot(int count) {
		int j = -1;
		for (int k = 0; k < 4; k++) {
			if (slotData[k * 8 + 6] != 1) {
				continue;
			}
			j++;
			if (j == count) {
				return k;
			}
		}
		return 0;
	}
	
	public static int countFreeSlots() {
		return countSlotsWith(false);
	}
	
	public static String getFreeSlotName(int count) {
		return getOptionText(findFreeSlot(count));
	}
	
	private static final int findFreeSlot(int count) {
		int j = -1;
		for (int k = 0; k < 4; k++) {
			if (slotData[k * 8 + 6] != 0) {
				continue;
			}
			j++;
			if (j == count) {
				return k;
			}
		}
		return 0;
	}
	
	public static int getMaxLanes() {
		return 6;
	}
	
	public static int encodeSlotFlags(int count) {
		if (count != 3 && count != 4 && count != 5) {
			return packColor(11658501, getSlotField(count), 0x40000000);
		}
		return packColor(11658501, getSlotField(count), 0x10000000);
	}
	
	public static String getHelpText(int count) {
		return getName(160 + count);
	}
	
	public static int getLaneLimit() {
		return 5;
	}
	
	public static int packTierFlag(int frameCount2) {
		return packColor(getSpriteCell(15, frameCount2, 0), 1, -2147483648);
	}
	
	public static String getHintText(int count) {
		return getName(194 + count);
	}
	
	public static final int writeConfig(byte[] abyte0, int i) {
		for (int j = 0; j < 3; j++) {
			abyte0[i++] = dataBuffer[j];
		}
		
		for (int k = 0; k < 5; k++) {
			abyte0[i++] = bytes[k];
		}
		return i;
	}
	
	public static final int readConfig(byte[] abyte0, int i) {
		for (int j = 0; j < 3; j++) {
			dataBuffer[j] = abyte0[i++];
		}
		
		for (int k = 0; k < 5; k++) {
			bytes[k] = abyte0[i++];
		}
		return i;
	}
	
	public static final void resetConfig() {
		for (int i = 0; i < 3; i++) {
			dataBuffer[i] = (byte) randomMod(4);
		}
		
		for (int j = 0; j < 5; j++) {
			bytes[j] = 0;
		}
	}
	
	public static final void stopAllPieces() {
		if (selectedMode != -1) {
			for (int i = 0; i < levelHigh; i++) {
				if (enemies[i].visible) {
					enemies[i].release();
				}
			}
			
			for (int j = 1; j < lapCount; j++) {
				allies[j].release();
			}
			selectedMode = -1;
			nearAgent = -1;
		}
	}
	
	public static final void initLanes() {
		allies = new VehicleAgent[3];
	}
	
	public static final int getSpeedClass(int type) {
		switch (type) {
		default:
			return 1;
			
		case 1:
			return 2;
			
		case 2:
			return 3;
			
		case 3:
			return 4;
			
		case 4:
			return 2;
		}
	}
	
	public static final void startLevel(int frameCount2, int pieceKind, int column, boolean flag, int rangeMin) {
		currentLevel = frameCount2;
		pauseTick = pieceKind;
		showMessage(null);
		lapCount = flag ? 1 : getSpriteCell(14, frameCount2, 1) + 1;
		if (lapCount > 3) {
			lapCount = 3;
		}
		scoreSlot = getSpriteCell(14, frameCount2, 0);
		selectedMode = getSpriteCell(14, frameCount2, 2);
		levelHigh = getLevelWidth(scoreSlot);
		difficulty = 0;
		activeLanes = 1;
		lastTick = 0;
		speedClass = getSpeedClass(selectedMode);
		if (allies[0] == null) {
			allies[0] = player;
			for (int j = 1; j < 3; j++) {
				allies[j] = agents[j];
			}
		}
		
		for (int k = 1; k < 3; k++) {
			allies[k].reinit(2, 1, -1, 0);
		}
		
		int l = getLevelTileC(scoreSlot, 0) != 0 && getLevelTileC(scoreSlot, 0) != 2 ? 0 : 1;
		int i1 = lapCount % 4 != 0 ? 0 : 60;
		player.beginCycle();
		player.loadStats();
		trySpawn(getLevelTileA(scoreSlot, 0), getLevelTileB(scoreSlot, 0), getLevelTileC(scoreSlot, 0), l != 0 ? 0 : -i1, l == 0 ? 0 : -i1);
		for (int j1 = 1; j1 < lapCount; j1++) {
			int k1 = column;
			int i2 = clampNonNegative(k1);
			int j2;
			if (pauseTick > 4) {
				j2 = (getSlotField(7) + j1) % 5;
			}
			else {
				int k2 = getSpriteCell(16, clampNonNegative(getSpriteCell(12, pauseTick, 2)), 7);
				j2 = k2;
			}
			if (j1 == 2) {
				k1 = max(column - 3, 0);
				i2 = k1;
			}
			else if (j1 == 3) {
				k1 = min((column + 2) / 3 * 3, 11);
				i2 = k1;
			}
			allies[j1].configure(i2, j2, j1 == 0 ? rangeMin : j1 == 2 ? (rangeMin - 1) : (rangeMin + 1));
			allies[j1].beginCycle();
			int j3 = 0;
			int k3 = 0;
			if (l != 0) {
				if (j1 == 1) {
					j3 = -(120 + i1);
				}
				if (j1 == 2) {
					j3 = 120 - i1;
				}
				if (j1 == 3) {
					j3 = 180;
				}
			}
			else {
				if (j1 == 1) {
					k3 = -(120 + i1);
				}
				if (j1 == 2) {
					k3 = 120 - i1;
				}
				if (j1 == 3) {
					k3 = 180;
				}
			}
			spawnSprite(allies[j1], getLevelTileA(scoreSlot, 0), getLevelTileB(scoreSlot, 0), getLevelTileC(scoreSlot, 0), j3, k3);
		}
	}
	
	public static final void layoutPieces(VehicleAgent board, boolean flag) {
		for (int i = 0; i < goldCount; i++) {
			boolean flag1 = i < levelHigh;
			board.visited[i] = ! flag1;
			if (flag1 && board.isIdle() && flag) {
				enemies[i] = Enemy.create(instance, 8 + getLevelTileC(scoreSlot, i), i);
				enemies[i].setPosition(getLevelTileA(scoreSlot, i), getLevelTileB(scoreSlot, i));
				enemies[i].setHighlighted(false);
			}
		}
		
		if (flag) {
			board.visited[0] = true;
		}
		if (board.isIdle()) {
			enemies[flag ? 1 : 0].setHighlighted(true);
		}
		board.subRank = flag ? levelHigh - 1 : levelHigh;
	}
	
	public static final boolean isLastLaneAt(int col) {
		return player.rank == 0 && player.subRank == 1 && col == levelHigh - 1;
	}
	
	public static final void landPiece(Enemy piece) {
		for (int i = 0; i < lapCount; i++) {
			if (piece.x != levelHigh - allies[i].subRank || ! isClose(piece, allies[i])) {
				continue;
			}
		
			placePiece(allies[i], piece.x);
		}
	}
	
	public static final void placePiece(VehicleAgent board, int col) {
		if (board.visited[col]) {
			return;
		}
			
		if (col != 0 && !board.visited[col - 1]) {
			return;
		}
			
		int i = 20 + enemies[col].state - 8;
		board.setCell(getLevelTileA(scoreSlot, col), getLevelTileB(scoreSlot, col), getLevelTileC(scoreSlot, col));
		board.visited[col] = true;
		board.subRank--;
			
		if (board.isIdle() && col + 1 < levelHigh && !board.visited[col + 1]) {
			enemies[col + 1].setHighlighted(true);
		}
		
		if (board.subRank == 0) {
			if (board.rank == 0) {
				finishLane(board);
				i = 25;
			}
			else {
				board.rank--;
				layoutPieces(board, false);
				if (board.isIdle()) {
					if (board.rank >= 0) {
						String s = formatClock(clock.now - baseTick);
						setBuilderText(getName(151));
						replacePlaceholder(textBuffer, 0, s);
						showMessage(textBuffer.toString());
					}
					baseTick = clock.now;
				}
				if (selectedMode == 4) {
					stopLanesAbove(board.rank + 1);
				}
			}
		}
		else {
			board.updateDistanceScore();
		}
		
		if (board.isIdle()) {
			enemies[col].setHighlighted(false);
			Enemy.create(instance, i, enemies[col].x);
		}
	}
	
	public static final void stopLanesAbove(int rank) {
		int i = -1;
		for (int j = 0; j < lapCount; j++) {
			if(allies[j].rank < rank) {
				continue;
			}
			if(i != -1) {
				i = -1;
				break;
			}
			i = j;
		}
		
		if (i >= 0) {
			if (allies[i] == player) {
				difficulty = 2;
				finishLane(player);
			}
			else {
				allies[i].switchToAlternateMode();
			}
		}
	}
	
	public static final void removeLane(VehicleAgent board, int reason) {
		int i = 0;
		for (int j = 0; j < lapCount; j++) {
			if (allies[j] == board) {
				i = j;
				break;
			}
		}
		
		VehicleAgent board1 = allies[i];
		for (int k = i; k <= lapCount - 2; k++) {
			allies[k] = allies[k + 1];
		}
		
		allies[lapCount - 1] = board1;
		lapCount--;
		board1.release();
		showMessage(getName(223 + reason));
	}
	
	public static final VehicleAgent findEarliestLane() {
		int i = 0x7fffffff;
		VehicleAgent earliestBoard = null;
		for (int j = 0; j < lapCount; j++) {
			if (allies[j].tier != 0 && allies[j].tier < i) {
				i = allies[j].tier;
				earliestBoard = allies[j];
			}
		}
		
		return earliestBoard;
	}
	
	public static final void finishLane(VehicleAgent board) {
		board.tier = clock.now;
		for (int i = 0; i < levelHigh; i++) {
			enemies[i].setHighlighted(false);
		}
		
		for (int j = 0; j < lapCount; j++) {
			allies[j].setHolding();
		}
		
		if (inGame && difficulty == 0) {
			if (board.isIdle()) {
				applySuccess();
			} else {
				applyFailure();
			}
		}
		int i = !inGame ? 153 : difficulty != 1 ? 150 : 152;
		String s = formatClock(findEarliestLane().tier - lastTick);
		setBuilderText(getName(i));
		replacePlaceholder(textBuffer, 0, s);
		showMessage(textBuffer.toString());
		handleKeyAction(50);
	}
	
	public static void onFailure() {
		applyFailure();
	}
	
	private static final void applyFailure() {
		difficulty = 2;
		if (pauseTick < 0 || pauseTick > 4) {
			selectSlot(pauseTick);
		}
		randomizeTargets();
	}
	
	private static final void applySuccess() {
		difficulty = 1;
		if (pauseTick >= 0 && pauseTick <= 4) {
			bytes[pauseTick]++;
			applyPendingMove();
		}
		else {
			commitMove(pauseTick);
		}
		randomizeTargets();
	}
	
	public static final boolean isPlayingWithPiece() {
		return inGame && selectedMode != -1;
	}
	
	public static boolean canPlay() {
		return canContinue();
	}
	
	public static final boolean canContinue() {
		return ! inGame || isPlayingWithPiece();
	}
	
	public static void updateMainLane() {
		player.pressFire();
	}
	
	public static final void commitMove(int action) {
		hitCount++;
		setElapsedBonus(getElapsedBonus() + offsetY);
		setElapsed(getElapsed() + rowOffset);
		rotateSlot(action);
	}
	
	public static final void selectSlot(int action) {
		rotateSlot(action);
	}
	
	private static final void rotateSlot(int action) {
		if (action < 5 || action > 7) {
			return;
		}
		int i = action - 5;
		dataBuffer[i] = (byte) ((dataBuffer[i] + 1) % 4);
	}
	
	public static void applyPendingMove() {
		if (bonus != -1) {
			setSlotActive(currentSlot, true);
			setSlotActive(bonus, true);
			setSlotValue(bonus, 7, offerStyle);
		}
		else {
			setElapsedBonus(getElapsedBonus() + stake * 2);
		}
		setElapsed(getElapsed() + roundLength);
	}
	
	public static void countActiveLanes() {
		activeLanes = 1;
		for (int i = 1; i < lapCount; i++) {
			if (allies[i].outranks()) {
				activeLanes++;
			}
		}
	}
	
	public static void releaseResources() {
		clearCounter();
		stopCurrentTrack();
		System.gc();
		loadAllResources();
	}
	
	// Counterpart of incrementCounter: the frame counter starts again from zero.
	public static final void clearCounter() {
		bonusCount = 0;
	}
	
	public static final int writeProgress(byte abyte0[], int i) {
		abyte0[i++] = (byte) (isNewGame ? 1 : 0);
		i = writeInt(abyte0, i, getElapsedBonus());
		i = writeInt(abyte0, i, getElapsed());
		abyte0[i++] = (byte) (isFinished ? 1 : 0);
		i = writeConfig(abyte0, i);
		i = writeSelection(abyte0, i);
		for (int j = 0; j < 5; j++) {
			i = writeInt(abyte0, i, targets[j]);
		}
		
		for (int k = 0; k < 5; k++) {
			abyte0[i++] = moods[k];
		}
		i = writeInt(abyte0, i, hitCount);
		return i;
	}
	
	public static final int readProgress(byte abyte0[], int i) {
		isNewGame = abyte0[i++] == 1;
		setElapsedBonus(abyte0[i++] & 0xff | (abyte0[i++] << 8) & 0xff00 | (abyte0[i++] << 16) & 0xff0000 | (abyte0[i++] << 24) & 0xff000000);
		setElapsed(abyte0[i++] & 0xff | (abyte0[i++] << 8) & 0xff00 | (abyte0[i++] << 16) & 0xff0000 | (abyte0[i++] << 24) & 0xff000000);
		isFinished = abyte0[i++] == 1;
		i = readConfig(abyte0, i);
		i = readSelection(abyte0, i);
		for (int j = 0; j < 5; j++) {
			targets[j] = abyte0[i++] & 0xff | (abyte0[i++] << 8) & 0xff00 | (abyte0[i++] << 16) & 0xff0000 | (abyte0[i++] << 24) & 0xff000000;
		}
		
		for (int k = 0; k < 5; k++) {
			moods[k] = abyte0[i++];
		}
		hitCount = abyte0[i++] & 0xff | (abyte0[i++] << 8) & 0xff00 | (abyte0[i++] << 16) & 0xff0000 | (abyte0[i++] << 24) & 0xff000000;
		return i;
	}
	
	public static final void resetProgress() {
		isNewGame = false;
		setElapsedBonus(10000);
		setElapsed(0);
		isFinished = false;
		resetConfig();
		resetSlots();
		randomizeTargets();
		updateMoods();
		hitCount = 0;
	}
	
	public static boolean isFinished() {
		return isGameOver();
	}
	
	public static final int getElapsed() {
		return elapsed;
	}
	
	public static final String getTimeText() {
		if (statusText == null) {
			statusText = formatCount(elapsed);
		}
		return statusText;
	}
	
	public static final void setElapsed(int i) {
		elapsed = i;
		statusText = null;
	}
	
	public static final int getElapsedBonus() {
		return elapsedBonus;
	}
	
	public static final String getBonusText() {
		if (bonusText == null) {
			bonusText = formatNumber(elapsedBonus);
		}
		return bonusText;
	}
	
	public static final void setElapsedBonus(int j) {
		elapsedBonus = j;
		bonusText = null;
	}
	
	public static boolean isLevelAvailable() {
		int i = getSpriteCell(14, currentLevel, 3);
		int j = getSpriteCell(14, currentLevel, 4);
		if (isCompleted(i) && (clampNonNegative(j) != j || isUnlocked(j))) {
			return false;
		}
		return true;
	}
	
	public static final boolean isTimeExceeded() {
		return getElapsed() > targets[4];
	}
	
	public static boolean isTimeUp() {
		return !isFinished && isTimeExceeded();
	}
	
	public static void lockKeys() {
		isFinished = true;
	}
	
	public static boolean isNewGame() {
		return isNewGame;
	}
	
	public static boolean isPlaying() {
		return inGame;
	}
	
	public static boolean isGameOver() {
		return inGame && !canContinue();
	}
	
	public static void initLevel() {
		stake = 0;
		roundLength = 0;
		bonus = -1;
		offerStyle = -1;
		combo = 0;
		int j = nearAgent - 5;

		int k;
		startTime = k = 12 + 4 * j + dataBuffer[j];
		bonusTier = getSpriteCell(14, k, 2);
		bonusStep = getSpriteCell(14, k, 1);
		if (bonusStep + 1 > 3) {
			bonusStep = 2;
		}
		
		int i = getValue2();
		offsetY = 2000 + i / 15 + i % 100 * 2 / 10;
		offsetY -= offsetY % 50;
		if (bonusTier == 1) {
			offsetY += 250;
		}
		else if (bonusTier == 2) {
			offsetY += 350;
		}
		else if (bonusTier == 3) {
			offsetY += 550;
		}
		else if (bonusTier >= 4) {
			offsetY += 750;
		}
		rowOffset = 15 + 5 * (nearAgent - 5);
	}
	
	public static String getRewardText() {
		String s = formatNumber(offsetY);
		setBuilderText(getName(140));
		replacePlaceholder(textBuffer, 0, getName(206 + bonusTier));
		replacePlaceholder(textBuffer, 1, String.valueOf(bonusStep));
		replacePlaceholder(textBuffer, 2, s);
		return textBuffer.toString();
	}
	
	public static String getUnlockText() {
		int i = getSpriteCell(14, currentLevel, 3);
		int j = getSpriteCell(14, currentLevel, 4);
		if (i != 0 && !isCompleted(i)) {
			textBuffer.setLength(0);
			textBuffer.append(getName(142));
			replacePlaceholder(textBuffer, 0, getName(166 + getSpriteCell(14, i, 0)));
			return textBuffer.toString();
		}
		else {
			textBuffer.setLength(0);
			textBuffer.append(getName(143));
			replacePlaceholder(textBuffer, 0, getName(182 + j));
			return textBuffer.toString();
		}
	}
	
	public static void applyLevelSettings() {
		complete(getSpriteCell(14, currentLevel, 3));
		unlock(getSpriteCell(14, currentLevel, 4));
	}
	
	public static void refreshLevel() {
		updateAchievements();
	}
	
	public static final VehicleAgent getLaneAt(int i, int j, int k, int l) {
		if(i < j + k) {
			return agents[i - j];
		}
		if(i < j + k + l) {
			return allies[(i - j) - k + 1];
		}
		else {
			return player;
		}
	}
	
	// Marks every touching pair and restarts the scan until no active lanes overlap.
	public static final void resolveOverlaps() {
		int i = (agentsPlaced ? 8 : 0);
		int j = (selectedMode == -1 ? 0 : lapCount - 1);
		int k = 0;
		int l = k + i + j;
		k = 0;
		k += l;
		k += cachedSprite;
		k++;
		boolean flag;
		do {
			flag = false;
			scan:
			for (int j1 = 0; j1 < k; j1++) {
				VehicleAgent board = getLaneAt(j1, 0, i, j);
				if (((Enemy) board).active) {
					for (int k1 = j1 + 1; k1 < k; k1++) {
						VehicleAgent board1 = getLaneAt(k1, 0, i, j);
						if (((Enemy) board1).active && collide(board, board1)) {
							if(!board.recentlyHit) {
								board.markHit();
							}
							if(!board1.recentlyHit) {
								board1.markHit();
							}
							flag = true;
							break scan;
						}
					}
				}
			}
		} while(flag);
		for (int i1 = 0; i1 < k; i1++) {
			VehicleAgent laneAt = getLaneAt(i1, 0, i, j);
			if (((Enemy) laneAt).active) {
				if(!laneAt.recentlyHit) {
					laneAt.restart();
				}
			}
		
		}
	}
	
	public static final boolean isCellFree(int j, int k, VehicleAgent board, boolean flag) {
		int l = (agentsPlaced ? 8 : 0);
		int i = (selectedMode == -1 ? 0 : lapCount - 1);
		int j1 = 0;
		int k1 = j1 + l + i;
		j1 = 0;
		j1 += k1;
		j1 += cachedSprite;
		j1++;
		for (int l1 = 0; l1 < j1; l1++) {
			Enemy laneAt;
			if((laneAt = getLaneAt(l1, 0, l, i)) != board && laneAt.active) {
				int i1 = (flag ? 1 : 0);
				int column = laneAt.tileX();
				int row = laneAt.tileY();
				if (laneAt.active && column >= j - i1 && column <= j + i1 && row >= k - i1 && row <= k + i1) {
					return false;
				}
			}
		}
		
		return true;
	}
	
}
