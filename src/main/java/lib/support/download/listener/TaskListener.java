/*
 * Contract the support FileRepository calls for each progress update, after the core dispatch has
 * run.
 */
package lib.support.download.listener;

import lib.support.download.model.item.FileItem;

/** Told how far a running task got, on the main thread. */
public interface TaskListener {
    void onProgressChanged(FileItem item, long downloaded, long total);
}
