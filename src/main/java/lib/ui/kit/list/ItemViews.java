/*
 * View id constants and the layout id taken from ItemLayouts; getLayout calls twoLineIcon() on
 * every call instead of caching it.
 */
package lib.ui.kit.list;

import lib.common.ui.recycler.ItemLayouts;

/** The icon, title and subtitle row of {@link ItemLayouts} under the offline list's names. */
public final class ItemViews {

    public static final int ICON = ItemLayouts.icon;
    public static final int TITLE = ItemLayouts.title;
    public static final int SUBTITLE = ItemLayouts.subtitle;

    private ItemViews() {
    }

    public static int getLayout() {
        return ItemLayouts.twoLineIcon();
    }
}
