package support.common.view.recycler;

import android.view.View;

import lib.support.ui.recycler.RowHolder;

/**
 * The most derived row holder: RecyclerAdapter creates these, so a row can be handed to a bind hook typed for any of
 * the holder names (ViewHolder, ItemViewHolder, ItemHolder, RecyclerHolder, RowHolder, SimpleViewHolder).
 */
public class SimpleViewHolder extends RowHolder {

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
