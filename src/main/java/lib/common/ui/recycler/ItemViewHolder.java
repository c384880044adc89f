/*
 * Adds nothing to ViewHolder; its constructor passes the row view straight to the superclass.
 */
package lib.common.ui.recycler;

import android.view.View;

import lib.core.widget.holder.ViewHolder;

/** A {@link ViewHolder} under the name the bookmark and filter lists use. */
public class ItemViewHolder extends ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }
}
