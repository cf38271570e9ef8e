import com.mascotcapsule.micro3d.v3.Figure;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/** The main MIDlet class that contains the game logic and UI handling. */
public class Main extends MIDlet implements PlayerListener, Runnable {
  public static int frameDelay = 80;
  /** The game canvas for rendering. */
  public static GameCanvas gameCanvas;
  /** The display instance for the MIDlet. */
  public static Display display;
  /** The single instance of the Main class. */
  public static Main instance;
  public static final Object lock = new Object();
  /** The graphics context for drawing. */
  public static Graphics graphics;
  private static int[] scratch2 = new int[72];
  private static final int[] audioOffsets = new int[11];
  private static boolean active4 = true;
  private static boolean optionEnabled = true;
  private static final int[] counts = new int[11];
  private static boolean loaded;
  private static boolean hasData;
  private static boolean resetPending;
  private static boolean eventsPending;
  private static boolean inputLocked;
  private static long lastFrameTime;
  private static boolean frameSkipped;
  private static long startTime;
  private static long pauseTime;
  /** Index into the comma-separated localized strings. */
  public int score;
  private static final Prompt[] prompts = new Prompt[5];
  private static byte[] pixelBuffer;
  private static byte[] emptyBytes = decodeBytes("");
  private static byte[] ihdrTag = decodeBytes("");
  private static byte[] dataBuffer2 = decodeBytes("");
  public static long[] timers;
  private static int loadStep;
  public static int hunger;
  public static int keyStateB;
  public static int selectedStage;
  public static int level;
  public static int mode;
  public static int mapHeight;
  public static int attrIndex;
  public static int bonusCount;
  private static int[] indexTable;
  private static final Clock cache;
  private static int lastViewTick;
  /** The currently active key mappings. */
  private static int[] keyMap;
  private static int[] queueB;
  private static int menuCount;
  private static int cameraX2;
  private static int cameraY;
  private static boolean visited;
  private static boolean repaintRequested;
  private static boolean loaded2;
  private static Prompt currentMenu;
  private static int optionCount;
  private static int resetFlag;
  private static boolean needsLayout;
  private static boolean layoutDone;
  private static boolean paused;
  private static int[] stepArray;
  private static Entity activeEntity;
  public static int keyState;
  public static int actionValue;
  private static Entity[] entities;
  private static byte drawMode;
  private static Image offscreenImage;
  private static Graphics offscreenGraphics;
  private static boolean soundReady;
  private static boolean musicReady;
  private static boolean[] unlockedFlags;
  private static boolean vibrateReady;
  private static String statusText;
  private static String titleText;
  public static Asset asset;
  public static long timestamp;
  public static String pendingMessage;
  public static StringBuffer textBuffer;
  private static int stateFlags;
  public static int baseActionValue;
  public static int clockOffset;
  private static long frameStart;
  public boolean initialized;
  private static int[] scratchValues;
  private static boolean[] keyDown;
  private static boolean[] keyPressed;
  public static final int[] offsetsX;
  public static final int[] offsetsY;
  public static int extraCount;
  public static int[] optionIds;
  public static final int[] colorTable;
  public static int centerY;
  public static int allyCount;
  public static int comboCount2;
  public static int scoreSlot;
  public static int difficulty2;
  public static byte[] dataBuffer;
  public static byte[] bytes;
  public static int speedLimit;
  public static int bonusStep;
  public static int uiFlags;
  public static int bitMask;
  private static String bonusText;
  public static boolean hasSave;
  private static int loadProgress;
  private static int menuOffset;
  private static int scrollPos;
  public static int combo;
  public static byte[] payload;
  private static final int[] stageValues;
  private static boolean figureLoaded;
  private static int figureX;
  private static int figureY;
  /** The 3D figure renderer. */
  private static Figure figure;
  private static int figureAngle;

  /**
   * Writes a chunk holding the transformed pixels as a stored zlib block of unfiltered rows,
   * followed by the Adler-32 and the chunk CRC.
   */
  private static int writeImageData(
      byte[] out, int offset, byte[] pixels, int width, int height, int transform) {
    byte[] data;
    int rows = (data = transform(pixels, width, height, transform)).length / width;
    int dataLength = data.length + rows;
    int typeStart = writeInt(out, offset, dataBuffer2.length + dataLength - 4 + 4);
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
    int end = writeInt(out, pos, (int) adler32(out, dataStart, pos - dataStart));
    return writeCrc(out, end, out, typeStart, end - typeStart);
  }

  /** Writes the CRC-32 of the given range at the offset. */
  private static int writeCrc(byte[] out, int offset, byte[] src, int start, int length) {
    return writeInt(out, offset, (int) crc32(src, start, length));
  }

  private static int writeBytes(byte[] out, int offset, byte[] src, int start, int length) {
    System.arraycopy(src, start, out, offset, length);
    return offset + length;
  }

  /** Writes a big-endian int and returns the offset after it. */
  private static int writeInt(byte[] out, int offset, int value) {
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
    defineSprite(instance.primarySheet(), 0, 6192763032699103L, 1, 2, 8);
    defineSprite(instance.secondarySheet(), 1, 6756421655855159L, 1, 2, 8);
    defineSprite(instance.tertiarySheet(), 2, 6756421655855159L, 1, 2, 8);
    defineSprite(instance.tertiarySheet(), 3, 6192994960933024L, 1, 2, 8);
    defineSprite(instance.secondarySheet(), 4, 6192994960933024L, 1, 2, 8);
  }
  /**
   * Returns the text label for the current context.
   *
   * @return The label string.
   */
  public final String getLabel() {
    switch (getScene()) {
      case 11:
        return sceneTitle11();
      case 13:
        return sceneTitle13();
      case 15:
        return sceneTitle15();
      case 17:
        return sceneTitle17();
      case 19:
        return sceneTitle19();
      case 35:
        return sceneTitle35();
      case 38:
        return sceneTitle38();
      case 40:
        return sceneTitle40();
      case 47:
        return sceneTitle47();
      case 48:
        return sceneTitle48();
      case 75:
        return sceneTitle75();
      case 83:
        return sceneTitle83();
      case 88:
        return sceneTitle88();
      case 96:
        return sceneTitle96();
      case 99:
        return sceneTitle99();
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
        return mapHeight;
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
        mapHeight = level;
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
  public static final int getSecondaryView() {
    switch (getScene()) {
      case 12:
        return levelCount();
      case 14:
        return mapCount();
      case 16:
        return countOwnedSlots();
      case 18:
        return countFreeSlots();
      case 74:
        return countCompleted();
      case 81:
        return getMode2();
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
        return mapSlotValue(index);
      case 16:
        return attrSlotValue(index);
    }
    return slotValue(index);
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
        return levelText(index);
      case 14:
        return mapText(index);
      case 16:
        return attrText(index);
      case 18:
        return modeText(index);
      case 74:
        return keyText(index);
      case 81:
        return hungerText(index);
      case 100:
        return stageText(index);
    }
    return getTextAt(index);
  }
  private static Thread[] threads;
  private static volatile int animPhase;
  public volatile boolean running;
  private static int elapsed;
  public static boolean gameOver;
  /** Executes a background task by its ID. */
  public final void runTask(int taskId) {
    switch (taskId) {
      case 0:
        stopGame();
        break;
      case 1:
        prepareLevel();
        break;
      case 2:
        renderMenu();
        break;
      case 3:
        saveProgress();
        break;
      case 4:
        loadModels();
        break;
      case 5:
        loadAudio();
        break;
      case 6:
        playMusic();
        break;
      case 7:
        loadTextures();
        break;
      case 8:
        exitGame2();
        break;
      case 9:
        flushAndCheck();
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
        shutdown();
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
    flushEvents();
    clearKeys();
    if (animPhase == 2) {
      animPhase = 1;
      startTimer();
      restoreDisplay();
      startAudio();
      markDirty(true);
      gameCanvas.refresh();
    }
  }
  /** Moves from phase 1 to phase 2, stopping the timer and requesting a repaint. */
  public static final void resumeGame() {
    if (animPhase == 1) {
      animPhase = 2;
      flushEvents();
      clearKeys();
      stopAudio();
      markDirty(true);
      stopTimer();
      suspendDisplay();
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
        instance.paintLoading(graphics, 240, 320);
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
      loadSettings();
      initGraphics();
      running = true;
      int elapsed = elapsedTime();
      loadStrings();
      loadImages();
      loadSprites();
      loadSounds();
      loadLevels();
      loadMenus();
      long remaining = 6000 - elapsedTime() + elapsed;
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
  private Image[] splashImages;
  private int splashIndex;
  private int pendingFlag;
  /** Loads the splash images ("/splash.png", "/splash.png2") and starts the loader. */
  public final void loadSplashImages() {
    splashImages = new Image[2];
    splashImages[0] = loadImage("/splash.png");
    for (int i = 1; i < 2; i++) {
      splashImages[i] = loadImage("/splash.png" + (i + 1));
    }
    startLoader();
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
    resetClip(graphics, 0, 0, 240, 320);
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
      paintScene(g, w, h);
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
    drawLine(g, 1, 320 - i1 + 2, 238, 320 - i1 + 2);
    g.setFont(getFont());
    g.drawString(
        localize("Paused,Pausiert,En pausa,Pause,In pausa", instance.score, ','),
        120, 320 - i1 + 6, 17);
    g.drawString(
        localize("Resume,Weiter,Seguir,Retour,Riprendi", instance.score, ','),
        2, 318, 36);
  }
  /**
   * Returns the clock's current time.
   *
   * @return The clock time.
   */
  public static final int getTimer() {
    return cache.time;
  }
  /**
   * Returns the clock time relative to cameraX2, limited to cameraY - cameraX2.
   *
   * @return The relative time.
   */
  public static final int elapsedTime() {
    return min(getTimer() - cameraX2, cameraY - cameraX2);
  }
  /**
   * Returns the time left until cameraY, not below zero.
   *
   * @return The remaining time.
   */
  public static final int remainingTime() {
    return max(cameraY - getTimer(), 0);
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
  public static final Clock getTimerObject() {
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
    return getString(i);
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
    return getString(i);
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
    return menuCount;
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
    return getString(queueB[index]);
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
    boolean flag = getSceneProperty(0, lastViewTick, 3) != 0;
    if (!visited && !flag && !isRunning()) {
      return false;
    }
    return true;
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
      stepArray[sceneId] = previousScene;
    }
    paused = true;
    exitScene();
    Main.lastViewTick = sceneId;
    enterScene();
    paused = false;
    markDirty(previousScene != sceneId);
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
      clearKeys();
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
    if (optionCount > 0) {
      int previous = Main.resetFlag;
      Main.resetFlag = cycleIndex(Main.resetFlag, optionCount, true);
      if (Main.resetFlag != previous) {
        markDirty(false);
        setValue(Main.resetFlag);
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
          openScene(actionCode);
        }
        return previousView != Main.lastViewTick ? false : runAction(actionFor(key));
      }
    }
  }
}
