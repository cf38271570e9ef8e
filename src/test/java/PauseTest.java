import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The phone takes the game away (MicroEmulator's pause: pauseApp): the pause screen covers the
 * menu and the clock stands still; the left soft key resumes and the clock runs on from there.
 */
public class PauseTest {
    @Test(timeout = 60000)
    public void pauseStopsTheClockAndTheSoftKeyResumes() throws Exception {
        DisplayAccess display = MenusTest.toMainMenu();
        // Waits for the menu highlight first, so its disappearance shows the pause screen has
        // painted over it.
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return StartUpTest.highlighted(0); } });
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Main.isPaused());
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return !StartUpTest.highlighted(0); } });
        final int stopped = Main.getTimer();
        // A full second passes with the timer unchanged.
        Thread.sleep(1000);
        assertEquals(stopped, Main.getTimer());
        StartUpTest.press(display, -6);
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return StartUpTest.highlighted(0); } });
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return Main.getTimer() > stopped; } });
        // The gap stays under 900 after resuming, so the time spent paused was not added.
        assertTrue("the paused second counted", Main.getTimer() - stopped < 900);
        assertEquals(79, Main.getScene());
    }
}
