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
    private static boolean hasBgm = true;
    private static boolean fullRedraw = true;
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

    private static final String[] texts = new String[228];
    private static final int[] textOffsets = new int[228];
    private static DataInputStream textStream;
    private static int textReadPos = 0;
    private static int textBase = 0;
    private static int loadedTextBlock = -1;
    private static String lastText;
    public static final int[] emptyInts = {};
    private static boolean initDone;
    private static boolean initStarted;
    private static boolean resumePending;
    private static boolean pausePending;
    private static int initStep;
    public static int loadStep;
    public static int loadTotal;
    private static long loadStartTime;
    public static int[] stats;
    public static final byte[] dataBuffer = new byte[37570];
    private static int chunkIend = chunkType("IEND");
    private static int chunkPlte = chunkType("PLTE");
    private static byte[][] imageData = new byte[288][];
    private static byte[][] paletteData;
    private static byte[][] altPaletteData;
    private static int imageCount;
    private static Image[] images;
    private static DataInputStream imageStream;
    private static int imageStreamPos;
    private static byte[] imageBuffer;
    private static int imageIndex;
    private static int imageLength;
    private static boolean imageLoading;
    private static int imageX;
    private static int imageY;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pngHeader;
    private static boolean pngReady;
    private static byte[][] fontData = new byte[4][];
    private static Font[] fonts = new Font[4];
    private static int currentFont = -1;
    private static long frameTime;
    private static long lastFrameTime;
    private static long startTime;
    private static long pauseTime;
    private static long elapsedTime;
    private static long idleTime;
    private static int frameCount;
    private static int fps;
    private static int fpsCounter;
    public static int[][] tables;
    public static int[] tableOffsets;
    private static int[] tableSizes;
    private static final String emptyString = new String();
    private int threadIndex;
    public String name;
    public int state;
    public boolean active;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int keysHeld;
    private static final Widget[] widgets = new Widget[5];
    private static short[] keyBuffer = new short[20];
    private static byte[] plteChunk;
    private static byte[] signatureBytes = asciiBytes("");
    private static byte[] headerBytes = asciiBytes("");
    private static byte[] dataChunkBytes = asciiBytes("");
    private static byte[] iendBytes = asciiBytes("IEND");
    private static byte[] trailerBytes = asciiBytes("");
    public static long[] timers;
    private static int threadCount;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int targetX;
    public static int targetY;
    public static int scrollSpeed;
    private static Thread[] threads;
    private static volatile int runningThreads;
    private Image[] frames;
    private int frameIndex;
    private int frameDelayTicks;
    public volatile boolean running;
    private int[] pointer = new int[2];
    public static int gameMode;
    private static long[] entryTimes;
    private static int[] entryValues;
    private static final Node baseNode;
    private static int entryCount;
    private static int[] menuItems;
    private static int[] menuValues;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuTimeout;
    private static int menuSelection;
    private static boolean menuOpen;
    private static boolean menuChanged;
    private static boolean menuLocked;
    private static Widget activeWidget;
    private static int widgetX;
    private static int widgetY;
    private static boolean transitionIn;
    private static boolean transitionOut;
    private static boolean transitionDone;
    private static boolean fadeActive;
    private static int fadeLevel;
    private static int[] sortBuffer;
    private static Entity focusEntity;
    private static boolean focusLocked;
    public static int worldX;
    public static int worldY;
    private static byte[] tileMap;
    private static Entity[] entities;
    private static byte entityState;
    private static int entityTotal;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int backBufferX;
    private static int backBufferY;
    private static boolean backBufferDirty;
    private static boolean backBufferValid;
    private static boolean[] levelUnlocked;
    private static boolean levelsLoaded;
    private static String titleText;
    private static int titleId;
    private static String subtitleText;
    private static int subtitleId;
    private static String footerText;
    private static int footerId;
    public static boolean showFooter;
    public static Element currentElement;
    public static boolean elementSelected;
    public static long elementTime;
    public static int elementX;
    public static int elementY;
    public static String elementName;
    private static int elementCount;
    public static StringBuffer textBuffer;
    public static boolean textDirty;
    private static int textWidth;
    private static int textHeight;
    public static final Node childNode;
    private static byte[] saveData;
    private static int[] saveOffsets;
    private static int[] saveSizes;
    private static int saveSlot;
    public static int mapWidth;
    public static int mapHeight;
    private static final byte[] tileFlags;
    private static boolean mapLoaded;
    private static byte[] mapData;
    private static int[] mapOffsets;
    public static int level;
    public static int world;
    public static int stage;
    private static long levelTime;
    public boolean paintPending;
    private static int[] counterValues;
    private static boolean[] counterActive;
    private static boolean[] counterChanged;
    public static Element[] hudElements;
    public static int[] hudX;
    public static int[] hudY;
    public static boolean hudVisible;
    public static int hudSelection;
    public static String[] hudLabels;
    public static int[] hudValues;
    private static int hudCount;
    public static final int[] menuColors;
    public static final int[] textColors;
    public static final int[] shadowColors;
    public static int score;
    public static int bestScore;
    public static int bonus;
    public static byte difficulty;
    public static int combo;
    public static byte[] inventory;
    public static int[] inventoryCounts;
    public static int inventorySize;
    private static byte[] scratch;
    public static final int[] bonusTable;
    public static Element[] pickupElements;
    public static int pickupCount;
    public static Entity[] enemies;
    public static int enemyCount;
    public static int enemyIndex;
    public static int targetEnemy;
    public static int spawnTimer;
    public static int spawnX;
    public static int spawnY;
    public static int waveIndex;
    public static int waveCount;
    public static byte[] rgb;
    public static byte[] keyMap;
    public static int playerX;
    public static int playerY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static int playerDirection;
    public static int playerFrame;
    public static int playerHealth;
    public static int playerLives;
    public static int playerState;
    public static boolean playerJumping;
    public static boolean playerFalling;
    private static int dialogLine;
    private static int dialogLength;
    private static String dialogText;
    private static String dialogSpeaker;
    public static boolean dialogOpen;
    private static int cursorX;
    private static int cursorY;
    private static int cursorWidth;
    private static int cursorHeight;
    private static int cursorBlink;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTime;
    public static int zoom;
    public static int rotation;
    public static int tilt;
    public static byte[] levelStars;
    private static int starCount;
    private static final int[] starThresholds;
    private static boolean renderer3dReady;
    private static int modelX;
    private static int modelY;
    private static int modelZ;
    private static int modelAngle;
    private static Figure figure;
    private static Figure shadowFigure;
    private static Figure skyFigure;
    private static Figure[] figures;
    private static Texture texture;
    private static FigureLayout layout;
    private static Effect3D effect;
    private static Graphics3D graphics3d;
    private static Light light;
    private static Vector3D lightDirection;
    private static Vector3D cameraPosition;
    private static Vector3D cameraLook;
    private static AffineTrans viewTrans;
    private static AffineTrans modelTrans;
    private static AffineTrans tempTrans;
    private static int viewWidth3d;
    private static int viewHeight3d;
    private static Image overlay;
    private static String[] menuTexts;
    private static char[] digits;
    private static byte[] extraChunkBytes;
    private static byte[] endChunkBytes;
    private static int seed;
    private static int seedMultiplier;
    private static int seedIncrement;
    private static int seedModulus;
    private static int randomCount;
    public static int version;

    static {
        plteChunk = new byte[772];
        plteChunk[0] = 80;
        plteChunk[1] = 76;
        plteChunk[2] = 84;
        plteChunk[3] = 69;
        threadCount = 1;
        threads = new Thread[15];
        runningThreads = 0;
        entryTimes = new long[101];
        entryValues = new int[101];
        baseNode = new Node(null);
        entryCount = 0;
        menuItems = new int[6];
        menuValues = new int[16];
        menuTimeout = Integer.MAX_VALUE;
        fadeActive = false;
        fadeLevel = -128;
        sortBuffer = new int[101];
        tileMap = new byte[14400];
        entities = new Entity[128];
        backBuffer = null;
        backGraphics = null;
        backBufferX = 0;
        backBufferY = 0;
        backBufferDirty = false;
        backBufferValid = true;
        levelUnlocked = new boolean[90];
        titleId = -1;
        subtitleId = -1;
        footerId = -1;
        textBuffer = new StringBuffer(50);
        childNode = new Node(rootNode());
        saveSlot = -1;
        tileFlags = new byte[14400];
        mapLoaded = false;
        counterValues = new int[12];
        counterActive = new boolean[12];
        counterChanged = new boolean[12];
        hudElements = new Element[9];
        hudX = new int[9];
        hudY = new int[9];
        hudVisible = false;
        hudSelection = -1;
        menuColors = new int[]{};
        textColors = new int[]{};
        shadowColors = new int[]{};
        inventory = new byte[5];
        inventoryCounts = new int[5];
        scratch = new byte[32];
        bonusTable = new int[]{};
        targetEnemy = -1;
        waveCount = 0;
        rgb = new byte[3];
        keyMap = new byte[5];
        levelStars = new byte[90];
        starThresholds = new int[]{};
        menuTexts = new String[6];
        digits = new char[3];
        extraChunkBytes = asciiBytes("");
        endChunkBytes = asciiBytes("");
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
        restoreClip(graphics, 0, 0, screenWidth, screenHeight);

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
            return hasBgm;
        }

        return fullRedraw;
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
        if ((player = getPlayer(track)) != null) {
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
}
