import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one screen of the game. It hands paint and key events to Main; the frame loop (thread 13)
 * calls update once per frame. The game draws a fixed 240x320 screen, soft key labels included,
 * so the canvas runs in full screen mode.
 */
public class GameCanvas extends Canvas {
    private final Main main;

    public GameCanvas(Main main) {
        this.main = main;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        main.paintFrame(g, getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        Main.pressKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        Main.releaseKey(keyCode);
    }

    /** Losing the screen (a call, another application) pauses the game. */
    protected void hideNotify() {
        Main.pauseLocked();
    }

    /** Paints one frame now: the frame loop and the language chooser wait for it. */
    public void update() {
        repaint();
        // serviceRepaints returns only once paint has run, so the caller's next step comes after a
        // drawn frame.
        serviceRepaints();
    }

    /** Asks for a repaint without waiting for it (pause and resume). */
    public void refresh() {
        repaint();
    }
}
