package lib.support.ui.list;

import java.util.Objects;

import lib.core.widget.list.BaseItem;

/** A settings row: a title, an optional summary (the current value) and an optional check state. */
public class SettingItem extends BaseItem {

    public boolean checked;
    public boolean checkable;

    public SettingItem(int id, String title) {
        super(id, title, null);
    }

    public SettingItem(int id, String title, String summary) {
        super(id, title, summary);
    }

    /** A row that shows a switch with this state. */
    public SettingItem(int id, String title, String summary, boolean checked) {
        super(id, title, summary);
        this.checked = checked;
        this.checkable = true;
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

    public String getValue() {
        return pattern;
    }

    public void setValue(String value) {
        this.pattern = value;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        this.checkable = true;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((SettingItem) o).checked == checked && ((SettingItem) o).checkable == checkable;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), checked, checkable);
    }
}
