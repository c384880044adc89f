package kit.support.ui.item;

import support.kit.ui.item.ActionItemBinder;

/** Action rows (the ActionItemBinder rows). */
public class ActionButtonBinder extends ActionItemBinder {
}
