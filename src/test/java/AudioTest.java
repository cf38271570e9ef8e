import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The loader reads the /audio index and asks MMAPI for a player of each track of the menu set
 * (table 7) with the track's MIDI bytes; entering the main menu starts its track (table 0 col 5)
 * while music is on; music off and the phone's pause stop it. Where the machine has no sound
 * device, MicroEmulator refuses the player inside Manager.createPlayer and the game carries on.
 */
public class AudioTest {
    @Test(timeout = 60000)
    public void theMenuTrackLoadsFromAudioAndPlays() throws Exception {
        DisplayAccess display = MenusTest.toMainMenu();
        assertTrue(Main.isLooping(0) && Main.isPlayOnce(0)); // /audio: track 0 is music, looping
        assertFalse(Main.isLooping(1) || Main.isPlayOnce(1)); // track 1 an effect
        assertNull(Main.getTrack(1)); // not in the menu set
        final Player player = (Player) Main.getTrack(0);
        // Without a sound device, createPlayer is refused; any refusal must come from track
        // loading, and at most one is allowed.
        assertTrue(StartTest.refused.size() <= 1);
        for (int i = 0; i < StartTest.refused.size(); i++) {
            Throwable refusal = (Throwable) StartTest.refused.get(i);
            assertTrue(StartTest.calledFrom(refusal, "javax.microedition.media.Manager", "createPlayer"));
            assertTrue(StartTest.calledFrom(refusal, "Main", "loadNextTrack"));
        }
        // The track starts after the menu opens, so the test waits for it rather than asserting at
        // once.
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return player.getState() == Player.STARTED; } });
        Main.setMusicEnabled(false);
        // Music off only stops the player, so turning it on again starts the same player.
        assertEquals(Player.PREFETCHED, player.getState());
        Main.setMusicEnabled(true);
        assertEquals(Player.STARTED, player.getState());
        // pauseApp is called directly as the platform would; the left soft key (-6) then resumes.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(Player.PREFETCHED, player.getState());
        StartUpTest.press(display, -6); // resume
        StartUpTest.waitFor(new Callable<Boolean>() { public Boolean call() { return player.getState() == Player.STARTED; } });
        // No exception was caught anywhere while the test ran.
        assertEquals("[]", StartTest.thrown.toString());
    }
}
