import com.mascotcapsule.micro3d.v3.Figure;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/** The main MIDlet class that contains the game logic and UI handling. */
public class Main extends MIDlet implements PlayerListener, Runnable {
  /** The game canvas for rendering. */
  /** The display instance for the MIDlet. */
  /** The single instance of the Main class. */
  /** The graphics context for drawing. */
  /** Index into the comma-separated localized strings. */
  /** The currently active key mappings. */
  /** The 3D figure renderer. */

  /**
   * Writes a chunk holding the transformed pixels as a stored zlib block of unfiltered rows,
   * followed by the Adler-32 and the chunk CRC.
   */
  private static int writeImageData(
      byte[] out, int offset, byte[] pixels, int width, int height, int transform) {
    byte[] data;
    int rows = (data = transform(pixels, width, height, transform)).length / width;
    int dataLength = data.length + rows;
    int typeStart = writeIntBigEndian(out, offset, dataBuffer2.length + dataLength - 4 + 4);
    // stored block length and its one's complement
    dataBuffer2[7] = (byte) (0xff & dataLength);
    dataBuffer2[8] = (byte) (0xff & dataLength >>> 8);
    dataBuffer2[9] = (byte) (dataBuffer2[7] ^ 0xff);
    dataBuffer2[10] = (byte) (dataBuffer2[8] ^ 0xff);
    int pos;
    int dataStart = pos = writeBytes(out, typeStart, dataBuffer2, 0, dataBuffer2.length);
    for (int row = 0; row < rows; row++) {
      out[pos++] = 0;
      System.arraycopy(data, row * width, out, pos, width);
      pos += width;
    }
    int end = writeIntBigEndian(out, pos, (int) adler32(out, dataStart, pos - dataStart));
    return writeCrc(out, end, out, typeStart, end - typeStart);
  }

  /** Writes the CRC-32 of the given range at the offset. */
  private static int writeCrc(byte[] out, int offset, byte[] src, int start, int length) {
    return writeIntBigEndian(out, offset, (int) crc32(src, start, length));
  }

  private static int writeBytes(byte[] out, int offset, byte[] src, int start, int length) {
    System.arraycopy(src, start, out, offset, length);
    return offset + length;
  }

  /** Writes a big-endian int and returns the offset after it. */
  private static int writeIntBigEndian(byte[] out, int offset, int value) {
    out[offset++] = (byte) (0xff & value >>> 24);
    out[offset++] = (byte) (0xff & value >>> 16);
    out[offset++] = (byte) (0xff & value >>> 8);
    out[offset++] = (byte) (0xff & value);
    return offset;
  }

  /**
   * Returns the pixels rotated by the low two bits of the transform, flipped vertically for bit 8
   * and horizontally for bit 4.
   */
  private static byte[] transform(byte[] pixels, int width, int height, int transform) {
    if (transform == 0) {
      return pixels;
    }
    byte[] result;
    switch (transform & 3) {
      case 1:
        result = rotateLeft(pixels, width, height);
        break;
      case 2:
        result = rotate180(pixels, width, height);
        break;
      case 3:
        result = rotateRight(pixels, width, height);
        break;
      default:
        result = new byte[width * height];
        System.arraycopy(pixels, 0, result, 0, width * height);
        break;
    }
    if ((transform & 8) != 0) {
      flipVertical(result, width, height);
    }
    if ((transform & 4) != 0) {
      flipHorizontal(result, width, height);
    }
    return result;
  }

  private static byte[] rotateLeft(byte[] pixels, int width, int height) {
    byte[] result = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        result[(height - x - 1) * width + y] = pixels[y * width + x];
      }
    }
    return result;
  }

  private static byte[] rotate180(byte[] pixels, int width, int height) {
    byte[] result = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        result[(height - y - 1) * width + (width - x - 1)] = pixels[y * width + x];
      }
    }
    return result;
  }

  private static byte[] rotateRight(byte[] pixels, int width, int height) {
    byte[] result = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        result[x * width + (width - y - 1)] = pixels[y * width + x];
      }
    }
    return result;
  }

  private static void flipHorizontal(byte[] pixels, int width, int height) {
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width / 2; x++) {
        int left = y * width + x;
        int right = y * width + width - x - 1;
        byte tmp = pixels[left];
        pixels[left] = pixels[right];
        pixels[right] = tmp;
      }
    }
  }

  private static void flipVertical(byte[] pixels, int width, int height) {
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height / 2; y++) {
        int top = y * width + x;
        int bottom = (height - y - 1) * width + x;
        byte tmp = pixels[top];
        pixels[top] = pixels[bottom];
        pixels[bottom] = tmp;
      }
    }
  }

  public static long crc32(byte[] data, int start, int length) {
    return updateCrc(4294967295L, data, start, length) ^ 0xffffffffL;
  }

  public static long adler32(byte[] data, int start, int length) {
    loadStep = 1;
    updateAdler(data, start, length);
    return loadStep & ~0L;
  }

  private static void buildCrcTable() {
    timers = new long[256];
    for (int i = 0; i < 256; i++) {
      long value = i;
      for (int bit = 0; bit < 8; bit++) {
        value = (value & 1L) != 0L ? 0xedb88320L ^ value >> 1 : value >> 1;
      }
      timers[i] = value;
    }
  }

  private static long updateCrc(long crc, byte[] data, int start, int length) {
    long value = crc;
    if (timers == null) {
      buildCrcTable();
    }
    for (int i = 0; i < length; i++) {
      value = timers[(int) ((value ^ data[start + i]) & 0xffL)] ^ value >> 8;
    }
    return value;
  }

  private static void updateAdler(byte[] data, int start, int length) {
    int sum1 = loadStep & 0xffff;
    int sum2 = loadStep >> 16 & 0xffff;
    int total;
    while (true) {
      total = sum2;
      if (length <= 0) {
        break;
      }
      // largest run that cannot overflow before the modulo
      int run = length < 5552 ? length : 5552;
      length -= run;
      while (true) {
        int remaining = run;
        run = remaining - 1;
        if (remaining <= 0) {
          break;
        }
        sum1 += data[start++] & 0xff;
        total += sum1;
      }
      sum1 %= 65521;
      sum2 = total % 65521;
    }
    loadStep = total << 16 | sum1;
  }

  public static void loadSprites() {
    registerSlot(instance.getPrimaryView(), 0, 6192763032699103L, 1, 2, 8);
    registerSlot(instance.getSecondaryView(), 1, 6756421655855159L, 1, 2, 8);
    registerSlot(instance.getTertiaryView(), 2, 6756421655855159L, 1, 2, 8);
    registerSlot(instance.getTertiaryView(), 3, 6192994960933024L, 1, 2, 8);
    registerSlot(instance.getSecondaryView(), 4, 6192994960933024L, 1, 2, 8);
  }
  /**
   * Returns the text label for the current context.
   *
   * @return The label string.
   */
  public final String getLabel() {
    switch (getScene()) {
      case 11:
        return getHelpText();
      case 13:
        return getResultText();
      case 15:
        return getAmountText();
      case 17:
        return getTitleText();
      case 19:
        return getDescText();
      case 35:
        return getStatusText();
      case 38:
        return getSlotLabel();
      case 40:
        return getRowLabel();
      case 47:
        return getTimeLabel();
      case 48:
        return getBonusLabel();
      case 75:
        return getRewardText();
      case 83:
        return getUnlockText();
      case 88:
        return getRankTextA();
      case 96:
        return getRankTextB();
      case 99:
        return getRankTextC();
    }
    return null;
  }
  /**
   * Returns the current integer value for the context.
   *
   * @return The current value.
   */
  public static final int getValue() {
    switch (getScene()) {
      case 12:
        return level;
      case 14:
        return targetY;
      case 16:
        return attrIndex;
      case 18:
        return mode;
      case 74:
        return keyStateB;
      case 81:
        return hunger;
      case 100:
        return selectedStage;
    }
    return getSceneValue();
  }
  /**
   * Sets the integer value for the current context.
   *
   * @param level The new value.
   */
  public static final void setValue(int level) {
    int oldValue = getValue();
    switch (getScene()) {
      case 12:
        Main.level = level;
        break;
      case 14:
        targetY = level;
        break;
      case 16:
        attrIndex = level;
        break;
      case 18:
        mode = level;
        break;
      case 74:
        keyStateB = level;
        break;
      case 81:
        hunger = level;
        break;
      case 100:
        selectedStage = level;
        break;
      default:
        setSceneValue(level);
        break;
    }
    if (level != oldValue) {
      onValueChanged();
    }
  }
  /**
   * Returns the secondary integer value for the context.
   *
   * @return The secondary value.
   */
  public static final int getSecondaryValue() {
    switch (getScene()) {
      case 12:
        return getSlotCount();
      case 14:
        return getMaxLanes();
      case 16:
        return countOwnedSlots();
      case 18:
        return countFreeSlots();
      case 74:
        return countCompleted();
      case 81:
        return getLaneLimit();
      case 100:
        return countUnlocked();
    }
    return getMode();
  }
  /**
   * Returns the integer value for a specific slot.
   *
   * @param index The slot index.
   * @return The slot value.
   */
  public static final int getSlotValue(int index) {
    switch (getScene()) {
      case 14:
        return encodeSlotFlags(index);
      case 16:
        return packTierFlag(index);
    }
    return getStatusBits(index);
  }
  /**
   * Returns the string value for a specific slot.
   *
   * @param index The slot index.
   * @return The slot string.
   */
  public static final String getTextFor(int index) {
    switch (getScene()) {
      case 12:
        return getMenuText(index);
      case 14:
        return getHelpText(index);
      case 16:
        return getOwnedSlotName(index);
      case 18:
        return getFreeSlotName(index);
      case 74:
        return getGradeName(index);
      case 81:
        return getHintText(index);
      case 100:
        return getItemName(index);
    }
    return getTextAt(index);
  }
  public static boolean gameOver2;
  /** Executes a background task by its ID. */
  public final void runTask(int taskId) {
    switch (taskId) {
      case 0:
        onQuitToMenu();
        break;
      case 1:
        loadAllResources();
        break;
      case 2:
        onReturnToMenu();
        break;
      case 3:
        saveGame();
        break;
      case 4:
        initRender();
        break;
      case 5:
        loadAudio();
        break;
      case 6:
        refreshTrack();
        break;
      case 7:
        loadCar();
        break;
      case 8:
        exitGame();
        break;
      case 9:
        completePreparation();
        break;
      case 10:
        releaseResources();
        break;
      case 11:
        break;
      case 12:
        loadResources();
        break;
      case 13:
        runGameLoop();
        break;
    }
  }
  /**
   * The main loop for the background thread. It finds the appropriate task for the current thread
   * and executes it.
   */
  public final void run() {
    int taskId;
    synchronized (threads) {
      if ((taskId = findThreadIndex()) == -1) {
        return;
      }
    }
    try {
      runTask(taskId);
    } catch (Exception e1) {
    }
    synchronized (threads) {
      if (!isThreadStale(taskId)) {
        clearThread(taskId);
      }
    }
  }
  /** Checks whether the slot no longer belongs to the current thread. */
  public static final boolean isThreadStale(int id) {
    synchronized (threads) {
      return threads[id] != Thread.currentThread();
    }
  }
  public static final void clearThread(int key) {
    synchronized (threads) {
      threads[key] = null;
    }
  }
  public static final void startThread(int id) {
    startThreadWithPriority(id, 1);
  }
  public static final void startThreadWithPriority(int id, int priority) {
    Thread thread = new Thread(instance);
    thread.setPriority(priority);
    synchronized (threads) {
      threads[id] = thread;
    }
    thread.start();
  }
  private static final int findThreadIndex() {
    Thread thread = Thread.currentThread();
    for (int i = 0; i < threads.length; i++) {
      if (threads[i] == thread) {
        return i;
      }
    }
    return -1;
  }
  public void destroyApp(boolean paused) {
    releaseTimer();
    pressSelect();
    if (getScene() == 79) {
      return;
    }
    saveGame();
    stopTrack();
  }
  public void startApp() {
    if (animPhase == 0) {
      animPhase = 2;
      init(this);
      loadTileTables();
      pauseGame();
      display.setCurrent(gameCanvas);
      loadSplashImages();
    }
  }
  /**
   * Checks whether the MIDlet is in phase 2, the phase set by {@code startApp} and {@code
   * pauseApp}.
   */
  public static final boolean isRunning() {
    return animPhase == 2;
  }
  /** Moves from phase 2 to phase 1, restarting the timer and requesting a repaint. */
  public static final void pauseGame() {
    clearPressed();
    clearHeld();
    if (animPhase == 2) {
      animPhase = 1;
      startTimer();
      pressFire();
      resumeAudio();
      markDirty(true);
      gameCanvas.refresh();
    }
  }
  /** Moves from phase 1 to phase 2, stopping the timer and requesting a repaint. */
  public static final void resumeGame() {
    if (animPhase == 1) {
      animPhase = 2;
      clearPressed();
      clearHeld();
      pauseAudio();
      markDirty(true);
      stopTimer();
      pressSoftLeft();
      gameCanvas.refresh();
    }
  }
  public static void openMenu() {
    startThread(12);
  }
  /**
   * Paints the loading screen until resources are loaded, then advances the splash screens and
   * wakes threads waiting on the lock.
   */
  public final void paintSplash() {
    synchronized (lock) {
      if (!running) {
        instance.renderFrame(graphics, 240, 320);
      } else {
        updateSplash();
        lock.notifyAll();
      }
    }
  }
  public final void loadResources() {
    try {
      try {
        Thread.sleep(500);
      } catch (Exception e) {
      }
      loadGame();
      loadLocaleAndWait();
      running = true;
      int fadeSteps = elapsedTime();
      buildPath();
      loadImages();
      loadSprites();
      loadAudio();
      initStats();
      loadFonts();
      long remaining = 6000 - elapsedTime() + fadeSteps;
      if (remaining >= 100) {
        try {
          Thread.sleep(remaining);
        } catch (Exception e2) {
        }
      }
      synchronized (lock) {
        handleKeyAction(58);
      }
    } catch (Exception e3) {
    }
  }
  /** Loads the splash images ("/splash.png", "/splash.png2") and starts the loader. */
  public final void loadSplashImages() {
    splashImages = new Image[2];
    splashImages[0] = loadImage("/splash.png");
    for (int i = 1; i < 2; i++) {
      splashImages[i] = loadImage("/splash.png" + (i + 1));
    }
    openMenu();
  }
  /**
   * Draws the current splash image once, then moves to the next one after 3 seconds; past the
   * last one the screen is only cleared.
   */
  private final void updateSplash() {
    if (splashIndex < 2) {
      int currentTime = elapsedTime();
      if (splashImages[splashIndex] != null) {
        clearScreen2();
        graphics.drawImage(splashImages[splashIndex], 120, 160, 3);
        splashImages[splashIndex] = null;
        pendingFlag = currentTime;
      } else {
        if (isPaintable()) {
          clearScreen2();
        }
        if (currentTime - pendingFlag > 3000) {
          splashIndex++;
        }
      }
    } else {
      clearScreen2();
    }
  }
  /** Resets the clip and fills the screen with white. */
  private static void clearScreen2() {
    setClipRect(graphics, 0, 0, 240, 320);
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, 240, 320);
  }
  public void pauseApp() {
    resumeGame();
  }
  public static final void incrementCounter() {
    bonusCount++;
  }
  /** Waits until the frame lock is free. */
  public static void syncBarrier() {
    synchronized (lock) {}
  }
  /** Acquires the frame lock and pauses the game. */
  public static void pauseLocked() {
    synchronized (lock) {
      resumeGame();
    }
  }
  public static final void pauseNow() {
    pauseGame();
  }
  public final void paintFrame(Graphics g, int w, int h) {
    synchronized (lock) {
      drawScreen(g, w, h);
      if (isRunning()) {
        paintPauseScreen(g);
      }
    }
  }
  /** Paints the pause screen overlay. */
  private static final void paintPauseScreen(Graphics g) {
    int i1 = max(44, 106);
    g.setColor(0x000000);
    g.fillRect(0, 320 - i1, 240, i1);
    g.setColor(0xCCCCCC);
    drawLineSegment(g, 1, 320 - i1 + 2, 238, 320 - i1 + 2);
    g.setFont(createFont());
    g.drawString(
        splitField("Paused,Pausiert,En pausa,Pause,In pausa", instance.score, ','),
        120, 320 - i1 + 6, 17);
    g.drawString(
        splitField("Resume,Weiter,Seguir,Retour,Riprendi", instance.score, ','),
        2, 318, 36);
  }
  /**
   * Returns the clock's current time.
   *
   * @return The clock time.
   */
  public static final int getTimer() {
    return cache.now;
  }
  /**
   * Returns the clock time relative to cameraX2, limited to cameraY - cameraX2.
   *
   * @return The relative time.
   */
  public static final int elapsedTime() {
    return min(getTimer() - sceneStart, menuTimeout - sceneStart);
  }
  /**
   * Returns the time left until cameraY, not below zero.
   *
   * @return The remaining time.
   */
  public static final int remainingTime() {
    return max(menuTimeout - getTimer(), 0);
  }
  /**
   * Gets the current scene or menu ID.
   *
   * @return The current scene ID.
   */
  public static final int getScene() {
    return lastViewTick;
  }
  /**
   * Gets the Clock instance.
   *
   * @return The timer object.
   */
  public static final Node getTimerObject() {
    return cache;
  }
  /**
   * Gets the text label for the A soft key.
   *
   * @return The label string.
   */
  public static final String getLabelA() {
    int i;
    if ((i = keyMap[0]) == -0x80) {
      i = keyMap[5];
    }
    if (i == -0x80) {
      return null;
    }
    return getName(i);
  }
  /**
   * Gets the text label for the B soft key.
   *
   * @return The label string.
   */
  public static final String getLabelB() {
    int i;
    if ((i = keyMap[1]) == -0x80) {
      i = keyMap[3];
    }
    if (i == -0x80) {
      return null;
    }
    return getName(i);
  }
  /**
   * Attempts to trigger the action associated with a soft key.
   *
   * @param index The index of the soft key in the key mapping.
   * @return True if the key was triggered, false otherwise.
   */
  public static final boolean trySoftKey(int index) {
    int i1;
    if ((i1 = keyMap[index]) == -0x80) {
      return false;
    }
    handleKeyAction(i1);
    return true;
  }
  /**
   * Gets the menu count.
   *
   * @return The count.
   */
  public static final int getMode() {
    return menuIndex;
  }
  /**
   * Gets the current value associated with the active scene.
   *
   * @return The scene value.
   */
  public static final int getSceneValue() {
    return indexTable[lastViewTick];
  }
  /**
   * Sets the value associated with the active scene.
   *
   * @param index The new value to set.
   */
  public static final void setSceneValue(int index) {
    indexTable[lastViewTick] = index;
    markDirty(false);
  }
  /**
   * Gets the text for a specific action.
   *
   * @param index The index of the action.
   * @return The text for the action.
   */
  public static final String getTextAt(int index) {
    return getName(menuValues[index]);
  }
  /**
   * Marks the active context as needing a repaint.
   *
   * @param flag Whether a full repaint is requested as well.
   */
  public static final void markDirty(boolean flag) {
    visited = true;
    repaintRequested = repaintRequested || flag;
  }
  /**
   * Checks if the active context needs a repaint. This is the case if it has been marked dirty,
   * its scene property is set, or phase 2 is active.
   *
   * @return True if repaint is needed, false otherwise.
   */
  private static final boolean isRepaintNeeded() {
    boolean flag = getSpriteCell(0, lastViewTick, 3) != 0;
    if (!visited && !flag && !isRunning()) {
      return false;
    }
    return true;
  }
  /**
   * Paints the current scene when it needs it (scene 0 is the splash), between resetting the
   * clip stack and letting go of the Graphics.
   */
  private static void paintScene(Graphics g) {
    paint(g);
    if (isRepaintNeeded()) {
      loaded2 = repaintRequested;
      visited = false;
      repaintRequested = false;
      switch (getScene()) {
        case 0:
          instance.paintSplash();
          break;
      }
    }
    releaseGraphics();
  }
  /** Runs the per-frame update of the current scene. */
  private static void refreshScene() {
    switch (getScene()) {
      case 46:
        updatePlaying();
        break;
    }
  }
  /** Moves the root clock on, once per frame. */
  private static void tick() {
    cache.update();
  }
  /**
   * Checks if the game is in a state where rendering is allowed.
   *
   * @return True if painting is allowed, false otherwise.
   */
  public static final boolean isPaintable() {
    if (!loaded2 && !isRunning()) {
      return false;
    }
    return true;
  }
  /** Starts the timer. */
  public static final void startTimer() {
    cache.start();
  }
  /** Stops the timer. */
  public static final void stopTimer() {
    cache.stop();
  }
  /** Releases the timer and its resources. */
  public static final void releaseTimer() {
    cache.release();
  }
  /** Switches to scene 79 without recording a scene to return to. */
  private static final void goToMenuScene() {
    changeScene(79, true);
  }
  /**
   * Changes the active scene and requests a repaint if it differs from the previous one.
   *
   * @param sceneId The ID of the scene to navigate to.
   * @param flag If false, the current scene is recorded as the one to return to from the new
   *     scene.
   */
  private static final void changeScene(int sceneId, boolean flag) {
    int previousScene = Main.lastViewTick;
    if (!flag) {
      sortBuffer[sceneId] = previousScene;
    }
    paused = true;
    exitScene();
    Main.lastViewTick = sceneId;
    enterScene();
    paused = false;
    markDirty(previousScene != sceneId);
  }
  /** Leaves the current scene; no scene has a leave handler in the code. */
  private static void exitScene() {}
  /**
   * Starts the scene just set: its time (elapsedTime) counts from now, and its menu slot, if it
   * has one, gets its label.
   */
  private static void enterScene() {
    sceneStart = getTimer();
    if (findSlot() != null) {
      createSlotAndLoad();
    }
  }
  /** Closes the prompt that took the key. */
  private static void closePrompt() {
    currentMenu = null;
  }
  /** A list value changed: repaint, as setSceneValue does for the other scenes. */
  private static void onValueChanged() {
    markDirty(false);
  }
  /*
   * The event table (scene and event -> check, target scene, action) is not in the code, so no
   * event has a check, a target scene or an action.
   */
  private static int requirementFor(int key) {
    return 0;
  }
  private static boolean isActionAllowed(int check) {
    return true;
  }
  private static int targetSceneFor(int key) {
    return 0;
  }
  private static int actionFor(int key) {
    return 0;
  }
  private static boolean runAction(int action) {
    return false;
  }
  /**
   * Attempts to trigger the action for a soft key unless it is mapped to {@code -0x80}.
   *
   * @param index The index of the soft key in the key mapping.
   * @return {@code true} if the soft key action was triggered.
   */
  private static final boolean trySoftKeyAt(int index) {
    if (keyMap[index] != -0x80) {
      trySoftKey(index);
      clearHeld();
      return true;
    } else {
      return false;
    }
  }
  /**
   * Processes a key event and triggers the corresponding action.
   *
   * @param key The code of the key that was triggered.
   * @return {@code true} if the key event was successfully handled, {@code false} otherwise.
   */
  public static final boolean handleKey2(int key) {
    if (key == 0x8 && trySoftKeyAt(5)) {
      return true;
    }
    if (key == -0x8 && trySoftKeyAt(4)) {
      return true;
    }
    if (handleKeyAction(-key)) {
      return true;
    }
    return false;
  }
  public static final boolean handleKeyAction(int key) {
    if (selectedStyle > 0) {
      int previous = Main.selectedUpgrade;
      Main.selectedUpgrade = navigateIndex(Main.selectedUpgrade, selectedStyle, true);
      if (Main.selectedUpgrade != previous) {
        markDirty(false);
        setValue(Main.selectedUpgrade);
      }
    }
    if (currentMenu != null && currentMenu.getKey() == key) {
      currentMenu.dismiss();
      closePrompt();
      return true;
    } else {
      int previousView = Main.lastViewTick;
      int actionCode;
      if ((actionCode = requirementFor(key)) != 0 && !isActionAllowed(actionCode)) {
        return false;
      } else {
        if ((actionCode = targetSceneFor(key)) != 0) {
          changeScene(actionCode, false);
        }
        return previousView != Main.lastViewTick ? false : runAction(actionFor(key));
      }
    }
  }
}
