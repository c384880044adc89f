package app.bookmarks.ui;

import java.util.List;

import kit.support.ui.item.ListDiffCallback;

/**
 * Compares two bookmark lists: the same row is the same folder or bookmark id (and kind); its content is the
 * same when title, url, parent and order are unchanged.
 */
public class BookmarkDiffCallback extends ListDiffCallback {

    public BookmarkDiffCallback(List<?> oldList, List<?> newList) {
        super(oldList, newList);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object a = oldList.get(oldItemPosition);
        Object b = newList.get(newItemPosition);
        if (!(a instanceof BookmarkListItem) || !(b instanceof BookmarkListItem)) {
            return a.equals(b);
        }
        BookmarkListItem x = (BookmarkListItem) a;
        BookmarkListItem y = (BookmarkListItem) b;
        return x.isParentLink() == y.isParentLink()
                && (x.getFolder() != null) == (y.getFolder() != null)
                && x.getId().equals(y.getId());
    }
}
