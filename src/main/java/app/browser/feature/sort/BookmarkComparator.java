/*
 * Sorts bookmark rows in three tiers (selected list items, then folders, then plain entries) and
 * orders rows inside a tier by the sort mode given at construction. Any object can be compared: a
 * type it does not know falls into the last tier, is titled by String.valueOf and has order 0.
 */
package app.browser.feature.sort;

import app.bookmarks.ui.BookmarkListItem;
import app.browser.data.request.BookmarkRequest;
import app.main.ui.util.StringComparators;

import java.util.Comparator;

/**
 * Orders bookmark rows for a sort mode (0 = manual order, 1 = manual order reversed, 2 = by title): a ".."
 * parent link first, then folders, then bookmarks. Works on BookmarkListItem and BookmarkRequest rows; url
 * entries have no manual order, so modes 0 and 1 keep their given order.
 */
public class BookmarkComparator implements Comparator<Object> {
    private final int sortMode;

    public BookmarkComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    public static BookmarkComparator forSortMode(int sortMode) {
        return new BookmarkComparator(sortMode);
    }

    public static BookmarkComparator create(int sortMode) {
        return new BookmarkComparator(sortMode);
    }

    public int getSortMode() {
        return sortMode;
    }

    private static int rank(Object o) {
        if (o instanceof BookmarkListItem) {
            BookmarkListItem item = (BookmarkListItem) o;
            // A selected item ranks 0 whatever it holds; otherwise a non-null folder makes the row
            // a folder (1).
            return item.isSelected() ? 0 : item.getFolder() != null ? 1 : 2;
        }
        if (o instanceof BookmarkRequest) {
            return ((BookmarkRequest) o).isFolder() ? 1 : 2;
        }
        return 2;
    }

    private static String title(Object o) {
        if (o instanceof BookmarkListItem) {
            return ((BookmarkListItem) o).getTitle();
        }
        if (o instanceof BookmarkRequest) {
            return ((BookmarkRequest) o).getTitle();
        }
        return String.valueOf(o);
    }

    /**
     * Only BookmarkListItem carries an order; every other row gives 0, so in modes 0 and 1 such
     * rows tie and a stable sort leaves them as they came.
     */
    private static int order(Object o) {
        return o instanceof BookmarkListItem ? ((BookmarkListItem) o).getOrder() : 0;
    }

    @Override
    public int compare(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) {
            return byRank;
        }
        switch (sortMode) {
            case 1:
                // Swapping the arguments reverses the order: orders 3 and 5 give 1 here, so 5
                // comes first.
                return Integer.compare(order(b), order(a));
            case 2:
                return StringComparators.compare(title(a) == null ? "" : title(a), title(b) == null ? "" : title(b));
            default:
                // Mode 0 and any unknown mode sort by ascending order.
                return Integer.compare(order(a), order(b));
        }
    }
}
