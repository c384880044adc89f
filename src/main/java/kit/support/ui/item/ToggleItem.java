/*
 * Adapts SwitchItem to the toggle screens' constructors; the shorter constructor leaves enabling
 * to the four-argument SwitchItem constructor.
 */
package kit.support.ui.item;

import support.ui.kit.item.SwitchItem;

/**
 * A {@link SwitchItem} under the name the toggle screens use: a row with a title, a summary and a check toggle; a
 * disabled row is greyed out and takes no taps.
 */
public class ToggleItem extends SwitchItem {

    public ToggleItem(int id, String title, String summary, boolean checked) {
        super(id, title, summary, checked);
    }

    /** The last flag tells whether the row is disabled (true greys it out). */
    public ToggleItem(int id, String title, String summary, boolean checked, boolean disabled) {
        // SwitchItem takes an enabled flag, so the value is inverted here: disabled = true passes
        // false.
        super(id, title, summary, checked, !disabled);
    }
}
