/*
 * Immutable value for one offline-saved file. The constructor turns a null title or url into "" so
 * list code can show them directly, while path is kept as given and may be null. The file type is
 * judged only from the path's extension, and that choice drives both the MIME type and the file
 * Uri handed to viewers.
 */
package app.browser.data.model;

import android.net.Uri;

import java.io.File;
import java.util.Locale;

/**
 * A page saved for offline reading: a web archive (.mht) or a PDF file in the app's offline folder, with the
 * page's title and address and the time it was saved (ms).
 */
public class OfflineItem {
    private final long id;
    private final String title;
    private final String url;
    private final String path;
    private final long time;

    public OfflineItem(long id, String title, String url, String path, long time) {
        this.id = id;
        this.title = title == null ? "" : title;
        this.url = url == null ? "" : url;
        this.path = path;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /** The saved file's path. */
    public String getPath() {
        return path;
    }

    /** When the page was saved (ms since the epoch). */
    public long getTime() {
        return time;
    }

    /** The list groups rows by this key (the save time; the decor puts one day in a group). */
    public Long getGroupKey() {
        return time;
    }

    public boolean isPdf() {
        // Case-insensitive through Locale.ROOT, so "Doc.PDF" counts as a PDF whatever the device
        // language. A null path is never a PDF.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    public String getMimeType() {
        // Anything not ending in .pdf, including a null path, is reported with the web archive
        // type.
        return isPdf() ? "application/pdf" : "multipart/related";
    }

    /** The saved file as a file:// Uri. */
    public Uri getUri() {
        return path == null ? null : Uri.fromFile(new File(path));
    }
}
