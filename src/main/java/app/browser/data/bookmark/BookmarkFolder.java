/*
 * Mutable value for one bookmark folder, linked to its parent through parentId. ROOT_ID ("") marks
 * the root both as an id and as a parent id. Setters replace null with "" (or the root for
 * parentId), so fields are never null. The create factories give a fresh UUID and equal created
 * and modified times in seconds. copyOf makes an independent field-by-field copy. The short-named
 * methods forward to the full ones.
 */
package app.browser.data.bookmark;

import java.util.Objects;
import java.util.UUID;

/**
 * One bookmark folder. The root folder has id "" and is never stored; top-level folders have parentId "".
 * Equality is by value (title included), so a renamed folder compares unequal. The one-letter methods are
 * the names the app.bookmark.edit callers use.
 */
public class BookmarkFolder {
    /**
     * Used both for the root's own id and for the parentId of top-level folders; isRoot also
     * accepts null.
     */
    public static final String ROOT_ID = "";

    private String id = "";
    private String title = "";
    private String parentId = ROOT_ID;
    private int order;
    private long createdTime;
    private long modifiedTime;

    public BookmarkFolder() {
    }

    /** A fresh, unsaved root folder. */
    public static BookmarkFolder root() {
        // Its id is "", so isRootFolder is true; its title is empty and its times are 0.
        return new BookmarkFolder();
    }

    public static BookmarkFolder r() {
        return root();
    }

    public static boolean isRoot(String id) {
        return id == null || id.isEmpty();
    }

    /**
     * Returns null for null; otherwise a separate object, so changing the copy, such as its
     * parentId while editing, leaves the original untouched.
     */
    public static BookmarkFolder copyOf(BookmarkFolder folder) {
        if (folder == null) {
            return null;
        }
        BookmarkFolder copy = new BookmarkFolder();
        copy.id = folder.id;
        copy.title = folder.title;
        copy.parentId = folder.parentId;
        copy.order = folder.order;
        copy.createdTime = folder.createdTime;
        copy.modifiedTime = folder.modifiedTime;
        return copy;
    }

    /** A new top-level folder with its own id, ready to insert. */
    public static BookmarkFolder create(String title) {
        return create(title, ROOT_ID);
    }

    public static BookmarkFolder h(String title) {
        return create(title);
    }

    public static BookmarkFolder create(String title, String parentId) {
        BookmarkFolder folder = new BookmarkFolder();
        folder.setId(UUID.randomUUID().toString());
        folder.setTitle(title);
        folder.setParentId(parentId);
        // Whole seconds, the same unit Bookmark uses; created and modified start equal.
        long now = System.currentTimeMillis() / 1000;
        folder.setCreatedTime(now);
        folder.setModifiedTime(now);
        return folder;
    }

    public boolean isRootFolder() {
        return isRoot(id);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id == null ? "" : id;
    }

    public String getTitle() {
        return title;
    }

    /** The same value as getTitle (BookmarkFragment's name). */
    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        // null falls back to the root, so a folder with no known parent lands at the top level.
        this.parentId = parentId == null ? ROOT_ID : parentId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    // Names used by app.bookmark.edit.
    public String b() {
        return getId();
    }

    public String e() {
        return getTitle();
    }

    public void o(String parentId) {
        setParentId(parentId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BookmarkFolder)) return false;
        BookmarkFolder that = (BookmarkFolder) o;
        // Times are left out, as in Bookmark, and hashCode hashes the same four fields so equal
        // folders hash alike.
        return order == that.order && id.equals(that.id) && title.equals(that.title) && parentId.equals(that.parentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, parentId, order);
    }

    @Override
    public String toString() {
        return "BookmarkFolder{id=" + id + ", title=" + title + ", parentId=" + parentId + ", order=" + order + '}';
    }
}
