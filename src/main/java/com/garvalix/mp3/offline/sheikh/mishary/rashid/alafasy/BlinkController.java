/*
 * The controller posts itself as its own Runnable and reposts after each step, so the running flag
 * alone decides whether the chain goes on.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the blink step on the main thread every half second between start() and stop().
 */
final class BlinkController implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Runnable blink;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    BlinkController(Runnable blink) {
        this.blink = blink;
    }

    void start() {
        // This guard stops a second start() from posting a second chain, which would blink twice
        // per interval.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
