/*
 * Wraps BaseItem so a choice row reads its title from the inherited label field and its shown
 * choice from the inherited pattern field.
 */
package lib.base.ui.list;

import lib.core.widget.list.BaseItem;

/** A row showing a setting's title and its current choice; a tap opens the choices. */
public class SpinnerItem extends BaseItem {
    public SpinnerItem(int id, String title, String value) {
        super(id, title, value);
    }

    public String getTitle() {
        return label;
    }

    /** The current choice shown under the title. */
    public String getValue() {
        return pattern;
    }
}
