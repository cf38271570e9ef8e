import javax.microedition.lcdui.Graphics;

/**
 * A text box: shows the label, and scrolls it a line per up/down press when it is taller than the
 * box (the menu painters draw the arrows).
 */
public class SpriteSlot extends Widget {

    public void paint(Graphics g) {
        Main.drawSprite(rect);
        int height = Main.screenHeight;
        // The last top line that still fills the box.
        int last = lineCount;
        while (last > 0 && linesHeight(last - 1, lineCount - last + 1) <= height) {
            last--;
        }
        // top may take the last + 1 values 0 to last, so the final screen is still full.
        top = Main.navigateIndex(top, last + 1, false);
        int shown = fitLines(top, height);
        drawLines(g, top, shown);
        endPaint(top > 0, top + shown < lineCount);
        Main.popTransform();
    }
}
