package support.common.view.adapter;

import androidx.recyclerview.widget.RecyclerView;

import lib.common.ui.item.ItemDelegate;

/** A delegate with its own holder type VH (the menu editor's binders). */
public abstract class ItemBinder<T, VH extends RecyclerView.ViewHolder> extends ItemDelegate<T, VH> {
}
