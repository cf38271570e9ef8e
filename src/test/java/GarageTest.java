import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;

/**
 * The garage of a new career (10000 in money, car 0 owned): its actions buy, upgrade and sell,
 * and its screens show the current car in the 3D view, which the left and right keys turn.
 */
public class GarageTest {
    static DisplayAccess display;

    @BeforeClass
    public static void startANewCareer() throws Exception {
        display = StartTest.start();
        StartUpTest.waitFor(() -> Main.instance.active);
        StartUpTest.press(display, -5); // language
        StartUpTest.waitFor(() -> Main.getScene() == 79);
    }

    @Test(timeout = 60000)
    public void buyUpgradeAndSell() throws Exception {
        synchronized (Main.lock) {
            int price = Main.getPrice(); // the first car for sale: car 1
            Main.setElapsedBonus(price - 1);
            assertFalse(Main.canAfford());
            Main.setElapsedBonus(price + 100);
            assertTrue(Main.canAfford());
            Main.discardSelected();
            assertEquals(100, Main.getElapsedBonus());
            assertEquals(2, Main.countOwnedSlots());
            assertEquals(1, Main.currentSlot);

            int upgrade = Main.getBonusRate();
            assertFalse(Main.canAffordAlt());
            Main.setElapsedBonus(upgrade);
            assertTrue(Main.canAffordAlt());
            Main.upgradeSlot();
            assertEquals(0, Main.getElapsedBonus());
            assertEquals(1, Main.getSlotField(0));

            assertTrue(Main.hasMoreThanOne());
            int value = Main.getValue2();
            assertEquals((price + upgrade) * 60 / 100, value);
            Main.payAndClear();
            assertEquals(value, Main.getElapsedBonus());
            assertEquals(1, Main.countOwnedSlots());
            assertEquals(0, Main.currentSlot);
            assertFalse(Main.hasMoreThanOne());
        }
        assertEquals("[]", StartTest.thrown.toString());
    }

    @Test(timeout = 60000)
    public void carViewOpensTurnsAndCloses() throws Exception {
        synchronized (Main.lock) {
            Main.initRender();
            Main.releaseRender(); // left before the car loaded
            Main.initRender();
            Main.loadCar();
        }
        Field spin = Main.class.getDeclaredField("pointerY");
        spin.setAccessible(true);
        display.keyPressed(-4); // right
        while (spin.getInt(null) <= 0) {
            steer();
        }
        display.keyReleased(-4);
        display.keyPressed(-3); // left
        while (spin.getInt(null) >= 0) {
            steer();
        }
        display.keyReleased(-3);
        Graphics g = Image.createImage(240, 320).getGraphics();
        synchronized (Main.lock) {
            Main.paint(g);
            Main.paintTimeList();
            Main.paintScoreList();
            Main.paintResultsTotal();
            Main.paintRecordList();
            Main.paintRecordTotal();
            Main.paintBonusList();
            Main.paintBonusTotal();
            Main.paintResultsEnd();
            Main.releaseGraphics();
            Main.releaseRender();
        }
        assertEquals("[]", StartTest.thrown.toString());
    }

    static void steer() throws Exception {
        synchronized (Main.lock) {
            Main.steerCar();
        }
        Thread.sleep(50);
    }
}
