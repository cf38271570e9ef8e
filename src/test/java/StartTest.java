import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.sound.midi.MidiUnavailableException;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** Starts MIDlet Main in MicroEmulator headless, as the phone starts it, and waits for a frame. */
public class StartTest {
    /** MicroEmulator prints, not rethrows, what paint, key handlers and threads throw: collect it. */
    static final List<Object> thrown = new Vector<Object>();
    /** Where the machine has no sound device, MicroEmulator prints its refusal of each MIDI player. */
    static final List<Object> refused = new Vector<Object>();

    /** Starts Main once per JVM (surefire forks one JVM per test class). */
    static DisplayAccess start() {
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object x) {
                // MIDI players refused by MidiAudioPlayer.open are kept apart. Otherwise a machine
                // without a sound device would fail every check that expects thrown to be empty.
                if (x instanceof MidiUnavailableException && calledFrom((Throwable) x, "javax.microedition.media.MidiAudioPlayer", "open")) {
                    refused.add(x);
                } else if (x instanceof Throwable) {
                    thrown.add(x);
                }
                // Still printed, so the output shows what was collected.
                super.println(x);
            }
        });
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                // Errors MicroEmulator only logs also count as thrown.
                if (e.getLevel() == LoggingEvent.ERROR) thrown.add(e.getMessage() + " " + e.getThrowable());
            }
        });
        // --rms memory keeps records only in this JVM, so each test class starts with no store.
        // The device file gives the 240x320 screen that firstFramePaints asserts.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--device", "device/240x320.xml", "Main"});
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static boolean calledFrom(Throwable t, String className, String method) {
        for (StackTraceElement e : t.getStackTrace()) {
            // Matches the exact class and method anywhere in the stack, not only at the top.
            if (e.getClassName().equals(className) && e.getMethodName().equals(method)) return true;
        }
        return false;
    }

    @Test(timeout = 60000)
    public void firstFramePaints() throws Exception {
        DisplayAccess display = start();
        final CountDownLatch painted = new CountDownLatch(1);
        final MutableImage[] frame = new MutableImage[1];
        NoUiDisplayComponent screen = (NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent();
        screen.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                frame[0] = image;
                painted.countDown();
            }
        });
        display.repaint(); // the first frame may have gone before the listener: ask for one more
        assertTrue("no frame painted", painted.await(30, TimeUnit.SECONDS));
        assertEquals("[]", thrown.toString());
        // The game's canvas must be the current displayable, not a form or an alert.
        assertSame(Main.gameCanvas, display.getCurrent());
        assertEquals(240, frame[0].getWidth());
        assertEquals(320, frame[0].getHeight());
        assertEquals(240, Main.gameCanvas.getWidth());
        assertEquals(320, Main.gameCanvas.getHeight());
    }
}
