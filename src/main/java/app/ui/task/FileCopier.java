/*
 * Copies a content Uri's bytes into a fixed folder of the app's private files on a background
 * scheduler and hands back the new file's absolute path. copyFile wraps the blocking copy in a
 * lazy Maybe, so nothing is read until it is subscribed, and each subscription copies again. copy
 * writes to a temporary file beside the target and renames it over the target only after the whole
 * stream has been read.
 */
package app.ui.task;

import android.content.Context;
import android.net.Uri;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a picked document into the app's files so it stays readable after the picker's grant ends.
 */
public final class FileCopier {
    private FileCopier() {
    }

    /**
     * Copies {@code uri} to {@code <filesDir>/images/<name><suffix>} on an I/O thread and emits the copy's path;
     * completes empty for a null Uri and fails when the document cannot be read.
     */
    public static Maybe<String> copyFile(Context context, Uri uri, String name, String suffix) {
        // Only the application context is captured, so the deferred work does not hold on to the
        // caller's possibly short-lived context.
        final Context app = context.getApplicationContext();
        return Maybe.fromCallable(() -> uri == null ? null : copy(app, uri, name, suffix))
                .subscribeOn(Schedulers.io());
    }

    static String copy(Context context, Uri uri, String name, String suffix) throws IOException {
        File dir = new File(context.getFilesDir(), "images");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // For name "scan" and suffix ".jpg" this is images/scan.jpg, written through
        // images/scan.jpg.tmp.
        File target = new File(dir, name + suffix);
        File temp = new File(dir, name + suffix + ".tmp");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(temp)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        // Reads as (old target exists and cannot be deleted) or rename fails. A read failure
        // throws before this point, so an existing target is touched only once the new bytes are
        // complete.
        if (target.exists() && !target.delete() || !temp.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
        return target.getAbsolutePath();
    }
}
