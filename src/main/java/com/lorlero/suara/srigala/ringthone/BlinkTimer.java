/*
 * A self-rescheduling Runnable drives the repeats: tick runs blink, then posts itself again.
 */
package com.lorlero.suara.srigala.ringthone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // Rescheduling after blink returns means each next run waits a full interval after
            // this one ends.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Removing any pending tick first keeps repeated start() calls from running two chains at
        // once; the first blink comes after 500 ms, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
