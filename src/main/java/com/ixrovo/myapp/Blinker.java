package com.ixrovo.myapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick every half second while started, to blink the time of a paused player.
 */
final class Blinker {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Removing any queued loop first keeps a repeated start from running two loops; the first
        // tick comes one interval later, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
