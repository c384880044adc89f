package kit.support.ui.item;

import java.util.Objects;

import lib.core.widget.list.BaseItem;

/** A row with a title, a summary and a check toggle; a disabled row is greyed out and takes no taps. */
public class ToggleItem extends BaseItem {

    public boolean checked;

    public ToggleItem(int id, String title, String summary, boolean checked) {
        super(id, title, summary);
        this.checked = checked;
    }

    public ToggleItem(int id, String title, String summary, boolean checked, boolean disabled) {
        this(id, title, summary, checked);
        this.disabled = disabled;
    }

    public String getTitle() {
        return label;
    }

    public String getSummary() {
        return pattern;
    }

    public void setSummary(String summary) {
        this.pattern = summary;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((ToggleItem) o).checked == checked;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), checked);
    }
}
