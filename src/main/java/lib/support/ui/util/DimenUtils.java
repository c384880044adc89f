/*
 * Wrappers over Resources and ContextCompat that turn resource ids into colours, drawables and
 * pixel sizes, convert dp with the context's display metrics, and check a runtime permission.
 * Several methods are aliases of one implementation, so a change to getDimensionPixelSize also
 * reaches getPixelSize, getDimenPx and getDimen.
 */
package lib.support.ui.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Resource and size helpers: colours, drawables and dimensions by resource id, dp to px, screen size.
 */
public final class DimenUtils {
    private DimenUtils() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getColorDrawable(Context context, int colorRes) {
        return new ColorDrawable(getColor(context, colorRes));
    }

    /** A dimension resource in whole pixels. */
    public static int getDimensionPixelSize(Context context, int dimenRes) {
        // Unlike getDimension below, Resources rounds the value to a whole pixel count.
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    public static int getPixelSize(Context context, int dimenRes) {
        return getDimensionPixelSize(context, dimenRes);
    }

    public static int getDimenPx(Context context, int dimenRes) {
        return getDimensionPixelSize(context, dimenRes);
    }

    public static int getDimen(Context context, int dimenRes) {
        return getDimensionPixelSize(context, dimenRes);
    }

    /** A dimension resource in (fractional) pixels. */
    public static float getDimension(Context context, int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }

    public static int dp2px(Context context, float dp) {
        // applyDimension multiplies dp by the display density and Math.round takes the nearest
        // pixel: 10 dp at density 2.625 gives 26.25, so 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dp(Context context, float dp) {
        return dp2px(context, dp);
    }

    /** The smaller side of the screen in pixels. */
    public static int getScreenSize(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum makes the result the same in portrait and landscape: a 1080 x 2340
        // display gives 1080 either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void setItemBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, including PERMISSION_DENIED, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
