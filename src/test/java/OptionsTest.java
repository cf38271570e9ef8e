import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * In the options a player turns the music off and on (select on Volume), changes the volume
 * (left, right) and the saved option (select on the toggle), sees the volume bar follow, leaves
 * by the main menu's Exit, and the start-up's loadGame finds all three as they were.
 */
public class OptionsTest {
    @Test(timeout = 90000)
    public void optionsChangeOnScreenAndAreKept() throws Exception {
        DisplayAccess display = MenusTest.toMainMenu();
        MenusTest.open(display, MenusTest.OPTIONS, 60);
        // The default volume is 3, with 3 of the bar's 4 segments lit.
        StartUpTest.waitFor(() -> Main.getVolume() == 3 && lit() == 3);
        // Select on Volume mutes. A second select restores the volume it had, 3.
        key(display, -5); // music off
        StartUpTest.waitFor(() -> Main.getVolume() == 0 && lit() == 0);
        key(display, -5); // music on
        StartUpTest.waitFor(() -> Main.getVolume() == 3 && lit() == 3);
        key(display, -4); // right
        StartUpTest.waitFor(() -> Main.getVolume() == 4 && lit() == 4);
        key(display, -3); // left
        // Two lefts from 4 give 2. Nothing is waited on between them, so key's sleep is what
        // spaces them.
        key(display, -3);
        StartUpTest.waitFor(() -> Main.getVolume() == 2 && lit() == 2);
        key(display, -2); // the toggle
        StartUpTest.waitFor(() -> Main.getValue() == 1);
        key(display, -5);
        StartUpTest.waitFor(() -> Main.stickyThrottle);
        MenusTest.back(display, 79);
        MenusTest.open(display, MenusTest.EXIT, 63);
        // The values are checked only after Exit, so they must already be in the store by then.
        StartUpTest.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.instance);
        // Overwrites both values in memory, so loadGame's 2 and true can only come from the store.
        Main.setVolume(3);
        Main.stickyThrottle = false;
        Main.loadGame();
        assertEquals(2, Main.getVolume());
        assertTrue(Main.stickyThrottle);
    }

    static void key(DisplayAccess display, int key) throws Exception {
        StartUpTest.press(display, key);
        // Gives the game 100 ms to handle a press when no condition is waited on.
        Thread.sleep(100);
    }

    /** Lit segments of the volume bar in the first row (Main.drawGearBar at 167,245). */
    static int lit() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) StartUpTest.frame[0]).getImage();
        int n = 0;
        for (int i = 0; i < 4; i++) {
            // Segment i is sampled at x = 172 + 9i on row 248, so the fourth is at x = 199. Only
            // the exact lit colour counts.
            n += (image.getRGB(172 + 9 * i, 248) & 0xffffff) == 0xb1e505 ? 1 : 0;
        }
        return n;
    }
}
