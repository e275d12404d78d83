package standin;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: lets the main looper run, its clock keeping pace with real time, while the app's
 * network threads talk to the stand-in servers, until a condition holds.
 */
public final class Await {

    private Await() {
    }

    /** Runs the main looper until the condition holds; fails after timeoutMillis of real time. */
    public static void until(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Advances the looper clock by 10 ms each round, so delayed posts come due at about
            // real time.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            // The looper always runs once before the first check, even when the condition already
            // holds.
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so one that holds at the last round
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for about the given real time. */
    public static void pause(Duration duration) {
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the pause early without failing.
                return;
            }
        }
    }
}
