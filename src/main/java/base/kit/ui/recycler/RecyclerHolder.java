/*
 * A plain ItemHolder subclass with no behaviour of its own; it only passes the row view to
 * ItemHolder.
 */
package base.kit.ui.recycler;

import android.view.View;

import lib.common.ui.holder.ItemHolder;

/** The history list's row holder; an {@link ItemHolder}. */
public class RecyclerHolder extends ItemHolder {

    public RecyclerHolder(View itemView) {
        super(itemView);
    }
}
