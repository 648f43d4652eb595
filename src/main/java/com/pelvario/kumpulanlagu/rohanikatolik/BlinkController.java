/*
 * One self-rescheduling tick drives the repeats. start posts it once, each run calls action and
 * posts itself again, and stop clears the flag and removes any pending tick. The first action runs
 * one interval after start, not at once.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every 500 ms between start() and stop(), for example to make
 * the time display blink while paused.
 */
public class BlinkController {
    private static final int INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (started) {
                action.run();
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BlinkController(Runnable action) {
        this.action = action;
    }

    /**
     * Does nothing when already started, so ticks are never scheduled twice.
     */
    public void start() {
        if (!started) {
            started = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}
