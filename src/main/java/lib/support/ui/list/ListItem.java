package lib.support.ui.list;

/**
 * One row of a {@link ListAdapter} (also RowItem, SettingsItem): a type (what the row does), a title, an optional summary and,
 * for switch rows, a checked state.
 */
public class ListItem {
    private final int type;
    private final String title;
    private String summary;
    private final boolean hasSwitch;
    private boolean checked;
    private boolean enabled = true;

    public ListItem(int type, String title) {
        this(type, title, null, false, false);
    }

    public ListItem(int type, String title, String summary) {
        this(type, title, summary, false, false);
    }

    public ListItem(int type, String title, boolean checked) {
        this(type, title, null, true, checked);
    }

    public ListItem(int type, String title, String summary, boolean checked) {
        this(type, title, summary, true, checked);
    }

    private ListItem(int type, String title, String summary, boolean hasSwitch, boolean checked) {
        this.type = type;
        this.title = title;
        this.summary = summary;
        this.hasSwitch = hasSwitch;
        this.checked = checked;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public boolean hasSwitch() {
        return hasSwitch;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * A switch row is selected while it is on.
     */
    public boolean isSelected() {
        return hasSwitch && checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
