package com.selvevo.mp3;

import android.os.Handler;

/**
 * Runs a tick on the main thread twice a second from start() until stop(), e.g. to blink a view.
 */
public class BlinkController {
    /**
     * The Handler binds to the looper of the constructing thread, so create the controller on the
     * main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500L);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps a single loop running when start is called twice.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
