/*
 * Runs queued tasks one by one on a single daemon thread, in the order they were submitted; run
 * and runInBackground submit to the same queue and are interchangeable.
 */
package app.ui.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs store writes off the main thread, one after another in the order they were queued, so a
 * remove followed by an undo's add ends in the expected state.
 */
public final class BackgroundTasks {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "background-tasks");
        // As a daemon thread, this worker alone never keeps the JVM running.
        t.setDaemon(true);
        return t;
    });

    private BackgroundTasks() {
    }

    public static void run(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void runInBackground(Runnable task) {
        EXECUTOR.execute(task);
    }
}
