/*
 * Holds one row of the folder tree: a BookmarkFolder, its depth (0 for the root as
 * FolderTreeBuilder builds it) and a mutable selected flag. Equality and hashing cover all three
 * fields, so toggling selection makes FolderDiffCallback report changed contents while still
 * matching the row by folder id.
 */
package app.bookmarks;

import app.browser.data.bookmark.BookmarkFolder;

import lib.common.lang.ObjectUtils;

public class BookmarkFolderNode {
    public final BookmarkFolder folder;
    public final int level;
    public boolean selected;
    /**
     * Copies folder and level from another node and takes the given selected flag instead of the
     * other node's.
     */
    public BookmarkFolderNode(BookmarkFolderNode node, boolean selected) {
        this(node.getFolder(), node.getLevel(), selected);
    }
    public BookmarkFolderNode(BookmarkFolder folder, int level, boolean selected) {
        this.folder = folder;
        this.level = level;
        this.selected = selected;
    }
    public BookmarkFolder getFolder() {
        return folder;
    }
    public int getLevel() {
        return level;
    }
    public boolean getSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain node.
        if (o == null || BookmarkFolderNode.class != o.getClass()) {
            return false;
        }
        BookmarkFolderNode that = (BookmarkFolderNode) o;
        return level == that.level &&
                selected == that.selected &&
                ObjectUtils.equal(folder, that.folder);
    }
    @Override
    public int hashCode() {
        return ObjectUtils.hash(folder, level, selected);
    }
    @Override
    public String toString() {
        return "BookmarkFolderWrapper{" +
                "folder=" + folder +
                ", level=" + level +
                ", selected=" + selected +
                '}';
    }
}
