import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A saved career comes back as a restart loads it (loadGame, as loadResources does at start-up);
 * Continue in the main menu then opens the city with it, and the HUD shows its points and money.
 */
public class ContinueTest {
    @Test(timeout = 120000)
    public void continueOpensTheSavedCareer() throws Exception {
        DisplayAccess display = MenusTest.toMainMenu();
        Main.setMoney(12345);
        Main.setPoints(77);
        Main.saveGame();
        // Resetting to defaults and then loading plays the part of a restart.
        Main.resetSettings(); // the restart: defaults, then the save
        Main.loadGame();
        // Down (-2) moves the highlight to Continue, and fire (-5) selects it.
        StartUpTest.press(display, -2); // Continue
        StartUpTest.press(display, -5);
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getScene() == 46; } });
        assertEquals(12345, Main.getMoney());
        assertEquals(77, Main.getPoints());
        // Leaves time for the HUD to be painted into the captured frame.
        Thread.sleep(500);
        // The top strip of the frame, 240 wide and 20 high, where the HUD is drawn.
        BufferedImage hud = ((BufferedImage) ((J2SEMutableImage) StartUpTest.frame[0]).getImage()).getSubimage(0, 0, 240, 20);
        // Any white pixel counts: points are on the left 60 px, money on the right 60.
        assertTrue("points drawn", white(hud, 0, 60));
        assertTrue("money drawn", white(hud, 180, 240));
        assertEquals("[]", StartTest.thrown.toString());
    }

    static boolean white(BufferedImage img, int x0, int x1) {
        for (int x = x0; x < x1; x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) & 0xffffff) == 0xffffff) return true;
        return false;
    }
}
