package com.fenroria.mp3dangdutreggaeoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop(); the audio
 * screen uses it to blink the current time while playback is paused.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable blink) {
        this.blink = blink;
    }

    /**
     * Starts blinking; a second start restarts the beat instead of adding another one.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
