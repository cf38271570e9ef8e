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
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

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
    private static boolean running2 = true;
    private static boolean optionEnabled = true;
    private static final byte[] flags = new byte[11];
    private static final Object[] players = new Object[11];
    private static final int[] counts = new int[11];
    private static int currentTrack = -1;
    private static Object currentPlayer;
    private static int pendingTrack = -1;
    private static boolean audioLoaded;
    private static boolean audioPaused;
    public static int musicVolume = 3;
    private static int lives = 3;

    private static final String[] names = new String[228];
    private static final int[] offsets = new int[228];
    private static DataInputStream reader;
    private static int nextIndex = 0;
    private static int mask2 = 0;
    private static int nameIndex = -1;
    private static String path;
    public static final int[] emptyInts = {};
    private static boolean mapsLoaded;
    private static boolean paused2;
    private static boolean ready;
    private static boolean loaded;
    private static int lastX;
    public static int frameCount2;
    public static int loadTotal;
    private static long lastTime;
    public static int[] stats;
    public static final byte[] resourceData = new byte[37570];
    private static int chunkEndId = fourCC("IEND");
    private static int chunkPaletteTag = fourCC("PLTE");
    private static byte[][] imageChunks = new byte[288][];
    private static byte[][] imageHeaders;
    private static byte[][] frameData;
    private static int paletteCount;
    private static Image[] images;
    private static DataInputStream imageReader;
    private static int activeFlags;
    private static byte[] scratch;
    private static int imageCount;
    private static int cameraX2;
    private static boolean chunkDone;
    private static int colorType;
    private static int fadeLevel;
    private static int frameCount;
    private static int dataLength;
    private static byte[] pixelData;
    private static boolean hasData;
    private static byte[][] fontData = new byte[4][];
    private static Font[] fonts = new Font[4];
    private static int currentId = -1;
    private static long pressedKeys;
    private static long pendingReleases;
    private static long heldKeys;
    private static long heldNegKeys;
    private static long lastTickTime;
    private static long pendingNegHeld;
    private static int frameIndex;
    private static int frameTime;
    private static int lastKeyTime;
    public static int[][] mapTiles;
    public static int[] frameWidths;
    private static int[] lineOffsets;
    private static final String emptyString = new String();
    private int languageCount;
    public String title;
    public int score;
    public boolean active;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static final Widget[] screens = new Widget[5];
    private static short[] lineWidths = new short[20];
    private static byte[] pixelBuffer;
    private static byte[] emptyBytes = toBytes("");
    private static byte[] headerChunk = toBytes("");
    private static byte[] dataBuffer2 = toBytes("");
    private static byte[] iendChunkTag = toBytes("IEND");
    private static byte[] trailerBytes = toBytes("");
    public static long[] timers;
    private static int loadStep;
    public static int hunger;
    public static int keyStateB;
    public static int selectedStage;
    public static int level;
    public static int mode;
    public static int targetY;
    public static int attrIndex;
    private static Thread[] threads;
    private static volatile int runningThreads;
    private Image[] splashImages;
    private int pendingFlag;
    private int splashIndex;
    public volatile boolean running;
    private int[] pairBuffer = new int[2];
    public static int bonusCount;
    private static long[] entryTimes;
    private static int[] indexTable;
    private static final Node cache;
    private static int lastViewTick;
    private static int[] keyMap;
    private static int[] menuValues;
    private static int menuIndex;
    private static int selectedItem;
    private static int selectedOwned;
    private static int sceneStart;
    private static int menuTimeout;
    private static int selectedShopSlot;
    private static boolean visited;
    private static boolean repaintRequested;
    private static boolean loaded2;
    private static Widget currentMenu;
    private static int selectedStyle;
    private static int selectedUpgrade;
    private static boolean abortFlag;
    private static boolean transitionOut;
    private static boolean paused;
    private static boolean fadeActive;
    private static int mapWidth;
    private static int[] sortBuffer;
    private static Enemy currentUnit;
    private static boolean focusLocked;
    public static int mapHeight2;
    public static int mapHeight;
    private static byte[] cellGrid;
    private static Enemy[] nodeSlots;
    private static byte nextSlot;
    private static int bonusPoints;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int bufferTileX;
    private static int bufferTileY;
    private static boolean inGame;
    private static boolean bufferDirty;
    private static boolean fullRedraw;
    private static boolean[] dirtyCells;
    private static boolean cellAnimated;
    private static String cachedTimeText;
    private static int offsetX;
    private static String cachedCountText;
    private static int cachedCount;
    private static String cachedClockText;
    private static int cachedClockKey;
    public static boolean spawned;
    public static VehicleAgent player;
    public static boolean active2;
    public static long motion;
    public static int frameNow;
    public static int offsetY2;
    public static String pendingMessage;
    private static int messageTime;
    public static StringBuffer textBuffer;
    public static boolean debugMode;
    private static int bulletCount;
    private static int randomShift;
    public static final Node clock;
    private static byte[] scriptData;
    private static int[] colorsA;
    private static int[] colorsB;
    private static int cachedSprite;
    public static int maxSprite;
    public static int mapHeight3;
    private static final byte[] palette;
    private static boolean initialized;
    private static byte[] glyphData;
    private static int[] levelOffsets;
    public static int cursorMarginX;
    public static int cursorMarginY;
    public static int stage;
    private static long cursor;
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
    public static final int[] menuColors;
    public static final int[] maxPercent;
    public static final int[] shadowColors;
    public static int stake;
    public static int roundLength;
    public static int bonus;
    public static byte offerStyle;
    public static int combo;
    public static byte[] moods;
    public static int[] targets;
    public static int currentSlot;
    private static byte[] slotData;
    public static final int[] visitLimits;
    public static VehicleAgent[] allies;
    public static int lapCount;
    public static Enemy[] enemies;
    public static int course;
    public static int goldCount;
    public static int levelHigh;
    public static int selectedMode;
    public static int vehicleIndex;
    public static boolean presetMode;
    public static int presetVehicleType;
    public static long savedVelocity;
    public static int currentLevel;
    public static int scoreSlot;
    public static int speedClass;
    public static int activeLanes;
    public static int difficulty;
    public static byte[] dataBuffer;
    public static byte[] bytes;
    public static int offsetY;
    public static int rowOffset;
    public static int startTime;
    public static int bonusTier;
    public static int bonusStep;
    public static int lastTick;
    public static int pauseTick;
    public static int baseTick;
    public static int hitCount;
    public static boolean isNewGame;
    public static boolean isFinished;
    private static int elapsed;
    private static int elapsedBonus;
    private static String bonusText;
    private static String statusText;
    public static boolean gameOver;
    private static int loadedMask;
    private static int loadAttempts;
    private static int listScrollTop;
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
    public static byte[] levelStars;
    private static int lastValue;
    private static final int[] stageTable;
    private static boolean sceneReady;
    private static int stateFlags;
    private static int flagBits;
    private static int pointerX;
    private static int counter;
    private static Figure playerFigure;
    private static Figure figure;
    private static Figure spoilerFigure;
    private static Figure[] figures;
    private static Texture texture;
    private static FigureLayout figureLayout;
    private static Effect3D effect;
    private static Graphics3D renderer;
    private static Light light;
    private static Vector3D lightVector;
    private static Vector3D vector;
    private static Vector3D lightVector2;
    private static AffineTrans affine;
    private static AffineTrans viewTrans;
    private static AffineTrans cameraTrans;
    private static int stepCount;
    private static int pointerY;
    private static int animPhase;
    private static Image wheelsImage;
    private static String[] labels2;
    private static char[] charBuffer;
    private static byte[] payload;
    private static byte[] endChunkBytes;
    private static int fadeSteps;
    private static int lastX2;
    private static int lastY;
    private static int touchX;
    private static int touchY;
    public static int version;

    static {
        pixelBuffer = new byte[772];
        pixelBuffer[0] = 80;
        pixelBuffer[1] = 76;
        pixelBuffer[2] = 84;
        pixelBuffer[3] = 69;
        loadStep = 1;
        threads = new Thread[15];
        runningThreads = 0;
        entryTimes = new long[101];
        indexTable = new int[101];
        cache = new Node(null);
        lastViewTick = 0;
        keyMap = new int[6];
        menuValues = new int[16];
        menuTimeout = Integer.MAX_VALUE;
        fadeActive = false;
        mapWidth = -128;
        sortBuffer = new int[101];
        cellGrid = new byte[14400];
        nodeSlots = new Enemy[128];
        backBuffer = null;
        backGraphics = null;
        bufferTileX = 0;
        bufferTileY = 0;
        inGame = false;
        fullRedraw = true;
        dirtyCells = new boolean[90];
        offsetX = -1;
        cachedCount = -1;
        cachedClockKey = -1;
        textBuffer = new StringBuffer(50);
        clock = new Node(getTimerObject());
        cachedSprite = -1;
        palette = new byte[14400];
        initialized = false;
        bestTimes = new int[12];
        unlocked = new boolean[12];
        completed = new boolean[12];
        agents = new VehicleAgent[9];
        agentX = new int[9];
        agentY = new int[9];
        agentsPlaced = false;
        nearAgent = -1;
        menuColors = new int[]{};
        maxPercent = new int[]{};
        shadowColors = new int[]{};
        moods = new byte[5];
        targets = new int[5];
        slotData = new byte[32];
        visitLimits = new int[]{};
        selectedMode = -1;
        difficulty = 0;
        dataBuffer = new byte[3];
        bytes = new byte[5];
        levelStars = new byte[90];
        stageTable = new int[]{};
        labels2 = new String[6];
        charBuffer = new char[3];
        payload = toBytes("");
        endChunkBytes = toBytes("");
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
        if (isRunning()) {
            Main.graphics.setColor(0x000000);
            Main.graphics.fillRect(0, 0, 240, 320);
        }
    }
    
    public static void releaseGraphics() {
        Main.graphics = null;
    }
    
    //GESTION DU CLIP
    
    public static final long currentClip() {
        int n = clipPtr;
        if (n < 6) return newClip(0, 0, 240, 320);
        return newClip(clipStack[n - 6], clipStack[n - 5], clipStack[n - 2], clipStack[n - 1]);
    }
    
    public static final long newClip(int x, int y, int w, int h) {
        return ((long)x << 48) | ((long)y << 32) | (w << 16) | h;
    }
    
    public static final int clipX(long clip) {
        return (int)((clip >> 16) & 0x000000000000FFFFl);
    }
    
    public static final int clipY(long clip) {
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

        int clipX = 0;
        int clipY = 0;
        
        if ((flags & 0x0008) != 0) {
            clipX = 0 + screenWidth;
        } else if ((flags & 0x0001) != 0) {
            clipX = 0 + (screenWidth / 2);
        }
        
        if ((flags & 0x0020) != 0) {
            clipY = 0 + screenHeight;
        } else if ((flags & 0x0002) != 0) {
            clipY = 0 + (screenHeight / 2);
        } else if ((flags & 0x0040) != 0) {
            clipY = 0 + getFontLineHeight(fontId);
        }
        
        return drawString(fontId, text, clipX, clipY, flags);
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
            return running2;
        }

        return optionEnabled;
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

    public static final boolean isLooping(int music) {
        return (flags[music] & 1) == 1;
    }

    public static final boolean isPlayOnce(int music) {
        return (flags[music] & 2) != 0;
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
                volume = lives;
            } else {
                lives = musicVolume;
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
                    flags [ i ] = (byte) (type | (playOnce ? 0x0002 : 0));
                    byte source = in.readByte(); index ++;
                    audioOffsets [ i ] = index;
                    if (source == -1) {
                        int size = in.readUnsignedShort(); index += 2;
                        in.skipBytes(size);
                        index += size;
                    } else players [ i ] = players [ source ];
                    counts [ i ] = source;
                }
            }
            in.close();
        } catch (Exception e) {}
        audioLoaded = true;
    }

    public static final boolean loadNextTrack() {
        if (audioIndex < 11) {
            try {
                if (counts[audioIndex] == -1) {
                    audioStream.skipBytes(audioOffsets[audioIndex] - audioPos);
                    int len;
                    if (players[audioIndex] == null) {
                        players[audioIndex] = instance.createPlayer(audioIndex, audioStream, len = audioStream.readUnsignedShort());
                        stats[1] ++;
                    } else {
                        audioStream.skipBytes(len = audioStream.readUnsignedShort());
                    }
                    audioPos = audioOffsets[audioIndex] + 2 + len;
                } else {
                    players[audioIndex] = players[counts[audioIndex]];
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
            if ((getSpriteCell(7, i, 0) & wantedFlags) != 0) {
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
        } while (audioIndex < 11 && (Main.getSpriteCell(7, audioIndex, 0) & audioFlags) == 0);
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

    // Field i of the preset car, row presetVehicleType of table 16, laid out like a garage slot.
    public static final int presetStat(int i) {
        return getSpriteCell(16, presetVehicleType, i);
    }
}
