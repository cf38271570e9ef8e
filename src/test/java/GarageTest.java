import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.DisplayAccess;

/**
 * A new career (10000 in money, car 0 owned) drives to the garage and '*' opens its menu (scene
 * 39) over the 3D view of the current car; with the keys alone a player upgrades and repaints
 * the car, is refused a car dearer than the money, buys one, picks a car and sells it; left and
 * right turn the view, and back frees it on the way to the city.
 */
public class GarageTest {
    /**
     * Positions of the items in the garage menu, top to bottom.
     */
    static final int CARS = 0, BUY = 1, SELL = 2, UPGRADES = 3, PAINT = 4;
    static DisplayAccess display;

    @Test(timeout = 120000)
    public void garageJobsByKeys() throws Exception {
        display = MenusTest.toMainMenu();
        press(-5); // New game
        StartUpTest.waitFor(() -> Main.getScene() == 46);
        synchronized (Main.lock) {
            // Moved under the lock so the frame loop does not see the car halfway through
            // placement.
            Main.player.setPosition(66, 60); // two cells up the road from the garage's car
        }
        // Agent 8 is the garage's car; being near it lets '*' open the garage.
        StartUpTest.waitFor(() -> Main.nearAgent == 8);
        display.keyPressed(42);
        at(39);
        display.keyReleased(42);
        // Opening the garage sets up the 3D view.
        assertTrue(field("renderInitialized").getBoolean(null));

        open(UPGRADES, 14); // the first upgrade: 1000 for car 0
        // Two presses: to scene 48, then back to the garage menu (39).
        select(48);
        select(39);
        assertEquals(9000, Main.getMoney());
        assertEquals(1, Main.getSlotField(0));

        open(PAINT, 81); // the second colour: 500
        press(-2);
        StartUpTest.waitFor(() -> Main.getValue() == 1);
        select(40);
        select(39);
        assertEquals(8500, Main.getMoney());
        assertEquals(1, Main.getSlotField(7));
        assertEquals(1, field("loadedBodyPaint").getInt(null)); // the view wears the new colour

        open(SELL, 39); // the only car: no sale
        Thread.sleep(300);
        assertEquals(39, Main.getScene());
        // Car 1 costs 9000 and only 8500 is left, so the buy screen stays open.
        open(BUY, 18); // car 1 costs 9000: refused
        press(-5);
        Thread.sleep(300);
        assertEquals(18, Main.getScene());
        press(-7);
        StartUpTest.waitFor(() -> Main.getScene() == 39);
        synchronized (Main.lock) {
            // Exactly enough for car 1 plus 1000, which the assert below checks.
            Main.setMoney(10000);
        }
        open(BUY, 18);
        select(38);
        select(39);
        assertEquals(1000, Main.getMoney());
        assertEquals(2, Main.countOwnedSlots());
        // The car just bought becomes the current one.
        assertEquals(1, Main.currentSlot);

        open(CARS, 16); // pick car 0 again
        select(39);
        assertEquals(0, Main.currentSlot);
        open(CARS, 16); // then car 1, and sell it: 9000 * 60%
        press(-2);
        StartUpTest.waitFor(() -> Main.getValue() == 1);
        select(39);
        assertEquals(1, Main.currentSlot);
        open(SELL, 47);
        select(39);
        // The sale pays 60% of 9000, 5400.
        assertEquals(1000 + 5400, Main.getMoney());
        assertEquals(1, Main.countOwnedSlots());
        // Selling the current car puts car 0, the one left, back as current.
        assertEquals(0, Main.currentSlot);
        open(CARS, 16); // one car left: the highlight is back on it
        assertEquals(0, Main.getValue());
        select(39);
        assertEquals(0, Main.currentSlot);

        Field spin = field("spinSpeed");
        display.keyPressed(-4); // right
        // Right turns the view with a positive spin, left with a negative one.
        StartUpTest.waitFor(() -> spin.getInt(null) > 0);
        display.keyReleased(-4);
        display.keyPressed(-3); // left
        StartUpTest.waitFor(() -> spin.getInt(null) < 0);
        display.keyReleased(-3);
        press(-7); // back to the city
        at(46);
        // Leaving the garage frees the 3D view.
        assertFalse(field("renderInitialized").getBoolean(null));
        assertEquals("[]", StartTest.thrown.toString());
    }

    static void press(int key) {
        StartUpTest.press(display, key);
    }

    /** Moves the garage menu's highlight down to the item and selects it. */
    static void open(int item, int scene) throws Exception {
        while (Main.getValue() != item) {
            int value = Main.getValue();
            press(-2);
            // Waits for each step, so a press is not sent before the last one is taken.
            StartUpTest.waitFor(() -> Main.getValue() != value);
        }
        select(scene);
    }

    static void select(int scene) throws Exception {
        press(-5);
        at(scene);
    }

    /** Waits for the scene, and for the handler that opened it to finish (it holds the lock). */
    static void at(int scene) throws Exception {
        StartUpTest.waitFor(() -> {
            // The handler holds the lock while it opens the scene, so this read waits until it has
            // finished.
            synchronized (Main.lock) {
                return Main.getScene() == scene;
            }
        });
    }

    static Field field(String name) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
