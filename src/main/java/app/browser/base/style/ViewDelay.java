/*
 * Static helpers that style TextViews with sizes and colours from TextSizeUtils, and that set an
 * EditText's text through the view's message queue. The style methods combine the size and colour
 * helpers, and several methods only forward to another one.
 */
package app.browser.base.style;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import app.browser.ui.util.TextSizeUtils;

/**
 * Applies the app's text styles (see {@link TextSizeUtils}) to text views, and sets long texts after layout.
 */
public final class ViewDelay {
    private ViewDelay() {
    }

    public static void setTextSize(TextView view, float px) {
        // The size is given in raw pixels, so the platform does not scale it again by the font
        // scale as it would an sp value.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    /**
     * Forwards to setTextSize, as applyTextSize below also does.
     */
    public static void setTextSizePx(TextView view, float px) {
        setTextSize(view, px);
    }

    public static void applyTextSize(TextView view, float px) {
        setTextSize(view, px);
    }

    public static void applyTextColor(TextView view) {
        view.setTextColor(TextSizeUtils.getTextColor(view.getContext()));
    }

    public static void applyHintColor(TextView view) {
        view.setHintTextColor(TextSizeUtils.getSecondaryTextColor(view.getContext()));
    }

    /** Body text size and colour. */
    public static void styleText(TextView view) {
        setTextSize(view, TextSizeUtils.getTextSize(view.getContext()));
        applyTextColor(view);
    }

    /**
     * Forwards to styleText.
     */
    public static void applyStyle(TextView view) {
        styleText(view);
    }

    /** Title size, colour and weight. */
    public static void styleTitle(TextView view) {
        setTextSize(view, TextSizeUtils.getLargeTextSize(view.getContext()));
        applyTextColor(view);
        view.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** Small secondary text. */
    public static void styleHint(TextView view) {
        setTextSize(view, TextSizeUtils.getSmallTextSize(view.getContext()));
        view.setTextColor(TextSizeUtils.getSecondaryTextColor(view.getContext()));
    }

    /** Sets the text once the field is laid out, then runs the callback (if any). */
    public static void setText(EditText view, String text, Runnable then) {
        // The text is not set during this call: the runnable is queued on the view, so setText and
        // then the callback run later on the view's thread, in that order.
        view.post(() -> {
            view.setText(text);
            if (then != null) {
                then.run();
            }
        });
    }
}
