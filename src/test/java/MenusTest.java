import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * From the main menu a player opens each item's screen (options, help topics and a help page,
 * records, about, credits) and comes back with the back key (right soft key); the pages show
 * their text.
 */
public class MenusTest {
    /**
     * These are the main-menu item indexes as Main.getValue reports them, not scene numbers. The
     * scene numbers are passed separately to open and back.
     */
    static final int OPTIONS = 2, HELP = 3, RECORDS = 4, ABOUT = 5, CREDITS = 6, EXIT = 7;

    /**
     * Each press waits for the game's response before the next one, so the 90 s timeout is the
     * only limit if a screen never appears.
     */
    @Test(timeout = 90000)
    public void eachItemOpensItsScreenAndBackReturns() throws Exception {
        DisplayAccess display = toMainMenu();
        open(display, OPTIONS, 60);
        back(display, 79);
        open(display, HELP, 12);
        // Moves to topic index 1. Select then opens that topic's page, scene 11.
        StartUpTest.press(display, -2); // the second topic
        StartUpTest.waitFor(() -> Main.getValue() == 1);
        StartUpTest.press(display, -5);
        page(11, "Help text 2.");
        // Back goes one level at a time: from the page to the topic list (12), then to the main
        // menu (79).
        back(display, 12);
        back(display, 79);
        open(display, RECORDS, 74);
        // Scene 100 is the unlocked list. Its back key returns to the records (74), not to the
        // main menu.
        StartUpTest.press(display, -5); // next: the unlocked list
        StartUpTest.waitFor(() -> Main.getScene() == 100);
        back(display, 74);
        back(display, 79);
        open(display, ABOUT, 61);
        page(61, "About text.");
        back(display, 79);
        open(display, CREDITS, 62);
        page(62, "Credits text.");
        back(display, 79);
    }

    /** Starts the game and waits for the main menu, the frames going to StartUpTest.frame. */
    static DisplayAccess toMainMenu() throws Exception {
        DisplayAccess display = StartTest.start();
        ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent())
                .addDisplayRepaintListener(new DisplayRepaintListener() {
                    public void repaintInvoked(MutableImage image) {
                        // Keeps only the latest painted frame. whiteIn, OptionsTest.lit and
                        // StartUpTest.highlighted all read it.
                        StartUpTest.frame[0] = image;
                    }
                });
        StartUpTest.waitFor(() -> Main.instance.choosingLanguage);
        // Select takes the language the choice starts on.
        StartUpTest.press(display, -5); // the language
        StartUpTest.waitFor(() -> Main.getScene() == 79);
        return display;
    }

    /** Moves the main-menu highlight down to the item and selects it. */
    static void open(DisplayAccess display, int item, int scene) throws Exception {
        // Only the down key is used, so the loop relies on down moving the highlight until it
        // reaches the item.
        while (Main.getValue() != item) {
            int value = Main.getValue();
            StartUpTest.press(display, -2);
            // Without this wait, the loop could read the old value and press again before the game
            // moved, overshooting the item.
            StartUpTest.waitFor(() -> Main.getValue() != value);
        }
        StartUpTest.press(display, -5);
        StartUpTest.waitFor(() -> Main.getScene() == scene);
    }

    static void back(DisplayAccess display, int scene) throws Exception {
        StartUpTest.press(display, -7);
        StartUpTest.waitFor(() -> Main.getScene() == scene);
    }

    /** The page's text box holds the text, and its first line is drawn in white. */
    static void page(int scene, String text) throws Exception {
        // The scene is checked first so that pixels are read only once the page is up. The label
        // is compared only after its first line has painted.
        StartUpTest.waitFor(() -> Main.getScene() == scene && whiteIn(22, 73, 190, 20));
        assertEquals(text, Main.findSlot().label);
    }

    static boolean whiteIn(int x, int y, int w, int h) {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) StartUpTest.frame[0]).getImage();
        // The area must lie inside the 240x320 frame, or getRGB throws.
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                // The mask drops alpha, so only pure white counts.
                if ((image.getRGB(i, j) & 0xffffff) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }
}
