/*
 * Repeats a given Runnable on the main thread every 500 ms through one task that reposts itself.
 * start removes the loop first, so repeated calls never run two loops, and the first tick comes
 * one interval after start.
 */
package com.miritix.titi;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every half second on the main thread, from start() until stop(). */
public class BlinkHelper {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick means an exception thrown by the tick ends the loop.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, or restarts the interval when already ticking. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
