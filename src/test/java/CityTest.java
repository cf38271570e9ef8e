import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;
import org.microemu.DisplayAccess;

/**
 * A new game from the main menu (onStartGame, as the menu item runs it) loads and opens the city
 * (scene 46) with the career's start values; the up arrow drives the player's car to challenger
 * 0, where '*' opens its screen (55, scene 35); the left soft key shows the minimap; an NPC car put on the race AI, as startLevel does, follows
 * its route.
 */
public class CityTest {
    @Test(timeout = 120000)
    public void newGameDrivesInTheCity() throws Exception {
        DisplayAccess display = MenusTest.toMainMenu();
        // Nonzero values, so the asserts below show the new game resets them.
        Main.setMoney(1); // a career under way
        Main.setPoints(5);
        Main.instance.onStartGame();
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getScene() == 46; } });
        assertEquals(10000, Main.getMoney());
        assertEquals(0, Main.getPoints());
        assertEquals(0, Main.currentSlot);
        assertEquals(1, Main.getSlotField(6)); // the starting car is owned
        // The career always starts at tile (54, 55).
        assertEquals(Main.packTile(54, 55), Main.player.position);

        // up: the car drives north along its road to challenger 0, 7 tiles ahead
        display.keyPressed(-1);
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return Main.nearAgent == 0; } });
        display.keyReleased(-1);
        assertEquals(54, Main.player.tileX());
        // Only nearness to the challenger is checked, not the exact tile where the car stopped.
        assertTrue(Main.player.tileY() <= 50);
        assertTrue(Main.isReadyToPlay());
        // 42 is the '*' key.
        display.keyPressed(42);
        // The key stays down until the press is taken, so it cannot be missed between frames.
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return !Main.isReadyToPlay(); } });
        display.keyReleased(42);
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getScene() == 35; } });
        StartUpTest.press(display, -7); // the challenger's screen, and back
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getScene() == 46; } });
        StartUpTest.press(display, -6); // the minimap, and back
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getScene() == 43; } });
        Thread.sleep(300);
        StartUpTest.press(display, -6);
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getScene() == 46; } });

        // challenger 1 on the race AI follows route 0: north to (30, 18), then east to (42, 18)
        final VehicleAgent car = Main.agents[1];
        // Holding the lock keeps the frame loop from updating the car halfway through its reset.
        synchronized (Main.lock) {
            Main.raceTrack = 0;
            car.reinit(2, 1, -1, 0);
            car.prepareRace();
        }
        // prepareRace puts the car at the start of route 0.
        assertEquals(Main.packTile(30, 30), car.position);
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return car.tileY() <= 19; } });
        assertEquals(30, car.tileX());
        // 36 lies between 30 and 42, enough to show the car has turned east.
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return car.tileX() >= 36; } });
        assertTrue(car.tileY() <= 19);
        assertEquals("[]", StartTest.thrown.toString());
    }
}
