package app.bookmarks.ui;

import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;

import java.util.Objects;

/**
 * One row of the bookmark list: a folder or a bookmark. A parent link (the ".." row that leads up one folder)
 * is a folder row whose isSelected() is true; it is never selected, moved or given a menu.
 */
public class BookmarkListItem {
    private final BookmarkFolder folder;
    private final Bookmark bookmark;
    private boolean parentLink;

    public BookmarkListItem(BookmarkFolder folder) {
        this.folder = folder;
        this.bookmark = null;
    }

    public BookmarkListItem(Bookmark bookmark) {
        this.folder = null;
        this.bookmark = bookmark;
    }

    public void setParentLink(boolean parentLink) {
        this.parentLink = parentLink;
    }

    /** True for the ".." parent link row. */
    public boolean isSelected() {
        return parentLink;
    }

    public boolean isParentLink() {
        return parentLink;
    }

    public BookmarkFolder getFolder() {
        return folder;
    }

    public Bookmark getBookmark() {
        return bookmark;
    }

    public String getId() {
        return folder != null ? folder.getId() : bookmark.getId();
    }

    public String getTitle() {
        if (parentLink) {
            return "..";
        }
        return folder != null ? folder.getTitle() : bookmark.getTitle();
    }

    public String getUrl() {
        return bookmark != null ? bookmark.getUrl() : null;
    }

    public int getOrder() {
        return folder != null ? folder.getOrder() : bookmark.getOrder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BookmarkListItem)) return false;
        BookmarkListItem that = (BookmarkListItem) o;
        return parentLink == that.parentLink && Objects.equals(folder, that.folder) && Objects.equals(bookmark, that.bookmark);
    }

    @Override
    public int hashCode() {
        return Objects.hash(folder, bookmark, parentLink);
    }

    @Override
    public String toString() {
        return parentLink ? "BookmarkListItem{..}" : "BookmarkListItem{" + (folder != null ? folder : bookmark) + '}';
    }
}
