/*
 * Builds solid ColorDrawables from fixed ARGB constants for the editor bars; each call returns a
 * new drawable, so views never share one instance or its state.
 */
package lib.support.ui.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Backgrounds of the dark design-editor bars: the plain one and the one shown while a panel is open.
 */
public final class ViewBackgrounds {
    private ViewBackgrounds() {
    }

    /**
     * The dark bar background; {@code dark} false gives the lighter variant.
     */
    public static Drawable create(Context context, boolean dark) {
        return new ColorDrawable(dark ? 0xFF222222 : 0xFF3A3A3A);
    }

    /**
     * The background of the button row while its panel is open.
     */
    public static Drawable createAlternate(Context context) {
        // One fixed constant, independent of the dark flag that create takes.
        return new ColorDrawable(0xFF2E2E2E);
    }
}
