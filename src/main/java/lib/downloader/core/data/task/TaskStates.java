/*
 * Each state is a distinct power of two. Each predicate tests one state by exact equality.
 */
package lib.downloader.core.data.task;

/**
 * The states of a download task, as stored in the task table and passed to the listeners.
 */
public final class TaskStates {
    /** Being fetched now. */
    public static final int RUNNING = 1;
    /** Stopped by the user; resume continues it. */
    public static final int PAUSED = 2;
    /** The whole file was written. */
    public static final int COMPLETED = 4;
    /** Waiting to be started (a new task is inserted in this state). */
    public static final int PENDING = 8;
    /** The fetch or the write failed; redownload or resume retries it. */
    public static final int FAILED = 16;

    private TaskStates() {
    }

    /**
     * The predicates compare with ==, so a value that combines flags, such as RUNNING | PAUSED =
     * 3, matches none of them.
     */
    public static boolean isCompleted(int state) {
        return state == COMPLETED;
    }

    public static boolean isFailed(int state) {
        return state == FAILED;
    }

    public static boolean isPaused(int state) {
        return state == PAUSED;
    }

    public static boolean isRunning(int state) {
        return state == RUNNING;
    }

    public static boolean isPending(int state) {
        return state == PENDING;
    }
}
