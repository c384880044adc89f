package lib.common.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.List;

import lib.common.ui.holder.ItemHolder;
import lib.core.widget.holder.ViewHolder;
import support.common.view.recycler.DataAdapter;
import support.common.view.recycler.SimpleViewHolder;

/**
 * A list of items whose row view a subclass builds in code: it overrides one create hook (createItemView or
 * createView) and one bind hook (bindItem with a ViewHolder or bindView with an ItemHolder). Row taps and long presses
 * go to the (View, position) listeners.
 */
public abstract class ItemAdapter<T> extends DataAdapter<T> {

    public ItemAdapter(List<T> items) {
        super(items);
    }

    /** Shows this list object from now on and redraws the rows. */
    public void setData(List<T> items) {
        setItems(items);
    }

    public View createItemView(Context context, ViewGroup parent) {
        return createView(context, parent);
    }

    public View createView(Context context, ViewGroup parent) {
        throw new IllegalStateException(getClass().getName() + " does not create its rows");
    }

    public void bindItem(ViewHolder holder, T item, int position) {
        bindView((ItemHolder) holder, item, position);
    }

    public void bindView(ItemHolder holder, T item, int position) {
    }

    @NonNull
    @Override
    public SimpleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SimpleViewHolder holder = new SimpleViewHolder(createItemView(parent.getContext(), parent));
        attachListeners(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SimpleViewHolder holder, int position) {
        bindItem(holder, items.get(position), position);
    }
}
