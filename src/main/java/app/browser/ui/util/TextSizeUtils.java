/*
 * Every size goes through sp(), which converts scale-independent pixels using the display metrics,
 * so the result includes both screen density and the user's font scale. Several getters are
 * aliases of others, so changing one base size changes them all. Colours are resolved from the
 * given context's theme on each call.
 */
package app.browser.ui.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import lib.support.ui.util.ThemeColors;

/**
 * Text sizes (in px, following the system font scale) and text colours of the app's screens, plus the
 * interpolator of their small animations.
 */
public final class TextSizeUtils {
    /**
     * A factor of 1.5 makes the slow-down at the end stronger than the default ease-out; one
     * instance is shared by all callers.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator(1.5f);

    private TextSizeUtils() {
    }

    /**
     * For example, at density 2.0 and font scale 1.0, 15 sp gives 30 px; with font scale 1.3 it
     * gives 39 px.
     */
    private static float sp(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static Interpolator getInterpolator() {
        return INTERPOLATOR;
    }

    /** Body text. */
    public static float getTextSize(Context context) {
        return sp(context, 15);
    }

    /**
     * This and the next three getters return the body size, so they change with getTextSize.
     */
    public static float getNormalTextSize(Context context) {
        return getTextSize(context);
    }

    public static float getDefaultSize(Context context) {
        return getTextSize(context);
    }

    public static float scaledTextSize(Context context) {
        return getTextSize(context);
    }

    public static float messageSize(Context context) {
        return getTextSize(context);
    }

    /**
     * Input and item text are both 16 sp but are kept as separate values.
     */
    public static float getInputTextSize(Context context) {
        return sp(context, 16);
    }

    public static float getEditorTextSize(Context context) {
        return sp(context, 14);
    }

    public static float getMonoTextSize(Context context) {
        return sp(context, 13);
    }

    public static float getItemTextSize(Context context) {
        return sp(context, 16);
    }

    public static float itemSize(Context context) {
        return getItemTextSize(context);
    }

    public static float getButtonTextSize(Context context) {
        return sp(context, 14);
    }

    public static float getSmallTextSize(Context context) {
        return sp(context, 12);
    }

    public static float getLargeTextSize(Context context) {
        return sp(context, 17);
    }

    public static float getTitleTextSize(Context context) {
        return sp(context, 18);
    }

    public static float titleSize(Context context) {
        return getTitleTextSize(context);
    }

    /** Height of one line of body text in px. */
    public static int getTextLineHeight(Context context) {
        // 1.5 times the body size, rounded: 30 px body text gives 45.
        return Math.round(getTextSize(context) * 1.5f);
    }

    /**
     * Resolved against the given context's theme, so contexts with different themes get different
     * colours.
     */
    public static int getTextColor(Context context) {
        return ThemeColors.resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Titles use the primary colour and summaries, below, the secondary one.
     */
    public static int getTitleColor(Context context) {
        return getTextColor(context);
    }

    public static int getSecondaryTextColor(Context context) {
        return ThemeColors.resolveColor(context, android.R.attr.textColorSecondary);
    }

    public static int getSummaryColor(Context context) {
        return getSecondaryTextColor(context);
    }
}
