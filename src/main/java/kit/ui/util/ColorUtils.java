/*
 * Gives three names for one theme-colour lookup; all of them forward the same context and
 * attribute to ThemeColors.resolveColor and return its result.
 */
package kit.ui.util;

import android.content.Context;

import lib.support.ui.util.ThemeColors;

/**
 * Theme colour lookups (see {@link ThemeColors}).
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        return ThemeColors.resolveColor(context, attr);
    }

    public static int resolve(Context context, int attr) {
        return ThemeColors.resolveColor(context, attr);
    }

    public static int getThemeColor(Context context, int attr) {
        return ThemeColors.resolveColor(context, attr);
    }
}
