package quavonix.opera.radio.ws;

import android.os.Handler;

/** Runs a task every half second between start() and stop(), such as blinking a paused time. */
public class PeriodicRunner {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public PeriodicRunner(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
