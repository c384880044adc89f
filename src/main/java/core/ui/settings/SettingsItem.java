package core.ui.settings;

/**
 * One row of a {@link SettingsAdapter}: a title, an optional subtitle and, for switch rows, a checked state.
 */
public class SettingsItem {
    private final int id;
    private final String title;
    private String subtitle;
    private final boolean isSwitch;
    private boolean checked;
    private boolean enabled = true;

    public SettingsItem(int id, String title) {
        this(id, title, null, false, false);
    }

    public SettingsItem(int id, String title, String subtitle) {
        this(id, title, subtitle, false, false);
    }

    public SettingsItem(int id, String title, boolean checked) {
        this(id, title, null, true, checked);
    }

    public SettingsItem(int id, String title, String subtitle, boolean checked) {
        this(id, title, subtitle, true, checked);
    }

    private SettingsItem(int id, String title, String subtitle, boolean isSwitch, boolean checked) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.isSwitch = isSwitch;
        this.checked = checked;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSummary(String summary) {
        this.subtitle = summary;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The value the user's tap asks for: the adapter does not flip a switch itself, a listener that
     * accepts the tap reads this, which flips the switch and returns its new state.
     */
    public boolean getValue() {
        checked = !checked;
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
