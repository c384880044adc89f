/*
 * Callback contract for progress, giving the task with its downloaded and total counts.
 */
package lib.downloader.core.listener;

import lib.downloader.core.data.task.FileItem;

/** Told how far a running task got (on the main thread). */
public interface TaskObserver {
    void onProgress(FileItem fileItem, long downloaded, long total);
}
