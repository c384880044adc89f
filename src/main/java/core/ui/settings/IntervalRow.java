/*
 * getType, getTitle and getValue return BaseItem's id, label and pattern fields under the names
 * the settings screen uses.
 */
package core.ui.settings;

import lib.core.widget.list.BaseItem;

/** A settings row with a title and the current value below it (e.g. the update interval). */
public class IntervalRow extends BaseItem {
    public IntervalRow(int type, String title, String value) {
        super(type, title, value);
    }

    public int getType() {
        return id;
    }

    public String getTitle() {
        return label;
    }

    public String getValue() {
        return pattern;
    }
}
