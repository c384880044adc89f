/*
 * Applies one solid colour as a tint, either to a drawable or to an image view's tint list.
 */
package base.kit.ui.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Tints drawables and image views with one colour.
 */
public final class TintUtils {
    private TintUtils() {
    }

    /** Tints a mutated copy of the drawable and returns it (null stays null). */
    public static Drawable tint(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable tinted = drawable.mutate();
        tinted.setTint(color);
        return tinted;
    }

    public static void tint(ImageView view, int color) {
        // Sets the view's tint list, which tints whatever image the view shows now or later.
        view.setImageTintList(ColorStateList.valueOf(color));
    }
}
