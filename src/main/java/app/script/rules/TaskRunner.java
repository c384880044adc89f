/*
 * Queues Runnables on one static single-thread executor, so jobs run one at a time, in the order
 * they were submitted, away from the caller's thread.
 */
package app.script.rules;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs small jobs (file writes) one after another off the main thread.
 */
public final class TaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private TaskRunner() {
    }

    public static void runInBackground(Runnable task) {
        EXECUTOR.execute(task);
    }
}
