/*
 * Static access only: the constructor is private and both members just forward to ItemLayouts.
 */
package core.ui.adapter;

import lib.common.ui.recycler.ItemLayouts;

/** The one-line text row of {@link ItemLayouts} under the filter list's names. */
public final class RowLayout {

    public static final int textViewId = ItemLayouts.text;

    private RowLayout() {
    }

    public static ItemLayouts.Layout defaultLayout() {
        return ItemLayouts.textItem();
    }
}
