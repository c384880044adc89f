/*
 * Holds one task's record: source URL, target folder and name, the Uri where the file ended up,
 * its state, priority and byte counts. The engine fills it through the setters. getPath, getFile
 * and getProgress are computed from uri, downloaded, total and state each time they are called and
 * are never stored. state, downloaded and total are volatile, so a thread that reads progress sees
 * the latest values written by the thread that downloads. copyFrom overwrites every field from
 * another item, so one object can take on all of another's values.
 */
package lib.downloader.core.data.task;

import android.net.Uri;

import java.io.File;

/**
 * One download task (or one file shown beside them): what to fetch, where it goes, and how far it got.
 * The engine keeps these in its task table; the file browser shows them.
 */
public class FileItem {
    /** Item types: a file, or a folder. */
    public static final int TYPE_FILE = 0;
    public static final int TYPE_FOLDER = 1;

    private long id;
    private String name;
    private String parent;
    private String url;
    private String mime;
    private Uri uri;
    /**
     * A freshly built item starts as PENDING until the engine moves it on.
     */
    private volatile int state = TaskStates.PENDING;
    private int priority;
    private boolean resumable;
    private int type = TYPE_FILE;
    private volatile long downloaded;
    /**
     * Starts at -1. getProgress treats any value of 0 or below as an unknown size.
     */
    private volatile long total = -1;
    /** Seconds since the epoch. */
    private long modified = System.currentTimeMillis() / 1000L;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The folder the file is written to: a file path, or a content:// tree Uri. */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    /** Where the file is (file:// or content://); null until the engine has placed it. */
    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /** The file's path when it is a local file, else the Uri's text; null when it has no place yet. */
    public String getPath() {
        // An item that has not been placed has no path at all, which is different from an empty
        // path.
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        return uri.toString();
    }

    /** The local file, or null when the item has no file:// Uri. */
    public File getFile() {
        return uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null ? new File(uri.getPath()) : null;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isResumable() {
        return resumable;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    /** The size the server announced, or -1 when unknown. */
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /** Seconds since the epoch. */
    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    /** Percent done, or -1 when the size is unknown. */
    public int getProgress() {
        if (total <= 0) {
            return state == TaskStates.COMPLETED ? 100 : -1;
        }
        // Integer division truncates. 512 of 2048 gives 25, and 2047 of 2048 gives 99. If
        // downloaded passes total (3000 of 2048 gives 146), Math.min caps the result at 100.
        return (int) Math.min(100, downloaded * 100 / total);
    }

    /** Copies every field of another item into this one. */
    public void copyFrom(FileItem other) {
        id = other.id;
        name = other.name;
        parent = other.parent;
        url = other.url;
        mime = other.mime;
        uri = other.uri;
        state = other.state;
        priority = other.priority;
        resumable = other.resumable;
        type = other.type;
        downloaded = other.downloaded;
        total = other.total;
        modified = other.modified;
    }
}
