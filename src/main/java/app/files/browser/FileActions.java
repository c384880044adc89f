/*
 * Turns list-row requests into download-engine calls, creating a FileRepository through
 * RepositoryFactory on each call, and opens folders in an external viewer.
 */
package app.files.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.script.rules.ShareUtils;

import lib.downloader.core.data.task.TaskStates;
import lib.support.download.FileRepository;
import lib.support.download.RepositoryFactory;
import lib.support.download.model.item.FileItem;
import timber.log.Timber;

/** What the list's rows ask of the download engine. */
public final class FileActions {
    private FileActions() {
    }

    /** The row's start/pause button: pauses a running task, starts or continues any other unfinished one. */
    public static void markChanged(Context context, long id) {
        FileRepository repository = RepositoryFactory.create(context);
        FileItem item = repository.find(id);
        // An unknown id is ignored.
        if (item == null) {
            return;
        }
        // Running is checked first, so a running task pauses whatever its stored state. A failed
        // task restarts from zero, a completed one is left alone, and anything else resumes.
        if (repository.isRunning(id)) {
            repository.pause(id);
        } else if (TaskStates.isFailed(item.getState())) {
            repository.redownload(id);
        } else if (!TaskStates.isCompleted(item.getState())) {
            repository.resume(id);
        }
    }

    /** Downloads the task again from the first byte. */
    public static void markRenamed(Context context, long id) {
        RepositoryFactory.create(context).redownload(id);
    }

    /** Shows a folder row's folder in a file manager. */
    public static void openFolder(Context context, long id) {
        FileItem folder = VirtualFiles.find(context, id);
        // Handed over through the app's FileProvider: a file:// Uri may not leave the app.
        Uri uri = folder == null || folder.getFile() == null ? null : ShareUtils.contentUri(context, folder.getFile());
        if (uri == null) {
            return;
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context, and the read grant
        // lets the receiving app open the content Uri.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "resource/folder")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles the folder type, so the tap does nothing beyond the log entry.
            Timber.w(e);
        }
    }
}
