/*
 * Plain data holder for one action card. The constructor stores all five values, and each getter
 * returns the matching field.
 */
package app.storage.list;

/**
 * A card shown by {@link ActionDelegate}: an icon (drawable resource) with a tint, a bold title and a subtitle whose
 * tap copies {@link #getCopyText()} (null: the tap does nothing).
 */
public class ActionItem {

    /**
     * The fields are public and not final, so any code holding an item can change them after
     * construction. The getters always read the current values.
     */
    public String title;
    public String subtitle;
    public String copyText;
    public int icon;
    public int iconTint;

    public ActionItem(String title, String subtitle, String copyText, int icon, int iconTint) {
        this.title = title;
        this.subtitle = subtitle;
        this.copyText = copyText;
        this.icon = icon;
        this.iconTint = iconTint;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCopyText() {
        return copyText;
    }

    public int getIcon() {
        return icon;
    }

    public int getIconTint() {
        return iconTint;
    }
}
