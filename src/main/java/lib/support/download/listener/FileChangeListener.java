/*
 * Contract the support FileRepository calls for each state change, after the core dispatch has
 * run.
 */
package lib.support.download.listener;

import lib.support.download.model.item.FileItem;

/** Told when a task's state changes (old state, new state), on the main thread. */
public interface FileChangeListener {
    void onItemsChanged(FileItem item, int oldState, int state);
}
