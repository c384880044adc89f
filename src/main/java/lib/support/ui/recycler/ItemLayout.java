package lib.support.ui.recycler;

import lib.common.ui.recycler.ItemLayouts;

/** The icon-and-text row of {@link ItemLayouts} (an ImageTextView) under the bookmark import's names. */
public final class ItemLayout {

    public static final int imageTextId = ItemLayouts.iconText;

    private ItemLayout() {
    }

    public static ItemLayouts.Layout imageText() {
        return ItemLayouts.iconItem();
    }
}
