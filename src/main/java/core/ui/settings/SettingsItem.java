/*
 * Gives ListItem's type, summary and switch state settings names, and adds getValue, which changes
 * the checked state as a side effect.
 */
package core.ui.settings;

import lib.support.ui.list.ListItem;

/**
 * One row of a {@link SettingsAdapter}: a {@link ListItem} whose type is the setting's id and whose
 * summary is its subtitle.
 */
public class SettingsItem extends ListItem {

    public SettingsItem(int id, String title) {
        super(id, title);
    }

    public SettingsItem(int id, String title, String subtitle) {
        super(id, title, subtitle);
    }

    public SettingsItem(int id, String title, boolean checked) {
        super(id, title, checked);
    }

    public SettingsItem(int id, String title, String subtitle, boolean checked) {
        super(id, title, subtitle, checked);
    }

    public int getId() {
        // The value SettingsAdapter.indexOfId searches for.
        return getType();
    }

    public String getSubtitle() {
        return getSummary();
    }

    public void setSubtitle(String subtitle) {
        setSummary(subtitle);
    }

    public boolean isSwitch() {
        return hasSwitch();
    }

    /**
     * The value the user's tap asks for: the adapter does not flip a switch itself, a listener that
     * accepts the tap reads this, which flips the switch and returns its new state.
     */
    public boolean getValue() {
        // Each call flips again: an unchecked item returns true on the first call and false on the
        // second, so read it once per tap and keep the result.
        setChecked(!isChecked());
        return isChecked();
    }
}
