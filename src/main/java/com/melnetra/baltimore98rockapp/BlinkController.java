package com.melnetra.baltimore98rockapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started (the paused player's blinking
 * elapsed time).
 */
public class BlinkController {
    /**
     * The tick period: the blinking text toggles twice per second.
     */
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // stop() clears this flag as well as removing callbacks, so a loop that runs anyway
            // ends here without posting itself again.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // A second start() while running would post a second loop and double the tick rate.
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
