/*
 * Adapts a list to rows that all come from one ItemLayouts layout. onCreateViewHolder builds the
 * row, lets the subclass style it, wraps it in a SimpleViewHolder and attaches listeners.
 * onBindViewHolder then enters a chain of bind hooks. Each hook casts the holder and calls the
 * next one, and the chain ends in an empty onBindItem(SimpleViewHolder).
 */
package lib.common.ui.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.List;

import base.kit.ui.recycler.RecyclerHolder;
import lib.common.ui.holder.ItemHolder;
import lib.core.widget.holder.ViewHolder;
import lib.support.ui.recycler.RowHolder;
import support.common.view.recycler.DataAdapter;
import support.common.view.recycler.SimpleViewHolder;

/**
 * A list of items that all share one row layout. Subclasses may style a new row in {@link #onItemViewCreated(View)}
 * and fill it in one of the bind hooks (bindItem, onBindItem or bind, each typed for one of the holder names; the
 * holders made here are of every holder type, and each default hook passes the row to the next).
 */
public abstract class RecyclerAdapter<T> extends DataAdapter<T> {

    /**
     * Every row uses this layout; it is set once in the constructor.
     */
    private final ItemLayouts.Layout layout;

    public RecyclerAdapter(ItemLayouts.Layout layout, List<T> items) {
        super(items);
        this.layout = layout;
    }

    /** A layout key of {@link ItemLayouts} or a layout resource. */
    public RecyclerAdapter(int layout, List<T> items) {
        // ItemLayouts.forId decides whether the int is a layout key or a resource.
        this(ItemLayouts.forId(layout), items);
    }

    /** Called once for each new row view. */
    public void onItemViewCreated(View itemView) {
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // onItemViewCreated runs once per created view, before the holder exists and before
        // listeners are attached; a recycled row is not passed to it again.
        View view = layout.create(parent.getContext(), parent);
        onItemViewCreated(view);
        SimpleViewHolder holder = new SimpleViewHolder(view);
        attachListeners(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
        // Entry into the hook chain, with the item read from items at the adapter position.
        bindItem((ViewHolder) holder, items.get(position), position);
    }

    // ---- bind hooks, from the widest holder type to the narrowest ----

    public void bindItem(ViewHolder holder, T item, int position) {
        // Overriding any hook takes over the rest of the chain: the later hooks run only if the
        // override calls super.
        bindItem((ItemViewHolder) holder, item, position);
    }

    public void bindItem(ItemViewHolder holder, T item, int position) {
        onBindItem(holder, item, position);
    }

    public void onBindItem(ItemViewHolder holder, T item, int position) {
        bind((ItemHolder) holder, item, position);
    }

    public void bind(ItemHolder holder, T item, int position) {
        onBindItem(holder, item, position);
    }

    public void onBindItem(ItemHolder holder, T item, int position) {
        onBindItem((RecyclerHolder) holder, item, position);
    }

    public void onBindItem(RecyclerHolder holder, T item, int position) {
        bindItem((RowHolder) holder, item, position);
    }

    public void bindItem(RowHolder holder, T item, int position) {
        onBindItem((SimpleViewHolder) holder, item, position);
    }

    /**
     * End of the chain; it does nothing unless a subclass overrides it.
     */
    public void onBindItem(SimpleViewHolder holder, T item, int position) {
    }

    /** Removes the row at the position (the URL list's name for removeItem). */
    public void removeAt(int position) {
        removeItem(position);
    }

    /** Shows the new list, animating only the rows the diff reports as changed. */
    public void submitList(List<T> newItems, androidx.recyclerview.widget.DiffUtil.Callback diff) {
        // The diff is computed before items is replaced, so the callback must hold both the old
        // and the new list itself; the calculation runs on the calling thread.
        androidx.recyclerview.widget.DiffUtil.DiffResult result = androidx.recyclerview.widget.DiffUtil.calculateDiff(diff);
        // A null list is shown as empty. The given list is kept rather than copied, so later
        // changes to it reach the adapter without any notification.
        this.items = newItems == null ? new java.util.ArrayList<>() : newItems;
        // Dispatching after the swap means the notify calls already see the new contents.
        result.dispatchUpdatesTo(this);
    }
}
