/*
 * Resource lookups that mostly delegate: array entries and length checks to ArrayUtils, theme
 * colours to ThemeColors, colours and drawables to ContextCompat. Out-of-range array indexes give
 * null, and missing theme attributes give ThemeColors.FALLBACK_COLOR.
 */
package support.base.ui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.ThemeColors;

/**
 * Resource lookups: array entries, theme colours, colours, drawables and dimensions.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** Entry of a string array resource, or null when the index is outside it. */
    public static String getArrayItem(Context context, int arrayRes, int index) {
        return ArrayUtils.getItem(context, arrayRes, index);
    }

    public static String getStringArrayItem(Context context, int arrayRes, int index) {
        return ArrayUtils.getItem(context, arrayRes, index);
    }

    public static String itemAt(String[] items, int index) {
        return ArrayUtils.itemAt(items, index);
    }

    public static boolean isShorterThan(String[] values, int length) {
        // Same rule as ArrayUtils.isTooShort: a null array counts as too short.
        return ArrayUtils.isTooShort(values, length);
    }

    public static int getThemeColor(Context context, int attr) {
        // getThemeColor and getAttrColor make the same call.
        return ThemeColors.resolveColor(context, attr);
    }

    public static int getAttrColor(Context context, int attr) {
        return ThemeColors.resolveColor(context, attr);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /** A dimension resource in whole pixels. */
    public static int getDimension(Context context, int dimenRes) {
        // Unlike DimenUtils.getDimension, which returns fractional pixels, this returns the
        // whole-pixel size, as getDimensionPixelSize does.
        return context.getResources().getDimensionPixelSize(dimenRes);
    }
}
