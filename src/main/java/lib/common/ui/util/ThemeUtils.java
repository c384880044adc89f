/*
 * Forwards theme colour lookups to ThemeColors, tinting to TintUtils and the length check to
 * ArrayUtils, with no logic of its own. resolveColor, getAttrColor and getColor are the same call
 * under three names, so a change to one leaves the other two as they were.
 */
package lib.common.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import base.kit.ui.util.TintUtils;
import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.ThemeColors;

/**
 * Theme colour helpers (see {@link ThemeColors}) and tints.
 */
public final class ThemeUtils {
    /**
     * The private constructor keeps the class to its static helpers.
     */
    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        return ThemeColors.resolveColor(context, attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return ThemeColors.resolveColor(context, attr);
    }

    public static int getColor(Context context, int attr) {
        return ThemeColors.resolveColor(context, attr);
    }

    public static Drawable tint(Drawable drawable, int color) {
        return TintUtils.tint(drawable, color);
    }

    public static void tint(ImageView view, int color) {
        TintUtils.tint(view, color);
    }

    public static boolean isTooShort(String[] values, int length) {
        return ArrayUtils.isTooShort(values, length);
    }
}
