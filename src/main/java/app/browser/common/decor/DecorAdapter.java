/*
 * Keeps one group key per list row and derives header info from neighbouring keys. getDecorAt
 * compares a row's key with the keys above and below it, using the style's isSameGroup when a
 * style is set and equals otherwise. The caller must mirror every insert and removal so the keys
 * stay in step with the rows.
 */
package app.browser.common.decor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import lib.support.ui.decoration.DecorItem;

/**
 * The group keys of a list's rows, kept in step with the list (setItems, addItem, remove), and the group info of each
 * row for the item decorations: a row opens a group when its key starts a new group after the row above, and closes
 * it when the row below starts another. The {@link DecorStyle} (set by setStyle / setDecor / addDecor) decides what
 * one group is and names it.
 */
public class DecorAdapter {

    private final List<Object> keys = new ArrayList<>();
    private DecorStyle style;

    public void setStyle(DecorStyle style) {
        this.style = style;
    }

    public void setDecor(DecorStyle style) {
        setStyle(style);
    }

    public void addDecor(DecorStyle style) {
        setStyle(style);
    }

    public DecorStyle getStyle() {
        return style;
    }

    /** Takes every row's key from the items, in order. */
    public <T> void setItems(List<T> items, Function<? super T, ?> keyOf) {
        // The old keys are always cleared, and a null list leaves the adapter empty.
        keys.clear();
        if (items != null) {
            for (T item : items) {
                keys.add(keyOf.apply(item));
            }
        }
    }

    /** A row added at the end. */
    public void addItem(Object key) {
        keys.add(key);
    }

    public void addItem(int position, Object key) {
        // Unlike remove, this does not check the position, so an out-of-range position makes
        // ArrayList throw IndexOutOfBoundsException.
        keys.add(position, key);
    }

    public void remove(int position) {
        // A position outside the list is ignored.
        if (position >= 0 && position < keys.size()) {
            keys.remove(position);
        }
    }

    public void removeItemAt(int position) {
        remove(position);
    }

    public int getCount() {
        return keys.size();
    }

    /** The group info of the row; a lone row (first and last) for a position outside the list. */
    public DecorItem getDecorAt(int position) {
        if (position < 0 || position >= keys.size()) {
            return new DecorItem(null, "", true, true);
        }
        Object key = keys.get(position);
        // With keys [A, A, B], row 0 is first but not last, row 1 is last but not first, and row 2
        // is both.
        boolean first = position == 0 || !sameGroup(keys.get(position - 1), key);
        boolean last = position == keys.size() - 1 || !sameGroup(key, keys.get(position + 1));
        // Without a style, the title is the key's text, or "" for a null key.
        String title = style != null ? style.getTitle(key) : (key == null ? "" : String.valueOf(key));
        return new DecorItem(key, title, first, last);
    }

    /**
     * Same as getDecorAt, as is getInfo.
     */
    public DecorItem getDecor(int position) {
        return getDecorAt(position);
    }

    public DecorItem getInfo(int position) {
        return getDecorAt(position);
    }

    private boolean sameGroup(Object a, Object b) {
        if (style != null) {
            return style.isSameGroup(a, b);
        }
        // Without a style, keys share a group only when they are equal, and two nulls count as one
        // group.
        return a == null ? b == null : a.equals(b);
    }
}
