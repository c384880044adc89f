/*
 * Passes a layout resource id straight to ItemLayouts.of and returns that row layout unchanged.
 */
package lib.kit.ui.recycler;

import lib.common.ui.recycler.ItemLayouts;

/** Row layouts from layout resources, for RecyclerAdapter. */
public final class RecyclerLayouts {

    private RecyclerLayouts() {
    }

    public static ItemLayouts.Layout of(int layoutRes) {
        return ItemLayouts.of(layoutRes);
    }
}
