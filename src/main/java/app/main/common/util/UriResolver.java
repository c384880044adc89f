/*
 * Asks FaviconUtils for the stored icon path of a page address. Turns that path into a file Uri
 * only when a regular file is there; empty input or a missing path gives null.
 */
package app.main.common.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.browser.base.utils.FaviconUtils;

/**
 * The local favicon of a page's site as a file Uri, or null when none is stored.
 */
public final class UriResolver {
    private UriResolver() {
    }

    public static Uri resolve(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) {
            return null;
        }
        String path = FaviconUtils.getIconPath(context, url);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // isFile rejects both a missing path and a directory, so callers never get a Uri that
        // points at nothing.
        return file.isFile() ? Uri.fromFile(file) : null;
    }
}
