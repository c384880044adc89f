package lib.common.ui.item;

import support.ui.kit.item.SwitchItemBinder;

/** Switch rows (the SwitchItemBinder rows). */
public class SwitchItemDelegate extends SwitchItemBinder {
}
