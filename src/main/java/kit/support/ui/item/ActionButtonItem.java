/*
 * Builds an action row from an id, a title and an icon, all passed unchanged to ActionItem.
 */
package kit.support.ui.item;

import android.graphics.drawable.Drawable;

import lib.common.ui.item.ActionItem;

/** An action row (icon and title), such as "Add site". */
public class ActionButtonItem extends ActionItem {
    public ActionButtonItem(int id, String title, Drawable icon) {
        super(id, title, icon);
    }
}
