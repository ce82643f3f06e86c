package com.cmcm.style.video;

import android.os.Handler;
import android.os.Looper;

/**
 * Watches the main thread: a tick posted to the main looper that has not run within the timeout
 * means the thread is blocked, which is reported once per blocked spell.
 */
public class AnrWatcher {

    public interface AnrListener {
        void onAnr(String log, long timeCost);
    }

    /**
     * A tick that has not run within five seconds counts as blocked.
     */
    private static final long TIMEOUT = 5000;
    private static AnrWatcher instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is volatile because the main thread writes it and the watchdog thread reads it.
     */
    private volatile boolean tickRan;
    private AnrListener listener;

    public static synchronized AnrWatcher getInstance() {
        if (instance == null) {
            instance = new AnrWatcher();
        }
        return instance;
    }

    /**
     * Sets the listener and starts the watchdog thread.
     */
    public void setListener(AnrListener listener) {
        // Each call starts another watchdog thread.
        this.listener = listener;
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                watch();
            }
        }, "AnrWatcher");
        // As a daemon, the watchdog never keeps the process alive.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private void watch() {
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                tickRan = true;
            }
        };
        try {
            while (true) {
                // It is cleared before posting, so only this round's tick can set it.
                tickRan = false;
                long postedAt = System.currentTimeMillis();
                mainHandler.post(tick);
                Thread.sleep(TIMEOUT);
                if (!tickRan) {
                    listener.onAnr(getMainThreadStack(), System.currentTimeMillis() - postedAt);
                    // This waits in 500 ms steps until the tick runs, so one blocked spell is
                    // reported once.
                    while (!tickRan) {
                        Thread.sleep(TIMEOUT / 10);
                    }
                }
            }
        } catch (InterruptedException e) {
            // the watchdog ends with its thread
        }
    }

    private static String getMainThreadStack() {
        Thread main = Looper.getMainLooper().getThread();
        StringBuilder log = new StringBuilder(main.toString()).append('\n');
        for (StackTraceElement element : main.getStackTrace()) {
            log.append("\tat ").append(element).append('\n');
        }
        return log.toString();
    }
}
