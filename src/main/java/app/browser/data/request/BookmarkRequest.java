/*
 * Mutable carrier for one url entry. The url and title are fixed at construction; the folder path,
 * description, type, tab id, id and visit time are filled in by setters as the caller learns them.
 * Folder rows are made only through folderEntry, the one place that sets isFolder. Null folders
 * are stored as "", so getFolder never returns null.
 */
package app.browser.data.request;

/**
 * A plain url entry: a bookmark to add as a favourite, a row of a bookmark file or backup (with the path of
 * its folder, "/"-joined), a folder row of the recovery list, or a suggestion/history row.
 */
public class BookmarkRequest {
    /** Folder rows carry this 9-character prefix before the Uri-encoded folder path. */
    public static final String FOLDER_PREFIX = "folder://";

    private final String url;
    private final String title;
    private String folder = "";
    private boolean isFolder;
    private String description;
    private int type;
    private int tabId;
    private long id;

    public BookmarkRequest(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public BookmarkRequest(String url, String title, String folder) {
        this(url, title);
        // Null becomes "" so the root is always the empty string, and the same rule holds in
        // setFolder.
        this.folder = folder == null ? "" : folder;
    }

    /** A folder row: url is FOLDER_PREFIX + the encoded path. */
    public static BookmarkRequest folderEntry(String encodedPath, String title) {
        BookmarkRequest request = new BookmarkRequest(FOLDER_PREFIX + encodedPath, title);
        request.isFolder = true;
        return request;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /** The folder path ("" = root); names joined with "/". */
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder == null ? "" : folder;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public String getDescription() {
        // Without an explicit description the url is shown instead, so a null url with no
        // description gives null.
        return description != null ? description : url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    private long time;

    /** Visit time in seconds (history rows; 0 for others). */
    public long getTime() {
        return time;
    }

    /**
     * Stored as given, in seconds, unlike the millisecond times of offline pages.
     */
    public void setTime(long seconds) {
        this.time = seconds;
    }

    @Override
    public String toString() {
        // Type, tab id, id, description and time are left out of the text.
        return "BookmarkRequest{url=" + url + ", title=" + title + ", folder=" + folder + ", isFolder=" + isFolder + '}';
    }
}
