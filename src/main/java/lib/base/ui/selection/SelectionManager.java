/*
 * Keeps the selected positions in a sorted set and tells listeners after each change. Positions
 * are plain adapter indexes and do not follow row moves on their own; moveSelection shifts them,
 * and descending order suits deleting rows. The mode flag and the set are separate: toggling and
 * ranges work outside select mode, and only switching the mode off clears the set. The item count
 * exists only so selectAll knows how far to go.
 */
package lib.base.ui.selection;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Which rows (by adapter position) of a list are selected while the list is in select mode. Leaving select mode
 * clears the selection. Listeners hear the selected count after every change and the mode when it changes.
 *
 * <p>The mode is called select mode, active or enabled by the different screens; ranges are {@code from}
 * (inclusive) to {@code to} (exclusive).
 */
public class SelectionManager {

    /** Change callbacks; implement the pair of names you use. */
    public interface Listener {
        default void onCountChanged(int count) {
        }

        default void onSelectionChanged(int count) {
        }

        default void onModeChanged(boolean enabled) {
        }

        default void onActiveChanged(boolean active) {
        }
    }

    /** The bookmark list's callbacks. */
    public interface SelectionListener extends Listener {
        default void onSelectModeChanged(boolean selectMode) {
        }
    }

    private final TreeSet<Integer> selected = new TreeSet<>();
    /**
     * Callbacks run in the order listeners were added; addListener refuses null and listeners
     * already present.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private boolean selectMode;
    private int itemCount;

    /** Replaces all listeners by this one (null: none). */
    public void setListener(Listener listener) {
        // Clearing first means a null argument leaves no listener at all.
        listeners.clear();
        addListener(listener);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // ---- mode ----

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        if (this.selectMode == selectMode) {
            return;
        }
        this.selectMode = selectMode;
        // Read before the clear below, so the count event fires only when leaving the mode
        // actually dropped rows.
        boolean hadSelection = !selected.isEmpty();
        if (!selectMode) {
            selected.clear();
        }
        // Iterates over a copy so a listener may add or remove listeners from inside its callback.
        // Every listener gets all the mode callbacks, whichever names it overrides.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onModeChanged(selectMode);
            listener.onActiveChanged(selectMode);
            if (listener instanceof SelectionListener) {
                ((SelectionListener) listener).onSelectModeChanged(selectMode);
            }
        }
        // Mode callbacks always come first; a count of zero follows only if rows were dropped.
        if (hadSelection && !selectMode) {
            notifyCount();
        }
    }

    public boolean isActive() {
        return selectMode;
    }

    public void setActive(boolean active) {
        setSelectMode(active);
    }

    public boolean isEnabled() {
        return selectMode;
    }

    public void setEnabled(boolean enabled) {
        setSelectMode(enabled);
    }

    /** The number of rows {@link #selectAll()} selects; ranges passed in also raise it. */
    public void setItemCount(int itemCount) {
        this.itemCount = Math.max(0, itemCount);
    }

    // ---- selection ----

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public int getCount() {
        return selected.size();
    }

    /** Flips one row. */
    public void toggle(int position) {
        // remove returns false when the row was not selected, so the same call both removes and
        // adds.
        if (!selected.remove(position)) {
            selected.add(position);
        }
        // A toggled row widens the list size that selectAll uses: toggling 9 while the count is 5
        // makes it 10.
        itemCount = Math.max(itemCount, position + 1);
        notifyCount();
    }

    public void select(int position, boolean select) {
        // Unlike toggle, this does not raise itemCount, and listeners hear only real changes.
        boolean changed = select ? selected.add(position) : selected.remove(position);
        if (changed) {
            notifyCount();
        }
    }

    public void selectRange(int from, int to) {
        // Notifies even when nothing changed, including an empty range where from is not less than
        // to.
        itemCount = Math.max(itemCount, to);
        for (int i = from; i < to; i++) {
            selected.add(i);
        }
        notifyCount();
    }

    public void deselectRange(int from, int to) {
        for (int i = from; i < to; i++) {
            selected.remove(i);
        }
        notifyCount();
    }

    public void unselectRange(int from, int to) {
        deselectRange(from, to);
    }

    /** Select all in the range, or, when every row of it is already selected, clear them. */
    public void selectAllRange(int from, int to) {
        // An empty range leaves all true, so it goes to deselectRange and just notifies. Example:
        // 2 to 5 with {2, 4} selected finds 3 missing and selects, giving {2, 3, 4}; calling it
        // again clears all three.
        boolean all = true;
        for (int i = from; i < to && all; i++) {
            all = selected.contains(i);
        }
        if (all) {
            deselectRange(from, to);
        } else {
            selectRange(from, to);
        }
    }

    /** Selects every row of the list (its size is the largest range end seen or {@link #setItemCount(int)}). */
    public void selectAll() {
        selectRange(0, itemCount);
    }

    public void clear() {
        if (!selected.isEmpty()) {
            selected.clear();
            notifyCount();
        }
    }

    /** The selected positions, ascending, or descending (safe for removing one by one). */
    public int[] getSelectedIds(boolean descending) {
        int[] ids = new int[selected.size()];
        int i = 0;
        for (Integer position : descending ? selected.descendingSet() : selected) {
            ids[i++] = position;
        }
        return ids;
    }

    public int[] getSelectedPositions(boolean descending) {
        return getSelectedIds(descending);
    }

    /** Follows a row moved from one position to another, as RecyclerView's notifyItemMoved does. */
    public void moveSelection(int from, int to) {
        if (from == to) {
            return;
        }
        // Example: moving 1 to 4 with {1, 3, 5} removes 1, shifts 3 down to 2 because it lies in 2
        // to 4, keeps 5, then adds 4, giving {2, 4, 5}. Rows between the two positions move one
        // step against the moved row.
        boolean movedSelected = selected.remove(from);
        TreeSet<Integer> shifted = new TreeSet<>();
        for (int position : selected) {
            if (from < to && position > from && position <= to) {
                shifted.add(position - 1);
            } else if (from > to && position >= to && position < from) {
                shifted.add(position + 1);
            } else {
                shifted.add(position);
            }
        }
        if (movedSelected) {
            shifted.add(to);
        }
        // Listeners are not told, since the count stays the same and only positions changed.
        selected.clear();
        selected.addAll(shifted);
    }

    private void notifyCount() {
        int count = selected.size();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onCountChanged(count);
            listener.onSelectionChanged(count);
        }
    }
}
