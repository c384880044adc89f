/*
 * Re-exports the icon, title and subtitle view ids of ItemLayouts and its two-line icon row
 * layout. The ids are copied once when the class is initialised, while itemLayout asks ItemLayouts
 * on every call.
 */
package base.kit.ui.recycler;

import lib.common.ui.recycler.ItemLayouts;

/** The icon, title and subtitle row of {@link ItemLayouts} under the history list's names. */
public final class RecyclerIds {

    public static final int icon = ItemLayouts.icon;
    public static final int title = ItemLayouts.title;
    public static final int subtitle = ItemLayouts.subtitle;

    private RecyclerIds() {
    }

    public static int itemLayout() {
        return ItemLayouts.twoLineIcon();
    }
}
