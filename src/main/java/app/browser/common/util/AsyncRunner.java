/*
 * Queues jobs on one shared daemon thread, so they run one at a time in submission order and never
 * keep the process alive.
 */
package app.browser.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short jobs off the main thread, one after another, in the order they were handed in.
 */
public final class AsyncRunner {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "async-runner");
        thread.setDaemon(true);
        return thread;
    });

    private AsyncRunner() {
    }

    public static void run(Runnable job) {
        EXECUTOR.execute(job);
    }
}
