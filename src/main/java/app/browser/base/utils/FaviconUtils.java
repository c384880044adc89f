/*
 * Maps a url's host to a PNG file in the app's files directory. Saving writes the bitmap there,
 * and lookups only check whether that file exists, so every url on the same host shares one icon.
 */
package app.browser.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Site icons kept as PNG files under files/favicons, one per host.
 */
public final class FaviconUtils {
    private FaviconUtils() {
    }

    /** The icon file for a url's host (it may not exist), or null for a url without a host. */
    public static File getIconFile(Context context, String url) {
        if (url == null) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        if (host == null || host.isEmpty()) {
            return null;
        }
        // Every character other than letters, digits, dot and hyphen becomes "_", so a host such
        // as "a:b" gives the file name "a_b.png".
        return new File(new File(context.getFilesDir(), "favicons"), host.replaceAll("[^A-Za-z0-9.\\-]", "_") + ".png");
    }

    /** The path of the saved icon for this url, or null if none is saved. */
    public static String getIconPath(Context context, String url) {
        File file = getIconFile(context, url);
        return file != null && file.isFile() ? file.getAbsolutePath() : null;
    }

    /** Saves a page's icon; false if it could not be written. */
    public static boolean saveIcon(Context context, String url, Bitmap icon) {
        File file = getIconFile(context, url);
        if (file == null || icon == null) {
            return false;
        }
        File dir = file.getParentFile();
        // The folder is created on the first save; if it cannot be created, false is returned
        // before any file is opened.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // try-with-resources closes the stream, and a false result from compress is passed on
            // unchanged.
            return icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
