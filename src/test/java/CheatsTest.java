import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;

/**
 * Cheat codes typed on the keypad ('*', a keypad word, '#'): OVER in the main menu does nothing;
 * in the city CASH (*2274#) adds 100000 to the money and FAME (*3263#) 100 points, both shown in
 * the HUD, and COORD (*26673#) shows the car's cell at the top left of the view; in a race CAM
 * (*226#) moves the camera to the AI car and back, and OVER (*6837#) finishes the race as won;
 * back in the city the camera is on the player again and WIN (*946#) does nothing.
 */
public class CheatsTest {
    static DisplayAccess display;

    @Test(timeout = 60000)
    public void cheatCodesByKeys() throws Exception {
        display = MenusTest.toMainMenu();
        type("*6837#"); // OVER: no race, nothing happens
        Thread.sleep(300);
        // 79 is still the main menu: OVER outside a race changed nothing.
        assertEquals(79, Main.getScene());
        StartUpTest.press(display, -5); // New game
        // Also waits for a first painted frame, so later pixel checks have one to read.
        StartUpTest.waitFor(() -> Main.getScene() == 46 && StartUpTest.frame[0] != null);

        type("*2274#"); // CASH
        // 10000 from the new career plus the 100000 from CASH.
        StartUpTest.waitFor(() -> Main.getMoney() == 110000);
        assertEquals("$110,000", Main.getMoneyText());
        type("*3263#"); // FAME
        StartUpTest.waitFor(() -> Main.getPoints() == 100);
        assertEquals("100 pts", Main.getPointsText());
        Thread.sleep(300);
        // Before COORD, the area where the cell is shown has no white pixels.
        assertFalse(MenusTest.whiteIn(2, 27, 30, 14));
        type("*26673#"); // COORD
        StartUpTest.waitFor(() -> MenusTest.whiteIn(2, 27, 30, 14));

        RaceTest.display = display;
        int stake = RaceTest.meetChallenger0AndRace();
        type("*226#"); // CAM: the AI car
        // CAM switches vehicleIndex and the camera follows the chosen car.
        StartUpTest.waitFor(() -> Main.vehicleIndex == 1 && near(Main.raceCars[1].position));
        type("*226#"); // CAM: the player again
        StartUpTest.waitFor(() -> Main.vehicleIndex == 0 && near(Main.player.position));
        // Leaves the camera on the AI car, so the check after the race shows it was moved back.
        type("*226#");
        type("*6837#"); // OVER
        RaceTest.waitForScene(13);
        // The won race pays the stake on top of the money before it.
        assertEquals(110000 + stake, Main.getMoney());
        StartUpTest.press(display, -5);
        RaceTest.waitForScene(68);
        StartUpTest.press(display, -5);
        RaceTest.waitForScene(46);
        StartUpTest.waitFor(() -> near(Main.player.position)); // the race's end: the camera back on the player
        int money = Main.getMoney();
        type("*946#"); // WIN: no race, nothing happens
        Thread.sleep(300);
        assertEquals(46, Main.getScene());
        assertEquals(money, Main.getMoney());
        assertEquals("[]", StartTest.thrown.toString());
    }

    /** Whether the camera is within a cell of the position. */
    static boolean near(long position) {
        long d = Main.subLong(Main.getCursor(), position);
        return Math.abs(Main.high(d)) < 49152 && Math.abs(Main.low(d)) < 49152;
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Keypad key codes equal their characters' codes: '*' is 42, '#' is 35, digits 48 to
            // 57.
            StartUpTest.press(display, keys.charAt(i));
        }
    }
}
