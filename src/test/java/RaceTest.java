import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Races against challenger 0 of a new career, through its screens and keys: moving the selection
 * in the stake list paints its rows anew, not over the old ones; the stake is paid,
 * 3-2-1 starts the race (one AI car, the checkpoints of course 0); a checkpoint passed out of
 * order does not count, the next one does; the WIN cheat ends the race through finishLane: the
 * stake comes back doubled and the time is the track's best; back in the city, the replay race
 * (course 5) is restarted from the pause menu and lost by the LOSE cheat: the stake is gone, no
 * best time is kept.
 */
public class RaceTest {
    /**
     * Static so that type() and the helpers can press keys.
     */
    static DisplayAccess display;

    @Test(timeout = 120000)
    public void winAndLoseAChallengersRace() throws Exception {
        display = MenusTest.toMainMenu();
        // Starts the career directly rather than through the menu. Scene 46 is the city.
        Main.instance.onStartGame();
        waitForScene(46);

        int stake = meetChallenger0AndRace();
        assertEquals(500, stake);
        assertEquals(2, Main.racerCount); // the player and one AI car
        assertEquals(8, Main.checkpointCount); // course 0: start and 7 checkpoints
        assertEquals(7, Main.player.checkpointsLeft);
        passCheckpoint(3); // out of order
        // Gives the game time to count checkpoint 3 if it wrongly would.
        Thread.sleep(300);
        assertEquals(7, Main.player.checkpointsLeft);
        passCheckpoint(1);
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.player.checkpointsLeft == 6; } });
        // The 500 ms wait ensures finishTime - raceStartTime >= 500 below.
        Thread.sleep(500);
        type("*946#"); // WIN
        waitForScene(13);
        // The score text still reads Main.getText(212) until scene 13 records the time, so this
        // waits for that.
        waitFor(new Callable<Boolean>() { public Boolean call() { return !Main.getScoreText(0).equals(Main.getText(212)); } }); // entering 13 records it
        // Worked example with stake 500: 10000 - 500 paid + 1000 returned = 10500.
        assertEquals(10000 + stake, Main.getMoney());
        assertEquals(40, Main.getPoints()); // the challenger's points
        assertTrue(Main.player.finishTime - Main.raceStartTime >= 500);
        String best = Main.getScoreText(0);
        assertEquals(Main.formatClock(Main.player.finishTime - Main.raceStartTime), best);
        StartUpTest.press(display, -5); // money and points
        waitForScene(68);
        StartUpTest.press(display, -5);
        waitForScene(46);
        assertEquals(-1, Main.raceType);

        // Challenger 0 is already beaten, so this race is the replay on course 5.
        stake = meetChallenger0AndRace();
        StartUpTest.press(display, -7); // Menu: the race's pause menu
        waitForScene(4);
        // Restart is the pause menu's second item.
        StartUpTest.press(display, -2); // Restart
        StartUpTest.press(display, -5);
        waitForScene(66);
        assertEquals(7, Main.player.checkpointsLeft);
        assertEquals(5, Main.raceTrack); // a replay: race row 5, course 5
        assertEquals(Main.packTile(Main.getCoursePointX(5, 0), Main.getCoursePointY(5, 0)), Main.player.position);
        waitForScene(46);
        type("*5673#"); // LOSE
        waitForScene(69);
        // Starts from 10500 after the win, and the lost stake stays paid.
        assertEquals(10000 + 500 - stake, Main.getMoney());
        assertEquals(best, Main.getScoreText(0));
        assertEquals(Main.getText(212), Main.getScoreText(5)); // no best time on a loss
        StartUpTest.press(display, -5);
        waitForScene(46);
        assertEquals(-1, Main.raceType);
        // Nothing was thrown at any point during both races.
        assertEquals("[]", StartTest.thrown.toString());
    }

    /** '*' next to challenger 0 opens its screen; select shows the stake, select races for it. */
    static int meetChallenger0AndRace() throws Exception {
        final int money = Main.getMoney();
        synchronized (Main.lock) {
            // Held under Main.lock so the game thread does not move the player while it is being
            // placed beside challenger 0.
            Main.spawnSprite(Main.player, 54, 50, 0, 0, 0);
        }
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.nearAgent == 0 && Main.isReadyToPlay(); } });
        // 42 is '*'. It is released only once the challenger screen (35) is up.
        display.keyPressed(42);
        waitForScene(35);
        display.keyReleased(42);
        StartUpTest.press(display, -5);
        waitForScene(15);
        // The rows are captured before the selection moves and compared after it returns. They
        // match only if the rows were repainted, not drawn over the old ones.
        boolean[] rows = stakeRows();
        StartUpTest.press(display, -2); // Double, then back up to Race: the rows are drawn anew
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getValue() == 1; } });
        Thread.sleep(300); // painted
        StartUpTest.press(display, -1);
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getValue() == 0; } });
        assertArrayEquals(rows, stakeRows());
        final int stake = Main.stake;
        StartUpTest.press(display, -5); // Race
        waitForScene(66); // paid, laid out, 3-2-1
        assertEquals(money - stake, Main.getMoney());
        waitForScene(46);
        return stake;
    }

    /**
     * Where the stake list's box shows text, once the screen has painted it: the pixels that differ
     * from the backdrop (a vertical gradient, so the row's right end). Not the pixels themselves:
     * each frame draws the text again and its anti-aliased edges brighten.
     */
    static boolean[] stakeRows() throws Exception {
        Thread.sleep(300);
        // A 192x55 box at (24,238), row-major, with scansize 192.
        int[] box = ((BufferedImage) ((J2SEMutableImage) StartUpTest.frame[0]).getImage()).getRGB(24, 238, 192, 55, null, 0, 192);
        boolean[] text = new boolean[box.length];
        for (int i = 0; i < box.length; i++) {
            // i - i % 192 + 191 is the last pixel of the same row; for example, i = 200 is
            // compared with 383. The backdrop varies only vertically, so a pixel equal to its
            // row's end is backdrop.
            text[i] = box[i] != box[i - i % 192 + 191];
        }
        return text;
    }

    static void passCheckpoint(int i) {
        synchronized (Main.lock) {
            // Places the player on course 0's point i, facing that point's direction.
            Main.spawnSprite(Main.player, Main.getCoursePointX(0, i), Main.getCoursePointY(0, i), Main.getCoursePointDirection(0, i), 0, 0);
        }
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // The char widens to its code, so '*' is sent as 42 and '#' as 35.
            StartUpTest.press(display, keys.charAt(i));
        }
    }

    static void waitForScene(final int scene) throws Exception {
        waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getScene() == scene; } });
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        StartUpTest.waitFor(condition);
    }
}
