/*
 * A switch row item that adds a checked flag to the base item's label, text and disabled flag. The
 * summary and subtitle accessors both read and write one field, and enabled is stored inverted as
 * disabled.
 */
package support.ui.kit.item;

import java.util.Objects;

import lib.core.widget.list.BaseItem;

/** A row with a title, an optional summary and a switch. */
public class SwitchItem extends BaseItem {

    /**
     * Public, so it can be changed directly as well as through setChecked.
     */
    public boolean checked;

    public SwitchItem(int id, String title, String summary, boolean checked) {
        super(id, title, summary);
        this.checked = checked;
    }

    /** The last flag tells whether the row can be used (false greys it out). */
    public SwitchItem(int id, String title, String summary, boolean checked, boolean enabled) {
        this(id, title, summary, checked);
        this.disabled = !enabled;
    }

    public SwitchItem(int id, String title, boolean checked) {
        // This form leaves the summary null.
        this(id, title, null, checked);
    }

    public String getTitle() {
        return label;
    }

    public String getSummary() {
        return pattern;
    }

    public String getSubtitle() {
        return pattern;
    }

    public void setSummary(String summary) {
        this.pattern = summary;
    }

    public void setSubtitle(String subtitle) {
        this.pattern = subtitle;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isEnabled() {
        return !disabled;
    }

    public void setEnabled(boolean enabled) {
        this.disabled = !enabled;
    }

    @Override
    public boolean equals(Object o) {
        // Items that are equal under the base rules still differ when checked differs, so a
        // toggled row compares unequal. hashCode mixes in checked the same way.
        return super.equals(o) && ((SwitchItem) o).checked == checked;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), checked);
    }
}
