/*
 * Callback contract for state transitions, giving both the previous and the new state.
 */
package lib.downloader.core.listener;

import lib.downloader.core.data.task.FileItem;

/** Told when a task changes state (on the main thread). */
public interface TaskListener {
    void onStateChanged(FileItem fileItem, int oldState, int state);
}
