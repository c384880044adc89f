package lib.common.ui.holder;

import android.view.View;

import lib.common.ui.recycler.ItemViewHolder;

/** A row holder that also names its row {@link #view}. */
public class ItemHolder extends ItemViewHolder {

    /** The row's view, the same object as itemView. */
    public final View view;

    public ItemHolder(View itemView) {
        super(itemView);
        this.view = itemView;
    }
}
