/*
 * Maps each item's class to a delegate whose index in the list doubles as the RecyclerView view
 * type, so creating, binding and ids all go through the same index. The item list is held by
 * reference and not copied, so its owner and the adapter see the same changes, and every change
 * needs a notify call to reach the screen.
 */
package lib.common.ui.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.common.ui.item.ItemDelegate;

/**
 * The multi-type list adapter: each item class is registered with the {@link ItemDelegate} that creates and binds its
 * rows. The adapter shows the list object it is given (setItems swaps the reference, so DiffUtil can compare the old
 * and the new list before the swap).
 */
public class FolderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Object> items;
    /**
     * Parallel lists: classes.get(i) is served by delegates.get(i), and i is the view type.
     */
    private final List<Class<?>> classes = new ArrayList<>();
    private final List<ItemDelegate<?, ?>> delegates = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public FolderListAdapter(List<?> items) {
        this.items = items == null ? Collections.emptyList() : (List<Object>) items;
    }

    public FolderListAdapter() {
        this(Collections.emptyList());
    }

    /** Rows of this class (and of its subclasses without their own delegate) are made by the delegate. */
    public <T> FolderListAdapter register(Class<? extends T> itemClass, ItemDelegate<T, ?> delegate) {
        // Registering a class again replaces its delegate in place, so view types already handed
        // out keep pointing at the right index.
        int index = classes.indexOf(itemClass);
        if (index >= 0) {
            delegates.set(index, delegate);
        } else {
            classes.add(itemClass);
            delegates.add(delegate);
        }
        return this;
    }

    public <T> FolderListAdapter registerDelegate(Class<? extends T> itemClass, ItemDelegate<T, ?> delegate) {
        return register(itemClass, delegate);
    }

    public List<Object> getItems() {
        return items;
    }

    /** Shows this list from now on; the caller notifies (or dispatches a DiffResult). */
    @SuppressWarnings("unchecked")
    public void setItems(List<?> items) {
        this.items = items == null ? Collections.emptyList() : (List<Object>) items;
    }

    /** Shows this list and redraws every row. */
    public void replaceAll(List<?> items) {
        setItems(items);
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public void notifyItem(int position) {
        notifyItemChanged(position);
    }

    public void notifyRangeChanged(int start, int count) {
        notifyItemRangeChanged(start, count);
    }

    /** Moves the item in the shown list and animates the move. */
    public void moveItem(int from, int to) {
        if (from == to) {
            return;
        }
        // Changes the list object itself, so the list passed in must be mutable; the empty default
        // list is not.
        Object item = items.remove(from);
        items.add(to, item);
        notifyItemMoved(from, to);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The exact class is tried first. Otherwise the first registered superclass or interface
        // in registration order wins, so register the more specific type before a general one when
        // both would match.
        Class<?> itemClass = items.get(position).getClass();
        int index = classes.indexOf(itemClass);
        if (index >= 0) {
            return index;
        }
        for (int i = 0; i < classes.size(); i++) {
            if (classes.get(i).isAssignableFrom(itemClass)) {
                return i;
            }
        }
        // An item with no matching delegate fails here, before a row for it is made.
        throw new IllegalStateException("No delegate registered for " + itemClass.getName());
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView asks for ids only when stable ids are enabled; the item's own delegate
        // supplies the value.
        return delegates.get(getItemViewType(position)).dispatchItemId(items.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return delegates.get(viewType).dispatchCreate(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the view type the holder was created with instead of looking it up again.
        delegates.get(holder.getItemViewType()).dispatchBind(holder, items.get(position));
    }
}
