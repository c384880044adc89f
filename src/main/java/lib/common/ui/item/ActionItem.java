package lib.common.ui.item;

import android.graphics.drawable.Drawable;

import java.util.Objects;

import lib.core.widget.list.BaseItem;

/**
 * A row with an icon, a title and optionally a summary and an action button text. The two flags of the long forms
 * are kept as {@link #isPrimary()} (the action is the row's main one, drawn highlighted) and
 * {@link #isSecondaryEnabled()} (the action button takes taps).
 */
public class ActionItem extends BaseItem {

    public Drawable icon;
    public String actionText;
    public boolean primary;
    public boolean secondaryEnabled;

    public ActionItem(int id, String title, Drawable icon) {
        super(id, title, null);
        this.icon = icon;
    }

    public ActionItem(int id, String title, String summary, Drawable icon, String actionText, boolean primary) {
        this(id, title, summary, icon, actionText, primary, actionText != null);
    }

    public ActionItem(int id, String title, String summary, Drawable icon, String actionText, boolean primary,
                      boolean secondaryEnabled) {
        super(id, title, summary);
        this.icon = icon;
        this.actionText = actionText;
        this.primary = primary;
        this.secondaryEnabled = secondaryEnabled;
    }

    public String getTitle() {
        return label;
    }

    public void setTitle(String title) {
        this.label = title;
    }

    public String getSummary() {
        return pattern;
    }

    public void setSummary(String summary) {
        this.pattern = summary;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getActionText() {
        return actionText;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isSecondaryEnabled() {
        return secondaryEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        ActionItem other = (ActionItem) o;
        return icon == other.icon && Objects.equals(actionText, other.actionText) && primary == other.primary
                && secondaryEnabled == other.secondaryEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), actionText, primary, secondaryEnabled);
    }
}
