package kit.support.ui.item;

import support.kit.ui.item.HeaderItemBinder;

/** Header rows (the HeaderItemBinder rows). */
public class HeaderBinder extends HeaderItemBinder {
}
