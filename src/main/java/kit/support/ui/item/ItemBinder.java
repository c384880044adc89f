package kit.support.ui.item;

import lib.common.ui.item.ItemDelegate;
import lib.core.widget.holder.ViewHolder;

/** A delegate for rows of type T held by {@link ViewHolder}s; the binders of the site settings screens extend it. */
public abstract class ItemBinder<T> extends ItemDelegate<T, ViewHolder> {
}
