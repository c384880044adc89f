/*
 * Base for delegates whose whole row reacts to taps and long presses. Subclasses call
 * bindListeners from bind. The handlers read the listener fields and the holder's position only
 * when the event happens, so listeners set later, and rows that have moved, are reported
 * correctly.
 */
package app.storage.list;

import android.view.View;

import lib.core.widget.click.ActionBarClickListener;
import lib.common.ui.item.ItemDelegate;
import lib.core.widget.holder.ViewHolder;

/**
 * Binds click and long-click listeners to an item view.
 */

public abstract class ClickableDelegate<T> extends ItemDelegate<T, ViewHolder> {

    public ItemClickListener<T> clickListener;
    public ItemLongClickListener<T> longClickListener;

    /**
     * Starts with no click listener; setClickListener can supply one later.
     */
    public ClickableDelegate() {
        this(null);
    }

    public ClickableDelegate(ItemClickListener<T> clickListener) {
        this.clickListener = clickListener;
    }

    public void bindListeners(final ViewHolder holder, final T item) {
        holder.itemView.setOnClickListener(new ActionBarClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(view, holder.getPosition(), item);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Without a long-click listener this returns false, which leaves the long press
                // unconsumed.
                return longClickListener != null && longClickListener.onItemLongClick(view, holder.getPosition(), item);
            }
        });
    }

    public void setClickListener(ItemClickListener<T> clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(ItemLongClickListener<T> longClickListener) {
        this.longClickListener = longClickListener;
    }

}
