/*
 * Copies the image behind a picked Uri into the app's files/images folder and emits the copy's
 * absolute path. The work is deferred inside a Single that runs on the RxJava I/O scheduler, so
 * nothing is read until someone subscribes. A failed copy reaches the subscriber as an IOException
 * error.
 */
package app.script.rules;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Copies a picked image into the app's files.
 */
public final class ImageImporter {
    private ImageImporter() {
    }

    /** Copies the image (on an I/O thread) to files/images/name+suffix and emits its path. */
    public static Single<String> importImage(Context context, Uri uri, String name, String suffix) {
        // Application context, so the deferred work holds no reference to the calling screen.
        Context app = context.getApplicationContext();
        return Single.fromCallable(() -> {
            File dir = new File(app.getFilesDir(), "images");
            dir.mkdirs();
            File target = new File(dir, PathUtils.sanitize(name + suffix));
            if (!FileUtils.copyFile(app, uri, Uri.fromFile(target))) {
                throw new IOException("Cannot read image " + uri);
            }
            return target.getAbsolutePath();
        }).subscribeOn(Schedulers.io());
    }
}
