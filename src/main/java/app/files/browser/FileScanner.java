package app.files.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.downloader.core.data.task.TaskStates;
import lib.support.download.RepositoryFactory;
import lib.support.download.model.item.FileItem;
import lib.support.download.util.MimeTypes;

/**
 * Finds the files in the download folder that no download task owns (put there by other apps, or
 * kept after their task was deleted), so the list shows the whole folder. Each scan happens when the
 * list asks for the items; files new since the last scan are reported to the listener.
 */
public class FileScanner {

    public interface Listener {
        void onItemFound(long id);

        void onItemAdded(long id);
    }

    private static final String PREFS = "file_scanner";
    private static final String KEY_HIDDEN = "hidden";

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<Long, ScannedItem> items = new HashMap<>();
    private volatile boolean active;

    public FileScanner(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void start(Context context) {
        active = true;
    }

    public void stop(Context context) {
        active = false;
    }

    public synchronized Object findItem(long id) {
        return items.get(id);
    }

    /** Takes a file off the list: deletes it when asked, else only hides it from now on. */
    public synchronized void markItem(long id, boolean alsoDeleteFile) {
        ScannedItem item = items.remove(id);
        if (item == null || item.getFile() == null) {
            return;
        }
        String path = item.getFile().getAbsolutePath();
        if (alsoDeleteFile && item.getFile().delete()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> hidden = new HashSet<>(prefs.getStringSet(KEY_HIDDEN, new HashSet<>()));
        hidden.add(path);
        prefs.edit().putStringSet(KEY_HIDDEN, hidden).apply();
    }

    public synchronized Collection<FileItem> getItems() {
        List<FileItem> result = new ArrayList<>();
        File folder = VirtualFiles.downloadFolder(context);
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return result;
        }
        Set<String> owned = new HashSet<>();
        for (FileItem task : RepositoryFactory.create(context).getAll()) {
            if (task.getFile() != null) {
                owned.add(task.getFile().getAbsolutePath());
            }
        }
        Set<String> hidden = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY_HIDDEN, new HashSet<>());
        items.clear();
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (!file.isFile() || owned.contains(path) || hidden.contains(path)) {
                continue;
            }
            Long id = ids.get(path);
            boolean added = id == null;
            if (added) {
                id = RepositoryFactory.create(context).idOf(Uri.fromFile(file));
                ids.put(path, id);
            }
            ScannedItem item = new ScannedItem();
            item.setId(id);
            item.setName(file.getName());
            item.setParent(folder.getAbsolutePath());
            item.setUri(Uri.fromFile(file));
            int dot = file.getName().lastIndexOf('.');
            item.setMime(dot > 0 ? MimeTypes.mimeFor(file.getName().substring(dot + 1), "application/octet-stream")
                    : "application/octet-stream");
            item.setState(TaskStates.COMPLETED);
            item.setTotal(file.length());
            item.setDownloaded(file.length());
            item.setModified(file.lastModified() / 1000L);
            items.put(id, item);
            result.add(item);
            if (added && active) {
                long newId = id;
                mainHandler.post(() -> listener.onItemAdded(newId));
            }
        }
        return result;
    }
}
