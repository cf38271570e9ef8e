import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A player starts the game: language choice, splash (scene 0), loading screen (scene 1), main
 * menu (scene 79), whose highlight the up and down keys move. Soft keys on each screen throw
 * nothing.
 */
public class StartUpTest {
    static final MutableImage[] frame = new MutableImage[1];

    @Test(timeout = 60000)
    public void startUpReachesTheMainMenu() throws Exception {
        DisplayAccess display = StartTest.start();
        ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent())
                .addDisplayRepaintListener(new DisplayRepaintListener() {
                    public void repaintInvoked(MutableImage image) {
                        frame[0] = image;
                    }
                });
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.instance.choosingLanguage; } });
        // Right soft does nothing here. The only check is that it throws nothing.
        press(display, -7); // right soft: nothing on the language choice
        press(display, -5); // select
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.instance.languageChosen; } });
        // Both soft keys on the splash, then on the loading screen, must throw nothing.
        press(display, -6);
        press(display, -7);
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getScene() == 1; } });
        press(display, -6);
        press(display, -7);
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getScene() == 79; } });
        // Right soft on the main menu leaves row 0 highlighted.
        press(display, -7);
        waitFor(new Callable<Boolean>() { public Boolean call() { return highlighted(0) && !highlighted(1); } });
        press(display, -2); // down
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getValue() == 1 && highlighted(1) && !highlighted(0); } });
        press(display, -1); // up
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getValue() == 0; } });
        press(display, -1); // up: wraps to the last of the 8 items, in the last of the 3 rows
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getValue() == 7 && highlighted(2); } });
        assertEquals(79, Main.getScene());
        assertEquals("[]", StartTest.thrown.toString());
    }

    /** A sprite's PNG takes the low bits of its mode as a quarter turn: 1 left, 3 right. */
    @Test
    public void quarterTurnsKeepEveryPixelOfAWideSprite() throws Exception {
        Method transform = Main.class.getDeclaredMethod("transform", byte[].class, int.class, int.class, int.class);
        transform.setAccessible(true);
        // 3 wide and 2 high gives 2 wide and 3 high. Mode 1 reads the columns right to left, top
        // down: 2,5 | 1,4 | 0,3. Mode 3 reads them left to right, bottom up: 3,0 | 4,1 | 5,2. All
        // six pixels are kept.
        byte[] pixels = {0, 1, 2, 3, 4, 5}; // 3 wide, 2 high
        assertArrayEquals(new byte[] {2, 5, 1, 4, 0, 3}, (byte[]) transform.invoke(null, pixels, 3, 2, 1));
        assertArrayEquals(new byte[] {3, 0, 4, 1, 5, 2}, (byte[]) transform.invoke(null, pixels, 3, 2, 3));
    }

    static void press(DisplayAccess display, int key) {
        // A tap: released at once, with no wait in between.
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /** Whether the list row shows the selection's orange backdrop (Main.drawScrollingBackdrop). */
    static boolean highlighted(int row) {
        if (frame[0] == null) {
            return false;
        }
        // Rows are 18 px apart from y = 240 at x = 4, so row 2 is sampled at y = 276.
        int rgb = ((BufferedImage) ((J2SEMutableImage) frame[0]).getImage()).getRGB(4, 240 + 18 * row);
        // Strong red with little blue counts as orange. The thresholds allow for the backdrop's
        // shading.
        return (rgb >> 16 & 0xff) > 0xc0 && (rgb & 0xff) < 0x40;
    }

    /** Waits until the condition holds; fails at once on anything thrown. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        while (!condition.call()) {
            // Checked on each poll, so a throw fails the test at once instead of at the test's
            // timeout.
            assertEquals("[]", StartTest.thrown.toString());
            Thread.sleep(20);
        }
    }
}
