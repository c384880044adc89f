package lib.common.ui.item;

import support.kit.ui.item.HeaderItemBinder;

/** Header rows (the HeaderItemBinder rows). */
public class HeaderDelegate extends HeaderItemBinder {
}
