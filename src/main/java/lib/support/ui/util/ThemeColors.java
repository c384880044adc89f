/*
 * Turns a theme attribute into a colour int, following references, and answers FALLBACK_COLOR when
 * the current theme lacks the attribute.
 */
package lib.support.ui.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Resolves colour attributes of the current theme.
 */
public final class ThemeColors {
    /** Used when the theme does not define the attribute. */
    public static final int FALLBACK_COLOR = Color.GRAY;

    private ThemeColors() {
    }

    /** The colour a theme attribute points to (a colour value or a colour resource). */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return FALLBACK_COLOR;
        }
        // When the resolved value came from a resource but is not a literal colour, for example a
        // colour file, data holds no colour, so the colour is loaded by resourceId instead.
        if (value.resourceId != 0 && value.type != TypedValue.TYPE_NULL
                && !(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return androidx.core.content.ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
