package app.files.browser;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.browser.env.AppEnvironment;
import app.storage.folders.DirectoryEntry;
import app.storage.folders.DirectoryManager;
import lib.downloader.core.FileRepository;
import lib.downloader.core.data.task.TaskStates;
import lib.support.download.model.item.FileItem;

/** The folders inside the download folder, listed as rows (newest first) and deleted with their content. */
public final class VirtualFiles {
    /** The download folder itself. */
    public static final String ROOT = "";

    /** Row ids by folder path (the engine's ids of rows that are no task); they stay the same while the app runs. */
    private static final Map<String, Long> IDS = new HashMap<>();
    private static final Map<Long, VirtualItem> ITEMS = new HashMap<>();

    private VirtualFiles() {
    }

    /** The download folder (null when it is a content:// tree, which is not listed here). */
    static File downloadFolder(Context context) {
        String path = AppEnvironment.init(context).getCurrentPath();
        return path.startsWith("content://") ? null : FileRepository.folderOf(context, path);
    }

    public static synchronized Collection<FileItem> listVirtual(Context context, String under) {
        List<FileItem> result = new ArrayList<>();
        File folder = downloadFolder(context);
        if (folder == null) {
            return result;
        }
        File root = under == null || under.isEmpty() ? folder : new File(folder, under);
        for (DirectoryEntry entry : new DirectoryManager(root.getAbsolutePath()).listDirectories()) {
            File dir = new File(root, entry.getName());
            String path = dir.getAbsolutePath();
            Long id = IDS.get(path);
            if (id == null) {
                id = lib.support.download.RepositoryFactory.create(context).idOf(Uri.fromFile(dir));
                IDS.put(path, id);
            }
            VirtualItem item = new VirtualItem();
            item.setId(id);
            item.setName(entry.getTitle());
            item.setType(FileItem.TYPE_FOLDER);
            item.setParent(root.getAbsolutePath());
            item.setUri(Uri.fromFile(dir));
            item.setState(TaskStates.COMPLETED);
            item.setModified(entry.getLastModified() / 1000L);
            ITEMS.put(id, item);
            result.add(item);
        }
        return result;
    }

    /** Deletes a folder row's folder with everything in it. */
    public static synchronized boolean applyVirtual(Context context, FileItem item) {
        boolean deleted = new DirectoryManager(item.getParent()).delete(item.getName());
        if (deleted) {
            ITEMS.remove(item.getId());
        }
        return deleted;
    }

    static synchronized FileItem find(Context context, long id) {
        return ITEMS.get(id);
    }
}
