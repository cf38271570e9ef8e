import javax.microedition.lcdui.Graphics;

/**
 * A choice box: the label on top, below it the options of the current scene (Main.getTextFor,
 * as many as Main.getSecondaryValue gives), the selected one (Main.getValue) in the accent font.
 * The options scroll to keep the selected one in the box. Main moves the selection itself.
 */
public class OptionSlot extends Widget {
    /** Set for the settings-style boxes: each option shows its status badge (Main.getSlotValue). */
    public boolean showsBadges;

    public void paint(Graphics g) {
        Main.drawSprite(rect);
        int height = Main.screenHeight;
        int count = Main.getSecondaryValue();
        int selected = Main.getValue();
        int rowHeight = Main.max(Main.getFontLineHeight(font), Main.getFontLineHeight(accentFont));
        // The label keeps at least one row free for the options.
        int labelLines = fitLines(0, count > 0 ? height - rowHeight : height);
        drawLines(g, 0, labelLines);
        int y = linesHeight(0, labelLines);
        // At least one row, even when the label leaves less than a row free.
        int rows = Main.max(1, (height - y) / rowHeight);
        // Scroll only as far as needed: up to the selection, or down until it is the last row
        // shown.
        if (selected < top) {
            top = selected;
        }
        if (selected >= top + rows) {
            top = selected - rows + 1;
        }
        // No empty rows at the end: count 5, rows 4, top 3 gives top 1; fewer options than rows
        // give top 0.
        if (top + rows > count) {
            top = Main.max(0, count - rows);
        }
        // The y of the box, bits 32 to 47 of rect.
        int rectY = (int) (rect >> 32) & 0xffff;
        for (int i = top; i < count && i < top + rows; i++) {
            Main.drawString(i == selected ? accentFont : font, Main.getTextFor(i), 3, y, 20);
            if (showsBadges) {
                int flags = Main.getSlotValue(i);
                // Only options with a flag in the top four bits get a badge.
                if ((flags & 0xf0000000) != 0) {
                    // The badge painter draws at (167,245), 8 px into the first row (y 237) of
                    // the list window: move it down onto this row.
                    Main.drawSpriteAt(rect, 0, rectY + y - 237);
                    Main.drawGearBar(flags);
                    Main.popTransform();
                }
            }
            y += rowHeight;
        }
        // Arrows come from hidden options above or below, not from hidden label lines.
        endPaint(top > 0, top + rows < count);
        Main.popTransform();
    }
}
