/*
 * Loads a drawable resource and hands back a mutated instance, so tinting it or changing its alpha
 * does not alter other users of the same resource. All the other public methods forward to getIcon
 * with the same arguments.
 */
package app.browser.icon;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Loads the app's icons. Each call takes the drawable and the string naming the icon (its description); it
 * returns a copy of the drawable that may be tinted on its own, or null when the drawable does not exist.
 */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    public static Drawable getIcon(Context context, int drawableRes, int nameRes) {
        Drawable drawable;
        try {
            // A missing resource id throws Resources.NotFoundException, which is turned into a
            // null result, the same as a null return from ContextCompat.
            drawable = ContextCompat.getDrawable(context, drawableRes);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
        // mutate() is called only on a real drawable; a null stays null.
        return drawable == null ? null : drawable.mutate();
    }

    public static Drawable createIcon(Context context, int drawableRes, int nameRes) {
        return getIcon(context, drawableRes, nameRes);
    }

    public static Drawable loadIcon(Context context, int drawableRes, int nameRes) {
        return getIcon(context, drawableRes, nameRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes, int nameRes) {
        return getIcon(context, drawableRes, nameRes);
    }

    public static Drawable load(Context context, int drawableRes, int nameRes) {
        return getIcon(context, drawableRes, nameRes);
    }

    public static Drawable create(Context context, int drawableRes, int nameRes) {
        return getIcon(context, drawableRes, nameRes);
    }
}
