/*
 * Drives a RecyclerView from a private copy of a list of items. onCreateViewHolder builds each row
 * through createView and wraps it in an ItemHolder whose click and long-click handlers read the
 * row's position at press time. onBindViewHolder passes the item to bindItem, which forwards to
 * bind. The mutators change the copy first and then send the matching RecyclerView notification,
 * so the data and the notifications stay in step.
 */
package lib.support.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lib.common.ui.holder.ItemHolder;
import lib.common.ui.recycler.ItemViewHolder;
import lib.toolkit.ui.item.CheckableItemLayout;

/**
 * A list of one item type. A subclass makes the row view (createItemView, or createView) and fills it
 * (bindItem); taps and long presses go to the listeners with the row's position.
 */
public class SimpleListAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    private final List<T> items;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public SimpleListAdapter(List<T> items) {
        // The list is copied, so later changes to the caller's list are not seen; change the items
        // only through this adapter so the notifications match.
        this.items = new ArrayList<>(items);
    }

    /** The row view; by default the one createItemView makes. */
    public View createView(Context context, ViewGroup parent) {
        return createItemView(context, parent);
    }

    /** By default a row with a title, a summary and a check box (CheckableItemLayout). */
    public View createItemView(Context context, ViewGroup parent) {
        return new CheckableItemLayout(context);
    }

    public void bindItem(ItemViewHolder holder, T item, int position) {
        // Every holder made by onCreateViewHolder is an ItemHolder, so bind is reached for each
        // row unless onCreateViewHolder is overridden.
        if (holder instanceof ItemHolder) {
            bind((ItemHolder) holder, item, position);
        }
    }

    /** Binds a row through its ItemHolder (the holder every row gets); the default does nothing. */
    public void bind(ItemHolder holder, T item, int position) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void refreshItem(int position) {
        // Positions outside 0 to size - 1 are ignored rather than throwing.
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position);
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> newItems) {
        // Clearing and re-adding keeps the same list object that getItems returned; the whole list
        // is then announced as changed.
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void insert(int position, T item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void replace(int position, T item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    public void remove(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = createView(parent.getContext(), parent);
        ItemViewHolder holder = new ItemHolder(view);
        view.setOnClickListener(v -> {
            // The position is read when the row is tapped, not when it is created, because a
            // reused holder shows other rows; NO_POSITION, as during a removal, drops the tap.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onItemClick(v, pos);
            }
        });
        view.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // Without a long-click listener or a valid position, the press is reported as not
            // handled.
            return pos != RecyclerView.NO_POSITION && longClickListener != null && longClickListener.onItemLongClick(v, pos);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        bindItem(holder, items.get(position), position);
    }
}
