import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static int frameDelay = 80;
    public static GameCanvas gameCanvas;
    public static Display display;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    private static int[] clipStack = new int[72];
    private static int clipPtr;
    private static int clipShiftX;
    private static int clipShiftY;

    //Chargement des données audios

    private static final int[] audioOffsets = new int[11];
    private static DataInputStream audioStream;
    private static int audioPos;
    public static int audioFlags;
    private static int audioIndex;
    private static boolean loopingEnabled = true;
    private static boolean playOnceEnabled = true;
    private static final byte[] trackFlags = new byte[11];
    private static final Object[] players = new Object[11];
    private static final int[] trackSources = new int[11];
    private static int currentTrack = -1;
    private static Object currentPlayer;
    private static int pendingTrack = -1;
    private static boolean audioLoaded;
    private static boolean audioPaused;
    public static int musicVolume = 3;
    private static int savedVolume = 3;

    private static final String[] texts = new String[228];
    private static final int[] textOffsets = new int[228];
    private static DataInputStream textReader;
    private static int textReadPos = 0;
    private static int textMask = 0;
    private static int textEntry = -1;
    private static String languagePath;
    public static final int[] emptyInts = {};
    private static boolean textsLoaded;
    private static boolean imagesLoaded;
    private static boolean tracksLoaded;
    private static boolean pendingLoaded;
    private static int loadFlags;
    public static int loadFirstImage;
    public static int loadLastImage;
    private static long loadStartTime;
    public static int[] loadProgress;
    public static final byte[] resourceData = new byte[37570];
    private static int chunkEndId = fourCC("IEND");
    private static int chunkPaletteTag = fourCC("PLTE");
    private static byte[][] spriteDefs = new byte[288][];
    private static byte[][] imageHeaders;
    private static byte[][] imagePalettes;
    private static int paletteCount;
    private static Image[] images;
    private static DataInputStream imageReader;
    private static int activeFlags;
    private static byte[] imageNeeded;
    private static int imageCount;
    private static int imageLoadIndex;
    private static boolean chunkUnread;
    private static int colorType;
    private static int rawImageWidth;
    private static int rawImageHeight;
    private static int dataLength;
    private static byte[] pixelData;
    private static boolean hasData;
    private static byte[][] fontData = new byte[4][];
    private static Font[] fonts = new Font[4];
    private static int cheatCode = -1;
    private static long pressedKeys;
    private static long pendingReleases;
    private static long heldKeys;
    private static long heldNegKeys;
    private static long pendingHeldReleases;
    private static long pendingNegHeldReleases;
    private static int keyPressTime;
    private static int keyReleaseTime;
    private static int keyPressTick;
    public static int[][] tables;
    public static int[] tableColumns;
    private static int[] lineOffsets;
    private static final String languageLock = new String();
    private int languageCount;
    public String language;
    public int languageIndex;
    public boolean choosingLanguage;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final Widget[] menuSlots = new Widget[5];
    private static short[] lineCharCounts = new short[20];
    private static byte[] paletteChunk;
    private static byte[] pngSignature = toBytes("\u0089PNG\r\n\u001a\n");
    private static byte[] headerChunk = toBytes("IHDR\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0008\u0003\u0000\u0000\u0000");
    private static byte[] idatChunk = toBytes("IDAT\u0078\u0001\u0001\u0000\u0000\u0000\u0000");
    private static byte[] iendChunkTag = toBytes("IEND");
    private static byte[] trailerBytes = toBytes("");
    public static long[] crcTable;
    private static int adlerChecksum;
    public static int selectedPaint;
    public static int selectedRecord;
    public static int selectedUnlocked;
    public static int helpTopic;
    public static int selectedCarForSale;
    public static int selectedUpgrade;
    public static int selectedOwnedCar;
    private static Thread[] threads;
    private static volatile int runningThreads;
    private Image[] splashImages;
    private int splashShownTime;
    private int splashIndex;
    public volatile boolean languageChosen;
    private int[] pairBuffer = new int[2];
    public static int tickCount;
    private static long[] entryTimes;
    private static int[] sceneSelections;
    private static final Node rootClock;
    private static int currentScene;
    private static int[] keyMap;
    private static int[] menuItemLabels;
    private static int menuItemCount;
    private static int selectedItem;
    private static int sceneStart;
    private static int menuTimeout;
    private static boolean sceneDirty;
    private static boolean fullRepaintRequested;
    private static boolean fullRepaintActive;
    private static Widget currentMenu;
    private static int listLength;
    private static int listSelection;
    private static boolean abortFlag;
    private static boolean transitionOut;
    private static boolean sceneChanging;
    private static boolean fadeActive;
    private static int mapWidth;
    private static int[] returnScenes;
    private static Enemy firstNode;
    private static boolean focusLocked;
    public static int mapHeight;
    private static byte[] cellGrid;
    private static Enemy[] nodeSlots;
    private static byte nextSlot;
    private static int nodeCount;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int bufferTileX;
    private static int bufferTileY;
    private static boolean inGame;
    private static boolean bufferDirty;
    private static boolean fullRedraw;
    private static boolean[] dirtyCells;
    private static boolean cellAnimated;
    private static String cachedNumberText;
    private static int cachedNumber;
    private static String cachedCountText;
    private static int cachedCount;
    private static String cachedClockText;
    private static int cachedClockKey;
    public static boolean spawned;
    public static VehicleAgent player;
    public static long motion;
    public static int frameNow;
    public static String pendingMessage;
    private static int messageTime;
    public static StringBuffer textBuffer;
    public static boolean debugMode;
    private static int randomBits;
    private static int randomShift;
    public static final Node clock;
    private static byte[] spriteData;
    private static int[] spriteEntryOffsets;
    private static int[] frameEntryOffsets;
    private static int cachedSprite;
    public static int maxFrameCount;
    private static final byte[] objectLayer;
    private static boolean initialized;
    private static byte[] courseData;
    private static int[] courseOffsets;
    public static int halfViewWidth;
    public static int halfViewHeight;
    public static int stage;
    private static long viewCenter;
    public boolean paintRequested;
    private static int[] bestTimes;
    private static boolean[] unlocked;
    private static boolean[] completed;
    public static VehicleAgent[] agents;
    public static int[] agentX;
    public static int[] agentY;
    public static boolean agentsPlaced;
    public static int nearAgent;
    public static String[] agentLabels;
    public static int[] labelOffsets;
    private static int lastInteraction;
    public static final int[] moodLowPercents;
    public static final int[] maxPercent;
    public static final int[] moodHighPercents;
    public static int stake;
    public static int stakePoints;
    public static int stakeCarModel;
    public static byte stakeCarPaint;
    public static int stakeDoublings;
    public static byte[] moods;
    public static int[] targets;
    public static int currentSlot;
    private static byte[] slotData;
    public static final int[] visitLimits;
    public static VehicleAgent[] raceCars;
    public static int racerCount;
    public static Enemy[] checkpointNodes;
    public static int maxCoursePoints;
    public static int checkpointCount;
    public static int raceType;
    public static int vehicleIndex;
    public static boolean presetMode;
    // Cars beyond the NPC cars and the racers in the collision list (none yet).
    private static int extraCount;
    public static int presetVehicleType;
    public static long savedVelocity;
    public static int currentLevel;
    public static int raceTrack;
    public static int raceLaps;
    public static int racePosition;
    public static int raceResult;
    public static byte[] rivalVariants;
    public static byte[] visitCounts;
    public static int rewardMoney;
    public static int rewardPoints;
    public static int rivalRace;
    public static int rivalRaceType;
    public static int rivalOpponentCount;
    public static int raceStartTime;
    public static int raceOpponent;
    public static int lapStartTime;
    public static int rivalWins;
    public static boolean isNewGame;
    public static boolean isFinished;
    private static int points;
    private static int money;
    private static String moneyText;
    private static String pointsText;
    public static boolean stickyThrottle;
    private static int loadedMask;
    private static int loadAttempts;
    private static int loadRequest;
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
    public static byte[] visibleCells;
    private static int lastValue;
    private static final int[] carFigureSizes;
    private static boolean renderInitialized;
    private static int loadedCarSlot;
    private static int loadedBodyPaint;
    private static int loadedSpoiler;
    private static int loadedWheels;
    private static Figure playerFigure;
    private static Figure wheelsFigure;
    private static Figure spoilerFigure;
    private static Figure[] shadowFigures;
    private static Texture bodyTexture;
    private static FigureLayout figureLayout;
    private static Effect3D effect;
    private static Graphics3D renderer;
    private static Light light;
    private static Vector3D cameraPosition;
    private static Vector3D cameraTarget;
    private static Vector3D cameraUp;
    private static AffineTrans affine;
    private static AffineTrans viewTrans;
    private static AffineTrans cameraTrans;
    private static int lastSteerTime;
    private static int spinSpeed;
    private static int appState;
    private static Image wheelsImage;
    private static Texture wheelsTexture;
    private static String[] rankRows;
    private static char[] charBuffer;
    private static byte[] frontBarProfile;
    private static byte[] backBarProfile;
    private static int lastDrawnLapsLeft;
    private static int lastDrawnBoostCount;
    private static int lastDrawnPosition;
    private static int lastDrawnPoints;
    private static int lastDrawnMoney;
    public static int version;

    static {
        paletteChunk = new byte[772];
        paletteChunk[0] = 80;
        paletteChunk[1] = 76;
        paletteChunk[2] = 84;
        paletteChunk[3] = 69;
        adlerChecksum = 1;
        threads = new Thread[15];
        runningThreads = 0;
        entryTimes = new long[101];
        sceneSelections = new int[101];
        rootClock = new Node(null);
        currentScene = 0;
        keyMap = new int[6];
        menuItemLabels = new int[16];
        menuTimeout = Integer.MAX_VALUE;
        fadeActive = false;
        mapWidth = -128;
        returnScenes = new int[101];
        cellGrid = new byte[14400];
        nodeSlots = new Enemy[128];
        backBuffer = null;
        backGraphics = null;
        bufferTileX = 0;
        bufferTileY = 0;
        inGame = false;
        fullRedraw = true;
        dirtyCells = new boolean[90];
        cachedNumber = -1;
        cachedCount = -1;
        cachedClockKey = -1;
        textBuffer = new StringBuffer(50);
        clock = new Node(getTimerObject());
        cachedSprite = -1;
        objectLayer = new byte[14400];
        initialized = false;
        bestTimes = new int[12];
        unlocked = new boolean[12];
        completed = new boolean[12];
        agents = new VehicleAgent[9];
        agentX = new int[9];
        agentY = new int[9];
        agentsPlaced = false;
        nearAgent = -1;
        moodLowPercents = new int[]{};
        maxPercent = new int[]{};
        moodHighPercents = new int[]{};
        moods = new byte[5];
        targets = new int[5];
        slotData = new byte[32];
        visitLimits = new int[]{};
        raceType = -1;
        raceResult = 0;
        rivalVariants = new byte[3];
        visitCounts = new byte[5];
        visibleCells = new byte[90];
        // byte sizes of the body figures "0".."3" (placeholders written by tools/mkresources.py)
        carFigureSizes = new int[]{2, 2, 2, 2};
        rankRows = new String[6];
        charBuffer = new char[3];
        frontBarProfile = toBytes("");
        backBarProfile = toBytes("");
    }

    //GESTION DE LA FIN DE L'APPLI
    
    public static final void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
    
    //GESTION DE LA CLE EN MAIN
    
    public static final void init(Main main) {
        instance = main;
        display = Display.getDisplay(main);
        gameCanvas = new GameCanvas(instance);
    }

    //GESTION DU GRAPHICS
    
    public static void paint(Graphics g) {
        Main.graphics = g;
        
        resetClipStack();
        if (isPaused()) {
            Main.graphics.setColor(0x000000);
            Main.graphics.fillRect(0, 0, 240, 320);
        }
    }
    
    public static void releaseGraphics() {
        Main.graphics = null;
    }
    
    //GESTION DU CLIP
    
    public static final long currentClip() {
        int stackTop = clipPtr;
        if (stackTop < 6) return newClip(0, 0, 240, 320);
        return newClip(clipStack[stackTop - 6], clipStack[stackTop - 5], clipStack[stackTop - 2], clipStack[stackTop - 1]);
    }
    
    public static final long newClip(int x, int y, int w, int h) {
        return ((long)x << 48) | ((long)y << 32) | (w << 16) | h;
    }
    
    public static final int clipWidthOf(long clip) {
        return (int)((clip >> 16) & 0x000000000000FFFFl);
    }
    
    public static final int clipHeightOf(long clip) {
        return (int)(clip & 0x000000000000FFFFl);
    }
    
    public static final void drawSprite(long clip) {
        drawSpriteAt(clip, 0, 0);
    }

    // arg-0 = clip, arg-1/2 = dx/dy
    public static final void drawSpriteAt(long clip, int dx, int dy) {
        int clipH = (int)(clip & 0x0000FFFFl);
        int clipW = (int)((clip >> 16) & 0x0000FFFFl);
        int clipY = (int)((clip >> 32) & 0x0000FFFFl) - clipShiftY;
        int clipX = (int)((clip >> 48) & 0x0000FFFFl) - clipShiftX;
        pushClip(dx + clipX, dy + clipY, clipW, clipH, clipX, clipY);
    }
    
    private static final void resetClipStack() {
        clipPtr = 0;
        clipShiftX = 0;
        clipShiftY = 0;
        
        clipStack[clipPtr ++] = 240;
        screenWidth = 240;
        clipStack[clipPtr ++] = 320;
        screenHeight = 320;
    }
    
    private static final void pushClip(int clipX, int clipY, int clipW, int clipH, int dx, int dy) {
        // 0 translateX, 1 translateY, 2 shiftX, 3 shiftY, 4 width, 5 height
        clipStack[clipPtr++] = clipX;
        clipStack[clipPtr++] = clipY;
        clipStack[clipPtr++] = dx;
        clipStack[clipPtr++] = dy;
        
        clipStack[clipPtr++] = clipW;
        screenWidth = clipW;
        clipStack[clipPtr++] = clipH;
        screenHeight = clipH;
        
        graphics.translate(clipX, clipY);
        setClipRect(graphics, 0, 0, clipW, clipH);

        clipShiftX += dx;
        clipShiftY += dy;
    }
    
    public static final void popTransform() {
        clipPtr -= 2;
        int shiftY = clipStack[--clipPtr];
        int shiftX = clipStack[--clipPtr];
        
        int translateY = clipStack[--clipPtr];
        int translateX = clipStack[--clipPtr];
        
        screenHeight = clipStack[clipPtr - 1];
        screenWidth = clipStack[clipPtr - 2];

        graphics.translate(-translateX, -translateY);
        setClipRect(graphics, 0, 0, screenWidth, screenHeight);

        clipShiftX -= shiftX;
        clipShiftY -= shiftY;
    }

    // Remplit toute la zone de clip courante avec une couleur.
    public static final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    // Ancre le texte d'après les drapeaux, puis le dessine.
    public static final int drawString(int fontId, String text, int flags) {
        if (text == null) return 0x00000000 | 0;

        int anchorX = 0;
        int anchorY = 0;
        
        if ((flags & 0x0008) != 0) {
            anchorX = 0 + screenWidth;
        } else if ((flags & 0x0001) != 0) {
            anchorX = 0 + (screenWidth / 2);
        }
        
        if ((flags & 0x0020) != 0) {
            anchorY = 0 + screenHeight;
        } else if ((flags & 0x0002) != 0) {
            anchorY = 0 + (screenHeight / 2);
        } else if ((flags & 0x0040) != 0) {
            anchorY = 0 + getFontLineHeight(fontId);
        }
        
        return drawString(fontId, text, anchorX, anchorY, flags);
    }
    
    //GESTION DE LA MUSIQUE
    
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (PlayerListener.DEVICE_AVAILABLE.equals(event)) {
            refreshTrack();
        } else if (PlayerListener.DEVICE_UNAVAILABLE.equals(event)) {
            try {
                Thread.sleep(2000);
            } catch (Exception e) {}
            refreshTrack();
        }
    }
    
    public static final void refreshTrack() {
        if (currentTrack == -1) {
            return;
        }
        
        boolean trackShouldPlay = shouldPlayTrack(currentTrack);
        
        if (trackShouldPlay) {
            if (isPlayOnce(currentTrack)) {
                int track = currentTrack;
                stopTrack();
                playTrack(track);
            }
        } else {
            if (currentPlayer != null) {
                stopPlayer(currentPlayer);
                instance.detachListener(currentPlayer);
                currentPlayer = null;
            }
        }
    }
    
    private static final boolean isCurrentTrackReady(int track) {
        return currentTrack == track && currentPlayer != null && (isPlayOnce(track) || isPlayerStarted(currentPlayer));
    }

    private static final boolean shouldPlayTrack(int track) {
        if (!isMusicEnabled()) return false;

        if (isLooping(track)) {
            return loopingEnabled;
        }

        return playOnceEnabled;
    }

    public static final void stopTrack() {
        if (currentPlayer != null) {
            stopPlayer(currentPlayer);
            instance.detachListener(currentPlayer);
            currentPlayer = null;
        }
        
        pendingTrack = -1;
        currentTrack = -1;
    }
    
    public static final void playTrack(int track) {
        final Object media = getTrack(track);
        if (media == null) return;

        if (isLooping(track)) {
            if (isCurrentTrackReady(track)) {
                // Le joueur courant = le joueur à démarrer, on ne fait rien
                return;
            }
            if (currentTrack != -1 && players[track] == players[currentTrack]) {
                // Le joueur courant = le joueur à démarrer, on change juste l'audio courant
                if (isCurrentTrackReady(currentTrack) && isLooping(currentTrack)) {
                    currentTrack = track;
                    return;
                }
            }
        }

        stopTrack();

        if (audioPaused) {
            if (isPlayOnce(track)) {
                pendingTrack = track;
            }
            return;
        }

        currentTrack = track;
        
        if (!shouldPlayTrack(track)) {
            return;
        }
        
        currentPlayer = instance.startPlayer(track);
    }
    
    public static final boolean isMusicEnabled() {
        return musicVolume > 0;
    }
    
    /**
     * Retourne le volume des musiques.
     * @return La valeur du volume des musiques.
     */
    public static final int getVolume() {
        return musicVolume;
    }
    
    /**
     * Ajuste la valeur du volume des musiques
     * @param volume La nouvelle valeur du niveau de volume des musiques.
     */
    public static final void setVolume(int volume) {
        musicVolume = volume;
    }

    public static final boolean isLooping(int track) {
        return (trackFlags[track] & 1) == 1;
    }

    public static final boolean isPlayOnce(int track) {
        return (trackFlags[track] & 2) != 0;
    }
    
    /**
     * Coupe ou rétabli le volume des musiques selon l'état spécifié.
     * @param enabled true : rétablit l'ancienne valeur du volume,
     * false : mémorise le volume courant puis le redéfinit à 0.
     */
    public static final void setMusicEnabled(boolean enabled) {
        if (enabled != isMusicEnabled()) {
            int volume;
            if (enabled) {
                volume = savedVolume;
            } else {
                savedVolume = musicVolume;
                volume = 0;
            }
            musicVolume = volume;
            refreshTrack();
        }
    }
    
    //Chargement en mémoire
    // Index "/audio" : pour chaque piste, drapeaux puis données MIDI ou renvoi vers une autre piste.
    public static final void loadAudioIndex() {
        try {
            InputStream resource;
            if ((resource = instance.getClass().getResourceAsStream("/audio")) == null) return;
            DataInputStream in = new DataInputStream(resource);
            in.skipBytes(3);
            int index = 3;
            int length = in.readUnsignedByte(); index ++;
            for (int i = 0; i < length; i ++ ) {
                index ++;
                if (in.readBoolean()) {
                    boolean playOnce = in.readBoolean(); index ++;
                    int type = in.readUnsignedByte(); index ++;
                    trackFlags [ i ] = (byte) (type | (playOnce ? 0x0002 : 0));
                    byte source = in.readByte(); index ++;
                    audioOffsets [ i ] = index;
                    if (source == -1) {
                        int size = in.readUnsignedShort(); index += 2;
                        in.skipBytes(size);
                        index += size;
                    } else players [ i ] = players [ source ];
                    trackSources [ i ] = source;
                }
            }
            in.close();
        } catch (Exception e) {}
        audioLoaded = true;
    }

    public static final boolean loadNextTrack() {
        if (audioIndex < 11) {
            try {
                if (trackSources[audioIndex] == -1) {
                    audioStream.skipBytes(audioOffsets[audioIndex] - audioPos);
                    int trackLength;
                    if (players[audioIndex] == null) {
                        players[audioIndex] = instance.createPlayer(audioIndex, audioStream, trackLength = audioStream.readUnsignedShort());
                        loadProgress[1] ++;
                    } else {
                        audioStream.skipBytes(trackLength = audioStream.readUnsignedShort());
                    }
                    audioPos = audioOffsets[audioIndex] + 2 + trackLength;
                } else {
                    players[audioIndex] = players[trackSources[audioIndex]];
                }
                advanceAudioIndex();
            } catch (Exception pe) {}
        }
        if (audioIndex == 11) {
            try {
                audioStream.close();
            } catch (Exception e) {
                return true;
            } finally {
                audioStream = null;
            }
            return true;
        }
        return false;
    }

    public static final int selectAudioFlags(int wantedFlags) {
        int required = 0;
        for (int i = 0; i < 11; i++) {
            if ((getTableCell(7, i, 0) & wantedFlags) != 0) {
                if (players[i] == null) {
                    required++;
                }
                continue;
            }
            clearTrack(i);
        }
        audioPos = 0;
        audioFlags = wantedFlags;
        audioIndex = -1;
        Main.advanceAudioIndex();
        return required;
    }

    private static void advanceAudioIndex() {
        do {
            audioIndex++;
        } while (audioIndex < 11 && (Main.getTableCell(7, audioIndex, 0) & audioFlags) == 0);
    }

    public static final void openAudioStream() {
        if (audioStream == null) {
            audioStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
        }
    }
    
    public static final Object getTrack(int track) {
        return players[track];
    }

    public static final void clearTrack(int track) {
        players[track] = null;
    }
    
    /**
     * Coupe les musiques en cours.
     */
    public static final void pauseAudio() {
        if (!audioLoaded && currentTrack == -1) {
            audioPaused = true;
            return;
        }
        
        int track = currentTrack;
        stopTrack();
        if (track != -1 && isPlayOnce(track)) {
            pendingTrack = track;
        }
        audioPaused = true;
    }

    /**
     * Reprend la musique mise en attente par pauseAudio().
     */
    public static final void resumeAudio() {
        if (!audioLoaded) {
            audioPaused = false;
            return;
        }
        
        if (!audioPaused) {
            pauseAudio();
        }
        audioPaused = false;
        if (pendingTrack != -1) {
            playTrack(pendingTrack);
        }
        pendingTrack = -1;
    }

    public static void loadAudio() {
        loadAudioIndex();
    }

    // The track of the scene last entered with music (table 0 col 5); task 6 plays it.
    private static int sceneMusic;

    public static void playMusic() {
        playTrack(sceneMusic);
    }

    public final Object createPlayer(int track, DataInputStream in, int length) {
        try {
            byte[] data = new byte[length];
            readBytes(in, data, 0, length);
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            preparePlayer(player, isPlayOnce(track));
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    public final Object startPlayer(int track) {
        Player player;
        if ((player = createPlayer(track)) != null) {
            try {
                player.start();
            } catch (Exception e) {}
        }
        return player;
    }

    public static void stopPlayer(Object media) {
        Player player = (Player) media;
        try {
            player.stop();
        } catch (Exception e) {}
    }

    public final void detachListener(Object media) {
        ((Player) media).removePlayerListener(this);
    }

    // 400 : état STARTED du Player
    public static boolean isPlayerStarted(Object media) {
        return ((Player) media).getState() == 400;
    }

    // Field fieldIndex of the preset car, row presetVehicleType of table 16, laid out like a garage slot.
    public static final int presetStat(int fieldIndex) {
        return getTableCell(16, presetVehicleType, fieldIndex);
    }





















	private final Player createPlayer(int track) {
		Player player = null;
		try {
			player = (Player) getTrack(track);
			player.addPlayerListener(this);
			Control control = ((Controllable) (player))
					.getControl("VolumeControl");
			if (control != null) {
				VolumeControl volume = (VolumeControl) control;
				volume.setLevel(musicVolume * 100 / 4);
			}
		} catch (Exception exception) {
		}
		return player;
	}

	private static void preparePlayer(Player player, boolean loop) {
		player.setLoopCount(loop ? -1 : 1);
		try {
			player.realize();
			player.prefetch();
		} catch (Exception exception) {
		}
	}

	public static final String getText(int index) {
		return texts[index];
	}

	public static final String getNameOffset(int index) {
		return texts[0 + index];
	}

	public static final void buildPath() {
		languagePath = "/" + instance.language;
		readIndex();
	}

	public static final int countAvailable(int mask) {
		int count = 0;
		for (int i = 0; i < 228; i++)
			if ((getTableCell(5, i, 0) & mask) != 0) {
				if (texts[i] == null
						&& textOffsets[i] != 0)
					count++;
			} else
				texts[i] = null;
		textReadPos = 0;
		textMask = mask;
		textEntry = -1;
		advanceNameIndex();
		return count;
	}

	public static final void openReader() {
		if (textReader == null)
			textReader = new DataInputStream(instance
					.getClass().getResourceAsStream(languagePath));
	}

	public static final boolean finishNameLoad() {
		boolean done = false;
		while (textEntry < 228 && !done)
			done = readNameEntry();
		if (textEntry == 228) {
			try {
				textReader.close();
			} catch (Exception exception) {
			} finally {
				textReader = null;
			}
			return true;
		}
		return false;
	}

	private static boolean readNameEntry() {
		boolean read = false;
		try {
			int skip = textOffsets[textEntry] - textReadPos;
			textReader.skipBytes(skip);
			int length = textReader
					.readUnsignedShort();
			if (texts[textEntry] == null) {
				texts[textEntry] = textReader
						.readUTF();
				loadProgress[1]++;
				read = true;
			} else {
				skip = length;
				textReader.skipBytes(skip);
			}
			textReadPos = textOffsets[textEntry] + 2
					+ length;
		} catch (Exception exception) {
		}
		advanceNameIndex();
		return read;
	}

	// Moves to the next entry that matches the mask and has data in the file.
	private static void advanceNameIndex() {
		do
			textEntry++;
		while (textEntry < 228
				&& ((getTableCell(5, textEntry,
						0) & textMask) == 0 || textOffsets[textEntry] == 0));
	}

	private static final void readIndex() {
		try {
			DataInputStream stream = new DataInputStream(
					instance.getClass()
							.getResourceAsStream(languagePath));
			int offset = 0;
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			offset += 3;
			int count = stream
					.readUnsignedShort();
			offset += 2;
			for (int i = 0; i < count; i++) {
				int index = stream
						.readUnsignedShort();
				offset += 2;
				textOffsets[index] = offset;
				int size = stream
						.readUnsignedShort();
				offset += 2;
				stream.skipBytes(size);
				offset += size;
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	public static final int addAngle(int angle, int delta) {
		for (angle += delta; angle < 0; angle += 360)
			;
		for (; angle >= 360; angle -= 360)
			;
		return angle;
	}

	public static final int angleDiff(int a, int b) {
		a -= b;
		if (a > 180)
			a -= 360;
		else if (a < -180)
			a = 360 + a;
		return a;
	}

	public static final int signum(int a) {
		if (a == 0)
			return 0;
		return a >= 0 ? 1 : -1;
	}

	public static final int abs(int a) {
		if (a < 0)
			a = -a;
		return a;
	}

	public static final int max(int a, int b) {
		if (a > b)
			return a;
		return b;
	}

	public static final int min(int a, int b) {
		if (a < b)
			return a;
		return b;
	}

	public static final int clamp(int value, int min, int max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}

	public static final int cosScale(int degrees, int scale) {
		return sinScale(degrees + 90, scale);
	}

	// Sine from a quarter-wave table in 16.16 fixed point, scaled by the given value.
	public static final int sinScale(int degrees, int scale) {
		degrees %= 360;
		if (degrees < 0)
			degrees = 360 + degrees;
		long result;
		switch (degrees / 90) {
		case 0:
			result = sinTable[degrees];
			break;
		case 1:
			result = sinTable[180 - degrees];
			break;
		case 2:
			result = -sinTable[degrees - 180];
			break;
		case 3:
			result = -sinTable[360 - degrees];
			break;
		default:
			result = 0;
			break;
		}
		return (int) (result * scale >> 16);
	}

	// Quarter-wave sine table for sinScale, 16.16 fixed point: 65536 * sin(d degrees), d = 0..90.
	private static final int[] sinTable = buildSinTable();

	private static int[] buildSinTable() {
		int[] table = new int[91];
		for (int d = 0; d <= 90; d++)
			table[d] = (int) (Math.sin(Math.toRadians(d)) * 65536 + 0.5);
		return table;
	}

	public static final int randomMod(int modulo) {
		return abs(Node
				.nextInt())
				% modulo;
	}

	public static final int getRed(int color) {
		return color >> 16 & 0xFF;
	}

	public static final int getGreen(int color) {
		return color >> 8 & 0xFF;
	}

	public static final int getBlue(int color) {
		return color & 0xFF;
	}

	public static final int packRgb(int red, int green, int blue) {
		return red << 16 | green << 8 | blue;
	}

	public static final byte[] toBytes(String text) {
		byte[] bufferBytes = new byte[text.length()];
		for (int i = 0; i < text.length(); i++)
			bufferBytes[i] = (byte) (0xFF & text.charAt(i));

		return bufferBytes;
	}

	// Replaces every "{n}" in the buffer with the given value.
	public static final void replacePlaceholder(StringBuffer buffer,
			int number, String value) {
		for (int i = 0; i < buffer.length() - 2; i++) {
			char c = buffer.charAt(i);
			if (c != '{')
				continue;
			char digit = buffer.charAt(i + 1);
			char closer = buffer.charAt(i + 2);
			if (digit >= '0' && digit <= '9'
					&& digit == '0' + number
					&& closer == '}') {
				buffer.delete(i, i + 3);
				buffer.insert(i, value);
				i += value.length();
			}
		}
	}

	public static final String splitField(String text, int index,
			char delimiter) {
		int length = text.length();
		for (int fieldStart = 0, fieldEnd = 0; fieldStart < length; fieldStart = fieldEnd + 1, index--) {
			fieldEnd = text.indexOf(delimiter, fieldStart);
			if (fieldEnd == -1)
				fieldEnd = length;
			if (index == 0)
				return text.substring(fieldStart, fieldEnd);
		}

		return null;
	}

	// Bit 2 gives +1, bit 8 gives -1.
	public static final int axisDelta(int directionBits) {
		return ((directionBits & 2) == 0 ? 0 : 1)
				+ ((directionBits & 8) == 0 ? 0 : -1);
	}

	// Packs two ints into one long: high word and low word.
	public static long pack(int high, int low) {
		return (long) high << 32
				| (long) low & 0xFFFFFFFFL;
	}

	public static long directionVector(int angle, int length) {
		return pack(cosScale(angle, length),
				-sinScale(angle, length));
	}

	public static int high(long value) {
		return (int) (value >> 32);
	}

	public static int low(long value) {
		return (int) value;
	}

	public static long addLong(long a, long b) {
		return (long) ((int) (a >> 32) + (int) (b >> 32)) << 32
				| ((long) ((int) a) + (long) ((int) b))
				& 0xFFFFFFFFL;
	}

	public static long subLong(long a, long b) {
		return (long) ((int) (a >> 32) - (int) (b >> 32)) << 32
				| ((long) ((int) a) - (long) ((int) b))
				& 0xFFFFFFFFL;
	}

	public static long scaleLong(long value, int factor) {
		return (long) ((int) (value >> 32) * factor) << 32
				| ((long) ((int) value) * (long) factor)
				& 0xFFFFFFFFL;
	}

	public static long multiplyVector(long vector, int factor) {
		return pack(fixedMul(
				high(vector), factor),
				fixedMul(low(vector),
						factor));
	}

	public static long divideLong(long value, int divisor) {
		return (long) ((int) (value >> 32) / divisor) << 32
				| (long) ((int) value / divisor) & 0xFFFFFFFFL;
	}

	public static long divideVector(long vector, int divisor) {
		return pack(fixedDivInt(high(vector),
				divisor), fixedDivInt(low(vector),
				divisor));
	}

	public static long negateLong(long value) {
		return (long) ((int) (value >> 32) * -1) << 32
				| ((long) ((int) value) * -1L)
				& 0xFFFFFFFFL;
	}

	public static final long rotatePoint(long point, int angle) {
		int x = high(point);
		int y = low(point);
		long result = pack(
				(cosScale(angle, x) - sinScale(angle, y)),
				(cosScale(angle, y) + sinScale(angle, x)));
		return result;
	}

	public static final int angleOf(long point) {
		int x = high(point);
		int y = low(point);
		if (x == 0)
			return y <= 0 ? 270 : 90;
		if (y == 0)
			return x <= 0 ? 180 : 0;
		int absX = abs(x);
		int absY = abs(y);
		if (x > 0)
			if (y > 0)
				if (absX > absY)
					return cornerAngle(fixedDivInt(
							absY, absX));
				else
					return 90 - cornerAngle(fixedDivInt(
							absX, absY));
			else if (absX > absY)
				return 360 - cornerAngle(fixedDivInt(
						absY, absX));
			else
				return 270 + cornerAngle(fixedDivInt(
						absX, absY));
		if (y > 0)
			if (absX > absY)
				return 180 - cornerAngle(fixedDivInt(
						absY, absX));
			else
				return 90 + cornerAngle(fixedDivInt(
						absX, absY));
		if (absX > absY)
			return 180 + cornerAngle(fixedDivInt(
					absY, absX));
		else
			return 270 - cornerAngle(fixedDivInt(
					absX, absY));
	}

	// Arc tangent of a 4.12 ratio in [0, 4096]: the angle in degrees, 0 to 45.
	private static final int cornerAngle(int ratio) {
		int angle = 0;
		while (angle < 45
				&& sinScale(angle + 1, 4096) <= fixedMul(ratio,
						cosScale(angle + 1, 4096)))
			angle++;
		return angle;
	}

	// Advances resource loading; returns true once everything for the requested set is loaded.
	public static final boolean updateLoad(int flags,
			int firstImage, int lastImage, boolean timed,
			boolean collectGarbage) {
		long time = System.currentTimeMillis();
		if (flags != loadFlags
				|| firstImage != loadFirstImage
				|| lastImage != loadLastImage) {
			loadFlags = flags;
			loadFirstImage = firstImage;
			loadLastImage = lastImage;
			loadStartTime = time;
			loadProgress[0] = computeLoadState();
			loadProgress[1] = 0;
			if (collectGarbage)
				System.gc();
		}
		boolean complete = isLoaded();
		if (complete) {
			if (!timed
					|| time - loadStartTime >= 1000)
				return true;
		} else if (timed) {
			while (advanceLoad()
					&& System.currentTimeMillis()
							- time < 200)
				;
		} else
			advanceLoad();
		return false;
	}

	public static final int loadResource(String name) {
		int bytes = getPendingCount();
		if (bytes == 0) {
			try {
				DataInputStream stream = new DataInputStream(
						instance.getClass()
								.getResourceAsStream(name));
				bytes = stream.read(resourceData);
				stream.close();
			} catch (Exception exception) {
			}
		}
		return bytes;
	}

	public static final int loadResourceEntry(String base,
			int index, boolean compressed) {
		String path = base + index;
		int length = getPendingCount();
		if (length == 0) {
			DataInputStream stream = null;
			try {
				stream = new DataInputStream(
						instance.getClass()
								.getResourceAsStream(base));
				if (compressed)
					stream.skipBytes(3);
				length = stream.readUnsignedShort();
				int entryIndex = 0;
				while (length > 0) {
					if (entryIndex == index) {
						stream.readFully(
								resourceData, 0, length);
						break;
					}
					stream.skipBytes(length);
					length = stream
							.readUnsignedShort();
					entryIndex++;
				}
				stream.close();
			} catch (Exception exception) {
			}
		}
		return length;
	}

	public static final void initStats() {
		loadProgress = new int[2];
	}

	public static final int readBytes(
			DataInputStream in, byte[] buffer, int offset,
			int length) throws Exception {
		in.readFully(buffer, offset, length);
		return length;
	}

	private static int computeLoadState() {
		int missingImages = prepareImages(loadFlags);
		imagesLoaded = missingImages == 0;
		int missingTracks = selectAudioFlags(loadFlags);
		tracksLoaded = missingTracks == 0;
		int pending = getPendingCount();
		pendingLoaded = pending == 0;
		int missingNames = countAvailable(loadFlags);
		textsLoaded = missingNames == 0;
		return missingImages + missingTracks + pending
				+ missingNames;
	}

	private static boolean isLoaded() {
		return textsLoaded && imagesLoaded
				&& tracksLoaded && pendingLoaded;
	}

	// Runs one loading step; returns false when nothing is left to load.
	private static boolean advanceLoad() {
		if (!imagesLoaded) {
			openImages();
			imagesLoaded = loadImages();

		} else if (!tracksLoaded) {
			openAudioStream();
			tracksLoaded = loadNextTrack();

		} else if (!textsLoaded) {
			openReader();
			textsLoaded = finishNameLoad();

		} else if (!pendingLoaded) {
			pendingLoaded = isEnabled();

		} else
			return false;
		return true;
	}

	private static int getPendingCount() {
		return 0;
	}

	// One step of the fourth loader; true once nothing of it is pending.
	private static boolean isEnabled() {
		return getPendingCount() == 0;
	}

	public static final void drawFrame(Graphics graphics, int index,
			int x, int y) {
		drawFrameAt(graphics, index, x, y, 0);
	}

	public static final void drawFrameAt(Graphics graphics,
			int index, int x, int y, int time) {
		byte[] data = spriteDefs[index];
		drawSprite(graphics, index, data, x, y, time);
	}

	public static final boolean hasImage(int index) {
		return spriteDefs[index] != null;
	}

	public static final int getImageWidth(int index) {
		return spriteDefs[index][8] & 0xFF;
	}

	public static final int getFrameDuration(int index) {
		byte rate = spriteDefs[index][3];
		if ((rate & 128) != 0)
			return (rate & 127) * 10;

		return rate & 127;
	}

	public static final int getAnimationLength(int index) {
		return getImageWidth(index)
				* getFrameDuration(index);
	}

	public static final int getImageHeight(int index) {
		int height = spriteDefs[index][6] & 0xFF;
		if (height == 0)
			height = getFrameImage(index, 0).getWidth();

		return height;
	}

	public static final int getFrameHeight(int index) {
		int height = spriteDefs[index][7] & 0xFF;
		if (height == 0)
			height = getFrameImage(index, 0)
					.getHeight();

		return height;
	}

	public static final Image getFrameImage(int index,
			int frameIndex) {
		int imageId = readTileWord(index, frameIndex);
		return images[imageId];
	}

	public static final void loadOutfits() {
		loadFrames("/outfits");
	}

	// Marks the images needed for the given flags, drops the rest, and returns how many still have to be loaded.
	public static final int prepareImages(int flags) {
		activeFlags = flags;
		int missingCount = 0;
		for (int i = 0; i < imageCount; i++)
			imageNeeded[i] = 0;
		for (int i = 0; i < 288; i++)
			if (isVisible(i)) {
				int count = getSpriteImageCount(i);
				for (int f = 0; f < count; f++) {
					int imageId = readTileWord(i, f);
					imageNeeded[imageId] = 1;
				}
			}
		for (int i = 0; i < imageCount; i++)
			if (imageNeeded[i] == 0)
				images[i] = null;
			else if (images[i] == null)
				missingCount++;
		imageLoadIndex = 0;
		chunkUnread = true;
		return missingCount;
	}

	public static final void openImages() {
		if (imageReader == null) {
			imageReader = new DataInputStream(instance
					.getClass().getResourceAsStream("/images"));
			try {
				imageReader.skipBytes(5);
			} catch (Exception exception) {
			}
		}
	}

	public static final boolean loadImages() {
		boolean done = false;
		while (imageLoadIndex < imageCount && !done)
			done = loadNextImage();
		if (imageLoadIndex == imageCount) {
			try {
				imageReader.close();
			} catch (Exception exception) {
			} finally {
				imageReader = null;
			}
			finishFrameCounts();
			return true;
		}
		return false;
	}

	private static boolean loadNextImage() {
		boolean loaded = false;
		try {
			int headerKey = getHeaderKey(imageLoadIndex);
			if (imageLoadIndex != 0
					&& headerKey != getHeaderKey(imageLoadIndex - 1)) {
				hasData = false;
				if (chunkUnread) {
					int chunkSize = readHeader();
					imageReader.skipBytes(chunkSize);
				}
				chunkUnread = true;
			}
			boolean duplicate = isDuplicateFrame(headerKey,
					imageLoadIndex);
			if (imageNeeded[imageLoadIndex] == 1
					&& images[imageLoadIndex] == null) {
				images[imageLoadIndex] = loadImage(duplicate);
				chunkUnread = false;
				loaded = true;
			}
		} catch (Exception exception) {
		} finally {
			imageLoadIndex++;
		}
		return loaded;
	}

	private static boolean isVisible(int index) {
		return (getTableCell(6, index, 0) & activeFlags) != 0
				|| (loadFirstImage <= index
						&& index <= loadLastImage)
				? hasImage(index)
				: false;
	}

	private static boolean isDuplicateFrame(int
			headerKey, int index) {
		return hasData
				&& index > 0
				&& headerKey == getHeaderKey(index - 1)
				? images[index - 1] != null
						? true
						: isDuplicateFrame(headerKey,
								index - 1)
				: false;
	}

	private static void finishFrameCounts() {
		int cellCount = 0;
		for (int i = 0; i < 288; i++)
			if (isVisible(i)) {
				int count = getSpriteImageCount(i);
				if (count > 0) {
					Image image = images[readTileWord(i,
							0)];
					cellCount = computeFrameCount(
							spriteDefs[i], image, count);
					spriteDefs[i][8] = (byte) cellCount;
				}
			}
	}

	private static final void loadFrames(String path) {
		try {
			DataInputStream stream = new DataInputStream(
					instance.getClass()
							.getResourceAsStream(path));
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int count = stream
					.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				int index = stream
						.readUnsignedShort();
				int headerSize = stream
						.readUnsignedShort();
				byte[] header = new byte[headerSize];
				readBytes(stream, header, 0, headerSize);
				int imageIdCount = stream
						.readUnsignedShort();
				byte[] imageIds = new byte[imageIdCount * 2];
				readBytes(stream, imageIds, 0,
						imageIdCount * 2);
				// Layout: header length, header bytes, entry count, two bytes per entry.
				spriteDefs[index] = new byte[2 + headerSize
						+ 2 + imageIdCount * 2];
				spriteDefs[index][0] = (byte) (headerSize >> 8);
				spriteDefs[index][1] = (byte) headerSize;
				System.arraycopy(header, 0,
						spriteDefs[index], 2, headerSize);
				spriteDefs[index][2 + headerSize] = (byte) (imageIdCount >> 8);
				spriteDefs[index][2 + headerSize
						+ 1] = (byte) imageIdCount;
				System.arraycopy(imageIds, 0,
						spriteDefs[index],
						2 + headerSize + 2, imageIdCount
								* 2);
			}
			readPalettes(stream);
			readHeaders(stream);
			stream.close();
		} catch (Exception e) {
		}
	}

	private static final void readPalettes(
			DataInputStream stream) throws Exception {
		paletteCount = stream.readUnsignedShort();
		imagePalettes = new byte[paletteCount][];
		for (int i = 0; i < paletteCount; i++) {
			int length = stream
					.readUnsignedShort();
			byte[] palette = new byte[length * 3];
			readBytes(stream, palette, 0, length * 3);
			imagePalettes[i] = palette;
		}
	}

	private static final void readHeaders(
			DataInputStream stream) throws Exception {
		imageCount = stream.readUnsignedShort();
		imageHeaders = new byte[imageCount][];
		imageNeeded = new byte[imageCount];
		images = new Image[imageCount];
		for (int i = 0; i < imageCount; i++) {
			byte[] header = new byte[5];
			readBytes(stream, header, 0, 5);
			imageHeaders[i] = header;
		}
	}

	private static int getHeaderKey(int index) {
		return (imageHeaders[index][3] & 0xFF) << 8
				| imageHeaders[index][4] & 0xFF;
	}

	private static int getSpriteImageCount(int index) {
		int headerLength = (spriteDefs[index][0] & 0xFF) << 8
				| spriteDefs[index][1] & 0xFF;
		return (spriteDefs[index][2 + headerLength] & 0xFF) << 8
				| spriteDefs[index][2 + headerLength
						+ 1] & 0xFF;
	}



























    /**
     * Each table starts with a big-endian 16-bit base offset. The word for a slot is big-endian at
     * base + 4 + 2 * slot; slot 3, for example, reads bytes base + 10 and base + 11.
     */
    private static int readTileWord(int table, int slot) {
        int slotOffset = slot << 1;
        int base = ((spriteDefs[table][0] & 0xff) << 8) + (spriteDefs[table][1] & 0xff);
        return ((spriteDefs[table][base + 4 + slotOffset] & 0xff) << 8) + (spriteDefs[table][base + 4 + slotOffset + 1] & 0xff);
    }

    /**
     * For colour type 2, the two shorts are width and height, and the product is the byte count of
     * the raw pixels. Any other type is followed by a single length short.
     */
    private static int readHeader() throws Exception {
        colorType = imageReader.readUnsignedByte();
        if (colorType == 2) {
            rawImageWidth = imageReader.readUnsignedShort();
            rawImageHeight = imageReader.readUnsignedShort();
            return rawImageWidth * rawImageHeight;
        }
        return imageReader.readUnsignedShort();
    }


    /**
     * When skipHeader is true, the data is not read from imageReader again. The bytes already held
     * in pixelData or resourceData from the previous call are reused, with colorType still set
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
            // The high nibble of header byte 2 picks a palette in imagePalettes; 0 or a value above
            // paletteCount means the image bytes are used unchanged.
            int header = imageHeaders[imageLoadIndex][2] & 0xff;
            int paletteIndex = (header & 0xf0) >> 4;
            image = (paletteIndex > 0 && paletteIndex <= paletteCount)
                    ? loadImagePalette(skipHeader, imagePalettes[paletteIndex - 1])
                    : loadImageRaw(skipHeader);
        }
        loadProgress[1]++;
        return image;
    }

    /**
     * Builds a PNG from raw pixel bytes. The low nibble of the mode byte is passed to buildPng;
     * the high nibble, when in range, picks a palette that overrides the one given by the 16-bit
     * data index.
     */
    private static final Image decodeImageSimple(boolean skipHeader) throws Exception {
        int dataIndex = ((imageHeaders[imageLoadIndex][0] & 0xff) << 8) + (imageHeaders[imageLoadIndex][1] & 0xff);
        int mode = imageHeaders[imageLoadIndex][2] & 0xff;

        if (!skipHeader) {
            rawImageWidth = imageReader.readUnsignedShort();
            rawImageHeight = imageReader.readUnsignedShort();
            pixelData = new byte[rawImageWidth * rawImageHeight];
            hasData = true;
            readBytes(imageReader, pixelData, 0, rawImageWidth * rawImageHeight);
        }
        byte[] palette = imagePalettes[dataIndex];
        // The palette nibble is masked off so only the low nibble reaches buildPng.
        if ((mode & 0xf0) != 0) {
            int paletteIndex = (mode & 0xf0) >> 4;
            if (paletteIndex > 0 && paletteIndex <= paletteCount) {
                palette = imagePalettes[paletteIndex - 1];
            }
            mode &= ~0xf0;
        }
        int pngLength = buildPng(Main.resourceData, pixelData, rawImageWidth, rawImageHeight, palette, mode, true);
        return createImageFromBytes(Main.resourceData, pngLength);
    }

    private static final Image loadImagePalette(boolean skipHeader, byte[] pngValues) throws Exception {
        if (!skipHeader) {
            dataLength = imageReader.readUnsignedShort();
            readBytes(imageReader, resourceData, 0, dataLength);
            hasData = true;
        }
        // Offset 0 is the 8-byte PNG signature, so the first chunk starts at offset 8.
        int chunkOffset = chunkDataStart(0);
        // Chunks are walked by their length fields until the IEND chunk. A chunk list without IEND
        // would read past dataLength.
        while (!isIendChunk(chunkOffset)) {
            chunkOffset = writeChunk(skipHeader, chunkOffset, pngValues);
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
            transform = (sprite[1 + cellOffset] & 0xf);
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
    private static final int writeChunk(boolean skipHeader, int offset, byte[] paletteData) {
        int length = readInt32(offset);
        offset += 4;
        int type = readInt32(offset);
        offset += 4;

        if (type == chunkPaletteTag) {
            if (!skipHeader) {
                pixelData = new byte[length + 4];
                System.arraycopy(resourceData, offset, pixelData, 0, length + 4);
            }
            System.arraycopy(paletteData, 0, resourceData, offset, length);
            offset += length;
            // The CRC covers the 4-byte chunk type and the chunk data, which is why it starts
            // length + 4 bytes back and spans length + 4 bytes. It is written big-endian after the
            // data, as PNG requires.
            int crc = (int) crc32(resourceData, offset - length - 4, length + 4);
            resourceData[offset + 3] = (byte) crc;
            crc >>>= 8;
            resourceData[offset + 2] = (byte) crc;
            crc >>>= 8;
            resourceData[offset + 1] = (byte) crc;
            crc >>>= 8;
            resourceData[offset] = (byte) crc;
        } else {
            offset += length;
        }
        // Skips the 4-byte CRC that follows the chunk data, so the result is the offset of the
        // next chunk's length field.
        return offset + 4;
    }

    /**
     * Packs up to four characters big-endian into an int, so "IEND" matches a chunk type read with
     * readInt32. Longer strings keep only their last four characters.
     */
    private static final int fourCC(String tag) {
        int packed = 0;
        for (int i = 0; i < tag.length(); ++i) {
            packed = (packed << 8) | ((int) tag.charAt(i));
        }
        return packed;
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
     * Reads a big-endian 32-bit value from resourceData, as PNG chunk fields are stored.
     */
    private static final int readInt32(int offset) {
        return 
            (resourceData[offset + 3] & 0xFF) +
            ((resourceData[offset + 2] & 0xFF) << 8) +
            ((resourceData[offset + 1] & 0xFF) << 16) +
            ((resourceData[offset] & 0xFF) << 24);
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
        int fontType = getFontType(fontId);
        if (fontType == 1) {
            return drawChars(fontId, g, text, start, length, x, y, anchor);
        }
        if (fontType == 0) {
            // A system font; the anchor bits are applied by hand, as drawChars does. It draws in
            // white, as a bitmap font draws in its own colours whatever the current colour is.
            Font font = fonts[fontId];
            String string = text instanceof String ? (String) text : new String((char[]) text);
            int width = font.substringWidth(string, start, length);
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawSubstring(string, start, length, x - ((anchor & 8) > 0 ? width : (anchor & 1) > 0 ? width / 2 : 0),
                    y - ((anchor & 32) > 0 ? font.getHeight() : (anchor & 2) > 0 ? font.getHeight() / 2 : (anchor & 64) > 0 ? font.getBaselinePosition() : 0), 20);
            return width;
        }
        return 0;
    }

    public static final int drawStringAt(int fontId, Graphics g, String text, int x, int y, int anchor) {
        return drawText(fontId, g, text, 0, text.length(), x, y, anchor);
    }

    public static final int charWidth(int fontId, char chr) {
        int fontType = getFontType(fontId);
        if (fontType == 1) {
            return glyphAdvance(fontData[fontId], chr);
        }
        return fontType == 0 ? fonts[fontId].charWidth(chr) : 0;
    }

    public static final int charAdvance(int fontId, char chr) {
        int fontType = getFontType(fontId);
        if (fontType == 1) {
            return glyphSpacing(fontData[fontId], chr);
        }
        return 0;
    }

    public static final int getFontLineHeight(int id) {
        int fontType = getFontType(id);
        if (fontType == 1) {
            return computeLineHeight(id);
        }
        return fontType == 0 ? fonts[id].getHeight() : 0;
    }

    public static final int getFontBaseline(int id) {
        int fontType = getFontType(id);
        if (fontType == 1) {
            return computeFontHeight(id);
        }
        return fontType == 0 ? fonts[id].getHeight() : 0;
    }

    private static final int drawChars(int fontId, Graphics g, Object text, int startIndex, int textLen, int x, int y, int anchor) {
        if (textLen == 0) {
            return 0;
        }
        byte[] font = fontData[fontId];
        boolean isString = text instanceof String;

        int baseY = y + font[3];
        int penX = x;
        int spacing = 0;
        // Font bytes used here: 3 is the top offset, 4 the descent, 6 the shadow gap, 7 the glyph
        // sprite, 8 the shadow flag, 9 the shadow sprite.
        byte spriteId = font[7]; byte shadowId = font[9]; boolean drawShadow = font[8] != 0; int imgH = computeFontHeight(fontId); int imgW = getImageWidth(spriteId); int shadowGap = font[6]; int textW = 0;
        if ((anchor & 8) > 0) {
            textW = measureText(fontId, text, startIndex, textLen);
            penX = x - textW;
        } else if ((anchor & 1) > 0) {
            textW = measureText(fontId, text, startIndex, textLen) / 2;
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
            char c = isString ? ((String)text).charAt(i) : ((char[])text)[i];
            int glyph = glyphIndex(fontId, c);

            spacing = glyphSpacing(font, c);

            // Glyph index -2 draws a red box the size of one glyph cell. Index -1, used for spaces
            // and characters outside '!'..255, draws nothing but still moves the pen.
            if (glyph == -2) {
                g.setColor(0xFF0000);
                g.fillRect(charX, baseY, imgW, imgH);
            } else if (glyph != -1) {
                drawFrameAt(g, spriteId, charX, baseY, glyph);
                if (drawShadow) {
                    int shadowGlyph = shadowIndex(fontId, c);
                    if (shadowGlyph != -1) {
                        drawFrameAt(g, shadowId, charX, baseY + shadowGap, shadowGlyph);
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
    private static final int measureText(int fontId, Object text, int startIndex, int textLen) {
        byte[] font = fontData[fontId];
        if (textLen == 0) {
            return 0;
        }
        boolean isString = text instanceof String;
        String string = null;
        char[] chars = null;
        if (isString) {
            string = (String)text;
        } else {
            chars = (char[])text;
        }

        int width = 0;

        for (int i = textLen - 1; i >= 0; i--) {
            char c = string != null ? string.charAt(startIndex + i) : chars[startIndex + i];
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
        int offset, fontLength;
        loadResource("/fnt");
        // Byte 3 of the resource holds the font count, and each font follows as a big-endian
        // 16-bit length and its bytes. The count must not exceed the 4 slots in fontData.
        int count = resourceData[3];
        offset = 3 + 1;
        for (int i = 0; i < count; i++) {
            fontLength = resourceData[offset++] & 0xFF;
            fontLength = (fontLength << 8) | (resourceData[offset++] & 0xFF);
            fontData[i] = new byte[fontLength];
            System.arraycopy(resourceData, offset, fontData[i], 0, fontLength);
            offset += fontLength;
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
        return keyPressTime;
    }

    public static final int getReleaseTime() {
        return keyReleaseTime;
    }

    /**
     * Returns the negated press time when the marked key has since been released, or when it was
     * pressed less than minmillis ago. That way callers can tell a finished or too-short press.
     */
    public static final long getTimeMarker(long marker, int minmillis) {
        int currentTime = getTimer();
        int pressTime = getPressTime();
        int releaseTime = getReleaseTime();
        if (marker == pressTime) {
            pressTime = (pressTime < releaseTime || (currentTime - pressTime) < minmillis) ? -pressTime : pressTime;
        }
        return pressTime;
    }

    /**
     * Releases that arrive in the same tick as their press are deferred to here. This keeps a
     * quick tap visible for at least one tick.
     */
    public static final void clearPending() {
        pressedKeys &= ~pendingReleases;
        pendingReleases = 0l;

        heldKeys &= ~pendingHeldReleases;
        pendingHeldReleases = 0l;
        heldNegKeys &= ~pendingNegHeldReleases;
        pendingNegHeldReleases = 0l;
    }

    public static void pressKey(int keyCode) {
        synchronized (lock) {
            // This records the tick of the press. releaseKey compares tickCount with it to decide
            // whether the release must wait for clearPending.
            keyPressTick = tickCount;
            if (keyCode == 0) { // no key?
                return;
            }

            Main instance = Main.instance;
            keyPressTime = getTimer();

            // Key codes from -63 to 63 map to one bit each. Negative codes go into a separate mask
            // by their absolute value; other codes are not tracked as held.
            if (keyCode >= 0 && keyCode <= 63) {
                heldKeys |= (1l << keyCode);
                pendingHeldReleases &= ~(1l << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                heldNegKeys |= (1l << -keyCode);
                pendingNegHeldReleases &= ~(1l << -keyCode);
            }
            
            if (handleKey(keyCode)) {
                return;
            }

            if (!instance.languageChosen && instance.handleCommand(keyCode)) {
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
                if (handleGameAction(gameAction)) {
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
            keyReleaseTime = getTimer();

            if (tickCount > keyPressTick) {
                if (keyCode >= 0 && keyCode <= 63) {
                    heldKeys &= ~(1l << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    heldNegKeys &= ~(1l << -keyCode);
                }
            } else {
                if (keyCode >= 0 && keyCode <= 63) {
                    pendingHeldReleases |= (1l << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    pendingNegHeldReleases |= (1l << -keyCode);
                }
            }
            int gameAction = mapKeyToAction(keyCode);
            if (gameAction != 0) {// a game action
                if (tickCount > keyPressTick) {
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
            markDirty(true); // the dialogs' option box (showDialog) draws its rows on its backdrop only in a full paint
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
            applyCheat(cheatCode);
            newId = -1;
        } else {
            if (keyCode < 48 || keyCode > 57) {
                return;
            }
            // Digits build a hex-style code one nibble at a time. '*' starts over at 0, and '#'
            // passes the code on and sets it back to -1.
            cheatCode <<= 4;
            newId = cheatCode | (keyCode - 48);
        }
        cheatCode = newId;
    }

    public static final void loadGame() {
        loadRecord("gamedata");
    }

    /**
     * Any missing store, empty store or failure while reading falls back to resetSettings. The
     * store is not closed on those paths.
     */
    public static final void loadRecord(String storeName) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(storeName, false)) != null) {
                if (store.getNumRecords() != 0) {
                    store.getRecord(1, resourceData, 0);
                    readState(resourceData, 0);
                    store.closeRecordStore();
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
    public static final void saveRecord(String storeName) {
        RecordStore store = null;
        try {
            int offset = 0,
            length = writeState(resourceData, offset);
            if((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
                store.addRecord(resourceData, offset, length);
            } else {
                store.setRecord(1, resourceData, offset, length);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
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

    public static final int getTableCell(int tableIndex, int row, int column) {
        // The cell is found at tableColumns * row + column, so row steps through the rows of the
        // table.
        return tables[tableIndex][tableColumns[tableIndex] * row + column];
    }

    public static final int getTableRows(int tableIndex) {
        return tables[tableIndex].length / tableColumns[tableIndex];
    }
	// lock used while waiting for the language choice



	// Layout: table count, then per table its column byte sizes, a 16-bit row count and the signed big-endian cells
	public static final void loadTables() {
		loadResource("/tables");
		int pos = 3;
		{
			byte[] resourceData = Main.resourceData;
			pos++;
			byte tileSets;
			Main.tables = new int[tileSets = resourceData[3]][];
			tableColumns = new int[tileSets];
		}
		for (int tableIndex = 0; tableIndex < tableColumns.length; tableIndex++) {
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
						int byteValue = Main.resourceData[pos++];
						if (byteIndex > 0) {
							byteValue &= 0xff;
						}

						value <<= 8;
						value |= byteValue;
					}

					cells[cellIndex++] = value;
				}
			}

			Main.tables[tableIndex] = cells;
			tableColumns[tableIndex] = tileCount;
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
		return (int) ((long) a * b >> 12);
	}

	public static final int fixedDiv(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	public static final int fixedDivInt(int numerator, int denominator) {
		return intToFixed(numerator) / denominator;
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

	public static void startGameLoop() {
		startThread(13);
	}

	public static void stopGameLoop() {
		clearThread(13);
	}

	public static void endGameLoop() {
		clearThread(13);
	}

	public static void drawScreen(Graphics g, int width, int height) {
		if (!isPaused()) {
			refreshScene();
			tick();
			clearPending();
		}

		setClipRect(g, 0, 0, width, height);
		paintScene(g);
	}

	public static boolean handleKey(int key) {
		Main main = Main.instance;
		if (isPaused()) {
			if (key == -6) {
				resumeNow();
			}

			return true;
		} else if (main.choosingLanguage) {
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
		language = detectLocale();
		if (language == null) {
			choosingLanguage = true;
			gameCanvas.update();
			synchronized (languageLock) {
				while (language == null) {
					try {
						languageLock.wait();
					} catch (Exception e) {
					}

				}
			}
			choosingLanguage = false;
		}

	}

	public final void drawLanguageMenu(Graphics g, int width, int height) {
		setClipRect(g, 0, 0, width, height);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		if (choosingLanguage) {
			Font font = createFont();
			int menuItemHeight = min(font.getHeight() + 2, 320 / (languageCount == 0 ? 1 : languageCount));
			g.setFont(font);
			int textIndex = 0;
			int itemY = height / 2 - languageCount * menuItemHeight / 2;
			int optionIndex = 0;
			while (optionIndex < languageCount) {

				if (languageIndex == optionIndex) {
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
			String selectText = splitField("Select,Wählen,Selecc.,Sélect.,Selez.", languageIndex, ',');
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
		language = splitField("en", languageIndex, ',');
		synchronized (languageLock) {
			languageLock.notifyAll();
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

			if (!locale.equals("") && "en".indexOf(locale) != -1) {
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
		String text = "en";
		char delimiter = 44;
		int startIndex = 0;

		int index;
		for (; (index = text.indexOf(delimiter, startIndex)) != -1; startIndex = index + 1) {
			++this.languageCount;
			text = "en";
			delimiter = 44;
		}

	}

	private final void selectNextLanguage() {
		++languageIndex;
		if (languageIndex >= languageCount) {
			languageIndex = 0;
		}
		gameCanvas.update();
	}

	private final void selectPrevLanguage() {
		--languageIndex;
		if (languageIndex < 0) {
			languageIndex = languageCount - 1;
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
		int found = getTableCell(0, getScene(), 4);
		if (found != 1) {
			return null;
		}
		return menuSlots[getTableCell(0, getScene(), 8)];
	}

	public static final Widget createSlotAndLoad() {
		Widget slot;
		(slot = findSlot()).setLabel(pickRandomText());
		return slot;
	}

	public static final void registerSlot(Widget slot, int index, long panelRect, int fontId, int accentFontId, int keyAction) {
		initSlot(slot, panelRect, fontId, accentFontId, keyAction);
		menuSlots[index] = slot;
	}

	private static final void initSlot(Widget slot, long panelRect, int fontId, int accentFontId, int keyAction) {
		slot.initialize(panelRect, fontId, accentFontId, keyAction);
	}

	private static final String pickRandomText() {
		int textIndex;
		if ((textIndex = getTableCell(0, getScene(), 9)) == 0) {
			return instance.getLabel();
		}
		return getText(66 + textIndex - 1);
	}

	public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headingFont, int bodyFont, int style) {
		int totalHeight = fitLineWidths(width, height, text, headingFont, bodyFont);
		int lineStart = 0;
		int lineFont = -1;
		int lineY = y;

		for (int lineIndex = 0; lineIndex < 20; lineIndex++) {
			short lineLength;
			if ((lineLength = lineCharCounts[lineIndex]) < 0) {
				return;
			}

			int lineHeight = getFontBaseline(lineFont = paragraphFont(lineFont, text, lineStart, headingFont, bodyFont)) + 0;
			if (lineIndex == 0) {
				if ((style & 2) != 0) {
					lineY = lineY + height / 2 - totalHeight / 2 + lineHeight / 2;
				} else if ((style & 32) != 0) {
					lineY = lineY + height - totalHeight + lineHeight;
				}
			}

			drawTextLine(g, lineFont, text, lineStart, lineLength, x, lineY, style, false, width);
			lineY += lineHeight;
			lineStart += lineLength;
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
					for (; lineStart < totalLength && ((c = text.charAt(lineStart)) == ' ' || c == '\t'); lineStart++) {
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

	public static final void drawSpans(Graphics g, int x, int y, String text, int start, short[] lengths, int first, int count, int headingFont, int bodyFont, int style) {
		int lineY = y;
		int font = -1;

		for (int lineIndex = 0; lineIndex < count; lineIndex++) {
			short length = lengths[first + lineIndex];
			font = paragraphFont(font, text, start, headingFont, bodyFont);
			drawTextLine(g, font, text, start, length, x, lineY, style, false, clipWidthOf(currentClip()));
			lineY += getFontBaseline(font) + 0;
			start += length;
		}

	}

	public static final int paragraphFont(int font, String text, int start, int headingFont, int bodyFont) {
		if (font < 0) {
			if (text.length() - start > 2) {
				char c1 = text.charAt(start + 1);
				char c2 = text.charAt(start + 2);

				// look back to the start of the paragraph for a "{h}" marker
				for (int scanIndex = start; scanIndex >= 0; scanIndex--) {
					char c0;
					if ((c0 = text.charAt(scanIndex)) == '{' && c1 == 'h' && c2 == '}') {
						return headingFont;
					}

					if (c0 == '|') {
						return bodyFont;
					}

					c2 = c1;
					c1 = c0;
				}
			}

			return bodyFont;
		} else if (start > 0 && text.charAt(start - 1) != '|') {
			return font;
		} else {
			return text.length() - start > 2 && text.charAt(start) == '{' && text.charAt(start + 1) == 'h' && text.charAt(start + 2) == '}' ? headingFont : bodyFont;
		}
	}

	private static final int fitLineWidths(int width, int height, String text, int headingFont, int bodyFont) {
		int totalHeight = 0;
		int lineStart = 0;
		int lineIndex = 0;
		int font = -1;

		while (lineIndex < 20 && lineStart < text.length() && totalHeight < height) {
			font = paragraphFont(font, text, lineStart, headingFont, bodyFont);
			int fontHeight = getFontBaseline(font) + 0;
			lineCharCounts[lineIndex] = (short) measureLine(font, width, text, lineStart);
			totalHeight += fontHeight;
			lineStart += lineCharCounts[lineIndex];
			++lineIndex;
		}

		while (lineIndex < 20) {
			lineCharCounts[lineIndex] = -1;
			++lineIndex;
		}

		return totalHeight;
	}

	private static final void drawTextLine(Graphics g, int fontId, String text, int startIdx, int length, int x, int lineY, int style, boolean underline, int areaWidth) {
		char lastChar;
		for (; length > 0 && ((lastChar = text.charAt(startIdx + length - 1)) == ' ' || lastChar == '\t' || lastChar == '|'); --length) {
		}

		int renderEnd = startIdx + length;
		int markerIndex;
		if ((markerIndex = findMarker(text, "", startIdx)) >= startIdx && markerIndex < renderEnd) {
			style |= 1;
			style &= -9;
		} else if ((markerIndex = findMarker(text, "", startIdx)) >= startIdx && markerIndex < renderEnd) {
			style &= -2;
			style &= -9;
		}

		if ((markerIndex = findMarker(text, "", startIdx)) >= startIdx && markerIndex < renderEnd) {
			renderEnd = markerIndex + "".length();
		}

		if ((style & 1) != 0) {
			x += areaWidth / 2;
		} else if ((style & 8) != 0) {
			x += areaWidth;
		}

		int segmentStart;
		int braceIndex;
		for (segmentStart = startIdx; (braceIndex = text.indexOf(123, segmentStart)) >= 0 && braceIndex < renderEnd; segmentStart++) {
			x += drawText(fontId, g, text, segmentStart, braceIndex - segmentStart, x, lineY, style);
			if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= renderEnd) {
				segmentStart = renderEnd;
				break;
			}

			if (text.charAt(segmentStart - 1) == 't') {
				x = (x / 24 + 1) * 24;
			}
		}

		drawText(fontId, g, text, segmentStart, renderEnd - segmentStart, x, lineY, style);
		if (renderEnd < startIdx + length) {
			drawTextLine(g, fontId, text, renderEnd, startIdx + length - renderEnd, 0, lineY, 24, underline, areaWidth);
		}

	}

	// Where the marker stands from start on, -1 if nowhere; a blank marker stands nowhere.
	private static int findMarker(String text, String marker, int start) {
		return marker.length() == 0 ? -1 : text.indexOf(marker, start);
	}

	public static Widget createScreenOption() {
		return new OptionSlot();
	}
	
	public static Widget createFlagOption() {
		OptionSlot option;
		(option = new OptionSlot()).showsBadges = true;
		return option;
	}

	public static Widget createPlainSprite() {
		return new SpriteSlot();
	}

	public static final int buildPng(byte[] scratch, byte[] pixels, int width, int height,
	                                 byte[] palette, int paletteOffset, boolean hasText) {
		int off = 0;
		off = writeBytes(scratch, 0, pngSignature, 0, pngSignature.length);

		writeIntBigEndian(headerChunk, 4, width);
		writeIntBigEndian(headerChunk, 8, height);
		off = writeChunk(scratch, off, headerChunk);

		for (int i = 0; i < palette.length; i++) {
			paletteChunk[i + 4] = palette[i];
		}
		off = writeChunkData(scratch, off, paletteChunk, palette.length);

		// idatChunk is the IDAT template of writeImageData; the optional chunk is the blank trailerBytes
		if (hasText && trailerBytes.length > 0) {
			off = writeChunk(scratch, off, trailerBytes);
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
    int typeStart = writeIntBigEndian(out, offset, idatChunk.length + dataLength - 4 + 4);
    // stored block length and its one's complement
    idatChunk[7] = (byte) (0xff & dataLength);
    idatChunk[8] = (byte) (0xff & dataLength >>> 8);
    idatChunk[9] = (byte) (idatChunk[7] ^ 0xff);
    idatChunk[10] = (byte) (idatChunk[8] ^ 0xff);
    int pos;
    int dataStart = pos = writeBytes(out, typeStart, idatChunk, 0, idatChunk.length);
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
        result[(width - x - 1) * height + y] = pixels[y * width + x];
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
        result[x * height + (height - y - 1)] = pixels[y * width + x];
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
    adlerChecksum = 1;
    updateAdler(data, start, length);
    return adlerChecksum & ~0L;
  }

  private static void buildCrcTable() {
    crcTable = new long[256];
    for (int i = 0; i < 256; i++) {
      long value = i;
      for (int bit = 0; bit < 8; bit++) {
        value = (value & 1L) != 0L ? 0xedb88320L ^ value >> 1 : value >> 1;
      }
      crcTable[i] = value;
    }
  }

  private static long updateCrc(long crc, byte[] data, int start, int length) {
    long value = crc;
    if (crcTable == null) {
      buildCrcTable();
    }
    for (int i = 0; i < length; i++) {
      value = crcTable[(int) ((value ^ data[start + i]) & 0xffL)] ^ value >> 8;
    }
    return value;
  }

  private static void updateAdler(byte[] data, int start, int length) {
    int sum1 = adlerChecksum & 0xffff;
    int sum2 = adlerChecksum >> 16 & 0xffff;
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
    adlerChecksum = total << 16 | sum1;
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
        return getPriceLabel();
      case 40:
        return getPaintLabel();
      case 47:
        return getResaleLabel();
      case 48:
        return getUpgradeLabel();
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
        return helpTopic;
      case 14:
        return selectedUpgrade;
      case 16:
        return selectedOwnedCar;
      case 18:
        return selectedCarForSale;
      case 74:
        return selectedRecord;
      case 81:
        return selectedPaint;
      case 100:
        return selectedUnlocked;
    }
    return getSceneValue();
  }
  /**
   * Sets the integer value for the current context.
   *
   * @param value The new value.
   */
  public static final void setValue(int value) {
    int oldValue = getValue();
    switch (getScene()) {
      case 12:
        Main.helpTopic = value;
        break;
      case 14:
        selectedUpgrade = value;
        break;
      case 16:
        selectedOwnedCar = value;
        break;
      case 18:
        selectedCarForSale = value;
        break;
      case 74:
        selectedRecord = value;
        break;
      case 81:
        selectedPaint = value;
        break;
      case 100:
        selectedUnlocked = value;
        break;
      default:
        setSceneValue(value);
        break;
    }
    if (value != oldValue) {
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
        return getUpgradeCount();
      case 16:
        return countOwnedSlots();
      case 18:
        return countFreeSlots();
      case 74:
        return countCompleted();
      case 81:
        return getPaintCount();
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
        return getUpgradeName(index);
      case 16:
        return getOwnedSlotName(index);
      case 18:
        return getFreeSlotName(index);
      case 74:
        return getCompletedTrackName(index);
      case 81:
        return getPaintName(index);
      case 100:
        return getItemName(index);
    }
    return getTextAt(index);
  }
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
        playMusic();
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
  public static final void clearThread(int id) {
    synchronized (threads) {
      threads[id] = null;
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
    endGameLoop();
    if (getScene() == 79) {
      return;
    }
    saveGame();
    stopTrack();
  }
  public void startApp() {
    if (appState == 0) {
      appState = 2;
      init(this);
      loadTables();
      enterScene();
      resumeGame();
      display.setCurrent(gameCanvas);
      loadSplashImages();
    }
  }
  /**
   * Checks whether the game is paused: phase 2, the phase set by {@code startApp} and {@code
   * pauseApp}.
   */
  public static final boolean isPaused() {
    return appState == 2;
  }
  /** Moves from phase 2 to phase 1, restarting the timer and requesting a repaint. */
  public static final void resumeGame() {
    clearPressed();
    clearHeld();
    if (appState == 2) {
      appState = 1;
      startTimer();
      startGameLoop();
      resumeAudio();
      markDirty(true);
      gameCanvas.refresh();
    }
  }
  /** Moves from phase 1 to phase 2, stopping the timer and requesting a repaint. */
  public static final void pauseGame() {
    if (appState == 1) {
      appState = 2;
      clearPressed();
      clearHeld();
      pauseAudio();
      markDirty(true);
      stopTimer();
      stopGameLoop();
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
      if (!languageChosen) {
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
      languageChosen = true;
      int fadeSteps = elapsedTime();
      buildPath();
      loadOutfits();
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
        clearToWhite();
        graphics.drawImage(splashImages[splashIndex], 120, 160, 3);
        splashImages[splashIndex] = null;
        splashShownTime = currentTime;
      } else {
        if (isPaintable()) {
          clearToWhite();
        }
        if (currentTime - splashShownTime > 3000) {
          splashIndex++;
        }
      }
    } else {
      clearToWhite();
    }
  }
  /** Resets the clip and fills the screen with white. */
  private static void clearToWhite() {
    setClipRect(graphics, 0, 0, 240, 320);
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, 240, 320);
  }
  public void pauseApp() {
    pauseGame();
  }
  public static final void incrementCounter() {
    tickCount++;
  }
  /** Waits until the frame lock is free. */
  public static void syncBarrier() {
    synchronized (lock) {}
  }
  /** Acquires the frame lock and pauses the game. */
  public static void pauseLocked() {
    synchronized (lock) {
      pauseGame();
    }
  }
  public static final void resumeNow() {
    resumeGame();
  }
  public final void paintFrame(Graphics g, int w, int h) {
    synchronized (lock) {
      drawScreen(g, w, h);
      if (isPaused()) {
        paintPauseScreen(g);
      }
    }
  }
  /** Paints the pause screen overlay. */
  private static final void paintPauseScreen(Graphics g) {
    int barHeight = max(44, 106);
    g.setColor(0x000000);
    g.fillRect(0, 320 - barHeight, 240, barHeight);
    g.setColor(0xCCCCCC);
    drawLineSegment(g, 1, 320 - barHeight + 2, 238, 320 - barHeight + 2);
    g.setFont(createFont());
    g.drawString(
        splitField("Paused,Pausiert,En pausa,Pause,In pausa", instance.languageIndex, ','),
        120, 320 - barHeight + 6, 17);
    g.drawString(
        splitField("Resume,Weiter,Seguir,Retour,Riprendi", instance.languageIndex, ','),
        2, 318, 36);
  }
  /**
   * Returns the clock's current time.
   *
   * @return The clock time.
   */
  public static final int getTimer() {
    return rootClock.now;
  }
  /**
   * Returns the clock time relative to sceneStart, limited to menuTimeout - sceneStart.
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
    return currentScene;
  }
  /**
   * Gets the Clock instance.
   *
   * @return The timer object.
   */
  public static final Node getTimerObject() {
    return rootClock;
  }
  /**
   * Gets the text label for the left soft key.
   *
   * @return The label string.
   */
  public static final String getLeftSoftKeyLabel() {
    int action;
    if ((action = keyMap[0]) == -0x80) {
      action = keyMap[5];
    }
    if (action == -0x80) {
      return null;
    }
    return getText(action);
  }
  /**
   * Gets the text label for the right soft key.
   *
   * @return The label string.
   */
  public static final String getRightSoftKeyLabel() {
    int action;
    if ((action = keyMap[1]) == -0x80) {
      action = keyMap[3];
    }
    if (action == -0x80) {
      return null;
    }
    return getText(action);
  }
  /**
   * Attempts to trigger the action associated with a soft key.
   *
   * @param index The index of the soft key in the key mapping.
   * @return True if the key was triggered, false otherwise.
   */
  public static final boolean trySoftKey(int index) {
    int action;
    if ((action = keyMap[index]) == -0x80) {
      return false;
    }
    handleKeyAction(action);
    return true;
  }
  /**
   * Gets the menu count.
   *
   * @return The count.
   */
  public static final int getMode() {
    return menuItemCount;
  }
  /**
   * Gets the current value associated with the active scene.
   *
   * @return The scene value.
   */
  public static final int getSceneValue() {
    return sceneSelections[currentScene];
  }
  /**
   * Sets the value associated with the active scene.
   *
   * @param index The new value to set.
   */
  public static final void setSceneValue(int index) {
    sceneSelections[currentScene] = index;
    markDirty(false);
  }
  /**
   * Gets the text for a specific action.
   *
   * @param index The index of the action.
   * @return The text for the action.
   */
  public static final String getTextAt(int index) {
    return getText(menuItemLabels[index]);
  }
  /**
   * Marks the active context as needing a repaint.
   *
   * @param fullRepaint Whether a full repaint is requested as well.
   */
  public static final void markDirty(boolean fullRepaint) {
    sceneDirty = true;
    fullRepaintRequested = fullRepaintRequested || fullRepaint;
  }
  /**
   * Checks if the active context needs a repaint. This is the case if it has been marked dirty,
   * its scene property is set, or phase 2 is active.
   *
   * @return True if repaint is needed, false otherwise.
   */
  private static final boolean isRepaintNeeded() {
    boolean sceneWantsRepaint = getTableCell(0, currentScene, 3) != 0;
    if (!sceneDirty && !sceneWantsRepaint && !isPaused()) {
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
      fullRepaintActive = fullRepaintRequested;
      sceneDirty = false;
      fullRepaintRequested = false;
      switch (getScene()) {
        case 0:
          instance.paintSplash();
          break;
        case 1:
          paintWait();
          break;
        case 79:
          paintMainMenu();
          break;
        case 11:
          paintHelpPage();
          break;
        case 12:
        case 100:
          paintUntitledMenu();
          break;
        case 60:
          paintOptionsMenu();
          break;
        case 61:
          paintAbout();
          break;
        case 62:
          paintCreditsPanel();
          break;
        case 63:
          instance.onExitStart();
          break;
        case 74:
          instance.paintRecordsList();
          break;
        case 44:
        case 45:
          paintLoading();
          break;
        case 46:
        case 42:
        case 67:
        case 71:
          paintGame();
          break;
        case 35:
          instance.paintChallengerDialog();
          break;
        case 15:
        case 17:
        case 19:
          instance.paintStakeDialog();
          break;
        case 75:
          paintRivalDialog();
          break;
        case 64:
        case 65:
          paintLoading();
          break;
        case 66:
          paintGameCountdown();
          break;
        case 13:
          paintRaceTimeDialog();
          break;
        case 68:
        case 69:
          paintRaceResults();
          break;
        case 2:
        case 4:
          paintPauseMenu();
          break;
        case 70:
          paintWait();
          break;
        case 43:
          instance.paintMap();
          break;
        case 39:
          paintGarageMenu();
          break;
        case 14:
          paintUpgradeList();
          break;
        case 16:
          paintOwnedCarList();
          break;
        case 18:
          paintCarsForSaleList();
          break;
        case 81:
          paintColourList();
          break;
        case 38:
          paintBuyConfirm();
          break;
        case 40:
          paintRepaintConfirm();
          break;
        case 47:
          paintSellConfirm();
          break;
        case 48:
          paintUpgradeConfirm();
          break;
      }
    }
    releaseGraphics();
  }
  /** Runs the per-frame update of the current scene. */
  private static void refreshScene() {
    if (remainingTime() == 0) {
      handleKeyAction(49); // the scene's time window (table 0 col 0) is over
    }
    switch (getScene()) {
      case 1:
        loadMenuResources();
        break;
      case 64:
        loadMissionResources();
        break;
      case 44:
        loadGameResources();
        break;
      case 45:
        completePreparation();
        break;
      case 46:
        updatePlaying();
        break;
      case 43:
        updateFrame();
        break;
      case 42:
        updateGameOver();
        break;
      case 39:
      case 14:
      case 16:
      case 18:
      case 81:
      case 38:
      case 40:
      case 47:
      case 48:
        steerCar();
        break;
    }
  }
  /** Moves the root clock on, once per frame. */
  private static void tick() {
    rootClock.update();
  }
  /**
   * Checks if the game is in a state where rendering is allowed.
   *
   * @return True if painting is allowed, false otherwise.
   */
  public static final boolean isPaintable() {
    if (!fullRepaintActive && !isPaused()) {
      return false;
    }
    return true;
  }
  /** Starts the timer. */
  public static final void startTimer() {
    rootClock.start();
  }
  /** Stops the timer. */
  public static final void stopTimer() {
    rootClock.stop();
  }
  /** Releases the timer and its resources. */
  public static final void releaseTimer() {
    rootClock.release();
  }
  /** Switches to scene 79 without recording a scene to return to. */
  private static final void goToMenuScene() {
    changeScene(79, true);
  }
  /**
   * Changes the active scene and requests a repaint if it differs from the previous one.
   *
   * @param sceneId The ID of the scene to navigate to.
   * @param skipReturnScene If false, the current scene is recorded as the one to return to from
   *     the new scene.
   */
  private static final void changeScene(int sceneId, boolean skipReturnScene) {
    int previousScene = Main.currentScene;
    if (!skipReturnScene) {
      returnScenes[sceneId] = previousScene;
    }
    sceneChanging = true;
    exitScene();
    Main.currentScene = sceneId;
    enterScene();
    sceneChanging = false;
    markDirty(previousScene != sceneId);
  }
  /** Leaves the current scene; no scene has a leave handler in the code. */
  private static void exitScene() {}
  /**
   * Starts the scene just set, from its row of table 0: the soft-key map (cols 10-15, -128 for
   * none), the list of label ids (count in col 2, ids in cols 16-31), the option count (col 1) and
   * the time window (col 0, ms, 0 for none); its time (elapsedTime) counts from now, and its menu
   * slot, if it has one, gets its label.
   */
  private static void enterScene() {
    int scene = getScene();
    for (int i = 0; i < 6; i++) {
      keyMap[i] = getTableCell(0, scene, 10 + i);
    }
    menuItemCount = getTableCell(0, scene, 2);
    for (int i = 0; i < menuItemCount; i++) {
      menuItemLabels[i] = getTableCell(0, scene, 16 + i);
    }
    listLength = getTableCell(0, scene, 1) == 0 ? 0 : getSecondaryValue();
    if (listLength > 0 && getValue() >= listLength) {
      setValue(0); // the list got shorter since it was left (a car bought or sold)
    }
    listSelection = getValue();
    sceneStart = getTimer();
    menuTimeout = getTableCell(0, scene, 0) == 0 ? Integer.MAX_VALUE : sceneStart + getTableCell(0, scene, 0);
    if (findSlot() != null) {
      createSlotAndLoad();
    }
    // col 5: 1 + the track this scene plays (0: the music stays as it is), started by task 6
    if (getTableCell(0, scene, 5) != 0) {
      sceneMusic = getTableCell(0, scene, 5) - 1;
      startThread(6);
    }
    // col 6: the action run on entering (0: none), if col 7's check (0: none) allows it
    if (getTableCell(0, scene, 7) == 0 || isActionAllowed(getTableCell(0, scene, 7))) {
      runAction(getTableCell(0, scene, 6));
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
   * The event table is table 1: one row per scene and event (cols 0, 1) with the check (col 3),
   * the target scene (col 2) and the action (col 4), 0 for none. The check and action ids are
   * listed in tools/mktables.py.
   */
  private static int eventCell(int key, int col) {
    for (int row = 0; row < getTableRows(1); row++) {
      if (getTableCell(1, row, 0) == getScene() && getTableCell(1, row, 1) == key) {
        return getTableCell(1, row, col);
      }
    }
    return 0;
  }
  private static int requirementFor(int key) {
    return eventCell(key, 3);
  }
  private static boolean isActionAllowed(int check) {
    switch (check) {
      case 1: return isSoundSupported();
      case 2: return isPauseSupported();
      case 3: return canPlay();
      case 4: return isNewGame();
      case 5: return isFinished();
      case 6: return hasNewReward();
      case 7: return isCareerGoalReached();
      case 8: return isNewBestTime();
      case 9: return hasTwoOrMore();
      case 10: return isNeutral();
      case 11: return canAffordDouble();
      case 12: return hasEnough();
      case 13: return wonCarBet();
      case 14: return lostCarBet();
      case 15: return canDoubleAgain();
      case 16: return canRaceForCar();
      case 17: return canAffordPaint();
      case 18: return canAffordUpgrade();
      case 19: return canAfford();
      case 20: return hasMoreThanOne();
      case 21: return hasFewerThanFour();
    }
    return false;
  }
  private static int targetSceneFor(int key) {
    return eventCell(key, 2);
  }
  private static int actionFor(int key) {
    return eventCell(key, 4);
  }
  private static boolean runAction(int action) {
    switch (action) {
      case 1: handleKeyAction(menuItemLabels[getSceneValue()]); break; // the selected item's label is its event
      case 2: changeScene(returnScenes[getScene()], true); break;
      case 3: showScreen(63); startThread(8); break; // exit screen, then exitGame (destroyApp saves)
      case 4: goToMenuScene(); break;
      case 5: toggleSound(); break;
      case 6: changeVolume(); break;
      case 7: toggleStickyThrottle(); break;
      case 8: showInfoScreen(); break;
      case 10: instance.onStartGame(); break;
      case 11: instance.onContinueGame(); break;
      case 12: instance.onReloadLevel(); break;
      case 13: instance.onRestartLevel(); break;
      case 14: instance.onRestartMission(); break;
      case 15: instance.onResetGame(); break;
      case 16: instance.onLoadStarted(); break;
      case 17: instance.onLoadCancelled(); break;
      case 18: instance.onLoadFailed(); break;
      case 19: startThread(0); break; // onQuitToMenu
      case 20: startThread(2); break; // onReturnToMenu
      case 21: instance.onStartMission(); break;
      case 22: abortLoading(); break;
      case 23: startThread(3); break; // saveGame
      case 24: startThread(9); break; // completePreparation
      case 25: startThread(1); break; // loadAllResources
      case 26: startThread(4); break; // initRender
      case 27: startThread(7); break; // loadCar
      case 28: startThread(10); break; // releaseResources
      case 30: resetScores(); break;
      case 31: recordTime(); break;
      case 32: tryInteract(); break;
      case 33: saveSelection(); break;
      case 34: stakeChallengerCar(); break;
      case 35: doubleStake(); break;
      case 36: settle(); break;
      case 37: refreshSlots(); break;
      case 38: selectOwnedCar(); break;
      case 39: sellCurrentCar(); break;
      case 40: buySelectedCar(); break;
      case 41: repaintCar(); break;
      case 42: upgradeSlot(); break;
      case 44: saveAndStopTrack(); break;
      case 45: onFailure(); break;
      case 46: updateMainLane(); break;
      case 47: markCareerFinished(); break;
      case 48: unlockRaceRewards(); break;
      case 49: unlockEverything(); break;
      case 50: instance.openPauseMenu(); break;
      case 51: showSplash(); break;
      case 52: requestRestart(); break;
      case 53: resetScene(); break;
      case 54: syncClock(); break;
      case 55: startClock(); break;
      case 56: stopClock(); break;
      case 57: initRender(); loadCar(); break; // the 3D car view shows the current car
      case 58: releaseRender(); break;
      case 59: resetRound(); break;
      case 60: initRivalRace(); break;
      default: return false;
    }
    return true;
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
  public static final boolean handleGameAction(int key) {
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
    if (listLength > 0) {
      int previous = Main.listSelection;
      Main.listSelection = navigateIndex(Main.listSelection, listLength, true);
      if (Main.listSelection != previous) {
        markDirty(false);
        setValue(Main.listSelection);
      }
    }
    if (currentMenu != null && currentMenu.getKey() == key) {
      currentMenu.dismiss();
      closePrompt();
      return true;
    } else {
      int previousView = Main.currentScene;
      int actionCode;
      if ((actionCode = requirementFor(key)) != 0 && !isActionAllowed(actionCode)) {
        return false;
      } else {
        if ((actionCode = targetSceneFor(key)) != 0) {
          runAction(actionFor(key)); // a row with both runs its action, then opens its scene
          changeScene(actionCode, false);
        }
        return previousView != Main.currentScene ? false : runAction(actionFor(key));
      }
    }
  }

    public static final void updateNodes() {
        abortFlag = false;
        Enemy current = firstNode;

        while(current != null) {
            current.update();
            if(abortFlag) break;
            current = current.next();
        }
    }

    public static final void tickNodes() {
        while(firstNode != null) {
            firstNode.release();
        }
    }

    public static final void insertNode(Enemy node) {
        registerNode(node);
        linkNode(node, null, firstNode);
        node.onAdd();
    }

    public static final void removeNode(Enemy node) {
        unregisterNode(node);
        unlinkNode(node);
        node.onRemove();
    }

    // Inserts the node into the list kept sorted by getCategory(), starting the search from prev/next.
    public static final void linkNode(Enemy node, Enemy prev, Enemy next) {
        int category = node.getCategory();

        while(next != null && next.getCategory() < category) {
            prev = next;
            next = next.next();
        }
        while(prev != null && prev.getCategory() > category) {
            next = prev;
            prev = prev.prev();
        }

        Enemy.link(prev, node);
        Enemy.link(node, next);
        if(prev == null) {
            firstNode = node;
        }
    }

    public static final void unlinkNode(Enemy node) {
        if(node == firstNode) {
            firstNode = node.next();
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
        nodeCount++;
        placeNode(node);
    }

    public static final void unregisterNode(Enemy node) {
        clearNodeCell(node, node.tileX(), node.tileY());
        freeSlot(node);
        nodeCount--;
    }

    public static final void moveNode(Enemy node, long oldPos) {
        int oldX = toTile(high(oldPos));
        int newX = node.tileX();
        int oldY = toTile(low(oldPos));
        int newY = node.tileY();
        if(newX != oldX || newY != oldY) {
            clearNodeCell(node, oldX, oldY);
            placeNode(node);
        }
    }

    private static final void trimNodes() {
        if(nodeCount < 127) {
            return;
        }
        Enemy node = firstNode;

        while(node != null) {
            if(node.isDroppable()) {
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

    public static final int tileCenter(int tile) {
        return tile * 49152 + 24576;
    }

    public static final long packTile(int x, int y) {
        return pack(tileCenter(x), tileCenter(y));
    }

    public static final int toTile(int coordinate) {
        if(coordinate < 0) {
            return (coordinate - 49152) / 49152;
        }
        return coordinate / 49152;
    }

    public static final boolean isOnMap(long pos) {
        return inBounds(toTile(high(pos)), toTile(low(pos)));
    }

    public static final boolean inBounds(int x, int y) {
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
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
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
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
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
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
        int maxRow = mapHeight - 1;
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

    public static void showRacePause() {
        showScreen(4);
    }

    public static void showCityMenu() {
        showScreen(2);
    }

    public final void openPauseMenu() {
        if(canContinue()) {
            showRacePause();
        } else {
            showCityMenu();
        }
    }

    public static void showSplash() {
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
        releaseAgents();
        placeAgents();
        Enemy node = firstNode;

        while(node != null) {
            node.setPosition(node.tileX(), node.tileY());
            node = node.next();
        }
    }

    // Effects are the only nodes that may be dropped (isDroppable).
    private static final void clearEffects() {
        Enemy node = firstNode;

        while(node != null) {
            Enemy next = node.next();
            if(node.isDroppable()) {
                node.release();
            }
            node = next;
        }
    }

    public static final String formatNumber(int value) {
        int original = value;
        if(value == cachedNumber) {
            return cachedNumberText;
        }

        setBuilderText("");
        StringBuffer sb = textBuffer;
        String separator = getText(215);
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
                cachedNumber = original;
                cachedNumberText = sb.toString();
                return cachedNumberText;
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

        setBuilderText(getText(154));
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
        sb.append(getText(211));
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

    public static final int tileDistance(long vector) {
        int dx = high(vector);
        int dy = low(vector);
        return fixedMul(dx, dx) + fixedMul(dy, dy);
    }

    public static void initGame() {
        halfViewWidth = intToFixed(236) / 2;
        halfViewHeight = intToFixed(271) / 2;
        System.gc();
        randomBits = randomMod(Integer.MAX_VALUE);
        player = new VehicleAgent(instance, 0, 0, -1, -1);
        initLanes();
        initAgents();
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
        if(raceStartTime == 0) {
            raceStartTime = clock.now;
            lapStartTime = raceStartTime;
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
            if(inGame) {
                if(raceResult == 1) {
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
            randomBits = randomMod(Integer.MAX_VALUE);
        } while(randomBits < 1073741823);
        randomShift = clock.now;
    }

    public static void startClock() {
        clock.start();
    }

    public static void stopClock() {
        clock.stop();
    }

    public static final int angleForIndex(int directionIndex) {
        if(directionIndex == 0) return 90;
        if(directionIndex == 1) return 0;
        if(directionIndex == 2) return 270;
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

    public static final int nextRandom(int bound) {
        return (randomBits >> randomShift++ % 26) % bound;
    }

    public static boolean isInitialized() {
        return isFinished;
    }

    public static final int readSpriteHeader(int offset) {
        int size = ((resourceData[offset++] << 8) & 0xff00) | (resourceData[offset++] & 255);
        spriteData = new byte[size];
        int entryCount = resourceData[offset++];
        spriteEntryOffsets = new int[entryCount];
        int dataStart = offset;

        for(int j = 0; j < entryCount; j++) {
            int id = resourceData[offset++];
            spriteEntryOffsets[id] = offset - 1 - dataStart;

            int frameCount = resourceData[offset++];
            if(frameCount > maxFrameCount) {
                maxFrameCount = frameCount;
            }

            for(int f = 0; f < frameCount; f++) {
                offset += 3;
                int layer = resourceData[offset++];
                offset += layer;
            }
        }

        frameEntryOffsets = new int[maxFrameCount];
        System.arraycopy(resourceData, dataStart, spriteData, 0, size - 1);

        return offset;
    }

    private static final void selectSprite(int sprite) {
        if(cachedSprite != sprite) {
            int offset = spriteEntryOffsets[sprite];
            int frameCount = spriteData[offset + 1];
            offset += 2;

            for(int f = 0; f < frameCount; f++) {
                int id = spriteData[offset];
                frameEntryOffsets[id] = offset;
                offset += 3;
                int layer = spriteData[offset++];
                offset += layer;
            }

            cachedSprite = sprite;
        }
    }

    public static final int getSpriteWidth(int sprite, int frame) {
        selectSprite(sprite);
        return spriteData[frameEntryOffsets[frame] + 1];
    }

    public static final int getSpriteHeight(int sprite, int frame) {
        selectSprite(sprite);
        return spriteData[frameEntryOffsets[frame] + 2];
    }

    public static final int getSpriteOriginX(int sprite, int frame) {
        selectSprite(sprite);
        return spriteData[frameEntryOffsets[frame] + 3];
    }

    public static final int getSpriteDelta(int sprite, int frame, int index) {
        selectSprite(sprite);
        return spriteData[frameEntryOffsets[frame] + 4 + index];
    }

    public static final void loadLevel(boolean resetView) {
        boolean loadedBefore = false;
        if(!initialized) {
            loadResourceEntry("/levels", 0, false);
            int offset = 0;
            mapWidth = resourceData[offset++];
            mapHeight = resourceData[offset++];
            offset = readObjectLayer(readTileLayer(offset));
            int size = ((resourceData[offset++] << 8) & 0xff00) | (resourceData[offset++] & 255);
            courseData = new byte[size];
            int levelCount = resourceData[offset++];
            courseOffsets = new int[levelCount];
            int dataStart = offset;

            for(int j = 0; j < levelCount; j++) {
                int id = resourceData[offset++];
                courseOffsets[id] = offset - 1 - dataStart;

                int pointCount = resourceData[offset++];
                offset += pointCount * 3;
                if(pointCount > maxCoursePoints) {
                    maxCoursePoints = pointCount;
                }
            }

            System.arraycopy(resourceData, dataStart, courseData, 0, size);
            checkpointNodes = new Enemy[maxCoursePoints];
            readSpriteHeader(offset);
            initialized = true;
        } else {
            loadedBefore = true;
        }

        resetLevelState(loadedBefore);
        if(resetView) {
            trySpawn(getCoursePointX(12, 0), getCoursePointY(12, 0), getCoursePointDirection(12, 0), 0, 0);
            player.loadStats();
        }
        markAllDirty();
        System.gc();
    }

    public static final int getCoursePointCount(int courseIndex) {
        return courseData[courseOffsets[courseIndex] + 1];
    }

    public static final int getCoursePointX(int courseIndex, int pointIndex) {
        return courseData[courseOffsets[courseIndex] + 2 + pointIndex * 3 + 0];
    }

    public static final int getCoursePointY(int courseIndex, int pointIndex) {
        return courseData[courseOffsets[courseIndex] + 2 + pointIndex * 3 + 1];
    }

    public static final int getCoursePointDirection(int courseIndex, int pointIndex) {
        return courseData[courseOffsets[courseIndex] + 2 + pointIndex * 3 + 2];
    }

    private static final void resetLevelState(boolean reset) {
        if(reset) {
            for(int i = mapWidth * mapHeight - 1; i >= 0; i--) {
                objectLayer[i] = (byte)(objectLayer[i] & 0x7f);
            }
        }
        releaseAgents();
        tickNodes();
        spawned = false;
    }

    public static final int getCellFlags(int x, int y) {
        return getCellType(x, y) & 0x3f;
    }

    public static final byte getTileFlag(int x, int y) {
        return objectLayer[x + y * mapWidth];
    }

    public static final void revealTile(int x, int y, long pos) {
        int index = x + y * mapWidth;
        byte tile = objectLayer[index];
        if(tile == 2) {
            markCellDirty(x, y);
        }

        // the top bit marks the tile as revealed
        objectLayer[index] |= 128;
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
                Enemy.spawnDriftingEffect(instance, 16, packTile(x, y), pos);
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
        byte tile = objectLayer[index];
        if(tile == 1 || (tile >= 20 && tile <= 41)) {
            objectLayer[index] |= 128;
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

    private static final int readTileLayer(int offset) {
        for (int i = 0; i < Main.mapHeight; ++i) {
            for (int j = 0; j < Main.mapWidth; ++j) {
                setCellType(j, i, Main.resourceData[offset]);
                ++offset;
            }
        }
        return offset;
    }

    private static final int readObjectLayer(int offset) {
        for (int i = 0; i < Main.mapHeight; ++i) {
            for (int j = 0; j < Main.mapWidth; ++j) {
                final byte tile = Main.resourceData[offset];
                Main.objectLayer[j + i * Main.mapWidth] = tile;
                ++offset;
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
        return offset;
    }

    public static long getCursor() {
        return Main.viewCenter;
    }

    public static final void updateCursor(final long requestedPosition) {
        final int oldCellX = (fromFixed(high(Main.viewCenter)) - 118) / 32;
        final int oldCellY = (fromFixed(low(Main.viewCenter)) - 135) / 32;
        final int x = high(requestedPosition);
        final int y = low(requestedPosition);
        final int clampedX = clamp(x, Main.halfViewWidth, toPixel(Main.mapWidth) - Main.halfViewWidth);
        final int clampedY = clamp(y, Main.halfViewHeight, toPixel(Main.mapHeight) - Main.halfViewHeight);
        final long packed = pack(clampedX, clampedY);
        if (packed == Main.viewCenter) {
            return;
        }
        Main.viewCenter = packed;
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
        final Enemy a = Main.raceCars[Main.vehicleIndex];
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

    // The help topic is the scene-12 list value, helpTopic (menuItemCount is the menu's item count).
    public static String getNameText() {
        return getText(118 + Main.helpTopic);
    }

    public static String getHelpText() {
        return getText(122 + Main.helpTopic);
    }

    public static int getSlotCount() {
        return 4;
    }

    public static String getMenuText(final int index) {
        return getText(118 + index);
    }

    public final void requestRepaint() {
        this.paintRequested = true;
    }

    public static String getCarName(final int slotIndex) {
        return getText(178 + slotIndex);
    }

    public static final int writeScores(final byte[] buffer, int offset) {
        for (int i = 0; i < 12; ++i) {
            offset = writeInt(buffer, offset, Main.bestTimes[i]);
        }
        return offset;
    }

    public static final int readScores(final byte[] buffer, int offset) {
        for (int i = 0; i < 12; ++i) {
            Main.bestTimes[i] = (((buffer[offset++] & 0xFF) | (buffer[offset++] << 8 & 0xFF00) | (buffer[offset++] << 16 & 0xFF0000) | (buffer[offset++] << 24 & 0xFF000000)));
        }
        return offset;
    }

    public static final void clearScores() {
        for (int i = 0; i < 12; ++i) {
            Main.bestTimes[i] = 0;
        }
    }

    public static void resetScores() {
        clearScores();
    }

    public static boolean isNewBestTime() {
        if (Main.bestTimes[Main.raceTrack] == 0 || Main.bestTimes[Main.raceTrack] >= Main.player.finishTime - Main.raceStartTime) {
            return true;
        }
        return false;
    }

    public static final void recordTime() {
        Main.bestTimes[Main.raceTrack] = Main.player.finishTime - Main.raceStartTime;
    }

    public static final String getScoreText(final int scoreIndex) {
        if (Main.bestTimes[scoreIndex] == 0) {
            return getText(212);
        }
        return formatClock(Main.bestTimes[scoreIndex]);
    }

    public static final int saveState(final byte[] buffer, int offset) {
        for (int i = 0; i < 12; ++i) {
            buffer[offset++] = (byte)(Main.unlocked[i] ? 1 : 0);
        }
        for (int j = 0; j < 12; ++j) {
            buffer[offset++] = (byte)(Main.completed[j] ? 1 : 0);
        }
        return writeScores(buffer, offset);
    }

    public static final int loadState(final byte[] buffer, int offset) {
        for (int i = 0; i < 12; ++i) {
            Main.unlocked[i] = (buffer[offset++] != 0);
        }
        for (int j = 0; j < 12; ++j) {
            Main.completed[j] = (buffer[offset++] != 0);
        }
        return readScores(buffer, offset);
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
        if (Main.raceResult == 2) {
            setBuilderText(getText(150));
            replacePlaceholder(Main.textBuffer, 0, "");
            return Main.textBuffer.toString();
        }
        final String scoreText = getScoreText(Main.raceTrack);
        final String formatClock = formatClock(Main.player.finishTime - Main.raceStartTime);
        setBuilderText(getText(158));
        replacePlaceholder(Main.textBuffer, 0, formatClock);
        replacePlaceholder(Main.textBuffer, 1, scoreText);
        return Main.textBuffer.toString();
    }

    public static boolean isUnlocked(final int itemIndex) {
        return Main.unlocked[itemIndex];
    }

    public static boolean isCompleted(final int levelIndex) {
        return Main.completed[levelIndex];
    }

    public static void unlock(final int itemIndex) {
        if (clampNonNegative(itemIndex) == itemIndex) {
            Main.unlocked[itemIndex] = true;
        }
    }

    public static void complete(final int levelIndex) {
        Main.completed[levelIndex] = true;
    }

    public static void unlockAll() {
        for (int i = 0; i < 12; ++i) {
            unlock(i);
        }
        for (int j = 0; j < 12; ++j) {
            complete(j);
        }
    }

    public static int getItemPrice() {
        return getTableCell(16, unlockedIndexAt(Main.selectedItem), 0);
    }

    public static int getItemField(final int fieldIndex) {
        return getTableCell(16, unlockedIndexAt(Main.selectedItem), 1 + fieldIndex);
    }

    public static int getItemBonus() {
        return getTableCell(16, unlockedIndexAt(Main.selectedItem), 7);
    }

    public static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < 12; ++i) {
            if (Main.unlocked[i] && clampNonNegative(i) == i) {
                ++count;
            }
        }
        return count;
    }

    public static String getItemName(final int listPosition) {
        return getText(182 + unlockedIndexAt(listPosition));
    }

    public static final int unlockedIndexAt(final int listPosition) {
        int i = -1;
        for (int j = 0; j < 12; ++j) {
            if (Main.unlocked[j] && clampNonNegative(j) == j && ++i == listPosition) {
                return j;
            }
        }
        return 0;
    }

    public static int countCompleted() {
        int count = 0;
        for (int i = 0; i < 12; ++i) {
            if (Main.completed[i]) {
                ++count;
            }
        }
        return count;
    }

    public static String getCompletedTrackName(final int listPosition) {
        return getText(166 + getTableCell(14, completedIndexAt(listPosition), 0));
    }

    public static final int completedIndexAt(final int listPosition) {
        int i = -1;
        for (int j = 0; j < 12; ++j) {
            if (Main.completed[j] && ++i == listPosition) {
                return j;
            }
        }
        return 0;
    }

    public static final void initAgents() {
        for (int i = 0; i <= 4; ++i) {
            final int clampNonNegative = clampNonNegative(getTableCell(12, i, 2));
            Main.agents[i] = new VehicleAgent(Main.instance, 1, 3, i, clampPositive(getTableCell(16, clampNonNegative, 0)));
            Main.agents[i].configure(clampNonNegative, getTableCell(16, clampNonNegative, 7), 0);
        }
        for (int j = 5; j <= 7; ++j) {
            Main.agents[j] = new VehicleAgent(Main.instance, 3, 3, j, clampPositive(getTableCell(13, j - 5, 0)));
        }
        Main.agents[8] = new VehicleAgent(Main.instance, 4, 2, 8, -1);
    }

    public static final boolean isAgent(final VehicleAgent vehicleAgent) {
        for (int i = 0; i < 9; ++i) {
            if (Main.agents[i] == vehicleAgent) {
                return true;
            }
        }
        return false;
    }

    public static final void placeAgents() {
        if (!Main.agentsPlaced) {
            if (Main.agentLabels == null) {
                Main.agentLabels = new String[9];
                Main.labelOffsets = new int[9];
                for (int i = 0; i < 9; ++i) {
                    int nameId;
                    if (i <= 4) {
                        Main.labelOffsets[i] -= getImageHeight(61 + 5 * getTableCell(16, clampNonNegative(getTableCell(12, i, 2)), 0)) / 2;
                        nameId = 199 + i;
                    }
                    else if (i >= 5 && i <= 7) {
                        Main.labelOffsets[i] -= getImageHeight(61 + 5 * clampPositive(getTableCell(13, i - 5, 0))) / 2;
                        nameId = 204;
                    }
                    else {
                        Main.labelOffsets[i] -= getImageHeight(143) / 2;
                        nameId = 205;
                    }
                    setBuilderText(getText(147));
                    replacePlaceholder(Main.textBuffer, 0, getText(nameId));
                    Main.agentLabels[i] = Main.textBuffer.toString();
                }
            }
            for (int j = 0; j < Main.agents.length; ++j) {
                int n6;
                if (j >= 0 && j <= 4) {
                    n6 = clampNonNegative(getTableCell(12, j, 2));
                    Main.agents[j].configure(n6, getTableCell(16, n6, 7), 0);
                    Main.agents[j].reinit(1, 3, j, clampPositive(getTableCell(16, n6, 0)));
                }
                Main.agents[j].setPosition(Main.agentX[j], Main.agentY[j]);
                if (j <= 8) {
                    n6 = 0;
                    if (j <= 4) {
                        n6 = getTableCell(12, j, 3);
                    }
                    else if (j <= 7) {
                        n6 = getTableCell(13, j - 5, 2);
                    }
                    Main.agents[j].setCell(Main.agentX[j], Main.agentY[j], n6);
                    Main.agents[j].resetState(Main.angleForIndex(n6));
                }
            }
            Main.agentsPlaced = true;
        }
    }

    public static final void releaseAgents() {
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
            if (i >= Main.visitLimits.length) continue; // blank limits: the mood stays neutral
            if (Main.visitCounts[i] >= Main.visitLimits[i]) {
                Main.moods[i] = 1;
            }
            else if (getPoints() > Main.targets[i] * Main.moodHighPercents[i] / 100) {
                Main.moods[i] = 1;
            }
            else if (getPoints() < Main.targets[i] * Main.moodLowPercents[i] / 100) {
                Main.moods[i] = -1;
            }
        }
    }

    public static final void randomizeTargets() {
        if (exceedsTopTarget()) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            Main.targets[i] = getTableCell(12, i, 0) - 20 + randomMod(40) + 1;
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

    public static boolean canAffordDouble() {
        if (getMoney() > Main.stake * 2 && Main.stakeCarModel == -1) {
            return true;
        }
        return false;
    }

    public static boolean hasEnough() {
        if (getMoney() >= Main.stake) {
            return true;
        }
        return false;
    }

    // Scales amount by the agent's target ratio, rounded down to a multiple of unit.
    private static final int scaledAmount(final int amount, final int unit) {
        final int agentTarget = Main.targets[Main.nearAgent];
        int ratioPercent = Main.nearAgent < Main.maxPercent.length ? Main.maxPercent[Main.nearAgent] : 100; // blank caps: none
        if (getPoints() > 0) {
            ratioPercent = 100 * agentTarget / getPoints();
        }
        if (Main.nearAgent < Main.maxPercent.length && ratioPercent > Main.maxPercent[Main.nearAgent]) {
            ratioPercent = Main.maxPercent[Main.nearAgent];
        }
        final int scaled = amount * ((ratioPercent > 100) ? ((ratioPercent - 100) / 3 + 100) : (100 - (100 - ratioPercent) / 3)) / 100;
        return scaled - scaled % unit;
    }

    public static void saveSelection() {
        Main.currentSlot = Main.stakeCarModel;
    }

    public static void resetRound() {
        Main.rewardMoney = 0;
        Main.rewardPoints = 0;
        Main.stakeDoublings = 0;
        Main.stakeCarModel = -1;
        Main.stakeCarPaint = -1;
        Main.stakePoints = scaledAmount(45, 10);
        if (Main.nearAgent == 4) {
            Main.stakePoints = Main.stakePoints * 3 / 2;
        }
        Main.stake = scaledAmount(getTableCell(12, Main.nearAgent, 1), 100);
    }

    public static boolean wonCarBet() {
        if (Main.raceResult == 1 && Main.stakeCarModel != -1) {
            return true;
        }
        return false;
    }

    public static void stakeChallengerCar() {
        final int itemIndex = clampNonNegative(getTableCell(12, Main.nearAgent, 2));
        Main.stakeCarPaint = (byte)getTableCell(16, itemIndex, 7);
        Main.stakeCarModel = getTableCell(16, itemIndex, 0);
        Main.stake = 0;
        Main.stakePoints += 15;
    }

    public static void doubleStake() {
        ++Main.stakeDoublings;
        Main.stake *= 2;
    }

    public static boolean lostCarBet() {
        if (Main.raceResult == 2 && Main.stakeCarModel != -1) {
            return true;
        }
        return false;
    }

    public static boolean canDoubleAgain() {
        int comboLimit;
        if (Main.targets[Main.nearAgent] > getPoints()) {
            comboLimit = 2;
        }
        else {
            comboLimit = 1;
        }
        if (Main.stakeDoublings < comboLimit) {
            return true;
        }
        return false;
    }

    public static boolean canRaceForCar() {
        if (ownsChallengerModel()) {
            return false;
        }
        if (getValueOf(clampNonNegative(getTableCell(12, Main.nearAgent, 2))) * 2 < getResaleValue() * 3) {
            return false;
        }
        if (Main.targets[Main.nearAgent] * 9 > getPoints() * 10) {
            return true;
        }
        return false;
    }

    public static String getAmountText() {
        final String formatNumber = formatNumber(Main.stake);
        setBuilderText(getText(98 + Main.nearAgent));
        replacePlaceholder(Main.textBuffer, 0, formatNumber);
        return Main.textBuffer.toString();
    }

    public static String getTitleText() {
        return getText(93 + Main.nearAgent);
    }

    public static String getDescText() {
        return getText(113 + Main.nearAgent);
    }

    public static String getStatusText() {
        if (Main.moods[Main.nearAgent] < 0) {
            return getText(103 + Main.nearAgent);
        }
        return getText(108 + Main.nearAgent);
    }

    public static boolean ownsChallengerModel() {
        return isSlotActive(getTableCell(16, clampNonNegative(getTableCell(12, Main.nearAgent, 2)), 0));
    }

    public static void settle() {
        if (Main.stakeCarModel != -1) {
            setSlotActive(Main.currentSlot, false);
        }
        else {
            setMoney(getMoney() - Main.stake);
        }
    }

    public static final int writeSelection(final byte[] buffer, int offset) {
        buffer[offset++] = (byte)Main.currentSlot;
        System.arraycopy(Main.slotData, 0, buffer, offset, 32);
        offset += 32;
        return offset;
    }

    public static final int readSelection(final byte[] buffer, int offset) {
        Main.currentSlot = buffer[offset++];
        System.arraycopy(buffer, offset, Main.slotData, 0, 32);
        offset += 32;
        return offset;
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
        selectFirstOwnedSlot();
    }

    public static final boolean isSlotActive(final int slotIndex) {
        if (Main.slotData[slotIndex * 8 + 6] == 1) {
            return true;
        }
        return false;
    }

    public static final void setSlotActive(final int slotIndex, final boolean activeState) {
        Main.slotData[slotIndex * 8 + 6] = (byte)(activeState ? 1 : 0);
    }

    public static void refreshSlots() {
        selectFirstOwnedSlot();
    }

    public static final void selectFirstOwnedSlot() {
        for (int i = 0; i < 4; ++i) {
            Main.currentSlot = i;
            if (getSlotField(6) == 1) {
                return;
            }
        }
    }

    public static final byte getSlotField(final int fieldIndex) {
        return Main.slotData[Main.currentSlot * 8 + fieldIndex];
    }

    public static final void setSlotField(final int fieldIndex, final byte value) {
        Main.slotData[Main.currentSlot * 8 + fieldIndex] = value;
    }

    public static final void setSlotValue(final int slotIndex, final int fieldIndex, final byte value) {
        Main.slotData[slotIndex * 8 + fieldIndex] = value;
    }

    public static boolean canAffordPaint() {
        if (getPaintPrice() > getMoney()) {
            return false;
        }
        return isNewPaint();
    }

    public static final boolean isNewPaint() {
        if (Main.selectedPaint != getSlotField(7)) {
            return true;
        }
        return false;
    }

    public static void selectOwnedCar() {
        Main.currentSlot = findOwnedSlot(Main.selectedOwnedCar);
    }

    public static boolean canAffordUpgrade() {
        if (getUpgradePrice() > getMoney()) {
            return false;
        }
        return canUpgradeMore();
    }

    public static final boolean canUpgradeMore() {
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
        if (getPrice() <= getMoney()) {
            return true;
        }
        return false;
    }

    public static final int countSlotsWith(final boolean activeState) {
        int count = 0;
        for (int i = 0; i < 4; ++i) {
            if (Main.slotData[i * 8 + 6] == (activeState ? 1 : 0)) {
                ++count;
            }
        }
        return count;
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

    public static void sellCurrentCar() {
        setMoney(getMoney() + getResaleValue());
        for (int i = 0; i < 8; ++i) {
            Main.slotData[Main.currentSlot * 8 + i] = 0;
        }
        selectFirstOwnedSlot();
    }

    public static void buySelectedCar() {
        setMoney(getMoney() - getPrice());
        Main.currentSlot = findFreeSlot(Main.selectedCarForSale);
        for (int i = 0; i < 8; ++i) {
            Main.slotData[Main.currentSlot * 8 + i] = 0;
        }
        setSlotField(6, (byte)1);
    }

    public static void repaintCar() {
        setSlotField(7, (byte)Main.selectedPaint);
        setMoney(getMoney() - getPaintPrice());
    }

    public static void upgradeSlot() {
        setSlotField(Main.selectedUpgrade, (byte)(getSlotField(Main.selectedUpgrade) + 1));
        setMoney(getMoney() - getUpgradePrice());
    }

    public static final int getPrice() {
        return getTableCell(10, findFreeSlot(Main.selectedCarForSale), 0);
    }

    public static final int getResaleValue() {
        int value = getTableCell(10, Main.currentSlot, 0);
        for (int i = 0; i < 6; ++i) {
            value += getSlotField(i) * getTableCell(11, i, 0) * getTableCell(10, Main.currentSlot, 1) / 100;
        }
        return value * 60 / 100;
    }

    public static final int getValueOf(final int presetRow) {
        final int slotIndex = clampPositive(getTableCell(16, presetRow, 0));
        int value = getTableCell(10, slotIndex, 0);
        for (int i = 0; i < 6; ++i) {
            value += getTableCell(16, presetRow, 1 + i) * getTableCell(11, i, 0) * getTableCell(10, slotIndex, 1) / 100;
        }
        return value * 60 / 100;
    }

	
	
	public static final int findPresetRow() {
		int slotValue = getResaleValue();
		int firstItem = currentSlot * 3;
		int lastItem = currentSlot * 3 + 2;
		for (int item = firstItem; item <= lastItem; item++) {
			if (getValueOf(item) > slotValue) {
				return max(item - 1, firstItem);
			}
		}
		return lastItem;
	}
	
	public static final int getPaintPrice() {
		return getTableCell(10, currentSlot, 2);
	}
	
	public static final int getUpgradePrice() {
		return getTableCell(11, selectedUpgrade, 0) * getTableCell(10, currentSlot, 1) / 100;
	}
	
	public static String getPriceLabel() {
		String priceText = formatNumber(getPrice());
		setBuilderText(getText(126 + findFreeSlot(selectedCarForSale)));
		replacePlaceholder(textBuffer, 1, priceText);
		return textBuffer.toString();
	}
	
	public static String getPaintLabel() {
		String costText = formatNumber(getPaintPrice());
		setBuilderText(getText(141));
		replacePlaceholder(textBuffer, 0, costText);
		return textBuffer.toString();
	}
	
	public static String getResaleLabel() {
		String valueText = formatNumber(getResaleValue());
		setBuilderText(getText(130 + currentSlot));
		replacePlaceholder(textBuffer, 1, valueText);
		return textBuffer.toString();
	}
	
	public static String getUpgradeLabel() {
		String costText = formatNumber(getUpgradePrice());
		setBuilderText(getText(134 + selectedUpgrade));
		replacePlaceholder(textBuffer, 1, costText);
		return textBuffer.toString();
	}
	
	public static void saveAndStopTrack() {
		saveGame();
		stopCurrentTrack();
	}
	
	public static final int clampPositive(int value) {
		if (value < 0) {
			value = 0;
		}
		return value;
	}
	
	public static final int clampNonNegative(int value) {
		if (value < 0) {
			value = 0;
		}
		return value;
	}
	
	public static int countOwnedSlots() {
		return countSlotsWith(true);
	}
	
	public static String getOwnedSlotName(int listPosition) {
		return getCarName(findOwnedSlot(listPosition));
	}
	
	private static final int findOwnedSlot(int listPosition) {
		int ownedPosition = -1;
		for (int k = 0; k < 4; k++) {
			if (slotData[k * 8 + 6] != 1) {
				continue;
			}
			ownedPosition++;
			if (ownedPosition == listPosition) {
				return k;
			}
		}
		return 0;
	}
	
	public static int countFreeSlots() {
		return countSlotsWith(false);
	}
	
	public static String getFreeSlotName(int listPosition) {
		return getCarName(findFreeSlot(listPosition));
	}
	
	private static final int findFreeSlot(int listPosition) {
		int freePosition = -1;
		for (int k = 0; k < 4; k++) {
			if (slotData[k * 8 + 6] != 0) {
				continue;
			}
			freePosition++;
			if (freePosition == listPosition) {
				return k;
			}
		}
		return 0;
	}
	
	public static int getUpgradeCount() {
		return 6;
	}
	
	public static int encodeSlotFlags(int fieldIndex) {
		if (fieldIndex != 3 && fieldIndex != 4 && fieldIndex != 5) {
			return packColor(11658501, getSlotField(fieldIndex), 0x40000000);
		}
		return packColor(11658501, getSlotField(fieldIndex), 0x10000000);
	}
	
	public static String getUpgradeName(int index) {
		return getText(160 + index);
	}
	
	public static int getPaintCount() {
		return 5;
	}
	
	public static int packTierFlag(int index) {
		return packColor(getTableCell(15, index, 0), 1, -2147483648);
	}
	
	public static String getPaintName(int index) {
		return getText(194 + index);
	}
	
	public static final int writeConfig(byte[] buffer, int offset) {
		for (int j = 0; j < 3; j++) {
			buffer[offset++] = rivalVariants[j];
		}
		
		for (int k = 0; k < 5; k++) {
			buffer[offset++] = visitCounts[k];
		}
		return offset;
	}
	
	public static final int readConfig(byte[] buffer, int offset) {
		for (int j = 0; j < 3; j++) {
			rivalVariants[j] = buffer[offset++];
		}
		
		for (int k = 0; k < 5; k++) {
			visitCounts[k] = buffer[offset++];
		}
		return offset;
	}
	
	public static final void resetConfig() {
		for (int i = 0; i < 3; i++) {
			rivalVariants[i] = (byte) randomMod(4);
		}
		
		for (int j = 0; j < 5; j++) {
			visitCounts[j] = 0;
		}
	}
	
	public static final void stopAllPieces() {
		if (raceType != -1) {
			for (int i = 0; i < checkpointCount; i++) {
				if (checkpointNodes[i].inWorld) {
					checkpointNodes[i].release();
				}
			}
			
			for (int j = 1; j < racerCount; j++) {
				raceCars[j].release();
			}
			raceType = -1;
			nearAgent = -1;
			vehicleIndex = 0;
		}
	}
	
	public static final void initLanes() {
		raceCars = new VehicleAgent[3];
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
	
	// The arguments of the last startLevel but the race row (currentLevel) and opponent (raceOpponent), for resetLevel.
	private static int racePresetRow;
	private static boolean raceSolo;
	private static int raceLevel;
	
	// Runs the last race again.
	public static final void resetLevel() {
		stopAllPieces();
		startLevel(currentLevel, raceOpponent, racePresetRow, raceSolo, raceLevel);
	}
	
	public static final void startLevel(int levelIndex, int opponent, int presetRow, boolean solo, int baseUpgradeLevel) {
		loadLevel(false); // a race starts on a fresh map: the city's cars and objects are taken off
		currentLevel = levelIndex;
		raceOpponent = opponent;
		racePresetRow = presetRow;
		raceSolo = solo;
		raceLevel = baseUpgradeLevel;
		showMessage(null);
		racerCount = solo ? 1 : getTableCell(14, levelIndex, 1) + 1;
		if (racerCount > 3) {
			racerCount = 3;
		}
		raceTrack = getTableCell(14, levelIndex, 0);
		raceType = getTableCell(14, levelIndex, 2);
		checkpointCount = getCoursePointCount(raceTrack);
		raceResult = 0;
		racePosition = 1;
		raceStartTime = 0;
		raceLaps = getSpeedClass(raceType);
		if (raceCars[0] == null) {
			raceCars[0] = player;
			for (int j = 1; j < 3; j++) {
				raceCars[j] = agents[j];
			}
		}
		
		for (int k = 1; k < 3; k++) {
			raceCars[k].reinit(2, 1, -1, 0);
		}
		
		int spreadAlongX = getCoursePointDirection(raceTrack, 0) != 0 && getCoursePointDirection(raceTrack, 0) != 2 ? 0 : 1;
		int startShift = racerCount % 4 != 0 ? 0 : 60;
		player.prepareRace();
		player.loadStats();
		trySpawn(getCoursePointX(raceTrack, 0), getCoursePointY(raceTrack, 0), getCoursePointDirection(raceTrack, 0), spreadAlongX != 0 ? 0 : -startShift, spreadAlongX == 0 ? 0 : -startShift);
		for (int opponentIndex = 1; opponentIndex < racerCount; opponentIndex++) {
			int opponentPresetRow = clampNonNegative(presetRow);
			int opponentPaint;
			if (raceOpponent > 4) {
				opponentPaint = (getSlotField(7) + opponentIndex) % 5;
			}
			else {
				opponentPaint = getTableCell(16, clampNonNegative(getTableCell(12, raceOpponent, 2)), 7);
			}
			if (opponentIndex == 2) {
				opponentPresetRow = max(presetRow - 3, 0);
			}
			else if (opponentIndex == 3) {
				opponentPresetRow = min((presetRow + 2) / 3 * 3, 11);
			}
			raceCars[opponentIndex].configure(opponentPresetRow, opponentPaint, opponentIndex == 0 ? baseUpgradeLevel : opponentIndex == 2 ? (baseUpgradeLevel - 1) : (baseUpgradeLevel + 1));
			raceCars[opponentIndex].prepareRace();
			int shiftX = 0;
			int shiftY = 0;
			if (spreadAlongX != 0) {
				if (opponentIndex == 1) {
					shiftX = -(120 + startShift);
				}
				if (opponentIndex == 2) {
					shiftX = 120 - startShift;
				}
				if (opponentIndex == 3) {
					shiftX = 180;
				}
			}
			else {
				if (opponentIndex == 1) {
					shiftY = -(120 + startShift);
				}
				if (opponentIndex == 2) {
					shiftY = 120 - startShift;
				}
				if (opponentIndex == 3) {
					shiftY = 180;
				}
			}
			spawnSprite(raceCars[opponentIndex], getCoursePointX(raceTrack, 0), getCoursePointY(raceTrack, 0), getCoursePointDirection(raceTrack, 0), shiftX, shiftY);
		}
	}
	
	public static final void layoutPieces(VehicleAgent board, boolean atStart) {
		for (int i = 0; i < maxCoursePoints; i++) {
			boolean isLevelPiece = i < checkpointCount;
			board.visited[i] = ! isLevelPiece;
			if (isLevelPiece && board.isPlayer() && atStart) {
				checkpointNodes[i] = Enemy.create(instance, 8 + getCoursePointDirection(raceTrack, i), i);
				checkpointNodes[i].setPosition(getCoursePointX(raceTrack, i), getCoursePointY(raceTrack, i));
				checkpointNodes[i].setHighlighted(false);
			}
		}
		
		if (atStart) {
			board.visited[0] = true;
		}
		if (board.isPlayer()) {
			checkpointNodes[atStart ? 1 : 0].setHighlighted(true);
		}
		board.checkpointsLeft = atStart ? checkpointCount - 1 : checkpointCount;
	}
	
	public static final boolean isLastLaneAt(int pieceIndex) {
		return player.lapsLeft == 0 && player.checkpointsLeft == 1 && pieceIndex == checkpointCount - 1;
	}
	
	public static final void landPiece(Enemy piece) {
		for (int i = 0; i < racerCount; i++) {
			if (piece.checkpointIndex != checkpointCount - raceCars[i].checkpointsLeft || ! isClose(piece, raceCars[i])) {
				continue;
			}
		
			placePiece(raceCars[i], piece.checkpointIndex);
		}
	}
	
	public static final void placePiece(VehicleAgent board, int pieceIndex) {
		if (board.visited[pieceIndex]) {
			return;
		}
			
		if (pieceIndex != 0 && !board.visited[pieceIndex - 1]) {
			return;
		}
			
		int effectKind = 20 + checkpointNodes[pieceIndex].nodeKind - 8;
		board.setCell(getCoursePointX(raceTrack, pieceIndex), getCoursePointY(raceTrack, pieceIndex), getCoursePointDirection(raceTrack, pieceIndex));
		board.visited[pieceIndex] = true;
		board.checkpointsLeft--;
			
		if (board.isPlayer() && pieceIndex + 1 < checkpointCount && !board.visited[pieceIndex + 1]) {
			checkpointNodes[pieceIndex + 1].setHighlighted(true);
		}
		
		if (board.checkpointsLeft == 0) {
			if (board.lapsLeft == 0) {
				finishLane(board);
				effectKind = 25;
			}
			else {
				board.lapsLeft--;
				layoutPieces(board, false);
				if (board.isPlayer()) {
					if (board.lapsLeft >= 0) {
						String timeText = formatClock(clock.now - lapStartTime);
						setBuilderText(getText(151));
						replacePlaceholder(textBuffer, 0, timeText);
						showMessage(textBuffer.toString());
					}
					lapStartTime = clock.now;
				}
				if (raceType == 4) {
					stopLanesAbove(board.lapsLeft + 1);
				}
			}
		}
		else {
			board.updateDistanceScore();
		}
		
		if (board.isPlayer()) {
			checkpointNodes[pieceIndex].setHighlighted(false);
			Enemy.create(instance, effectKind, checkpointNodes[pieceIndex].checkpointIndex);
		}
	}
	
	public static final void stopLanesAbove(int rank) {
		int soleLane = -1;
		for (int j = 0; j < racerCount; j++) {
			if(raceCars[j].lapsLeft < rank) {
				continue;
			}
			if(soleLane != -1) {
				soleLane = -1;
				break;
			}
			soleLane = j;
		}
		
		if (soleLane >= 0) {
			if (raceCars[soleLane] == player) {
				raceResult = 2;
				finishLane(player);
			}
			else {
				raceCars[soleLane].eliminate();
			}
		}
	}
	
	public static final void removeLane(VehicleAgent board, int reason) {
		int laneIndex = 0;
		for (int j = 0; j < racerCount; j++) {
			if (raceCars[j] == board) {
				laneIndex = j;
				break;
			}
		}
		
		VehicleAgent removedLane = raceCars[laneIndex];
		for (int k = laneIndex; k <= racerCount - 2; k++) {
			raceCars[k] = raceCars[k + 1];
		}
		
		raceCars[racerCount - 1] = removedLane;
		racerCount--;
		removedLane.release();
		showMessage(getText(223 + reason));
	}
	
	public static final VehicleAgent findEarliestLane() {
		int earliestTier = 0x7fffffff;
		VehicleAgent earliestBoard = null;
		for (int j = 0; j < racerCount; j++) {
			if (raceCars[j].finishTime != 0 && raceCars[j].finishTime < earliestTier) {
				earliestTier = raceCars[j].finishTime;
				earliestBoard = raceCars[j];
			}
		}
		
		return earliestBoard;
	}
	
	public static final void finishLane(VehicleAgent board) {
		board.finishTime = clock.now;
		for (int i = 0; i < checkpointCount; i++) {
			checkpointNodes[i].setHighlighted(false);
		}
		
		for (int j = 0; j < racerCount; j++) {
			raceCars[j].setHolding();
		}
		
		if (inGame && raceResult == 0) {
			if (board.isPlayer()) {
				applySuccess();
			} else {
				applyFailure();
			}
		}
		int messageId = !inGame ? 153 : raceResult != 1 ? 150 : 152;
		String timeText = formatClock(findEarliestLane().finishTime - raceStartTime);
		setBuilderText(getText(messageId));
		replacePlaceholder(textBuffer, 0, timeText);
		showMessage(textBuffer.toString());
		handleKeyAction(50);
	}
	
	public static void onFailure() {
		applyFailure();
	}
	
	private static final void applyFailure() {
		raceResult = 2;
		if (raceOpponent < 0 || raceOpponent > 4) {
			nextRivalVariant(raceOpponent);
		}
		randomizeTargets();
	}
	
	private static final void applySuccess() {
		raceResult = 1;
		if (raceOpponent >= 0 && raceOpponent <= 4) {
			visitCounts[raceOpponent]++;
			payChallengerWin();
		}
		else {
			payRivalWin(raceOpponent);
		}
		randomizeTargets();
	}
	
	public static final boolean isRacing() {
		return inGame && raceType != -1;
	}
	
	public static boolean canPlay() {
		return canContinue();
	}
	
	public static final boolean canContinue() {
		return ! inGame || isRacing();
	}
	
	public static void updateMainLane() {
		player.requestRespawn();
	}
	
	public static final void payRivalWin(int action) {
		rivalWins++;
		setMoney(getMoney() + rewardMoney);
		setPoints(getPoints() + rewardPoints);
		cycleRivalVariant(action);
	}
	
	public static final void nextRivalVariant(int action) {
		cycleRivalVariant(action);
	}
	
	private static final void cycleRivalVariant(int action) {
		if (action < 5 || action > 7) {
			return;
		}
		int configIndex = action - 5;
		rivalVariants[configIndex] = (byte) ((rivalVariants[configIndex] + 1) % 4);
	}
	
	public static void payChallengerWin() {
		if (stakeCarModel != -1) {
			setSlotActive(currentSlot, true);
			setSlotActive(stakeCarModel, true);
			setSlotValue(stakeCarModel, 7, stakeCarPaint);
		}
		else {
			setMoney(getMoney() + stake * 2);
		}
		setPoints(getPoints() + stakePoints);
	}
	
	public static void countActiveLanes() {
		racePosition = 1;
		for (int i = 1; i < racerCount; i++) {
			if (raceCars[i].outranks()) {
				racePosition++;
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
		tickCount = 0;
	}
	
	public static final int writeProgress(byte buffer[], int offset) {
		buffer[offset++] = (byte) (isNewGame ? 1 : 0);
		offset = writeInt(buffer, offset, getMoney());
		offset = writeInt(buffer, offset, getPoints());
		buffer[offset++] = (byte) (isFinished ? 1 : 0);
		offset = writeConfig(buffer, offset);
		offset = writeSelection(buffer, offset);
		for (int j = 0; j < 5; j++) {
			offset = writeInt(buffer, offset, targets[j]);
		}
		
		for (int k = 0; k < 5; k++) {
			buffer[offset++] = moods[k];
		}
		offset = writeInt(buffer, offset, rivalWins);
		return offset;
	}
	
	public static final int readProgress(byte buffer[], int offset) {
		isNewGame = buffer[offset++] == 1;
		setMoney(buffer[offset++] & 0xff | (buffer[offset++] << 8) & 0xff00 | (buffer[offset++] << 16) & 0xff0000 | (buffer[offset++] << 24) & 0xff000000);
		setPoints(buffer[offset++] & 0xff | (buffer[offset++] << 8) & 0xff00 | (buffer[offset++] << 16) & 0xff0000 | (buffer[offset++] << 24) & 0xff000000);
		isFinished = buffer[offset++] == 1;
		offset = readConfig(buffer, offset);
		offset = readSelection(buffer, offset);
		for (int j = 0; j < 5; j++) {
			targets[j] = buffer[offset++] & 0xff | (buffer[offset++] << 8) & 0xff00 | (buffer[offset++] << 16) & 0xff0000 | (buffer[offset++] << 24) & 0xff000000;
		}
		
		for (int k = 0; k < 5; k++) {
			moods[k] = buffer[offset++];
		}
		rivalWins = buffer[offset++] & 0xff | (buffer[offset++] << 8) & 0xff00 | (buffer[offset++] << 16) & 0xff0000 | (buffer[offset++] << 24) & 0xff000000;
		return offset;
	}
	
	public static final void resetProgress() {
		isNewGame = false;
		setMoney(10000);
		setPoints(0);
		isFinished = false;
		resetConfig();
		resetSlots();
		randomizeTargets();
		updateMoods();
		rivalWins = 0;
	}
	
	public static boolean isFinished() {
		return isFreeDriving();
	}
	
	public static final int getPoints() {
		return points;
	}
	
	public static final String getPointsText() {
		if (pointsText == null) {
			pointsText = formatCount(points);
		}
		return pointsText;
	}
	
	public static final void setPoints(int value) {
		points = value;
		pointsText = null;
	}
	
	public static final int getMoney() {
		return money;
	}
	
	public static final String getMoneyText() {
		if (moneyText == null) {
			moneyText = formatNumber(money);
		}
		return moneyText;
	}
	
	public static final void setMoney(int value) {
		money = value;
		moneyText = null;
	}
	
	public static boolean hasNewReward() {
		int nextLevel = getTableCell(14, currentLevel, 3);
		int rewardItem = getTableCell(14, currentLevel, 4);
		if (isCompleted(nextLevel) && (clampNonNegative(rewardItem) != rewardItem || isUnlocked(rewardItem))) {
			return false;
		}
		return true;
	}
	
	public static final boolean exceedsTopTarget() {
		return getPoints() > targets[4];
	}
	
	public static boolean isCareerGoalReached() {
		return !isFinished && exceedsTopTarget();
	}
	
	public static void markCareerFinished() {
		isFinished = true;
	}
	
	public static boolean isNewGame() {
		return isNewGame;
	}
	
	public static boolean isPlaying() {
		return inGame;
	}
	
	public static boolean isFreeDriving() {
		return inGame && !canContinue();
	}
	
	public static void initRivalRace() {
		stake = 0;
		stakePoints = 0;
		stakeCarModel = -1;
		stakeCarPaint = -1;
		stakeDoublings = 0;
		int configIndex = nearAgent - 5;

		int levelIndex;
		rivalRace = levelIndex = 12 + 4 * configIndex + rivalVariants[configIndex];
		rivalRaceType = getTableCell(14, levelIndex, 2);
		rivalOpponentCount = getTableCell(14, levelIndex, 1);
		if (rivalOpponentCount + 1 > 3) {
			rivalOpponentCount = 2;
		}
		
		int slotValue = getResaleValue();
		rewardMoney = 2000 + slotValue / 15 + slotValue % 100 * 2 / 10;
		rewardMoney -= rewardMoney % 50;
		if (rivalRaceType == 1) {
			rewardMoney += 250;
		}
		else if (rivalRaceType == 2) {
			rewardMoney += 350;
		}
		else if (rivalRaceType == 3) {
			rewardMoney += 550;
		}
		else if (rivalRaceType >= 4) {
			rewardMoney += 750;
		}
		rewardPoints = 15 + 5 * (nearAgent - 5);
	}
	
	public static String getRewardText() {
		String amountText = formatNumber(rewardMoney);
		setBuilderText(getText(140));
		replacePlaceholder(textBuffer, 0, getText(206 + rivalRaceType));
		replacePlaceholder(textBuffer, 1, String.valueOf(rivalOpponentCount));
		replacePlaceholder(textBuffer, 2, amountText);
		return textBuffer.toString();
	}
	
	public static String getUnlockText() {
		int nextLevel = getTableCell(14, currentLevel, 3);
		int rewardItem = getTableCell(14, currentLevel, 4);
		if (nextLevel != 0 && !isCompleted(nextLevel)) {
			textBuffer.setLength(0);
			textBuffer.append(getText(142));
			replacePlaceholder(textBuffer, 0, getText(166 + getTableCell(14, nextLevel, 0)));
			return textBuffer.toString();
		}
		else {
			textBuffer.setLength(0);
			textBuffer.append(getText(143));
			replacePlaceholder(textBuffer, 0, getText(182 + rewardItem));
			return textBuffer.toString();
		}
	}
	
	public static void unlockRaceRewards() {
		complete(getTableCell(14, currentLevel, 3));
		unlock(getTableCell(14, currentLevel, 4));
	}
	
	public static void unlockEverything() {
		unlockAll();
	}
	
	public static final VehicleAgent getLaneAt(int laneIndex, int baseIndex, int agentCount, int opponentCount) {
		if(laneIndex < baseIndex + agentCount) {
			return agents[laneIndex - baseIndex];
		}
		if(laneIndex < baseIndex + agentCount + opponentCount) {
			return raceCars[(laneIndex - baseIndex) - agentCount + 1];
		}
		else {
			return player;
		}
	}
	
	// Marks every touching pair not yet both marked and restarts the scan until no pass marks one.
	public static final void resolveOverlaps() {
		int agentCount = (agentsPlaced ? 8 : 0);
		int opponentCount = (raceType == -1 ? 0 : racerCount - 1);
		int laneCount = agentCount + opponentCount + extraCount + 1;
		boolean marked;
		do {
			marked = false;
			scan:
			for (int firstIndex = 0; firstIndex < laneCount; firstIndex++) {
				VehicleAgent board = getLaneAt(firstIndex, 0, agentCount, opponentCount);
				if (board.active) {
					for (int secondIndex = firstIndex + 1; secondIndex < laneCount; secondIndex++) {
						VehicleAgent otherBoard = getLaneAt(secondIndex, 0, agentCount, opponentCount);
						if (otherBoard.active && collide(board, otherBoard) && !(board.recentlyHit && otherBoard.recentlyHit)) {
							if(!board.recentlyHit) {
								board.markHit();
							}
							if(!otherBoard.recentlyHit) {
								otherBoard.markHit();
							}
							marked = true;
							break scan;
						}
					}
				}
			}
		} while(marked);
		for (int laneIndex = 0; laneIndex < laneCount; laneIndex++) {
			VehicleAgent lane = getLaneAt(laneIndex, 0, agentCount, opponentCount);
			if (lane.active) {
				if(!lane.recentlyHit) {
					lane.acceptMove();
				}
			}
		
		}
	}
	
	public static final boolean isCellFree(int targetColumn, int targetRow, VehicleAgent board, boolean withMargin) {
		int agentCount = (agentsPlaced ? 8 : 0);
		int opponentCount = (raceType == -1 ? 0 : racerCount - 1);
		int laneCount = agentCount + opponentCount + extraCount + 1;
		for (int laneIndex = 0; laneIndex < laneCount; laneIndex++) {
			Enemy lane;
			if((lane = getLaneAt(laneIndex, 0, agentCount, opponentCount)) != board && lane.active) {
				int margin = (withMargin ? 1 : 0);
				int column = lane.tileX();
				int row = lane.tileY();
				if (lane.active && column >= targetColumn - margin && column <= targetColumn + margin && row >= targetRow - margin && row <= targetRow + margin) {
					return false;
				}
			}
		}
		
		return true;
	}
	

    public static final boolean collide(VehicleAgent first, VehicleAgent second) {
        // High and low halves of the packed position hold the two axes; both distances must be
        // within 82000 before either side gets a corner check (collideCorners).
        int distanceX = abs(high(first.nextPosition) - high(second.nextPosition));
        int distanceY = abs(low(first.nextPosition) - low(second.nextPosition));
        // The second check runs only when the first one fails, thanks to short-circuit
        // evaluation.
        if ((distanceX <= 82000 && distanceY <= 82000) && (first.collideCorners(second) || second.collideCorners(first))) {
            return true;
        }
        return false;
    }

    public static boolean isSoundSupported() {
        return true;
    }

    public static void toggleSound() {
        setVolume(getVolume() == 0 ? 3 : 0);
        applyVolume();
        saveGame();
    }

    public static void toggleStickyThrottle() {
        stickyThrottle = !stickyThrottle;
        VehicleAgent.throttleLatched = false;
    }

    public static void changeVolume() {
        int direction;
        // Only acts when a left or right key was pressed while the selected item's label matches
        // text 37.
        if ((direction = axisDelta(getPressedDirection())) != 0 && getTextAt(getSceneValue()).equals(getText(37))) {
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
        reloadPending = true;
        markDirty(true);
        finishStep(true);
    }

    public final void onRestartLevel() {
        restartLevel();
    }

    public static void restartLevel() {
        resetLevel();
        markDirty(true);
        finishStep(true);
    }

    public final void onRestartMission() {
        restartMission();
    }

    public final void restartMission() {
        resetLevel();
        markDirty(true);
        finishStep(true);
    }

    public final void onResetGame() {
        resetGame();
    }

    public static void resetGame() {
        resetProgress();
        resetFlags();
        markDirty(true);
        finishStep(true);
    }

    // Keeps loading until the requested resources are in and at least 500 ms have passed.
    public static void loadAllResources() {
        boolean loading = true;
        // Bit 1 is always requested; unless bit 0x20 is requested, every resource already loaded
        // in bits 2 to 0x10 and 6 to 25 is requested again and recorded as loaded.
        loadRequest |= 1;
        if ((loadRequest & 0x20) != 32) {
            int extra = loadedMask & 2 | loadedMask & 4 | loadedMask & 8 | loadedMask & 0x10 | loadedMask & allResourceBits();
            loadRequest |= extra;
            loadedMask |= loadRequest;
        }
        long startTime = System.currentTimeMillis();
        // Retries until a load pass succeeds and the 500 ms minimum has passed; any throwable,
        // including running out of memory, triggers a collection and another attempt.
        while (loading) {
            try {
                // A rangeLength of zero means no range, so -1 is passed for both bounds; otherwise
                // the last index loaded is rangeStart + rangeLength - 1.
                if (rangeLength == 0) {
                    if (updateLoad(loadRequest, -1, -1, true, false)) {
                        loading = !finishTimedStep((int) (System.currentTimeMillis() - startTime));
                    }
                    continue;
                }
                if (updateLoad(loadRequest, rangeStart, rangeStart + rangeLength - 1, true, false)) {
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
            if (textReader != null) {
                textReader.close();
            }
        } catch (Exception e) {}
        imageReader = null;
        audioStream = null;
        textReader = null;
        loadFlags = -1;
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
            markDirty(true);
        }
        inGame = false;
        stopAllPieces();
        finishStep(false);
    }

    public static void showInfoScreen() {
        showScreen(9);
    }

    // Builds the city: the cars once, then the map, the player at the start and the NPC cars.
    public static void completePreparation() {
        if (player == null) {
            initGame();
        }
        loadLevel(true);
        placeAgents();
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

    // Whether the menu is up rather than a race; nothing in the code keeps it.
    private static final void setMenuMode(boolean on) {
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

    // Set when a race starts or the game is left; nothing reads it.
    private static boolean reloadPending;

    public static void startMission() {
        if (inGame) {
            reloadPending = true;
            markDirty(true);
            int mission = Main.nearAgent;
            setMenuMode(false);
            if (mission >= 0 && mission <= 4) {
                // The level is the mission's completion value capped at 1, plus the stake's
                // doublings, capped at 2.
                int level = min(2, min(1, visitCounts[mission]) + stakeDoublings);
                int levelIndex = mission;
                // Completed missions use the level index five positions further on, so level
                // indices 0 to 4 are first runs and 5 to 9 are replays.
                if (visitCounts[mission] != 0) {
                    levelIndex += 5;
                }
                startLevel(levelIndex, mission, getTableCell(12, mission, 2), false, level);
            } else {
                int level = 0;
                // Campaign level 0 gives level -2, levels 1 to 5 give -1, and anything higher
                // gives 0.
                if (rivalWins == 0) {
                    level -= 2;
                } else if (rivalWins <= 5) {
                    level--;
                }
                startLevel(rivalRace, mission, findPresetRow(), false, level);
            }
        } else {
            setMenuMode(false);
            startMenuScene();
        }
        finishStep(false);
    }

    // Keeps a step on screen for at least 500 ms, then moves on with event 49.
    private static final void finishStep(boolean waitMinimum) {
        // Sleeps for whatever is left of the 500 ms, then collects garbage and fires event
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
        resetProgress();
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
                vehicleIndex = racerCount == 0 ? 0 : (vehicleIndex + 1) % racerCount;
                advanceTurn();
                return;
            case 2374:
                if (!isRacing()) {
                    return;
                }
                raceLaps = 0;
                finishLane(player);
                return;
            case 8820:
                setMoney(getMoney() + 100000);
                return;
            case 12899:
                setPoints(getPoints() + 100);
                updateMoods();
                return;
            case 14131:
                unlockAll();
                return;
            case 22131:
                if (!isRacing()) {
                    return;
                }
                if (agents[1] != null) {
                    raceLaps = 0;
                    finishLane(agents[1]);
                    return;
                }
                break;
            case 26679:
                if (!isRacing()) {
                    return;
                }
                raceLaps = 0;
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
        // The first three bytes hold music on or off, the volume, and sticky throttle as 1; this order
        // has to match writeState.
        setMusicEnabled(data[offset++] != 0);
        setVolume(data[offset++]);
        stickyThrottle = (data[offset++] == 1);
        // Each loader returns the offset just after what it read, so the next section begins
        // there.
        return readProgress(data, loadState(data, offset));
    }

    public static int writeState(byte[] data, int offset) {
        data[offset++] = (byte)(isMusicEnabled() ? 1 : 0);
        data[offset++] = (byte) getVolume();
        data[offset++] = (byte)(stickyThrottle ? 1 : 0);
        return writeProgress(data, saveState(data, offset));
    }

    public static void resetSettings() {
        setMusicEnabled(true);
        setVolume(3);
        stickyThrottle = false;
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
            drawString(1, getText(213), 33);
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
        Enemy effect = firstNode;
        while (effect != null) {
            if (effect.getCategory() == 2) {
                effect.drawNode();
            }
            effect = effect.next();
        }
    }

    // Draws the cars and checkpoints, in node-list order.
    private static final void drawUnits() {
        for (Enemy node = firstNode; node != null; node = node.next()) {
            if (node.getCategory() != 2) {
                node.drawNode();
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
        if (row + 1 <= mapHeight && isRoadTile(getCellType(col, row + 1))) {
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
            offsetY = 1;
        } else if (direction == 11) {
            offsetX = 1;
        } else if (direction == 12) {
            offsetX = -1;
        }
        // The sprite sits at three quarters of the way along the segment, computed with a shift;
        // for x1 0 and x2 40 it lands at x 30, plus the per-direction nudge.
        drawFrameAt(graphics, 140, x1 + ((x2 - x1) * 3 >> 2) + offsetX, y1 + ((y2 - y1) * 3 >> 2) + offsetY, nextRandom(2));
    }



    private static final void drawFrame(int baseX, int baseY, int topX, int topY, boolean highlight) {
            Graphics g = graphics;
            g.setColor(10070715);
            g.setColor(10070715);
            drawDebris(3, baseX, baseY, 32);
            drawThickLine(baseX, baseY, topX, topY, highlight ? 0x555555 : 0x444444);
            drawMarker(topX, topY, highlight);

    }

    private static final void drawHighlightedTile(final int baseX, final int baseY, final int topX, final int topY, final boolean highlight, final boolean blinkOn, final int direction) {
            final Graphics g = graphics;
            if (blinkOn) {
                g.setColor(16768307);
            }
            if (blinkOn) {
                g.setColor(16768307);
                drawDebris(2, baseX, baseY, 32);
            }
            drawThickLine(baseX, baseY, topX, topY, (highlight ? 5592405 : 4473924));
            if (blinkOn) {
                drawArrowHead(direction, baseX, baseY, topX, topY);
            }
    }

    private static final void drawMarker(final int baseX, final int baseY, final int topX, final int topY, final boolean highlight, final int tile) {
            final Graphics g = graphics;
            drawThickLine(baseX, baseY, topX, topY, (highlight ? 5592405 : 4473924));
            if (tile == 3 || tile == 4) {
                g.setColor(highlight ? 2250137 : 13175);
            } else {
                g.setColor(highlight ? 7816209 : 5579264);
            }

            if (tile == 4 || tile == 6) {
                g.fillRect(topX - 7, topY, 13, 1);
            } else {
                g.fillRect(topX, topY - 7, 1, 13);
            }
            if (tile == 3 || tile == 4) {
                g.setColor(highlight ? 5605597 : 3368635);
            } else {
                g.setColor(highlight ? 16750882 : 14513920);
            }
            if (tile == 4 || tile == 6) {
                g.fillRect(topX - 6, topY + 1, 13, 1);
            } else {
                g.fillRect(topX - 1, topY - 6, 1, 13);
            }

    }

    /**
     * Draws a piece for tile 20..41. Tile 21, and values whose value mod 4 is 2 or 3 (except 20),
     * lie horizontally; the others lie vertically.
     */
    private static  void drawPieceSprite(final int baseX, final int baseY, final int topX, final int topY, final boolean highlight, final boolean blinkOn, final int tile, final int col, final int row) {
        final Graphics g = graphics;
        int stripeShiftX = 0;
        int stripeShiftY = 0;
        if (tile >= 38 && tile <= 41 && blinkOn) {
            g.setColor(16768307);
            drawDebris(2, baseX, baseY, 32);
        }
        final boolean horizontal = (tile == 20) ? false
                : ((tile == 21 || tile % 4 == 2 || tile % 4 == 3) ? true : false);
        if (horizontal) {
           drawHorizontalRoad(topX - Main.halfTileSize, topY, tileSize, true, highlight);
        } else {
            drawVerticalRoad(topX, topY - Main.halfTileSize, tileSize, true, highlight);
        }
        if (tile >= 22 && tile <= 41) {
            int lightColor;
            int darkColor;
            if (tile >= 22 && tile <= 25) {
                lightColor = (highlight ? 11180407 : 7762252);
                darkColor = (highlight ? 7829316 : 5788729);
            } else if (tile >= 26 && tile <= 29) {
                lightColor = (highlight ? 7833634 : 5135638);
                darkColor = (highlight ? 5596689 : 2962957);
            } else if (tile >= 30 && tile <= 33) {
                lightColor = (highlight ? 16750882 : 10641686);
                darkColor = (highlight ? 7816209 : 5517835);
            } else if (tile >= 34 && tile <= 37) {
                lightColor = (highlight ? 2271982 : 1270154);
                darkColor = (highlight ? 1144746 : 1003633);
            } else {
                lightColor = (highlight ? 11180407 : 8943445);
                darkColor = (highlight ? 7829316 : 555522);
            }
            // The inner stripe is inset by (tileSize-28)/2 at each end. For example, tileSize 32
            // gives 2.
            final int inset = tileSize - 28 >> 1;
            final int stripeStart = horizontal ? (topX - Main.halfTileSize + inset) : (topY - Main.halfTileSize + inset);
            final int stripeEnd = (horizontal ? topX : topY) + Main.halfTileSize - inset;
            if (!horizontal && tile % 4 == 0) {
                stripeShiftX = 1;
            }
            if (horizontal && tile % 4 != 2) {
                stripeShiftY = 1;
            }
            g.setColor(lightColor);
            if (horizontal) {
                drawLineSegment(g, stripeStart, topY + stripeShiftY, stripeEnd, topY + stripeShiftY);
                drawLineSegment(g, stripeStart, topY + (stripeShiftY + 1), stripeEnd, topY + (stripeShiftY + 1));
            } else {
                drawLineSegment(g, topX + (stripeShiftX + 1), stripeStart, topX + (stripeShiftX + 1), stripeEnd);
                drawLineSegment(g, topX + stripeShiftX, stripeStart, topX + stripeShiftX, stripeEnd);
            }
            g.setColor(darkColor);
            if (horizontal) {
                drawLineSegment(g, stripeStart, topY + 2 - stripeShiftY, stripeEnd, topY + 2 - stripeShiftY);
                drawLineSegment(g, stripeStart, topY + 2 - (stripeShiftY + 1), stripeEnd, topY + 2 - (stripeShiftY + 1));
            } else {
                drawLineSegment(g, topX + 2 - stripeShiftX, stripeStart, topX + 2 - stripeShiftX, stripeEnd);
                drawLineSegment(g, topX + 2 - (stripeShiftX + 1), stripeStart, topX + 2 - (stripeShiftX + 1), stripeEnd);
            }
            if (tile >= 38 && tile <= 41 && blinkOn) {
                int frameShiftX = 0;
                int frameShiftY = 0;
                if (tile == 39) {
                    frameShiftY = 1;
                }
                if (tile == 41) {
                    frameShiftX = 1;
                }
                // Tiles 38..41 with blinkOn set add a randomly chosen frame 140 or 141, shifted one
                // pixel for 39 and 41.
                drawFrameAt(g, 140, topX + 1 - frameShiftX, topY + frameShiftY, nextRandom(2));
            }
        }
    }

    /**
     * Dispatches one tile flag to its drawer. Bit 0x40 of the cell value selects the lighter
     * colour set. Tiles 13..19 use sprites 92..98, except 15, 16 and 18, which draw nothing.
     */
    private static final void drawTileObject(int tile, final int col, final int row, byte cell, int layerX, int layerY, boolean blinkOn, final int baseX, final int baseY, final int topX, final int topY) {
            final boolean highlight = (cell & 0x40) != 0x0;
        final Graphics g = graphics;
        if (tile == 2) {
            drawFrame(baseX, baseY, topX, topY, highlight);

        } else if (tile >= 9 && tile <= 12) {
            drawHighlightedTile(baseX, baseY, topX, topY, highlight, blinkOn, tile);
        } else if (tile == 8) {
            drawThickLine(baseX, baseY, topX, topY, (highlight ? 5592405 : 4473924));
            drawRoadSegment(topX, topY, col, row, highlight);
        } else if (tile == 3 || tile == 5 || tile == 4 || tile == 6) {
            drawMarker(baseX, baseY, topX, topY, highlight, tile);
        } else if (tile == 1) {
            g.setColor(10070715);
            drawDebris(3, baseX, baseY, 32);
            drawMarker(topX, topY, highlight);
            drawRoadSegment(topX, topY, col, row, highlight);
        } else if (tile >= 20 && tile <= 41) {
            drawPieceSprite(baseX, baseY, topX, topY, highlight, blinkOn, tile, col, row);
        } else if (tile >= 13 && tile <= 19) {
            if (tile != 18 && tile != 15 && tile != 16) {
                final int sprite = 92 + tile - 13;
                drawFrame(g, sprite, baseX, baseY);
            }
        }
    }

    /**
     * Draws an outline for the open sides of one cell, clipped to the 236x271 view at viewX and
     * viewY. For about half the cells it also scatters decoration frames along those open
     * edges.
     */
    private static final void drawTerrainEdges(final boolean backLayer, final int cell, final int col, final int row, final int layerX, final int layerY) {
        final Graphics g = graphics;
        final int tileMask = getTileMask(col, row, cell, false);
        int cornerX = layerX;
        int cornerY = layerY;
        int cornerOffsetX = 0;
        int cornerOffsetY = 0;
        // Mask bits 1, 2, 4 and 8 mark connected sides. When an adjacent pair is clear, the screen
        // corner (cornerX, cornerY) and the map corner (cornerOffsetX, cornerOffsetY) move by a tile, so the outline starts from
        // that corner.
        if ((tileMask & 0x3) == 0x0) {
            cornerX += tileSize;
            cornerOffsetX += 32;
        } else if ((tileMask & 0x6) == 0x0) {
            cornerX += tileSize;
            cornerY += tileSize;
            cornerOffsetX += 32;
            cornerOffsetY += 32;
        } else if ((tileMask & 0xC) == 0x0) {
            cornerY += tileSize;
            cornerOffsetY += 32;
        }
        final boolean cornerRightOfCamera = cornerX > cameraX;
        final boolean cornerAboveCamera = cornerY < cameraY;
        final int gridCornerX = cornerOffsetX + col * 32;
        final int gridCornerY = cornerOffsetY + row * 32;
        g.setColor(0);
        if (!cornerRightOfCamera && cornerAboveCamera && (tileMask & 0x3) == 0x0) {
            drawThickLine(gridCornerX, gridCornerY - 1, cornerX, gridCornerY - 1, cornerY, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (!cornerRightOfCamera && cornerAboveCamera && (tileMask & 0xC) == 0x0) {
            drawThickLine(cornerX, cornerY, gridCornerX, cornerY, gridCornerY - 1, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (cornerRightOfCamera && cornerAboveCamera && (tileMask & 0x9) == 0x0) {
            drawThickLine(gridCornerX, gridCornerY - 1, cornerX, gridCornerY - 1, cornerY, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (cornerRightOfCamera && cornerAboveCamera && (tileMask & 0x6) == 0x0) {
            drawThickLine(cornerX - 1, cornerY, gridCornerX, cornerY, gridCornerY - 1, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (!cornerRightOfCamera && !cornerAboveCamera && (tileMask & 0x9) == 0x0) {
            drawThickLine(cornerX, cornerY - 1, gridCornerX, cornerY - 1, gridCornerY, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (!cornerRightOfCamera && !cornerAboveCamera && (tileMask & 0x6) == 0x0) {
            drawThickLine(gridCornerX, gridCornerY, cornerX - 1, gridCornerY, cornerY - 1, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (cornerRightOfCamera && !cornerAboveCamera && (tileMask & 0x3) == 0x0) {
            drawThickLine(cornerX - 1, cornerY - 1, gridCornerX, cornerY - 1, gridCornerY, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        } else if (cornerRightOfCamera && !cornerAboveCamera && (tileMask & 0xC) == 0x0) {
            drawThickLine(gridCornerX, gridCornerY, cornerX, gridCornerY, cornerY - 1, Main.viewX, Main.viewY, Main.viewX + 235 - 0 + 1, Main.viewY + 270 - 0 + 1);
        }
        // (3*row + 7*col) is odd for exactly half the cells in a checker pattern, which thins out
        // the decorations. Cells with value 42 or 59 never get them.
        if ((row * 3 + col * 7) % 2 == 1 && cell != 42 && cell != 59) {
            boolean drawDecorations = true;
            // Near column listLength, a cell skips decorations if value 42 or 59 lies within two columns of
            // it.
            if (col >= Main.listLength - 4 && col <= Main.listLength + 5) {
                final byte leftCell = getCellType(col - 1, row);
                final byte farLeftCell = getCellType(col - 2, row);
                final byte rightCell = getCellType(col + 1, row);
                final byte farRightCell = getCellType(col + 2, row);
                if (leftCell == 42 || farLeftCell == 42 || rightCell == 42 || farRightCell == 42 || leftCell == 59 || farLeftCell == 59 || rightCell == 59 || farRightCell == 59) {
                    drawDecorations = false;
                }
            }
            if (drawDecorations) {
                int layerMidX = layerX + Main.halfTileSize;
                final int gridMidX = col * 32 + 16;
                int gridEdgeY = row * 32;
                int layerEdgeY = layerY;
                int layerEdgeX = layerX;
                int gridEdgeX = col * 32;
                int layerMidY = layerY + Main.halfTileSize;
                final int gridMidY = row * 32 + 16;
                int backBitY;
                int facingBitY;
                if (cornerAboveCamera) {
                    layerEdgeY += tileSize;
                    gridEdgeY += 32;
                    backBitY = 1;
                    facingBitY = 4;
                } else {
                    backBitY = 4;
                    facingBitY = 1;
                }
                int backBitX;
                int facingBitX;
                if (!cornerRightOfCamera) {
                    layerEdgeX += tileSize;
                    gridEdgeX += 32;
                    backBitX = 8;
                    facingBitX = 2;
                } else {
                    backBitX = 2;
                    facingBitX = 8;
                }
                final int horizontalEdgeDy = gridEdgeY - layerEdgeY;
                final int horizontalEdgeDx = gridMidX - layerMidX;
                final int verticalEdgeDx = gridEdgeX - layerEdgeX;
                final int verticalEdgeDy = gridMidY - layerMidY;
                // scatter decorations along the open edges, more of them on longer edges
                for (int i = 0; i < 2; ++i) {
                    int startX = 0;
                    int startY = 0;
                    int dx = 0;
                    int dy = 0;
                    int signedDepth = 0;
                    int positionHash = 0;
                    int acrossIndex = 0;
                    int alongIndex = 0;
                    int sprite = 0;
                    if (i == 0) {
                        if ((tileMask & backBitY) == 0x0 || (tileMask & facingBitY) != 0x0) {
                            continue;
                        }
                        sprite = 130;
                        startX = layerMidX;
                        dx = horizontalEdgeDx;
                        startY = layerEdgeY;
                        dy = horizontalEdgeDy;
                        signedDepth = horizontalEdgeDy;
                        positionHash = col * 101 + row * 47;
                        acrossIndex = row;
                        alongIndex = col;
                    } else if (i == 1) {
                        if ((tileMask & backBitX) == 0x0 || (tileMask & facingBitX) != 0x0) {
                            continue;
                        }
                        sprite = 133;
                        startX = layerEdgeX;
                        dx = verticalEdgeDx;
                        startY = layerMidY;
                        dy = verticalEdgeDy;
                        signedDepth = verticalEdgeDx;
                        positionHash = col * 149 + row * 83;
                        acrossIndex = col;
                        alongIndex = row;
                    }
                    // positionHash is a position hash. It is shifted by 0 to 2 and OR-ed with 0x133, which
                    // forces bits 0, 1, 4, 5 and 8 on, so the tests on bits 0x3 and 0x30 always
                    // fail. Only the 0xC and 0xC0 bits can enable placements.
                    final int slotMask = (positionHash >> abs(acrossIndex - alongIndex) % 3) | 0x133;
                    // Cell values 5/6 and 7/8 move the decoration to the next one or two frames
                    // after base 130 or 133.
                    if (cell == 5 || cell == 6) {
                        ++sprite;
                    } else if (cell == 7 || cell == 8) {
                        sprite += 2;
                    }
                    final int depth = abs(signedDepth);
                    // Longer edges get more slots: up to 4 at fifths when the length is 15 or more
                    // (only when backLayer is false), 2 at thirds when it is 7 or more, and 1 at the
                    // midpoint when it is 3 or more.
                    if (!backLayer && depth >= 15) {
                        if ((slotMask & 0x3) == 0) {
                            drawFrameAt(Main.graphics, sprite, startX + (4 * dx) / 5, startY + (4 * dy) / 5, 0);
                        }
                        if ((slotMask & 0xC) == 0) {
                            drawFrameAt(Main.graphics, sprite, startX + (3 * dx) / 5, startY + (3 * dy) / 5, 0);
                        }
                        if ((slotMask & 0x30) == 0) {
                            drawFrameAt(Main.graphics, sprite, startX + (2 * dx) / 5, startY + (2 * dy) / 5, 0);
                        }
                        if ((slotMask & 0xC0) == 0) {
                            drawFrameAt(Main.graphics, sprite, startX + dx / 5, startY + dy / 5, 0);
                        }
                    } else if (depth >= 7) {
                        if ((slotMask & 0x3) == 0 || (slotMask & 0xC) == 0) {
                            drawFrameAt(Main.graphics, sprite, startX + (2 * dx) / 3, startY + (2 * dy) / 3, 0);
                        }
                        if ((slotMask & 0x30) == 0 || (slotMask & 0xC0) == 0) {
                            drawFrameAt(Main.graphics, sprite, startX + dx / 3, startY + dy / 3, 0);
                        }
                    } else if (depth >= 3 && ((slotMask & 0x3) == 0 || (slotMask & 0xC) == 0 || (slotMask & 0x30) == 0 || (slotMask & 0xC0) == 0)) {
                        drawFrameAt(Main.graphics, sprite, startX + (dx >> 1), startY + (dy >> 1), 0);
                    }
                }
            }
        }
    }

    /**
     * Draws the visible cell window in two passes. With backLayer true it walks rows
     * firstRow..lastRow and columns firstCol..lastCol, reads each cell with getCellType and caches it in
     * visibleCells; with backLayer false it reads the cached values back instead. The false pass must
     * follow a true pass over the same window, or visibleCells holds stale or short data.
     */
    private static final void renderMap(boolean backLayer) {
        int baseY = 0;
        int leanY = 0;
        boolean blinkOn = (Main.clock.now >> 9 & 0x1) == 0x0;
        int cellIndex = 0;
        int layerY = Main.tileSize * Main.firstRow - Main.parallaxY;
        // layerY is the screen y of row i. It starts at tileSize*firstRow - parallaxY and grows by
        // tileSize per row, so parallaxY acts as the vertical scroll within the map.
        for (int i = Main.firstRow; i <= Main.lastRow; ++i) {
            int layerX = Main.tileSize * Main.firstCol - Main.parallaxX;
            if (backLayer) {
                baseY = -1;
                leanY = -1;
            }
            for (int k = Main.firstCol; k <= Main.lastCol; ++k) {
                byte cellValue;
                if (backLayer) {
                    // visibleCells is indexed by cellIndex in row-major order over the window, so it needs at
                    // least (lastRow-firstRow+1)*(lastCol-firstCol+1) bytes. renderTerrainCells walks it in
                    // the same order and relies on the same layout.
                    cellValue = Main.visibleCells[cellIndex] = getCellType(k, i);
                    byte tileFlag;
                    if ((tileFlag = getTileFlag(k, i)) != 0) {
                        // The perspective offset leanY is worked out once per row, at the first cell
                        // with a tile flag, and reused for every later cell in that row. baseY = -1
                        // marks that it has not been set yet.
                        if (baseY == -1) {
                            baseY = i * 32 + 16;
                            // Dividing by 271 scales the distance from the view centre
                            // (viewY+135) to tileSize. For example, tileSize 32 and a row 135
                            // px below the centre gives 135*32/271 = 15.
                            leanY = (layerY - Main.viewY - 135) * Main.tileSize / 271;
                        }
                        final int baseX = k * 32 + 16;
                        // The horizontal offset works the same way, using centre viewX+118 and a
                        // divisor of 236, so the far end (topX, topY) leans away from the view
                        // centre.
                        drawTileObject(tileFlag, k, i, cellValue, layerX, layerY, blinkOn, baseX, baseY, baseX + (layerX - Main.viewX - 118) * Main.tileSize / 236, baseY + leanY);
                    }
                } else {
                    cellValue = Main.visibleCells[cellIndex];
                }
                ++cellIndex;
                // Cell values 3, 5 and 7 get edge decorations in the screen pass; 4, 6 and 8 get
                // them in the cached pass.
                if ((backLayer && (cellValue == 3 || cellValue == 5 || cellValue == 7)) || (!backLayer && (cellValue == 4 || cellValue == 6 || cellValue == 8))) {
                    drawTerrainEdges(backLayer, cellValue, k, i, layerX, layerY);
                }
                layerX += Main.tileSize;
            }
            layerY += Main.tileSize;
        }
        renderTerrainCells(backLayer);
    }

    /**
     * Fills terrain cells over the same window and in the same visibleCells order as renderMap. Values
     * 42 and 59 are drawn only in the cached pass, and the frame set passed down is 59 when
     * backLayer is true and 60 otherwise.
     */
    private static  void renderTerrainCells(boolean backLayer) {
        final Graphics g = graphics;
        final int frameSet = backLayer ? 59 : 60;
        int cellIndex = 0;
        int layerY = tileSize * Main.firstRow - parallaxY;
        for (int i = firstRow; i <= lastRow; ++i) {
            int layerX = tileSize * Main.firstCol - parallaxX;
            for (int k = firstCol; k <= lastCol; ++k) {
                final byte cell = visibleCells[cellIndex++];
                if ((backLayer && (cell == 3 || cell == 5 || cell == 7)) || (!backLayer && (cell == 4 || cell == 6 || cell == 8 || cell == 42 || cell == 59))) {
                    drawTerrainCell(g, k, i, cell, layerX, layerY, Main.tileSize, frameSet);
                }
                layerX += Main.tileSize;
            }
            layerY += Main.tileSize;
        }
    }

    /**
     * Fills one cell with its terrain colour (the minimap's, from terrainColor), then draws its
     * border.
     */
    private static void drawTerrainCell(final Graphics graphics, final int col, final int row, final int cell, final int layerX, final int layerY, final int size, final int frameSet) {
        final int tileMask = getTileMask(col, row, cell, false);
        if (cell >= 3 && cell < 8) {
            graphics.setColor(terrainColor(cell));
        } else {
            graphics.setColor(terrainColor(cell));
        }
        graphics.fillRect(layerX, layerY, size, size);
        // If any adjacent pair of mask bits is clear, a frame from set frameSet is drawn, indexed by the
        // raw mask, and nothing else.
        if (!((tileMask & 0x3) != 0x0 && (tileMask & 0x6) != 0x0 && (tileMask & 0x9) != 0x0 && (tileMask & 0xC) != 0x0)) {
            drawFrameAt(graphics, frameSet, layerX, layerY, tileMask);
            return;
        }
        // Each check below draws an 8 px black edge with a 2 px grey line inside it, on the side
        // whose mask bit is the only one clear among four that are not all zero.
        if ((tileMask & 0xE) != 0x0 && (tileMask & 0x1) == 0x0) {
            graphics.setColor(0);
            graphics.fillRect(layerX, layerY, size, 8);
            graphics.setColor(3355443);
            graphics.fillRect(layerX, layerY + 8, size, 2);
            return;
        }
        if ((tileMask & 0xB) != 0x0 && (tileMask & 0x4) == 0x0) {
            graphics.setColor(0);
            graphics.fillRect(layerX, layerY + size - 8, size, 8);
            graphics.setColor(3355443);
            graphics.fillRect(layerX, layerY + size - 8 - 1 - 1, size, 2);
            return;
        }
        if ((tileMask & 0x7) != 0x0 && (tileMask & 0x8) == 0x0) {
            graphics.setColor(0);
            graphics.fillRect(layerX, layerY, 8, size);
            graphics.setColor(3355443);
            graphics.fillRect(layerX + 8, layerY, 2, size);
            return;
        }
        if ((tileMask & 0xD) != 0x0 && (tileMask & 0x2) == 0x0) {
            graphics.setColor(0);
            graphics.fillRect(layerX + size - 8, layerY, 8, size);
            graphics.setColor(3355443);
            graphics.fillRect(layerX + size - 8 - 1 - 1, layerY, 2, size);
            return;
        }
        // Only a fully set mask (15) goes on to the corner test; any other mask draws nothing
        // more.
        if (tileMask != 15) {
            return;
        }
        // Corner index 1 to 4 selects the top-left, top-right, bottom-right or bottom-left 10x10
        // notch; any other index draws nothing.
        final int cornerIndex = getCornerIndex(col, row, cell);
        if (cornerIndex == 1) {
            graphics.setColor(3355443);
            graphics.fillRect(layerX, layerY, 10, 10);
            graphics.setColor(0);
            graphics.fillRect(layerX, layerY, 8, 8);
        } else if (cornerIndex == 2) {
            graphics.setColor(3355443);
            graphics.fillRect(layerX + size - 8 - 1 - 1, layerY, 10, 10);
            graphics.setColor(0);
            graphics.fillRect(layerX + size - 8, layerY, 8, 8);
        } else if (cornerIndex == 3) {
            graphics.setColor(3355443);
            graphics.fillRect(layerX + size - 8 - 1 - 1, layerY + size - 8 - 1 - 1, 10, 10);
            graphics.setColor(0);
            graphics.fillRect(layerX + size - 8, layerY + size - 8, 8, 8);
        } else {
            if (cornerIndex != 4) {
                return;
            }
            graphics.setColor(3355443);
            graphics.fillRect(layerX, layerY + size - 8 - 1 - 1, 10, 10);
            graphics.setColor(0);
            graphics.fillRect(layerX, layerY + size - 8, 8, 8);
        }
    }


	// Draws a diagonal path out of 16-pixel sprite segments, filling the gap behind each segment.
	public static final void drawThickLine(int x1, int reserved, int x2, int y1, int y2, int clipLeft, int clipTop,
			int clipRight, int clipBottom) {
		int dx = abs(x2 - x1);
		int dy = abs(y2 - y1);
		boolean steep = dx <= dy;
		int longer = max(dx, dy);
		int shorter = min(dx, dy);
		// Horizontal, vertical and zero-length lines draw nothing at all, and the clip is left
		// untouched.
		if (shorter != 0 && longer != 0) {
			int left = min(x2, x1);
			int top = min(y1, y2);
			saveClip(graphics);
			addClipRect(graphics, clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
			addClipRect(graphics, left, top, dx + 1, dy + 1);
			int frameBase = 0;
			if (x1 < x2) {
				frameBase += 8;
			}
			if (y2 < y1) {
				frameBase += 16;
			}
			if (!steep) {
				frameBase += 32;
			}
			// Segment frame index is half of 15*shorter/longer; e.g. shorter=10, longer=40 gives
			// 150/40=3, then 3>>1=1.
			int slope = 15 * shorter / longer >> 1;
			// Frame bases add 8 for rightward, 16 for upward and 32 for shallow lines, so each
			// direction owns a block of eight frames.
			int startFrame = frameBase + slope;
			// True when the odd step (slope*2+1) falls short of the exact 16*shorter/longer, so
			// alternate segments take the next frame to make up the drift; e.g. 10/40 gives step 3
			// against 4.
			boolean applyOffset = (slope << 1) + 1 != 16 * shorter / longer;
			boolean rightward = x1 < x2;
			boolean downward = y2 > y1;
			boolean adjustX = true;
			int xStart;
			int yStart;
			int xStep;
			int yStep;
			// Steep lines advance 16 pixels vertically per segment and the odd sideways step
			// horizontally; shallow lines do the reverse.
			if (steep) {
				xStart = x2;
				yStart = y2;
				xStep = (slope << 1) + 1;
				yStep = 16;
			} else {
				xStart = x1;
				yStart = y1;
				xStep = 16;
				yStep = (slope << 1) + 1;
				adjustX = false;
			}

			// Segments are drawn from their top-left corner, so stepping up or left must start one
			// sprite size back.
			if (steep && downward || !steep && !downward) {
				yStart -= 16;
				yStep = -yStep;
			}

			if (steep && rightward || !steep && !rightward) {
				xStart -= 16;
				xStep = -xStep;
			}

			// Number of 16-pixel segments needed to cover the longer side, rounded up; e.g.
			// longer=40 gives 3.
			int steps = (longer - 1) / 16 + 1;

			for (int s = 0; s < steps; s++) {
				int frame = startFrame;
				int curXStep = xStep;
				int curYStep = yStep;

				// The extra frame is taken only if it stays inside the same block of eight, so the
				// direction bits of the frame are never changed.
				if (applyOffset && s % 2 == 1 && frame + 1 >> 3 == frame >> 3) {
					frame++;
					if (adjustX)
						curXStep += signum(xStep) << 1;
					else
						curYStep += signum(yStep) << 1;
				}

				// The rectangle fills the strip between this segment and the end of the path, so
				// the path reads as a solid band.
				int width, height, fillY, fillX;
				if (steep) {
					width = abs(curXStep);
					height = 16 * (steps - s - 1);
					fillY = downward ? yStart - 16 * (steps - s - 1) : yStart + 16;
					fillX = rightward ? xStart + 16 + curXStep : xStart;
				} else {
					width = 16 * (steps - s - 1);
					height = abs(curYStep);
					fillY = downward ? yStart : yStart + 16 + curYStep;
					fillX = rightward ? xStart + 16 : xStart - 16 * (steps - s - 1);
				}

				// The sprite is drawn only if it overlaps the given clip bounds.
				if (xStart + 16 >= clipLeft
						&& xStart <= clipRight
						&& yStart + 16 >= clipTop
						&& yStart <= clipBottom) {
					drawFrameAt(graphics, 136, xStart, yStart, frame);
				}

				if (width > 0 && height > 0 && fillX + width >= clipLeft && fillX <= clipRight
						&& fillY + height >= clipTop && fillY <= clipBottom) {
					graphics.fillRect(fillX, fillY, width, height);
				}

				xStart += curXStep;
				yStart += curYStep;
			}

			// The straight edges along x1..x2 at y1 and y1..y2 at x2 close the shape outside the
			// sprite band.
			drawHLine(graphics, min(x1, x2), y1, max(x1, x2));
			drawVLine(graphics, x2, min(y2, y1), max(y2, y1));
			restoreClip(graphics);
		}
	}

	/**
	 * Bits 0-3 of each nibble pick four points mirrored around the unit; nibble i draws frame
	 * 137+i. Angles and distance are scaled up by 128 and back down to keep precision.
	 */
	public static final void drawDirectionMarks(int mask, int x, int y, int angle, int spread, int distance) {
		int angleA = 90 + angle + spread;
		int angleB = 90 + angle - spread;
		int radius = distance << 7;
		int cosB = cosScale(angleB, radius) >> 7;
		int cosA = cosScale(angleA, radius) >> 7;
		int sinB = sinScale(angleB, radius) >> 7;
		int sinA = sinScale(angleA, radius) >> 7;
		for (int i = 0; i <= 2; i++) {
			int nibble = mask >> 4 * i;
			int frame = 137 + i;
			if ((nibble & 1) != 0) {
				drawFrameAt(graphics, frame, x + sinA, y - cosA, nextRandom(2));
			}
			if ((nibble & 2) != 0) {
				drawFrameAt(graphics, frame, x + sinB, y - cosB, nextRandom(2));
			}
			if ((nibble & 4) != 0) {
				drawFrameAt(graphics, frame, x - sinB, y + cosB, nextRandom(2));
			}
			if ((nibble & 8) != 0) {
				drawFrameAt(graphics, frame, x - sinA, y + cosA, nextRandom(2));
			}
		}
	}

	public static final void drawUnit(VehicleAgent unit, int x, int y, int heading, boolean showMarks) {
		int angle = -(VehicleAgent.normalizeAngle(unit.startHeading) >> 2);
		int spread = unit.rangeMin;
		int range = unit.rangeMax;
		if (showMarks) {
			drawDirectionMarks(3, x, y, angle, spread, range);
			int frontX = x + cosScale(heading, 64);
			int frontY = y - sinScale(heading, 64);
			graphics.setColor(0x99AABB);
			drawDebris(3, frontX, frontY, 32);
		}
		if (showMarks && (unit.boosted || unit.skidding)) {
			int rearX = x - cosScale(heading, 40);
			int rearY = y + sinScale(heading, 40);
			if (unit.boosted) {
				// 3072 sets bits 2 and 3 of nibble 2, so frame 139 is drawn at the two rear
				// points.
				drawDirectionMarks(3072, x, y, angle, spread, range);
				graphics.setColor(0xDD5544);
			} else {
				drawDirectionMarks(4, x, y, angle, spread, range);
				graphics.setColor(0xEEBBCC);
			}
			drawDebris(2, rearX, rearY, 16);
		}
	}

	public static final void drawUnitCell(VehicleAgent unit, int frame, int kind, int variant, int heading,
			boolean showMarks) {
		int cx = fromFixed(unit.worldX());
		int cy = fromFixed(unit.worldY());
		drawFrameAt(graphics, 61 + kind * 5 + variant, cx, cy, frame);
		if (showMarks) {
			drawUnit(unit, cx, cy, heading, true);
		}
	}

	public static final void drawEnemyAura(Enemy ship, int image, int frame, int color, int radius, int arcSpan) {
		int cx = fromFixed(ship.worldX());
		int cy = fromFixed(ship.worldY());
		// One full turn of the aura every 1300 ticks; e.g. tick 650 gives 180 degrees.
		int spinAngle = clock.now % 1300 * 360 / 1300;
		graphics.setColor(color);
		int diameter = 32 + radius;
		for (int i = 0; i < 3; i++) {
			// Three arcs 120 degrees apart, each centred in its own 120-degree slot.
			graphics.fillArc(cx - (diameter >> 1), cy - (diameter >> 1), diameter, diameter,
					(spinAngle + i * 120 + (120 - arcSpan >> 1)) % 360, arcSpan);
		}
		graphics.setColor(0x333333);
		graphics.fillArc(cx - 16, cy - 16, 32, 32, 0, 360);
		drawFrameAt(graphics, image, cx, cy, frame);
	}

	public static final void drawEnemyIcon(Enemy ship, int image, int frame) {
		int cx = fromFixed(ship.worldX());
		int cy = fromFixed(ship.worldY());
		drawFrameAt(graphics, image, cx, cy, frame);
	}

	public static final void drawUnitHalo(VehicleAgent unit) {
		if (unit.waitStart == 0)
			return;
		// Time since the hit is clamped to 0..1000 so the halo grows to at most 31 pixels and gets
		// at most six blobs.
		int elapsed = min(1000, max(0, Enemy.currentTick() - unit.waitStart));
		int size = elapsed * 2 >> 6;
		int x = fromFixed(high(unit.position));
		int y = fromFixed(low(unit.position));
		for (int i = 0; i < 3 + elapsed / 300; i++) {
			graphics.setColor(0x004477);
			graphics.fillArc(x - 16 - (size >> 1) + nextRandom(32), y - 16 - (size >> 1) + nextRandom(32), size, size,
					0, 360);
		}
	}

	public static final void drawTile(Graphics g, int col, int row, int dx, int dy) {
		// Low six bits hold the tile type and bit 6 picks the variant image, added to the image
		// index.
		int cell = getCellType(col, row);
		int type = cell & 63;
		int variant = (cell & 64) >> 6;
		int frame = 0;
		int baseImage = -1;
		switch (type) {
			case 1:
			case 55:
			case 56:
			case 57:
			case 58:
				baseImage = 18;
				break;
			case 2:
			case 51:
			case 52:
			case 53:
			case 54:
				drawTileVariant(g, col, row, dx, dy, 2, 16 + variant, false);
				return;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				g.setColor(0);
				g.fillRect(dx, dy, 32, 32);
				return;
			case 9:
				baseImage = 22;
				break;
			case 10:
				baseImage = 24;
				frame = getCellFlags(col - 1, row) == 1 ? 1 : 0;
				break;
			case 11:
				drawTileVariant(g, col, row, dx, dy, type, 20 + variant, false);
				return;
			case 12:
				baseImage = 26;
				break;
			case 13: {
				baseImage = 28;
				int leftType = getCellFlags(col - 1, row);
				int rightType = getCellFlags(col + 1, row);
				boolean leftJoins = leftType == 1 || leftType == 13 || leftType == 21 || leftType == 20;
				boolean rightJoins = rightType == 1 || rightType == 13 || rightType == 21 || rightType == 20;
				frame = leftJoins && rightJoins ? 1 : 0;
				break;
			}
			case 14:
				baseImage = 30;
				break;
			case 15:
				baseImage = 30;
				frame = 1;
				break;
			case 16:
				baseImage = 32;
				break;
			case 17:
				baseImage = 32;
				frame = 1;
				break;
			case 18:
				baseImage = 34;
				break;
			case 19:
				baseImage = 34;
				frame = 1;
				break;
			case 20:
				baseImage = 36;
				break;
			case 21:
				baseImage = 36;
				frame = 1;
				break;
			case 22: {
				byte tileFlag = getTileFlag(col, row);
				// Any value with bits above 0x7f set is treated as -1, so only a tileFlag of exactly
				// 2 selects image 38.
				if ((tileFlag & ~0x7f) != 0) {
					tileFlag = -1;
				}
				int image = tileFlag == 2 ? 38 : 16;
				drawTileVariant(g, col, row, dx, dy, type, image + variant, false);
				return;
			}
			case 23:
			case 24:
			case 25: {
				int image = 40 + (type - 23) * 2 + variant;
				drawTileVariant(g, col, row, dx, dy, type, image, true);
				return;
			}
			case 26:
				baseImage = 46;
				break;
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				baseImage = 48;
				frame = type - 27;
				break;
			case 35:
			case 36:
				baseImage = 50;
				frame = type - 35;
				break;
			case 37:
			case 38:
				baseImage = 52;
				frame = type - 37;
				break;
			case 39:
			case 40:
				baseImage = 54;
				frame = type - 39;
				break;
			case 41:
				baseImage = 56;
				break;
			case 42:
				baseImage = 28;
				break;
			case 43:
			case 44:
			case 45:
			case 46:
				drawTileVariant(g, col, row, dx, dy, 2, 16 + variant, false);
				return;
			case 47:
			case 48:
			case 49:
			case 50:
				drawFrameAt(g, 18 + variant, dx, dy, 0);
				return;
			case 59:
				baseImage = 26;
				break;
			default:
				break;
		}
		if (baseImage != -1) {
			drawFrameAt(g, baseImage + variant, dx, dy, frame);
		}
	}

	// Picks the frame of a connecting tile from its neighbours; 15 means all four sides connect.
	private static final void drawTileVariant(Graphics g, int col, int row, int dx, int dy, int type, int image,
			boolean strict) {
		// Bits are 1 up, 2 right, 4 down, 8 left; when all four connect, 1-4 is added for the
		// first missing diagonal, clockwise from the top-left.
		int mask = getTileMask(col, row, type, strict);
		if (mask == 0x0f) {
			mask += getCornerIndex(col, row, type);
		}
		drawFrameAt(g, image, dx, dy, mask);
	}

	private static final int getTileMask(int col, int row, int type, boolean strict) {
		return getCardinalMask(col, row, type, strict);
	}

	private static final int getCardinalMask(int col, int row, int type, boolean strict) {
		int mask = 0;

		if (isMatchingTile(col, row - 1, type, strict)) {
			mask += 1;
		}

		if (isMatchingTile(col + 1, row, type, strict)) {
			mask += 2;
		}

		if (isMatchingTile(col - 1, row, type, strict)) {
			mask += 8;
		}

		if (isMatchingTile(col, row + 1, type, strict)) {
			mask += 4;
		}

		return mask;
	}

	private static final int getCornerIndex(int col, int row, int type) {
		return getDiagonalIndex(col, row, type);
	}

	private static final int getDiagonalIndex(int col, int row, int type) {
		if (!isMatchingTile(col - 1, row - 1, type, false)) {
			return 1;
		}
		if (!isMatchingTile(col + 1, row - 1, type, false)) {
			return 2;
		}
		if (!isMatchingTile(col + 1, row + 1, type, false)) {
			return 3;
		}
		if (!isMatchingTile(col - 1, row + 1, type, false)) {
			return 4;
		}
		return 0;
	}

	private static final boolean isMatchingTile(int col, int row, int type, boolean strict) {
		int neighbourType = getCellFlags(col, row);
		// With strict set, the same type does not count as a match on its own; it must be listed
		// in the table below.
		if (!strict && type == neighbourType) {
			return true;
		}
		// Cells with value 0 always count as connected.
		if (neighbourType == 0) {
			return true;
		}
		switch (type) {
			case 2:
			case 22:
			case 43:
			case 44:
			case 45:
			case 46:
			case 51:
			case 52:
			case 53:
			case 54:
				if ((neighbourType >= 2 && neighbourType <= 8) || (neighbourType >= 22 && neighbourType <= 25) || (neighbourType >= 42 && neighbourType <= 46)
						|| (neighbourType >= 51 && neighbourType <= 54) || neighbourType == 39 || neighbourType == 40 || neighbourType == 35 || neighbourType == 36
						|| neighbourType == 11 || neighbourType == 10 || neighbourType == 59) {
					return true;
				}
				break;
			case 11:
				if (neighbourType == 1 || (neighbourType >= 47 && neighbourType <= 58) || (neighbourType >= 3 && neighbourType <= 9) || neighbourType == 35 || neighbourType == 36) {
					return true;
				}
				break;
			case 23:
			case 24:
			case 25:
				if ((neighbourType >= 3 && neighbourType <= 8) || neighbourType == 42 || neighbourType == 59) {
					return true;
				}
				break;
			case 42:
				if (neighbourType == 59) {
					return true;
				}
				break;
			case 59:
				if (neighbourType == 4 || neighbourType == 42) {
					return true;
				}
				break;
			default:
				break;
		}

		return false;
	}

	private static final void drawSelectedLabel() {
		if (!isReadyToPlay() || nearAgent < 0) return;

		int x = fromFixed(agents[nearAgent].worldX());
		int y = fromFixed(agents[nearAgent].worldY());
		drawString(1, agentLabels[nearAgent], x, y + labelOffsets[nearAgent], Graphics.HCENTER | Graphics.BOTTOM);
	}

	private static int wrapRows(int visibleRows, int rowOffset, int totalRows) {
		// Rows beyond the first 32-row block are counted in whole blocks, rounded up; e.g. offset
		// 10 and 50 rows leaves 28, which adds one more.
		int remaining = totalRows - (32 - rowOffset % 32);
		int extra = remaining / 32;
		if (remaining % 32 != 0) {
			extra++;
		}
		return visibleRows + extra;
	}

	private static void drawUnitsAndOverlays() {
		if (agentsPlaced) {
			for (int i = 0; i < 9; i++) {
				VehicleAgent agent = agents[i];
				int color = 0;
				if (i <= 4) color = 0xFF0000;
				else if (i <= 7) color = 0x0000FF;
				else if (i == 8) color = 0x00FF00;

				// Boards 0-4 are shown only while their event flag is zero; boards 5-8 are always
				// shown.
				if (i >= 5 || moods[i] == 0) {
					drawEnemyMarker(agent, color, false);
				}
			}
		}

		if (raceType != -1) {
			for (int j = 1; j < racerCount; j++) {
				drawEnemyMarker(raceCars[j], 0xFF0000, false);
			}
			if (player.checkpointsLeft != 0) {
				// Points at the fleet entry counted back from levelCount by the level-up timer.
				drawEnemyMarker(checkpointNodes[checkpointCount - player.checkpointsLeft], 0x00FF00, true);
			}
		}
		drawSelectedLabel();
	}

	// Marks an off-screen target at the view edge; nearer targets get bigger marks.
	private static void drawEnemyMarker(Enemy ship, int color, boolean blink) {
		int sx = fromFixed(high(ship.position));
		int sy = fromFixed(low(ship.position));
		int px = fromFixed(high(player.position));
		int py = fromFixed(low(player.position));
		int dx = sx - px;
		int dy = sy - py;
		int distSq = dx * dx + dy * dy;
		// Squared distance thresholds are 800 and 480 pixels.
		int iconSize = distSq >= 640000 ? 4 : (distSq >= 230400 ? 8 : 12);
		int margin = 6 - iconSize >> 1;
		int dstX = sx;
		int dstY = sy;
		int edges = 0;

		if (sx < viewX + margin) {
			edges = 8;
			dstX = viewX + margin;
		}
		if (sx > viewX + 236 - 0 - iconSize - margin) {
			edges |= 2;
			dstX = viewX + 236 - 0 - 6 + margin;
		}
		if (sy < viewY + margin) {
			edges |= 1;
			dstY = viewY + margin;
		}
		if (sy > viewY + 271 - 0 - iconSize - margin) {
			edges |= 4;
			dstY = viewY + 271 - 0 - 6 + margin;
		}

		// Blinking applies only to near targets, switching every 128 timer units.
		if (edges != 0 && (!blink || distSq >= 230400 || (distSq < 230400 && (getTimer() >> 7) % 2 == 0))) {
			graphics.setColor(color);
			graphics.fillRect(dstX, dstY, iconSize, iconSize);
		}
	}

	public static final void drawJitterLine(int color, long from, long to) {
		// Positions wrap onto a 288 by 320 back buffer.
		int x1 = fromFixed(high(from)) % 288;
		int y1 = fromFixed(low(from)) % 320;
		int x2 = fromFixed(high(to)) % 288;
		int y2 = fromFixed(low(to)) % 320;

		// The line is drawn only when both ends are in the same 32-pixel cell; otherwise only a
		// jittered spark at the start is drawn.
		if (abs(x1 - x2) <= 32 && abs(y1 - y2) <= 32) {
			if (x1 / 32 != x2 / 32 || y1 / 32 != y2 / 32) {
				to = 0L;
			}
		} else {
			to = 0L;
		}

		Graphics g = getBackGraphics();
		if (g == null) return;

		g.setColor(color);
		for (int i = 0; i < 3; i++) {
			int ox1 = nextRandom(3);
			int oy1 = nextRandom(3);

			if (to != 0L) {
				drawLineSegment(g, x1 + ox1, y1 + oy1, x2, y2);
				drawLineSegment(g, x1 + ox1 + 1, y1 + oy1 + 1, x2 + 1, y2 + 1);
			} else {
				int ox2 = nextRandom(3);
				int oy2 = nextRandom(3);
				drawLineSegment(g, x1 + ox1, y1 + oy1, x1 + ox2, y1 + oy2);
				drawLineSegment(g, x1 + ox1 + 1, y1 + oy1 + 1, x1 + ox2 + 1, y1 + oy2 + 1);
			}
		}
	}

	public static final void drawListWindow(boolean full) {
		drawSprite(1013628010557L);

		int selected = getValue();
		int total = getSecondaryValue();

		// Keep the selected entry inside the three visible rows.
		if (selected < loadRequest) {
			loadRequest = selected;
		}
		if (selected >= loadRequest + 3) {
			loadRequest = selected - 3 + 1;
		}
		// Clamps the top so a short list never scrolls past its end; zero when there are under
		// three items.
		if (loadRequest + 3 > total) {
			loadRequest = max(0, total - 3);
		}

		int limit = min(3, getSecondaryValue());
		for (int i = 0; i < limit; i++) {
			drawListItem(loadRequest + i, i, full);
		}

		if (loadRequest > 0) drawWipeDown();
		if (loadRequest < getSecondaryValue() - 3) drawWipeUp();

		popTransform();
	}

	private static final void drawScrollingBackdrop() {
		int orangeColor = 0xE34500;
		int yellowColor = 0xFFBA02;

		// Cycles through 0..-479 every 4800 timer units; the branches below turn it into a shift
		// that rises and falls for a back-and-forth colour blend.
		int timeScroll = -(getTimer() / 10) % 480;

		int frameShift;
		if (timeScroll < -476) {
			frameShift = 4 - (480 + timeScroll);
		} else if (timeScroll < -236) {
			frameShift = 476 + timeScroll;
		} else {
			frameShift = 4 - timeScroll;
		}
		drawTintedSprite(1022202806277L, blendColor(240, frameShift, orangeColor, yellowColor));

		drawSprite(2534296993136653L);
		int lineShift;
		if (timeScroll < -467) {
			lineShift = 13 - (480 + timeScroll);
		} else if (timeScroll < -227) {
			lineShift = 467 + timeScroll;
		} else {
			lineShift = 13 - timeScroll;
		}
		graphics.setColor(blendColor(240, lineShift, orangeColor, yellowColor));
		for (int i = 0; i < 5; i++) {
			drawLineSegment(graphics, 0, i, screenWidth, screenHeight - (5 - i));
		}
		popTransform();

		drawSprite(4786131180650501L);
		int stripeX = timeScroll;
		// Brings the first stripe back into view after half a cycle so the two stripes tile
		// seamlessly.
		if (timeScroll < -240)
			stripeX += 480;
		for (int j = 0; j < 5; j++) {
			drawGradientLine(stripeX, j, stripeX + 240, j, orangeColor, yellowColor);
			drawGradientLine(timeScroll + 240, j, timeScroll + 480, j, yellowColor, orangeColor);
		}

		popTransform();
	}

	private static final void drawListItem(int index, int row, boolean selOnly) {
		drawSpriteAt(1017922977810L, 0, row * 18);

		boolean selected = index == getValue();

		if (!selOnly || selected) {
			int slotValue = getSlotValue(index);
			// Only the top four flag bits decide whether a status badge is drawn; the full flags
			// are passed on.
			int mask = slotValue & (1 << 31 | 1 << 30 | 1 << 29 | 1 << 28);

			if (selected)
				drawScrollingBackdrop();

			if (mask != 0)
				drawGearBar(slotValue);

			drawSprite(7600859469971470L);
			drawString(0, getTextFor(index), 36);
			popTransform();
		}

		// Matches the transform pushed by drawSpriteAt at the start; inner draws pop their own
		// before this.
		popTransform();
	}

  
  public static final void drawBarsV(boolean apexAtTop)
  {
    Graphics g = graphics;
    for (int i = 0; i < screenHeight; i++)
    {
      int barLeft = screenWidth / 2 - i;
      int barWidth = 1 + i * 2;
      g.setColor(0);
      g.fillRect(barLeft, apexAtTop ? i : screenHeight - i, barWidth, 1);
      if ((i != screenHeight - 1) && 1 + (i - 2) * 2 > 0)
      {
        int innerLeft = screenWidth / 2 - (i - 2);
        int innerWidth = 1 + (i - 2) * 2;
        g.setColor(11658501);
        g.fillRect(innerLeft, apexAtTop ? i : screenHeight - i, innerWidth, 1);
      }
    }
  }
  
  public static final void drawBarsH(boolean apexAtLeft)
  {
    Graphics g;
    (g = graphics).setColor(11658501);
    for (int i = 0; i < screenWidth; i++) {
      g.fillRect(apexAtLeft ? i : screenWidth - i - 1, screenHeight / 2 - i, 1, 1 + i * 2);
    }
  }
  
  public static final void drawWipeIn()
  {
    drawSprite(1970891773116431L);
    drawBarsH(true);
    popTransform();
    drawSprite(63613911672750095L);
    drawBarsH(false);
    popTransform();
  }
  
  private static final void drawWipeDown()
  {
    drawSprite(62207017825927176L);
    drawBarsV(true);
    popTransform();
  }
  
  private static final void drawWipeUp()
  {
    drawSprite(62207176739717128L);
    drawBarsV(false);
    popTransform();
  }
  
  // The top nibble holds the mode or segment count, the next nibble the number
  // of lit segments and the low 24 bits the colour.
  static final void drawGearBar(int barValue)
  {
    int j;
    int modeBits;
    int segmentCount = (j = modeBits = barValue & 0xF0000000) >> 28;
    int litCount = (barValue & 0xF000000) >> 24;
    int color = barValue & 0xFFFFFF;
    if (modeBits == 536870912)
    {
      segmentCount = 1;
      color = 2576797;
    }
    Graphics g = graphics;
    drawSprite(47007373380091911L);
    g.setColor(1249810);
    if (j == Integer.MIN_VALUE)
    {
      g.fillRect(0, 0, 37, screenHeight);
      g.setColor(color);
      g.fillRect(1, 0, 35, screenHeight);
    }
    else
    {
      g.fillRect(0, 0, 1 + segmentCount * 9, screenHeight);
      for (j = 0; j < segmentCount; j++)
      {
        if ((j >= litCount) && (modeBits != 536870912)) {
          color = 2576797;
        }
        g.setColor(color);
        g.fillRect(1 + 9 * j, 0, 8, screenHeight);
      }
    }
    popTransform();
    if ((modeBits == 536870912) && (litCount != 0))
    {
      drawSprite(47288831175098379L);
      drawFrame(graphics, 9, 0, screenHeight);
      popTransform();
    }
  }
  
  public static void initRender()
  {
    if (!renderInitialized) {
      try
      {
        loadedCarSlot = (loadedBodyPaint = loadedSpoiler = loadedWheels = -1);
        renderer = new Graphics3D();
        light = new Light(new Vector3D(-146, 293, 439), 3730, 1626);
        affine = new AffineTrans();
        viewTrans = new AffineTrans();
        new AffineTrans();
        cameraTrans = new AffineTrans();
        new AffineTrans();
        affine.setIdentity();
        viewTrans.setIdentity();
        cameraPosition = new Vector3D(1300, 900, 0);
        cameraTarget = new Vector3D(-1300, -800, 0);
        cameraUp = new Vector3D(0, 4096, 0);
        viewTrans.lookAt(cameraPosition, cameraTarget, cameraUp);
        affine.mul(viewTrans);
        figureLayout = new FigureLayout();
        figureLayout.setPerspective(1, 14096, 512);
        figureLayout.setCenter(120, 105);
        figureLayout.setAffineTrans(affine);
        effect = new Effect3D(light, 0, false, null);
        cameraTrans.setIdentity();
        cameraTrans.rotationY(682);
        affine.mul(cameraTrans);
        renderInitialized = true;
        return;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public static void releaseRender()
  {
    if (renderInitialized)
    {
      if (playerFigure != null) {
        playerFigure.dispose();
      }
      playerFigure = null;
      if (wheelsFigure != null) {
        wheelsFigure.dispose();
      }
      wheelsFigure = null;
      for (int i = 0; shadowFigures != null && i < 9; i++) {
        if (shadowFigures[i] != null) {
          shadowFigures[i].dispose();
        }
      }
      shadowFigures = null;
      if (spoilerFigure != null) {
        spoilerFigure.dispose();
      }
      spoilerFigure = null;
      if (bodyTexture != null) {
        bodyTexture.dispose();
      }
      bodyTexture = null;
      renderer.dispose();
      renderer = null;
      figureLayout = null;
      effect = null;
      light = null;
      cameraPosition = null;
      cameraTarget = null;
      cameraUp = null;
      affine = null;
      viewTrans = null;
      cameraTrans = null;
      wheelsImage = null;
      if (wheelsTexture != null) {
        wheelsTexture.dispose();
      }
      wheelsTexture = null;
      renderInitialized = false;
    }
  }
  
  public static final int getCarOffset()
  {
    byte bodyPaint = getSlotField(7);
    if (stakeCarModel == 0) {
      return 99 + bodyPaint;
    }
    if (stakeCarModel == 1) {
      return 104 + bodyPaint;
    }
    if (stakeCarModel == 2) {
      return 109 + bodyPaint;
    }
    if (stakeCarModel == 3) {
      return 114 + bodyPaint;
    }
    return 0;
  }
  
  public static void steerCar()
  {
    if (lastSteerTime != 0)
    {
      int direction = getPressedDirection();
      int steered = 0;
      if (((direction & 0x2) != 0) || (isKeyHeld(54)))
      {
        spinSpeed += (spinSpeed < 133333 ? 16384 : 8192);
        steered = 1;
      }
      if (((direction & 0x8) != 0) || (isKeyHeld(52)))
      {
        spinSpeed -= (spinSpeed > -133333 ? 16384 : 8192);
        steered = 1;
      }
      if (steered == 0) {
        spinSpeed += signum(spinSpeed) * -12288;
      }
      if (spinSpeed < -400000) {
        spinSpeed = -400000;
      } else if (spinSpeed > 400000) {
        spinSpeed = 400000;
      }
      int angle = (getTimer() - lastSteerTime) * spinSpeed / 1000 / 1000;
      cameraTrans.setIdentity();
      cameraTrans.rotationY(angle);
      affine.mul(cameraTrans);
    }
    lastSteerTime = getTimer();
  }
  
  public static void renderCar()
  {
    if (!renderInitialized) {
      return;
    }
    drawSprite(115979845840L);
    try
    {
      renderer.bind(graphics);
      for (int i = 0; i < 9; i++) {
        renderer.renderFigure(shadowFigures[i], 0, 27, figureLayout, effect);
      }
      renderer.renderFigure(wheelsFigure, 0, 27, figureLayout, effect);
      renderer.renderFigure(playerFigure, 0, 27, figureLayout, effect);
      renderer.renderFigure(spoilerFigure, 0, 27, figureLayout, effect);
      renderer.flush();
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
    finally
    {
      popTransform();
      renderer.release(graphics);
    }
  }
  
  public static void loadCar()
  {
    try
    {
      loadCarFigures();
      loadBodyTexture(getSlotField(7));
      loadSpoiler(getSlotField(3));
      loadWheels(getSlotField(4));
      lastSteerTime = (spinSpeed = 0);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  private static void loadCarFigures()
    throws IOException
  {
    if (currentSlot != loadedCarSlot)
    {
      loadedBodyPaint = (loadedSpoiler = loadedWheels = -1);
      if (playerFigure != null) {
        playerFigure.dispose();
      }
      loadResource(buildFigureName(currentSlot, -1, -1, false, false));
      byte[] figureData = new byte[carFigureSizes[currentSlot]];
      System.arraycopy(resourceData, 0, figureData, 0, carFigureSizes[currentSlot]);
      playerFigure = new Figure(figureData);
      if (shadowFigures == null) {
        shadowFigures = new Figure[9];
      }
      for (int i = 0; i < 9; i++)
      {
        if (shadowFigures[i] != null) {
          shadowFigures[i].dispose();
        }
        shadowFigures[i] = new Figure(new StringBuffer().append(buildFigureName(currentSlot, -1, -1, true, false)).append(i + 1).toString());
      }
      loadedCarSlot = currentSlot;
    }
  }
  
  private static String buildFigureName(int carIndex, int wheelsIndex, int spoilerIndex, boolean shadow, boolean rims)
  {
    setBuilderText("");
    textBuffer.append(carIndex);
    if (wheelsIndex != -1)
    {
      textBuffer.append("-wheels-");
      textBuffer.append(wheelsIndex);
    }
    else if (spoilerIndex != -1)
    {
      textBuffer.append("-spoilers-");
      textBuffer.append(spoilerIndex);
    }
    else if (shadow)
    {
      textBuffer.append("-shadow");
    }
    else if (rims)
    {
      textBuffer.append("-rims");
    }
    return textBuffer.toString();
  }
  
  private static void loadBodyTexture(int bodyPaint)
    throws IOException
  {
    if (bodyPaint != loadedBodyPaint)
    {
      if (bodyTexture != null) {
        bodyTexture.dispose();
      }
      Image bodyImage = getFrameImage(99 + loadedCarSlot * 5 + bodyPaint, 0);
      bodyTexture = new Texture(encodeBmp(bodyImage), true);
      if (playerFigure != null) {
        playerFigure.setTexture(bodyTexture);
      }
      if (spoilerFigure != null) {
        spoilerFigure.setTexture(bodyTexture);
      }
      loadedBodyPaint = bodyPaint;
    }
  }
  
  private static void loadSpoiler(int spoilerIndex)
    throws IOException
  {
    if (spoilerIndex != loadedSpoiler)
    {
      if (spoilerFigure != null) {
        spoilerFigure.dispose();
      }
      spoilerFigure = new Figure(buildFigureName(loadedCarSlot, -1, spoilerIndex, false, false));
      spoilerFigure.setTexture(bodyTexture);
      loadedSpoiler = spoilerIndex;
    }
  }
  
  private static void loadWheels(int wheelsIndex)
    throws IOException
  {
    if (wheelsIndex != loadedWheels)
    {
      if (wheelsFigure != null) {
        wheelsFigure.dispose();
      }
      wheelsFigure = new Figure(buildFigureName(loadedCarSlot, wheelsIndex, -1, false, false));
      if (wheelsImage == null) {
        wheelsImage = getFrameImage(119, 0);
        wheelsTexture = new Texture(encodeBmp(wheelsImage), true);
      }
      wheelsFigure.setTexture(wheelsTexture);
      loadedWheels = wheelsIndex;
    }
  }
  
  private static final int indexOfColor(int[] colors, int colorCount, int color)
  {
    for (int i = 0; i < colorCount; i++) {
      if (colors[i] == color) {
        return i;
      }
    }
    return -1;
  }
  
  // Builds an 8-bit palettized BMP from the image, as needed by Texture.
  public static final byte[] encodeBmp(Image image)
  {
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    int[] pixels = new int[imageWidth * imageHeight];
    image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    int[] colors = new int['Ā'];
    int colorCount = 0;
    for (int pixelIndex = 0; pixelIndex < imageWidth * imageHeight; pixelIndex++)
    {
      int paletteIndex;
      if ((paletteIndex = indexOfColor(colors, colorCount, pixels[pixelIndex])) == -1) {
        colors[(colorCount++)] = pixels[pixelIndex];
      }
    }
    // rows are padded to a multiple of four bytes
    int paddedWidth = imageWidth;
    if (imageWidth % 4 != 0) {
      paddedWidth += (4 - imageWidth % 4);
    }
    byte[] bmp = new byte[54 + colorCount * 4 + paddedWidth * imageHeight];
    int offset = 0;
    bmp[(offset++)] = 66;
    bmp[(offset++)] = 77;
    offset = writeInt(bmp, offset, 2 + 52 + colorCount * 4 + paddedWidth * imageHeight);
    offset = writeInt(bmp, offset, 0);
    offset = writeInt(bmp, offset, 54 + colorCount * 4);
    offset = writeInt(bmp, offset, 40);
    offset = writeInt(bmp, offset, imageWidth);
    offset = writeInt(bmp, offset, imageHeight);
    offset = writeShort(bmp, offset, 1);
    offset = writeShort(bmp, offset, 8);
    offset = writeInt(bmp, offset, 0);
    offset = writeInt(bmp, offset, paddedWidth * imageHeight);
    offset = writeInt(bmp, offset, 0);
    offset = writeInt(bmp, offset, 0);
    offset = writeInt(bmp, offset, colorCount);
    offset = writeInt(bmp, offset, colorCount);
    for (int entry = 0; entry < colorCount; entry++)
    {
      bmp[(offset++)] = ((byte)(colors[entry] & 0xFF));
      bmp[(offset++)] = ((byte)(colors[entry] >> 8 & 0xFF));
      bmp[(offset++)] = ((byte)(colors[entry] >> 16 & 0xFF));
      bmp[(offset++)] = 0;
    }
    for (int row = imageHeight - 1; row >= 0; row--)
    {
      for (int column = 0; column < imageWidth; column++)
      {
        int paletteIndex = indexOfColor(colors, colorCount, pixels[(column + row * imageWidth)]);
        bmp[(offset++)] = ((byte)paletteIndex);
      }
      for (int column = imageWidth; column < paddedWidth; column++) {
        bmp[(offset++)] = 0;
      }
    }
    return bmp;
  }
  
  public static String getRankTextA()
  {
    return buildRankTable();
  }
  
  public static String getRankTextB()
  {
    return buildRankTable();
  }
  
  public static String getRankTextC()
  {
    return buildRankTable();
  }
  
  private static final String buildRankTable()
  {
    int playerRow;
    for (playerRow = 0; playerRow < 5;) {
      if (targets[playerRow] < getPoints()) {
        playerRow++;
      } else {
        break;
      }
    }
    for (int j = 0; j < 6; j++)
    {
      setBuilderText(getText(146));
      int entryIndex = j;
      if (playerRow == entryIndex)
      {
        replacePlaceholder(textBuffer, 0, getText(218));
        replacePlaceholder(textBuffer, 1, String.valueOf(getPoints()));
      }
      else
      {
        if (playerRow < entryIndex) {
          entryIndex--;
        }
        replacePlaceholder(textBuffer, 0, getText(199 + entryIndex));
        replacePlaceholder(textBuffer, 1, String.valueOf(targets[entryIndex]));
      }
      rankRows[j] = textBuffer.toString();
    }
    setBuilderText(getText(145));
    for (int j = 0; j < 6; j++) {
      replacePlaceholder(textBuffer, j, rankRows[(5 - j)]);
    }
    return textBuffer.toString();
  }
  
  public static final void drawTitleBackdrop()
  {
    drawSprite(15728707L);
    fillGradient(true, 0, 3158064);
    popTransform();
    drawBackdropDetail();
  }
  
  public static final void drawTitleBackdropAlt()
  {
    drawSprite(287778537619L);
    fillGradient(true, 3158064, 5395026);
    popTransform();
    drawSprite(919138730005L);
    fillGradient(true, 5395026, 5131854);
    popTransform();
  }
  
  public static final void drawPanelTop()
  {
    drawSprite(287778537640L);
    fillScreen(0);
    popTransform();
  }
  
  public static final void drawPanelBottom()
  {
    drawSprite(1009333043263L);
    fillScreen(0);
    popTransform();
  }
  
  public static final void drawSlideIn(boolean withCorner)
  {
    drawSprite(1009333043263L);
    fillGradient(true, 5131854, 0);
    popTransform();
    if (withCorner)
    {
      drawSprite(1009333043263L);
      graphics.setColor(0);
      for (int i = 0; i < 12; i++) {
        drawLineSegment(graphics, 0, i, 17 - i, i);
      }
      popTransform();
    }
  }
  
  public static final void drawSwapBackdrop()
  {
    drawSprite(919138730005L);
    fillGradient(true, 5131854, 5395026);
    popTransform();
    drawSprite(1009333043263L);
    fillGradient(true, 5131854, 0);
    popTransform();
  }
  
  public static final void drawPendingMessage()
  {
    if (pendingMessage != null)
    {
      drawSprite(1407503747580024L);
      drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, pendingMessage, 0, 1, 17);
      popTransform();
    }
  }
  
  public static final void drawTopAndBottomBars()
  {
    drawSprite(287778537524L);
    fillGradient(true, 3158064, 5395026);
    popTransform();
    drawSprite(287778537524L);
    drawBarProfile(backBarProfile, 3355443, getTimer() / 13);
    drawBarProfile(frontBarProfile, 0, getTimer() / 5);
    popTransform();
  }
  
  // Draws ten scrolling bars whose widths and heights come in pairs from the profile.
  private static final void drawBarProfile(byte[] profile, int color, int scroll)
  {
    Graphics g;
    (g = graphics).setColor(color);
    int barX = screenWidth * (256 - scroll % 255) >> 8;
    for (int j = 0; j < profile.length / 2; j++)
    {
      int barWidth = screenWidth * profile[(j * 2)] >> 8;
      int barHeight = screenWidth * profile[(j * 2 + 1)] >> 8;
      int barTop = screenHeight - barHeight;
      if (barX < screenWidth) {
        g.fillRect(barX, barTop, barWidth, barHeight);
      }
      if (barX + barWidth > screenWidth) {
        g.fillRect(barX - screenWidth, barTop, barWidth, barHeight);
      }
      barX += barWidth;
    }
  }
  
  public static final void drawFrameTop()
  {
    drawSprite(17195598055L);
    drawFrame(graphics, 15, screenWidth / 2, 0);
    popTransform();
  }
  
  public static final void drawFrameBottom()
  {
    drawSprite(42965401825L);
    drawFrame(graphics, 13, screenWidth / 2, screenHeight);
    popTransform();
  }
  
  public static final void showCar()
  {
    renderCar();
  }
  
  public static final void drawCaption(String caption)
  {
    drawSprite(1407387783528466L);
    drawString(3, caption, 36);
    popTransform();
  }
  
  public static final void drawStatus(boolean repaintAll)
  {
    if ((raceLaps > 1) && ((repaintAll) || (player.lapsLeft != lastDrawnLapsLeft)))
    {
      drawSprite(1688871339950095L);
      if (!repaintAll) {
        fillScreen(0);
      }
      charBuffer[0] = ((char)(raceLaps - player.lapsLeft + 48));
      if (charBuffer[1] == 0) {
        charBuffer[1] = getText(216).charAt(0);
      }
      charBuffer[2] = ((char)(raceLaps + 48));
      drawText(0, graphics, charBuffer, 0, 3, 0, screenHeight, 36);
      lastDrawnLapsLeft = player.lapsLeft;
      popTransform();
    }
    if ((repaintAll) || (player.boostCount != lastDrawnBoostCount))
    {
      drawSprite(25614265834143753L);
      if (!repaintAll) {
        fillScreen(0);
      }
      for (int i = 0; i < player.maxBoosts; i++)
      {
        int boostFrame = 7;
        if (i >= player.maxBoosts - player.boostCount) {
          boostFrame = 8;
        }
        drawFrame(graphics, boostFrame, i * 13 + (i - 1), 0);
      }
      lastDrawnBoostCount = player.boostCount;
      popTransform();
    }
    if ((racerCount > 1) && ((repaintAll) || (racePosition != lastDrawnPosition)))
    {
      drawSprite(45036017753325583L);
      if (!repaintAll) {
        fillScreen(0);
      }
      drawString(0, new StringBuffer().append(getText(219 + racePosition - 1)).append("").toString(), 40);
      lastDrawnPosition = racePosition;
      popTransform();
    }
  }
  
  public static final void drawRaceResult(boolean paramBoolean1, boolean repaintAll)
  {
    if ((!paramBoolean1) || (!isNewGame))
    {
      if ((repaintAll) || (getPoints() != lastDrawnPoints))
      {
        drawSprite(2251821294944271L);
        if (!repaintAll) {
          fillScreen(0);
        }
        drawString(0, getPointsText(), 36);
        lastDrawnPoints = getPoints();
        popTransform();
      }
      if ((repaintAll) || (getMoney() != lastDrawnMoney))
      {
        drawSprite(37717668360421391L);
        if (!repaintAll) {
          fillScreen(0);
        }
        drawString(0, getMoneyText(), 40);
        lastDrawnMoney = getMoney();
        popTransform();
      }
    }
    else if (repaintAll)
    {
      drawString(0, getText(214), 33);
    }
  }
  
  public static final void drawHud(boolean paramBoolean)
  {
    boolean repaintAll = isPaintable();
    drawSprite(15728667L);
    if (repaintAll) {
      fillScreen(0);
    }
    drawSprite(1407387783528466L);
    if (raceType != -1) {
      drawStatus(repaintAll);
    } else if ((inGame) && (raceType == -1)) {
      drawRaceResult(paramBoolean, repaintAll);
    }
    popTransform();
    popTransform();
  }
  
  public static final void drawMenu(boolean withBlinkIndicator)
  {
    Widget menu = findSlot();
    drawSprite(5911283761152221L);
    if (menu != null) {
      menu.paint(graphics);
    }
    popTransform();
    if (withBlinkIndicator)
    {
      drawBlinkIndicator();
    }
    else
    {
      if ((menu != null) && (Widget.hidesAbove()))
      {
        drawSprite(62206279091552264L);
        drawBarsV(true);
        popTransform();
      }
      if ((menu != null) && (Widget.hidesBelow()))
      {
        drawSprite(62207176739717128L);
        drawBarsV(false);
        popTransform();
      }
    }
  }
  
  public static final void drawMenuOverlay()
  {
    Widget menu;
    if ((menu = findSlot()) != null)
    {
      drawSprite(6756421655855159L);
      menu.paint(graphics);
      popTransform();
      drawBlinkIndicator();
    }
  }
  
  public static final void drawTintedSprite(long clip, int color)
  {
    drawSprite(clip);
    fillScreen(color);
    popTransform();
  }
  
  private static final void drawBottomBand(long clip, int color)
  {
    drawSprite(clip);
    graphics.setColor(color);
    drawLineSegment(graphics, 0, screenHeight - 1, screenWidth - 1, 0);
    popTransform();
  }
  
  private static final void drawFullBand(long clip, int color)
  {
    drawSprite(clip);
    graphics.setColor(color);
    drawLineSegment(graphics, 0, 0, screenWidth, screenHeight);
    popTransform();
  }
  
  private static final void drawGradientSpan(long clip, int fromColor, int toColor)
  {
    drawSprite(clip);
    fillGradient(false, fromColor, toColor);
    popTransform();
  }
  
  public static final void drawBackdrop(boolean skipMiddle)
  {
    drawTintedSprite(1065152217089L, 9226794);
    drawBottomBand(1408388496621580L, 9226794);
    drawGradientSpan(4786083936010241L, 9226794, 4221986);
    if (!skipMiddle)
    {
      drawTintedSprite(1408440049008641L, 2576797);
      drawBottomBand(59673738740039685L, 2576797);
      drawTintedSprite(61081109329805313L, 2576797);
      drawBottomBand(57703482622672903L, 1519709);
      drawFullBand(57703516982411271L, 1519709);
      drawTintedSprite(59673803166318593L, 1519709);
      drawTintedSprite(59673871885795329L, 1519709);
      drawTintedSprite(1142477029377L, 2576797);
      drawTintedSprite(1408594667831297L, 2114433);
      drawFullBand(59673919128666117L, 2114433);
      drawTintedSprite(61081315488235521L, 2114433);
    }
    drawTintedSprite(1219771039745L, 1137629);
    drawFullBand(1408598950019084L, 1137629);
    drawGradientSpan(4786350223982593L, 1137629, 1325171);
  }
  
  public static final void drawBackdropDetail()
  {
    drawSprite(115979845672L);
    drawSprite(9851740149645322L);
    drawGradientLine(0, 0, screenWidth, screenHeight, 1978652, 3510315);
    popTransform();
    drawGradientSpan(12666532878548993L, 3510315, 1978908);
    drawTintedSprite(124555689985L, 1388123);
    drawFullBand(7037003267833872L, 1388123);
    drawBottomBand(563151817342983L, 1387344);
    drawGradientSpan(2533472374030337L, 1387344, 1075199);
    drawTintedSprite(283468431361L, 1059154);
    drawBottomBand(2533515309219850L, 1059154);
    drawGradientSpan(5348260795187201L, 1059154, 873423);
    popTransform();
  }
  
  public static final void drawMenuItems(boolean selectedOnly)
  {
    if (!selectedOnly) {
      drawBackdrop(false);
    }
    drawListWindow(selectedOnly);
  }
  
  public static final void drawNameEntryOverlay()
  {
    drawSprite(1279915982870L);
    fillScreen(0);
    drawSprite(2534559000166418L);
    drawString(0, getLeftSoftKeyLabel(), 36);
    drawString(0, getRightSoftKeyLabel(), 40);
    popTransform();
    popTransform();
  }

    public static final void drawTitle(String titleText) {
        if (titleText == null) {
            return;
        }
        drawSprite(7600747802918931L);
        drawString(3, titleText, 36);
        popTransform();
    }

    public static final void drawBlinkIndicator() {
        Widget menu;
        if ((menu = findSlot()) != null && (!menu.isReady() || Widget.isWaiting())) {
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

    public static final void drawHeader(String headerText) {
        drawSprite(3096233335324695L);
        drawFrame(graphics, 6, 12, 11);
        popTransform();
        drawSprite(10414595620995087L);
        drawString(3, headerText, 36);
        popTransform();
        drawSprite(44473067800035343L);
        drawString(0, getMoneyText(), 40);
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

    public static final void showMessage(int textId) {
        showMessage(getText(textId), true);
    }

    public static final void clearBackground() {
        drawSprite(914843762689L);
        fillScreen(0);
        popTransform();
    }

    public static final void showMessage(String titleText, boolean z) {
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
            drawTitle(titleText);
            unchanged = false;
        }
        drawMenuItems(unchanged);
    }

    public static final void showProgress(int textId) {
        showProgress(getText(textId));
    }

    public static final void showProgress(String titleText) {
        if (isPaintable()) {
            drawMap(false);
            drawHud(true);
            drawNameEntryOverlay();
        }
        drawSwapBackdrop();
        clearBackground();
        drawTitle(titleText);
        drawBackdrop(true);
        drawSprite(6756421655855159L);
        StringBuffer buffer;
        int argIndex;
        String argText;
        if (stakeCarModel != -1) {
            int start = getPoints() + (raceResult == 2 ? 0 : -(rewardPoints + stakePoints));
            String text = formatCount(start + sinScale(90 * (max(300, min(1800, elapsedTime())) - 300) / 1500, getPoints() - start));
            setBuilderText(getText(raceResult == 2 ? 159 : 156));
            buffer = Main.textBuffer;
            argIndex = 1;
            argText = text;
        } else {
            int secondStart = getMoney() + rewardMoney * (raceResult == 2 ? 0 : -1) + stake * (raceResult == 2 ? 1 : -2);
            int firstStart = getPoints() + (raceResult == 2 ? 0 : -(rewardPoints + stakePoints));
            int firstDelta = sinScale(90 * (max(1950, min(3450, elapsedTime())) - 1950) / 1500, getPoints() - firstStart);
            int secondDelta = sinScale(90 * (max(300, min(1800, elapsedTime())) - 300) / 1500, getMoney() - secondStart);
            String firstText = formatCount(firstStart + firstDelta);
            String secondText = formatNumber(secondStart + secondDelta);
            setBuilderText(getText(155));
            replacePlaceholder(Main.textBuffer, 1, firstText);
            buffer = Main.textBuffer;
            argIndex = 0;
            argText = secondText;
        }
        replacePlaceholder(buffer, argIndex, argText);
        drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, Main.textBuffer.toString(), 0, 1, 20);
        popTransform();
    }

    public static final void showDialog(int textId, boolean z) {
        showDialog(getText(textId), z);
    }

    public static final void showDialog(int textId) {
        showDialog(getText(textId), true);
    }

    public static final void showDialog(String titleText, boolean z) {
        if (isPaintable()) {
            clearScreen();
            drawMap(false);
            drawHud(z);
            drawSwapBackdrop();
            clearBackground();
            drawTitle(titleText);
            drawBackdrop(true);
            drawNameEntryOverlay();
        }
        drawMenuOverlay();
    }

    public static final void showMenu(int textId, boolean withBottomFrame) {
        showMenu(getText(textId), withBottomFrame);
    }

    public static final void showMenu(String titleText, boolean withBottomFrame) {
        if (isPaintable()) {
            drawTitleBackdrop();
            drawNameEntryOverlay();
            drawPanelTop();
        }
        drawTopAndBottomBars();
        drawFrameTop();
        if (withBottomFrame) {
            drawFrameBottom();
        }
        drawTitle(titleText);
        boolean unchanged;
        if (!isPaintable() && getValue() == lastValue) {
            unchanged = true;
        } else {
            lastValue = getValue();
            drawSlideIn(true);
            unchanged = false;
        }
        drawMenuItems(unchanged);
    }

    public static final void showPlainMenu(int textId) {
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

    public static final void showList(int textId) {
        showList(getText(textId));
    }

    public static final void showList(String headerText) {
        if (isPaintable()) {
            drawTitleBackdrop();
            drawHeader(headerText);
        }
        drawTitleBackdropAlt();
        showCar();
        drawWipeIn();
        if (!isPaintable() && getValue() == lastValue) {
            drawMenuItems(true);
            return;
        }
        lastValue = getValue();
        drawSlideIn(false);
        drawMenuItems(false);
        drawNameEntryOverlay();
    }

    public static final void showList(String headerText, String titleText) {
        if (isPaintable()) {
            drawTitleBackdrop();
            drawHeader(headerText);
            drawSlideIn(false);
            drawBackdrop(true);
            drawNameEntryOverlay();
        }
        drawTitleBackdropAlt();
        showCar();
        drawWipeIn();
        drawTitle(titleText);
        drawMenuOverlay();
    }

    public static final void showPanel(int textId) {
        showPanel(getText(textId));
    }

    public static final void showPanel(String caption) {
        if (isPaintable()) {
            drawTitleBackdrop();
            drawTitleBackdropAlt();
            drawSlideIn(false);
            drawCaption(caption);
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

    public static int getStatusBits(int itemIndex) {
        String itemText;
        if ((itemText = getTextAt(itemIndex)).equals(getText(37))) {
            return packColor(1073741824, getVolume(), 11658501);
        }
        if (itemText.equals(getText(38))) {
            return packColor(536870912, stickyThrottle ? 1 : 0, 11658501);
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
        drawWrappedText(graphics, 0, -4, 240, 320, getText(217), 1, 1, 3);
        popTransform();
    }

    public static void paintUntitledMenu() {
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
        if (isPaused()) {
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

    public static void paintHelpPage() {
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

    public static void paintAbout() {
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

    public final void paintRecordsList() {
        int changed = !isPaintable() && getValue() == lastValue ? 0 : 1;
        showMenu(null, false);
        if (changed != 0) {
            drawRecordInfo();
        }
    }

    public final void paintLevelConfirm() {
        int changed = !isPaintable() && getValue() == lastValue ? 0 : 1;
        showMenu(null, false);
        if (changed != 0) {
            drawRecordInfo();
        }
    }

    private static void drawRecordInfo() {
        drawSprite(5911502804746317L);
        fillScreen(0);
        int index = completedIndexAt(getValue());
        String score = getScoreText(getTableCell(14, index, 0));
        setBuilderText(getText(149));
        replacePlaceholder(textBuffer, 0, getText(206 + getTableCell(14, index, 2)));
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

    public static void paintGarageMenu() {
        showList(54);
    }

    public static void paintColourList() {
        showList(55);
        if (isNewPaint()) {
            drawTitle(formatNumber(getPaintPrice()));
        }
    }

    public static void paintRepaintConfirm() {
        showList(getText(55), formatNumber(getPaintPrice()));
    }

    public static void paintOwnedCarList() {
        showList(56);
    }

    public static void paintUpgradeList() {
        showList(57);
        if (canUpgradeMore()) {
            drawTitle(formatNumber(getUpgradePrice()));
        }
    }

    public static void paintUpgradeConfirm() {
        showList(getText(57), formatNumber(getUpgradePrice()));
    }

    public static void paintCarsForSaleList() {
        showList(58);
        drawTitle(formatNumber(getPrice()));
    }

    public static void paintBuyConfirm() {
        showList(getText(54), formatNumber(getPrice()));
    }

    public static void paintSellConfirm() {
        showList(getText(54), null);
    }

    public static void paintResultsClose() {
        showList(getText(54), null);
    }

    public static void paintGameStart() {
        drawPlayScreen();
        if (racerCount != -1 && elapsedTime() < 500 && (rivalRace == 0 || clock.now - rivalRace < 1000)) {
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

    public static void paintRivalDialog() {
        showDialog(59, true);
    }

    public static void paintGameResume() {
        drawPlayScreen();
    }

    public static String formatChallengerTarget(int recordIndex) {
        String count = formatCount(targets[recordIndex]);
        setBuilderText(getText(157));
        replacePlaceholder(textBuffer, 0, getText(199 + recordIndex));
        replacePlaceholder(textBuffer, 1, count);
        return textBuffer.toString();
    }

    public final void paintChallengerDialog() {
        showDialog(formatChallengerTarget(nearAgent), true);
    }

    public final void paintRecordScroll() {
        showDialog(formatChallengerTarget(nearAgent), true);
    }

    public final void paintRecordNext() {
        showDialog(formatChallengerTarget(nearAgent), true);
    }

    public final void paintRecordPrevious() {
        showDialog(formatChallengerTarget(nearAgent), true);
    }

    public final void paintStakeDialog() {
        showDialog(formatChallengerTarget(nearAgent), true);
    }

    public final void paintRecordMessage() {
        showMessage(formatChallengerTarget(nearAgent), true);
    }

    public final void paintRecordClose() {
        showDialog(formatChallengerTarget(nearAgent), true);
    }

    // Bold yellow text with a black outline in the top right corner.
    private static final void drawOutlinedText(String text) {
        graphics.setFont(Font.getFont(0, 1, 16));
        graphics.setColor(0);
        graphics.drawString(text, 234, 0, 24);
        graphics.drawString(text, 236, 0, 24);
        graphics.drawString(text, 234, 2, 24);
        graphics.drawString(text, 236, 2, 24);
        graphics.setColor(16776960);
        graphics.drawString(text, 235, 1, 24);
    }

    public static void paintGameCountdown() {
        drawPlayScreen();
        drawSprite(563065933005071L);
        drawOutlinedText(String.valueOf(max(0, min(remainingTime() / 1000 + 1, 3))));
        popTransform();
    }

    public static void paintGamePlaying() {
        drawPlayScreen();
    }

    public static void paintRaceResults() {
        showProgress(60);
    }

    public static void paintProgressSave() {
        showProgress(61);
    }

    public static void paintRaceTimeDialog() {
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
        if (isPaused()) {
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
    private static int terrainColor(int terrain) {
        switch (terrain) {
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
                int color;
                if (n <= 4) {
                    color = 16711680;
                } else if (n <= 7) {
                    color = 255;
                } else {
                    color = 65280;
                }
                target.setColor(color);
                target.fillRect(left + agents[n].tileX() * scale - markerSize / 2, top + agents[n].tileY() * scale - markerSize / 2, markerSize, markerSize);
            }
        }
        int playerX = player.tileX();
        int playerY = player.tileY();
        int color;
        if (getTimer() / 300 % 2 == 0) {
            color = 16777215;
        } else {
            color = terrainColor(getCellFlags(playerX, playerY));
        }
        target.setColor(color);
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
