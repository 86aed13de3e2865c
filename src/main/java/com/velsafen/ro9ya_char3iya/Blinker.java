/*
 * Repeats an action on the main thread's message loop, or the loop of whichever thread builds it,
 * every 500 ms for as long as running stays set.
 */
package com.velsafen.ro9ya_char3iya;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running is set. The owner posts runnable to start
 * and removes it to stop.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action runs, so clearing running lets the current run finish
                // and then stops the rescheduling.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
