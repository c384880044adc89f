/*
 * Extends the core engine with two listener lists for the browser. It overrides dispatchState and
 * dispatchProgress to forward each event to those lists after the core dispatch has run. insert,
 * save, delete and getAll are plain aliases of add, update, remove and getTasks. download builds a
 * task from a page's download request, inserts it and starts it straight away.
 */
package lib.support.download;

import android.content.Context;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lib.support.download.listener.FileChangeListener;
import lib.support.download.listener.TaskListener;
import lib.support.download.model.item.FileItem;

/**
 * The file browser's face of the one download engine ({@link lib.downloader.core.FileRepository}):
 * the same tasks, with the names the browser uses.
 * <p>
 * The browser registers its listeners in onResume with {@link #watchChanges} / {@link #watchTasks} and
 * lets go of them in onPause with {@link #removeChangeListener} / {@link #removeTaskListener}, so a paused
 * screen is no longer called.
 */
public class FileRepository extends lib.downloader.core.FileRepository {
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener that unregisters during a
     * dispatch, or from onPause on another thread, cannot cause a ConcurrentModificationException.
     */
    private final List<FileChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private final List<TaskListener> progressListeners = new CopyOnWriteArrayList<>();

    public FileRepository(Context context) {
        super(context);
    }

    /** Starts telling the listener about state changes. */
    public void watchChanges(FileChangeListener listener) {
        // Null and repeated registrations are ignored, so a screen that resumes twice is still
        // called only once per event.
        if (listener != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    /** Starts telling the listener about progress. */
    public void watchTasks(TaskListener listener) {
        if (listener != null && !progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    /** Stops telling a listener given to {@link #watchChanges} (called from the browser's onPause). */
    public void removeChangeListener(FileChangeListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        changeListeners.remove(listener);
    }

    /** Stops telling a listener given to {@link #watchTasks} (called from the browser's onPause). */
    public void removeTaskListener(TaskListener listener) {
        progressListeners.remove(listener);
    }

    public long insert(FileItem item) {
        return add(item);
    }

    public void save(FileItem item) {
        update(item);
    }

    public boolean delete(long id) {
        return remove(id);
    }

    public Collection<FileItem> getAll() {
        return getTasks();
    }

    /**
     * A download the page hands over (WebView download listener): adds a task in the download folder
     * and starts it. Returns the task id, or -1.
     */
    public long download(String url, String contentDisposition, String mime, String folder) {
        FileItem item = new FileItem();
        item.setUrl(url);
        item.setName(lib.support.download.util.FileNameGuesser.guess(url, contentDisposition, mime));
        item.setMime(mime);
        item.setParent(folder);
        item.setResumable(true);
        item.setPriority(90);
        long id = insert(item);
        // Only a positive id is started. Any other value is returned as it came from insert,
        // without a resume.
        if (id > 0) {
            resume(id);
        }
        return id;
    }

    @Override
    protected void dispatchState(FileItem item, int oldState, int state) {
        // The core listeners run first, then the browser's, for each state change.
        super.dispatchState(item, oldState, state);
        for (FileChangeListener listener : changeListeners) {
            listener.onItemsChanged(item, oldState, state);
        }
    }

    @Override
    protected void dispatchProgress(FileItem item, long downloaded, long total) {
        super.dispatchProgress(item, downloaded, total);
        for (TaskListener listener : progressListeners) {
            listener.onProgressChanged(item, downloaded, total);
        }
    }
}
