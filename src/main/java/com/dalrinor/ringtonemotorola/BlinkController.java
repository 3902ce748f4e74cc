/*
 * Repeats a given Runnable on the main looper every 500 ms from start() until stop(). The running
 * flag keeps a second start() from posting a second loop.
 */
package com.dalrinor.ringtonemotorola;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every half second on the main thread between start() and stop(), e.g. to blink
 * a view.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // Re-posts itself after each run; stop() removes the pending post, which ends the
            // loop.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Start blinking; does nothing while already blinking.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /**
     * Stop blinking.
     */
    public void stop() {
        running = false;
        // Clearing running lets a later start() begin the loop again.
        handler.removeCallbacks(tick);
    }
}
