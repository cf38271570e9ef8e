import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.DisplayAccess;

/**
 * The career and the settings go to record 1 of "gamedata" (155 bytes, ints
 * little-endian) and come back from it at the next start (loadGame); a first start finds no store
 * and begins from the defaults.
 */
public class SaveTest {
    @Test(timeout = 60000)
    public void saveIsReadBackByTheNextStart() throws Exception {
        DisplayAccess display = MenusTest.toMainMenu();
        // --rms memory and one JVM per test class mean no store exists yet.
        assertEquals(10000, Main.getMoney()); // no save yet: the defaults
        assertEquals(3, Main.getVolume());
        Main.setMoney(12345);
        Main.setPoints(77);
        Main.setVolume(1);
        Main.currentSlot = 2;
        Main.saveGame();
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(155, record.length);
        assertEquals(1, record[1]);
        // 12345 = 0x3039. It is stored little-endian, so 0x39 sits at 76 and 0x30 at 77.
        assertEquals(0x39, record[76]); // money 12345 = 0x3039, little-endian
        assertEquals(0x30, record[77]);
        assertEquals(77, record[80]);
        assertEquals(2, record[93]);
        // Resets to the defaults first, so the loaded values cannot be leftovers in memory.
        Main.resetSettings(); // the next start begins from the defaults, then loads
        Main.loadGame();
        assertEquals(12345, Main.getMoney());
        assertEquals(77, Main.getPoints());
        assertEquals(1, Main.getVolume());
        assertEquals(2, Main.currentSlot);
        assertEquals("[]", StartTest.thrown.toString());
    }
}
