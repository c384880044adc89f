package lib.support.ui.recycler;

import lib.common.ui.recycler.ItemLayouts;

/** The one-line text row of {@link ItemLayouts} under the URL list's names. */
public final class ViewTypes {

    public static final int TEXT = ItemLayouts.text;

    private ViewTypes() {
    }

    public static ItemLayouts.Layout defaultLayout() {
        return ItemLayouts.textItem();
    }
}
