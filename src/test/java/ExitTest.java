import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The main menu's Exit shows the exit screen and closes the MIDlet, which saves first. */
public class ExitTest {
    @Test(timeout = 90000)
    public void exitClosesTheMidletAndSaves() throws Exception {
        DisplayAccess display = MenusTest.toMainMenu();
        MenusTest.open(display, MenusTest.EXIT, 63);
        // The MIDlet has closed once it is no longer the current one.
        StartUpTest.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.instance);
        // One record in the "gamedata" store shows the save ran on close.
        assertEquals(1, RecordStore.openRecordStore("gamedata", false).getNumRecords());
        assertEquals("[]", StartTest.thrown.toString());
    }
}
