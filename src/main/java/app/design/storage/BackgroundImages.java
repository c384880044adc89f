/*
 * Copies a chosen image to one fixed file in the app's private files folder, or deletes that file.
 * Both paths resolve the file through getFile, so readers and writers always agree on where it is.
 */
package app.design.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * The home page's background image file, {@code <filesDir>/homepage_bg.png}, which the generated home page shows.
 */
public final class BackgroundImages {
    public static final String FILE_NAME = "homepage_bg.png";

    private BackgroundImages() {
    }

    public static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * Copies the chosen image to the home page background file (blocking; call off the main thread).
     */
    public static void save(Context context, String path) {
        // A null or empty path removes the current background instead of copying.
        if (path == null || path.isEmpty()) {
            clear(context);
            return;
        }
        File target = getFile(context);
        // The source opens first, so a missing source throws before the target is opened and
        // truncated. An existing target is overwritten.
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Errors are logged and not rethrown, so the caller cannot tell a failed copy from a
            // good one.
            Timber.e(e);
        }
    }

    /**
     * Removes the home page background file; the page then shows the background colour.
     */
    public static void clear(Context context) {
        File file = getFile(context);
        if (file.exists() && !file.delete()) {
            Timber.w("cannot delete %s", file);
        }
    }
}
