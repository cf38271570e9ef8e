import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.DisplayAccess;

/**
 * The records list the completed races (three at the first start), the selected one's race type
 * and best time beside, and on Next the unlocked cars (two); after the FREE cheat (*3733#) all
 * twelve of each.
 */
public class RecordsTest {
    @Test(timeout = 90000)
    public void recordsListTheirEntries() throws Exception {
        DisplayAccess display = MenusTest.toMainMenu();
        MenusTest.open(display, MenusTest.RECORDS, 74);
        // The count of completed races, which is 3 at a first start. getTextFor is zero-based, so
        // entry 2 is "Track 3".
        assertEquals(3, Main.getSecondaryValue());
        assertEquals("Track 3", Main.getTextFor(2));
        StartUpTest.press(display, -1); // up: wraps to the last
        // Up from the first entry wraps to entry 2, highlighted in list row 2.
        StartUpTest.waitFor(() -> Main.getValue() == 2 && StartUpTest.highlighted(2) && MenusTest.whiteIn(21, 123, 196, 20));
        StartUpTest.press(display, -5); // next
        StartUpTest.waitFor(() -> Main.getScene() == 100 && StartUpTest.highlighted(0));
        assertEquals(2, Main.getSecondaryValue());
        assertEquals("Model 4", Main.getTextFor(1));
        MenusTest.back(display, 74);
        MenusTest.back(display, 79);
        // These are the codes for "*3733#", the FREE cheat, typed on the main menu.
        for (int key : new int[] {42, 51, 55, 51, 51, 35}) {
            StartUpTest.press(display, key);
        }
        // open is not called again: back left the highlight on RECORDS, so select opens them.
        StartUpTest.press(display, -5);
        StartUpTest.waitFor(() -> Main.getScene() == 74);
        assertEquals(12, Main.getSecondaryValue());
        assertEquals("Track 12", Main.getTextFor(11));
        StartUpTest.press(display, -5);
        StartUpTest.waitFor(() -> Main.getScene() == 100);
        assertEquals(12, Main.getSecondaryValue());
    }
}
