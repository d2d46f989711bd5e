package com.fenridor.songs.lasthits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval on the main thread. The owner starts it by posting task and
 * setting running, and stops it by removing task and clearing running.
 */
public class Blinker {
    public Handler handler = new Handler(Looper.getMainLooper());
    public Runnable task;
    public long interval = 500;
    public boolean running;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();

                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
