/*
 * Describes the About screen's header entry through the fields of ActionItem and keeps the hint
 * text in its own field; the class only holds data and reacts to nothing itself.
 */
package app.browser.settings.item;

import app.storage.list.ActionItem;

/**
 * The About screen's header card: the app icon (tinted with the accent colour; a tap opens the feedback page named
 * by the hint), the app name and the version, which a tap on it copies.
 */
public class AppInfoItem extends ActionItem {
    private final String hint;

    public AppInfoItem(String appName, String version, int accentColor, String hint, int iconRes) {
        super(appName, version, version, iconRes, accentColor);
        this.hint = hint;
    }

    /** What a tap on the icon opens (e.g. "Feedback"). */
    public String getHint() {
        return hint;
    }
}
