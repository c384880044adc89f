/*
 * Decides whether a download task can start in its folder and returns one of four codes. check
 * first moves the item to currentPath when its parent is missing, or when the task has no Uri and
 * its parent is neither current nor writable. It then tests the resulting folder either as a
 * content tree Uri or as a file path. Checking mutates the item and may create directories.
 */
package app.files.browser;

import android.Manifest;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import lib.downloader.core.FileRepository;
import lib.support.download.model.item.FileItem;

/**
 * Whether a task's folder can be written before it is started. Answers 0 (fine), 1 (fine, but the
 * task was moved to the current download folder and must be saved first), 2 (the folder cannot be
 * written) or 3 (write access must be granted first: a tree pick, or the storage permission).
 */
public final class AccessChecker {
    private AccessChecker() {
    }

    public static int check(Context context, FileItem item, String currentPath) {
        int code = 0;
        String parent = item.getParent();
        // Example: a task with no Uri, an unwritable parent /sdcard/Old and a writable current
        // /sdcard/Download returns 1 after the move. A task with a Uri keeps its parent, and the
        // later checks decide.
        if (parent == null || parent.isEmpty()
                || (item.getUri() == null && !parent.equals(currentPath) && !writable(context, parent))) {
            // Not placed yet and its folder is gone: it goes to the current download folder.
            item.setParent(currentPath);
            parent = currentPath;
            code = 1;
        }
        // The parent can only be empty here when currentPath is also null or empty.
        if (parent == null || parent.isEmpty()) {
            return 2;
        }
        if (parent.startsWith("content://")) {
            return hasTreeAccess(context, Uri.parse(parent)) ? code : 3;
        }
        if (writable(context, parent)) {
            return code;
        }
        // On API 23 to 28, a missing storage grant means asking for it can help, so 3 is returned.
        // Otherwise an unwritable path is reported as 2.
        boolean needsPermission = Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
        return needsPermission ? 3 : 2;
    }

    private static boolean writable(Context context, String parent) {
        if (parent.startsWith("content://")) {
            return hasTreeAccess(context, Uri.parse(parent));
        }
        File dir = FileRepository.folderOf(context, parent);
        // Creates the folder if it is absent, so checking has a side effect on disk.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    private static boolean hasTreeAccess(Context context, Uri tree) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Needs an exact match with a persisted grant; a Uri inside a granted tree does not
            // match.
            if (permission.getUri().equals(tree) && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }
}
