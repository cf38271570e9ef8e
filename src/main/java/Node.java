import java.util.Random;

/**
 * A clock in a tree of clocks. The root (no parent) follows the system time, a child follows its
 * parent's time. A clock counts only while it runs, and a stopped clock also holds every clock
 * below it. Main keeps the root (getTimer reads it; pausing the application stops it; Main.tick
 * updates it once per frame) and one child, the game clock of the race and hub code, which the
 * per-frame updates update themselves.
 */
public class Node {
    private static final Random random = new Random();

    /** The clock this one follows; null for the root. */
    private final Node parent;
    /** The time of this clock in ms: how long it has run since it was made. */
    public int now;
    /** The parent's time (the system time for the root) at the last update. */
    private long last;
    private boolean running = true;

    public Node(Node parent) {
        this.parent = parent;
        // A new clock starts at 0 from the parent's time at this moment.
        last = source();
    }

    private long source() {
        return parent == null ? System.currentTimeMillis() : parent.now;
    }

    /** Moves the time on by what the parent has moved since the last update, if running. */
    public void update() {
        long t = source();
        if (running) {
            // now is an int count of ms, so it wraps after about 24.8 days of running.
            now += (int) (t - last);
        }
        // last moves on even while stopped, so the time spent stopped is never added later.
        last = t;
    }

    /** Skips the time passed since the last update, so a stall (loading) is not counted. */
    public void sync() {
        last = source();
    }

    /** Runs the clock again; the time it was stopped is not counted. */
    public void start() {
        if (!running) {
            // Without this, the first update after the stop would count the whole stop.
            last = source();
            running = true;
        }
    }

    /** Holds the clock, after counting the time up to now. */
    public void stop() {
        if (running) {
            // Counts up to the stop while still running; clearing running first would lose that
            // time.
            update();
            running = false;
        }
    }

    /** Holds the clock for good (the application is closing). */
    public void release() {
        stop();
    }

    /** A random int of any sign. */
    public static int nextInt() {
        return random.nextInt();
    }
}
