/*
 * Feeds DiffUtil an old and a new list, with null treated as empty, answering the sizes from the
 * lists and checking identity before content. areItemsTheSame decides whether a row moved or
 * changed, and areContentsTheSame decides whether a same row needs rebinding. The paired fields
 * hold the same two list references under two names.
 */
package kit.support.ui.item;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lib.core.widget.list.BaseItem;

/**
 * Compares an old and a new list of rows for DiffUtil. Rows are the same row when their classes match and, for
 * {@link BaseItem}s, their ids match (other rows: when they are equal); contents are the same when the rows are
 * equal. Subclasses refine this per row type.
 */
public class ListDiffCallback extends DiffUtil.Callback {

    public final List<?> oldList;
    public final List<?> newList;
    /** The same lists under the names the script list uses. */
    public final List<?> oldItems;
    public final List<?> newItems;

    public ListDiffCallback(List<?> oldList, List<?> newList) {
        // A null list becomes an empty list, so a first load diffs as all inserts and a clear as
        // all removals.
        this.oldList = oldList == null ? Collections.emptyList() : oldList;
        this.newList = newList == null ? Collections.emptyList() : newList;
        this.oldItems = this.oldList;
        this.newItems = this.newList;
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
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        Object o = oldList.get(oldPosition);
        Object n = newList.get(newPosition);
        // Also catches two nulls at the same spot, which count as the same row.
        if (o == n) {
            return true;
        }
        if (o == null || n == null || o.getClass() != n.getClass()) {
            return false;
        }
        // For BaseItem rows only the id matters here; a changed title or state is left to
        // areContentsTheSame and shows as a change, not a remove and insert.
        if (o instanceof BaseItem) {
            return ((BaseItem) o).getId() == ((BaseItem) n).getId();
        }
        return o.equals(n);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        // Null-safe; equality is whatever the row class's equals defines.
        return Objects.equals(oldList.get(oldPosition), newList.get(newPosition));
    }
}
