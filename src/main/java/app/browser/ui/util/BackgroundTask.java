/*
 * Static helpers that pair a two-thread pool with a main-looper Handler: blocking work goes to
 * execute() and its result comes back through postToMain(), as the request classes here use it.
 */
package app.browser.ui.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread (a small shared pool) and posts results back to it.
 */
public final class BackgroundTask {
    /**
     * The threads are daemons, so the pool never keeps the process alive; with two threads, a
     * third job waits in the queue until one is free.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "background-task");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BackgroundTask() {
    }

    public static void execute(Runnable job) {
        EXECUTOR.execute(job);
    }

    public static void postToMain(Runnable job) {
        MAIN.post(job);
    }
}
