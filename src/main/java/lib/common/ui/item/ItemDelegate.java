package lib.common.ui.item;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.list.ItemClickListener;
import app.storage.list.ItemLongClickListener;
import lib.common.ui.holder.ItemHolder;
import lib.common.ui.recycler.ItemViewHolder;
import lib.core.widget.holder.ViewHolder;

/**
 * Creates and binds the rows of one item class in a {@link lib.common.ui.adapter.FolderListAdapter}.
 *
 * <p>Subclasses override one create method ({@code createViewHolder}, {@code createHolder}, {@code create} or
 * {@code onCreateViewHolder}; each calls the next by default) and one bind method ({@code bind(VH, T)},
 * {@code bind(ItemHolder, T)}, {@code onBindViewHolder(ViewHolder|ItemHolder, T)} or {@code onBind(ItemViewHolder, T)};
 * the defaults pass the row on by its holder type).
 *
 * <p>The click listener set with any of the setters is called by the adapter with the row view, the adapter position
 * at click time and the item, unless the subclass sets its own listener on the row in bind.
 */
public abstract class ItemDelegate<T, VH extends RecyclerView.ViewHolder> {

    /** Row tap listener; null when none is set. */
    public ItemClickListener<T> hostCallback;
    /** Row long-press listener; null when none is set. */
    public ItemLongClickListener<T> hostLongCallback;

    // ---- creating rows ----

    public VH createViewHolder(Context context, ViewGroup parent) {
        return createHolder(context, parent);
    }

    public VH createHolder(Context context, ViewGroup parent) {
        return create(context, parent);
    }

    public VH create(Context context, ViewGroup parent) {
        return onCreateViewHolder(context, parent);
    }

    public VH onCreateViewHolder(Context context, ViewGroup parent) {
        throw new IllegalStateException(getClass().getName() + " does not create its rows");
    }

    // ---- binding rows ----

    public void bind(VH holder, T item) {
        if (holder instanceof ViewHolder) {
            onBindViewHolder((ViewHolder) holder, item);
        }
    }

    public void onBindViewHolder(ViewHolder holder, T item) {
        if (holder instanceof ItemHolder) {
            bind((ItemHolder) holder, item);
        } else if (holder instanceof ItemViewHolder) {
            onBind((ItemViewHolder) holder, item);
        }
    }

    public void bind(ItemHolder holder, T item) {
        onBindViewHolder(holder, item);
    }

    public void onBindViewHolder(ItemHolder holder, T item) {
        onBind(holder, item);
    }

    public void onBind(ItemViewHolder holder, T item) {
    }

    /** Stable id of the item's row; NO_ID by default. */
    public long getItemId(T item) {
        return RecyclerView.NO_ID;
    }

    // ---- listeners: every name routes to setClickListener / setLongClickListener ----

    public void setClickListener(ItemClickListener<T> listener) {
        this.hostCallback = listener;
    }

    public void setItemClickListener(ItemClickListener<T> listener) {
        setClickListener(listener);
    }

    public void setOnItemClickListener(ItemClickListener<T> listener) {
        setClickListener(listener);
    }

    public void setOnClickListener(ItemClickListener<T> listener) {
        setClickListener(listener);
    }

    public void setOnClick(ItemClickListener<T> listener) {
        setClickListener(listener);
    }

    public void setListener(ItemClickListener<T> listener) {
        setClickListener(listener);
    }

    public void setLongClickListener(ItemLongClickListener<T> listener) {
        this.hostLongCallback = listener;
    }

    public void setOnLongClick(ItemLongClickListener<T> listener) {
        setLongClickListener(listener);
    }

    public void setOnItemLongClickListener(ItemLongClickListener<T> listener) {
        setLongClickListener(listener);
    }

    public ItemClickListener<T> getClickListener() {
        return hostCallback;
    }

    // ---- called by the adapter ----

    @SuppressWarnings("unchecked")
    public final RecyclerView.ViewHolder dispatchCreate(ViewGroup parent) {
        return createViewHolder(parent.getContext(), parent);
    }

    @SuppressWarnings("unchecked")
    public final void dispatchBind(final RecyclerView.ViewHolder holder, final Object item) {
        final ItemClickListener<T> click = hostCallback;
        if (click != null) {
            holder.itemView.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    click.onItemClick(v, position, (T) item);
                }
            });
        }
        final ItemLongClickListener<T> longClick = hostLongCallback;
        if (longClick != null) {
            holder.itemView.setOnLongClickListener(v -> {
                int position = holder.getAdapterPosition();
                return position != RecyclerView.NO_POSITION && longClick.onItemLongClick(v, position, (T) item);
            });
        }
        bind((VH) holder, (T) item);
    }

    @SuppressWarnings("unchecked")
    public final long dispatchItemId(Object item) {
        return getItemId((T) item);
    }
}
