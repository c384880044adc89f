package app.bookmarks.ui;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares two bookmark lists: the same row is the same folder or bookmark id (and kind); its content is the
 * same when title, url, parent and order are unchanged.
 */
public class BookmarkDiffCallback extends DiffUtil.Callback {
    private final List<?> oldList;
    private final List<?> newList;

    public BookmarkDiffCallback(List<?> oldList, List<?> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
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

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
