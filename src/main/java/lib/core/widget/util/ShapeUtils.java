/*
 * Builds plain filled rectangles with rounded corners.
 */
package lib.core.widget.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Simple shape drawables.
 */
public final class ShapeUtils {
    private ShapeUtils() {
    }

    /** A rectangle filled with the colour, with corners of the given radius (px). */
    public static Drawable createRoundedRect(int color, float radius) {
        // A new drawable is made on each call, so changing one returned drawable leaves the others
        // alone.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
