package lib.support.ui.recycler;

import android.view.View;

import base.kit.ui.recycler.RecyclerHolder;

/** The URL list's row holder; a {@link RecyclerHolder}. */
public class RowHolder extends RecyclerHolder {

    public RowHolder(View itemView) {
        super(itemView);
    }
}
