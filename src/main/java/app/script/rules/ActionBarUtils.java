/*
 * Null-safe title setters for TYFActionBar. The int overload passes a resource id to the bar.
 * setTitleRes, setTitleText, setupTitle and setActionBarTitle are aliases forwarding to the two
 * setTitle methods.
 */
package app.script.rules;

import com.tuyafeng.support.widget.TYFActionBar;

/**
 * Sets the title of a screen's action bar (a null bar is ignored).
 */
public final class ActionBarUtils {
    private ActionBarUtils() {
    }

    public static void setTitle(TYFActionBar actionBar, CharSequence title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public static void setTitle(TYFActionBar actionBar, int titleRes) {
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    public static void setTitleRes(TYFActionBar actionBar, int titleRes) {
        setTitle(actionBar, titleRes);
    }

    public static void setTitleText(TYFActionBar actionBar, CharSequence title) {
        setTitle(actionBar, title);
    }

    public static void setupTitle(TYFActionBar actionBar, int titleRes) {
        setTitle(actionBar, titleRes);
    }

    public static void setActionBarTitle(TYFActionBar actionBar, int titleRes) {
        setTitle(actionBar, titleRes);
    }
}
