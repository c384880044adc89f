/*
 * Wraps an ArrayList and reports each mutation to registered ListObserver instances. add, removeAt
 * and set each change one element and then fire the matching per-index callback; replaceAll swaps
 * the whole contents and fires onDataSet. Observers are called synchronously, in the order they
 * were registered, after the list has already changed.
 */
package app.ui.list;

import java.util.ArrayList;
import java.util.List;

public class ObservableList<T> {
    public final List<T> items = new ArrayList<>();
    /**
     * Created by the first addObserver call; every notify method returns early while it is still
     * null.
     */
    public List<ListObserver<T>> observers = null;

    public void add(int idx, T it) {
        items.add(idx, it);
        notifyInserted(idx, it);
    }

    public void addObserver(ListObserver<T> observer) {
        // Null observers are dropped, so the notify loops never call through a null reference.
        if (observer == null) {
            return;
        }
        if (observers == null) {
            observers = new ArrayList<>();
        }
        // The same observer can be added twice, and it then receives every event twice.
        observers.add(observer);
    }

    public T get(int idx) {
        return items.get(idx);
    }

    /**
     * Returns the live backing list, so changes made directly through it fire no callbacks.
     */
    public List<T> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public final void notifyDataSetChanged() {
        if (observers == null) {
            return;
        }
        for (ListObserver<T> observer : observers) {
            observer.onDataSet(items);
        }
    }

    public final void notifyInserted(int idx, T value) {
        if (observers == null) {
            return;
        }
        for (ListObserver<T> observer : observers) {
            observer.onItemInserted(idx, value);
        }
    }

    public final void notifyRemoved(int idx, T value) {
        if (observers == null) {
            return;
        }
        for (ListObserver<T> observer : observers) {
            observer.onItemRemoved(idx, value);
        }
    }

    public final void notifyChanged(int idx, T value, Object payload) {
        if (observers == null) {
            return;
        }
        for (ListObserver<T> observer : observers) {
            observer.onItemChanged(idx, value, payload);
        }
    }

    public void removeAt(int idx) {
        // The removed element is passed on to observers; for example, removing index 1 from [a, b,
        // c] reports (1, b).
        T value = items.remove(idx);
        notifyRemoved(idx, value);
    }

    public void set(int idx, T value, Object payload) {
        items.set(idx, value);
        notifyChanged(idx, value, payload);
    }

    public void replaceAll(List<T> updated) {
        items.clear();
        // A null argument simply empties the list, and observers still get onDataSet with the
        // empty list.
        if (updated != null) {
            items.addAll(updated);
        }
        notifyDataSetChanged();
    }

}
