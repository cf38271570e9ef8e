import javax.microedition.lcdui.Graphics;

/**
 * A UI slot: a box at a fixed place on the screen that shows the current scene's label text
 * (SpriteSlot) or the label and the scene's options (OptionSlot). Main.loadSprites registers five
 * of them, table 0 names each scene's slot (Main.findSlot), entering a scene gives the slot its
 * label (Main.createSlotAndLoad), and the menu painters paint it, then draw the scroll arrows
 * (hidesAbove, hidesBelow) or the waiting dots (isReady, isWaiting) from what it painted.
 * Shown as a prompt, a slot is dismissed by its key action (Main.handleKeyAction).
 */
public abstract class Widget {
    /** Set by the last paint: the box hides content above / below what it shows. */
    private static boolean hiddenAbove;
    private static boolean hiddenBelow;
    /** Set by the last paint: the box shown waits for its key. */
    private static boolean waiting;

    /** The box, packed as Main.newClip packs a clip: x<<48 | y<<32 | w<<16 | h. */
    protected long rect;
    /** Bitmap font of the text and of the options. */
    protected int font;
    /** Bitmap font of "{h}" header paragraphs and of the selected option. */
    protected int accentFont;
    /** The action that dismisses the box as a prompt. */
    private int key;
    private boolean dismissed;
    /** The end of the content was in the box at the last paint. */
    private boolean ready;

    /** The label, null for none. */
    protected String label;
    /** Character count and pixel height of each line of the label, laid out to the box width. */
    protected short[] lineLengths = new short[8];
    protected short[] lineHeights = new short[8];
    protected int lineCount;
    /** First line (SpriteSlot) or first option (OptionSlot) in the box. */
    protected int top;

    public void initialize(long rect, int font, int accentFont, int key) {
        this.rect = rect;
        this.font = font;
        this.accentFont = accentFont;
        this.key = key;
    }

    /** Sets the text and lays it out in lines as Main.drawWrappedText would, without a height limit. */
    public void setLabel(String text) {
        label = text;
        lineCount = 0;
        // A new label scrolls back to the top and can be dismissed again.
        top = 0;
        dismissed = false;
        if (text == null) {
            return;
        }
        // The box width, bits 16 to 31 of rect.
        int width = (int) (rect >> 16) & 0xffff;
        // -1 means no line yet, for the first paragraph.
        int lineFont = -1;
        int start = 0;
        while (start < text.length()) {
            lineFont = Main.paragraphFont(lineFont, text, start, accentFont, font);
            int length = Main.measureLine(lineFont, width, text, start);
            // A line of no characters would never move start on, so layout ends there.
            if (length <= 0) {
                break;
            }
            // The arrays start at 8 and double when full: 8, 16, 32 lines.
            if (lineCount == lineLengths.length) {
                short[] lengths = new short[lineCount * 2];
                short[] heights = new short[lineCount * 2];
                System.arraycopy(lineLengths, 0, lengths, 0, lineCount);
                System.arraycopy(lineHeights, 0, heights, 0, lineCount);
                lineLengths = lengths;
                lineHeights = heights;
            }
            // Line lengths and heights are kept as shorts, so each must stay within 32767.
            lineLengths[lineCount] = (short) length;
            // A line's height is taken as its font's baseline.
            lineHeights[lineCount] = (short) Main.getFontBaseline(lineFont);
            lineCount++;
            start += length;
        }
    }

    /** Paints the box; Main.graphics is g. */
    public abstract void paint(Graphics g);

    /** Whether the end of the content was in the box at the last paint. */
    public boolean isReady() {
        return ready;
    }

    public int getKey() {
        return key;
    }

    public void dismiss() {
        dismissed = true;
        // Clears the shared flag now, without waiting for the next paint.
        waiting = false;
    }

    /** Whether the box painted last hides content above (arrow up). */
    public static boolean hidesAbove() {
        return hiddenAbove;
    }

    /** Whether the box painted last hides content below (arrow down). */
    public static boolean hidesBelow() {
        return hiddenBelow;
    }

    /** Whether the box painted last still waits for its key. */
    public static boolean isWaiting() {
        return waiting;
    }

    /** Records what the paint showed; called at its end. */
    protected final void endPaint(boolean above, boolean below) {
        hiddenAbove = above;
        hiddenBelow = below;
        // Ready as soon as nothing is hidden below, even if lines above are out of the box.
        ready = !below;
        // A box with key 0 has no dismissing key and never waits.
        waiting = key != 0 && !dismissed;
    }

    /** Number of lines from line first that fit in height pixels. */
    protected final int fitLines(int first, int height) {
        int n = first;
        // Counts until the first line that passes the height: heights 12, 12, 12 in 30 px give 2;
        // a first line taller than the box gives 0.
        for (int y = 0; n < lineCount && (y += lineHeights[n]) <= height; n++) {
        }
        return n - first;
    }

    /** Height in pixels of count lines from line first. */
    protected final int linesHeight(int first, int count) {
        int height = 0;
        for (int i = first; i < first + count; i++) {
            height += lineHeights[i];
        }
        return height;
    }

    /** Draws count lines of the label from line first, at the top left of the current clip. */
    protected final void drawLines(Graphics g, int first, int count) {
        if (count <= 0) {
            return;
        }
        int start = 0;
        // The character offset of line first is the sum of the lengths before it.
        for (int i = 0; i < first; i++) {
            start += lineLengths[i];
        }
        Main.drawSpans(g, 0, 0, label, start, lineLengths, first, count, accentFont, font, 20);
    }
}
