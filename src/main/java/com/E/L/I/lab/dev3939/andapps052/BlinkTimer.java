/*
 * Repeats one Runnable on the main looper: loop runs the tick and then posts itself again 500 ms
 * later, so ticks continue until stop removes the pending post.
 */
package com.E.L.I.lab.dev3939.andapps052;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the UI thread every half second, from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second call while it ticks adds no second loop. */
    public void start() {
        // Removing first keeps at most one loop pending; the first tick comes 500 ms after start,
        // not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
