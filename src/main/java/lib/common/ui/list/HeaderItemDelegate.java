package lib.common.ui.list;

import support.kit.ui.item.HeaderItemBinder;

/** Section header rows (kit.support.ui.item.HeaderItem). */
public class HeaderItemDelegate extends HeaderItemBinder {
}
