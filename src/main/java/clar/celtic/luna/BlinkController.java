/*
 * One Handler on the main looper owns the series: tick runs the runnable and queues itself again,
 * while start and stop only add or remove tick.
 */
package clar.celtic.luna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at once and then every BLINK_INTERVAL_MS, from start() until
 * stop(). Starting again while running does not add a second series.
 */
public class BlinkController {

    static final long BLINK_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    public BlinkController(Runnable runnable) {
        this.runnable = runnable;
    }

    public void start() {
        // Removing first keeps a single tick queued; two starts 100 ms apart give one series timed
        // from the second.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
