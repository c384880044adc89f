/*
 * Posts tasks to one shared Handler on the main looper. The tasks run on the main thread after the
 * current message has finished, in the order they were posted.
 */
package app.ui.helper;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread after the current work (posted to the main looper). */
public final class DelayedTasks {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private DelayedTasks() {
    }

    public static void post(Runnable task) {
        HANDLER.post(task);
    }
}
