/*
 * A BaseItem row holding a title, a value text and a disabled flag, whose getters read the
 * inherited label and pattern fields.
 */
package lib.support.view.item;

import lib.core.widget.list.BaseItem;

/** A row with a title and a value text; a disabled row is dimmed and takes no taps. */
public class TextItem extends BaseItem {
    public TextItem(int id, String title, String value, boolean disabled) {
        super(id, title, value);
        this.disabled = disabled;
    }

    public String getTitle() {
        return label;
    }

    public String getValue() {
        return pattern;
    }
}
