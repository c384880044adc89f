/*
 * Static styling helpers for views created in code: lists, scroll views, texts, inputs, icons and
 * web views. Most public methods are aliases that forward to one styling method per kind of view,
 * so a change to that method reaches every alias. Sizes given in dp go through dp(), and text
 * sizes come from TextSizeUtils as pixels.
 */
package app.script.rules;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.base.style.ViewDelay;
import app.browser.ui.util.TextSizeUtils;

/**
 * The common look of lists, texts, inputs, icons, scroll views and web views built in code.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Converts dp to whole pixels using the display density, rounding to the nearest: 24dp at
     * density 2.0 gives 48, 24dp at 1.5 gives 36, and 12dp at 2.625 gives 31.5, which rounds to
     * 32.
     */
    private static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    // ---- lists ----

    /** A list without over-scroll glow, with a vertical scroll bar and content scrolling under its padding. */
    public static void styleRecyclerView(RecyclerView list) {
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setVerticalScrollBarEnabled(true);
        // Without clipping, items scroll through the padding instead of being cut off at its edge.
        list.setClipToPadding(false);
    }

    /**
     * This method and the seven after it do exactly what styleRecyclerView does.
     */
    public static void applyListStyle(RecyclerView list) {
        styleRecyclerView(list);
    }

    public static void applyStyle(RecyclerView list) {
        styleRecyclerView(list);
    }

    public static void applyDefaults(RecyclerView list) {
        styleRecyclerView(list);
    }

    public static void setupList(RecyclerView list) {
        styleRecyclerView(list);
    }

    public static void setupRecycler(RecyclerView list) {
        styleRecyclerView(list);
    }

    public static void setupRecyclerView(RecyclerView list) {
        styleRecyclerView(list);
    }

    public static void styleList(RecyclerView list) {
        styleRecyclerView(list);
    }

    public static void decorateList(RecyclerView list) {
        styleRecyclerView(list);
    }

    /**
     * Sets only the over-scroll mode and leaves the scroll bars and padding clipping as they are.
     */
    public static void styleEdgeEffect(RecyclerView list) {
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static void styleScrollBar(RecyclerView list) {
        list.setVerticalScrollBarEnabled(true);
        // Unlike styleRecyclerView, this also draws the bars inside the padding, overlaid on the
        // content.
        list.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /** Scroll views (vertical or horizontal) without over-scroll glow and scroll bars. */
    public static void setupScrollView(View scrollView) {
        // Takes a plain View so that one method serves both vertical and horizontal scroll views,
        // and both bar directions are turned off.
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
    }

    public static void applyScrollStyle(View scrollView) {
        setupScrollView(scrollView);
    }

    // ---- texts ----

    public static void applyTextStyle(TextView view) {
        // Both text helpers hand off to ViewDelay.styleText unchanged.
        ViewDelay.styleText(view);
    }

    public static void applyDefaultStyle(TextView view) {
        ViewDelay.styleText(view);
    }

    /** The text shown in place of an empty list. */
    public static TextView createEmptyView(Context context) {
        TextView view = new TextView(context);
        styleEmptyView(view);
        return view;
    }

    public static void styleEmptyView(TextView view) {
        view.setGravity(Gravity.CENTER);
        int pad = dp(view.getContext(), 24);
        view.setPadding(pad, pad, pad, pad);
        // COMPLEX_UNIT_PX means the value is taken as pixels, so getTextSize has to return pixels,
        // not sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(view.getContext()));
        view.setTextColor(TextSizeUtils.getSecondaryTextColor(view.getContext()));
    }

    public static void setupEmptyView(TextView view) {
        styleEmptyView(view);
    }

    /** A single-line input with the body text style and a transparent background tint. */
    public static void styleEditText(EditText view) {
        view.setSingleLine(true);
        // Input text size comes from getInputTextSize, not from the getTextSize used for empty
        // views; the hint takes the secondary colour.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getInputTextSize(view.getContext()));
        view.setTextColor(TextSizeUtils.getTextColor(view.getContext()));
        view.setHintTextColor(TextSizeUtils.getSecondaryTextColor(view.getContext()));
    }

    public static void applyInputStyle(EditText view) {
        styleEditText(view);
    }

    // ---- icons ----

    /** Tints an icon with the secondary text colour. */
    public static void tintIcon(View view) {
        int color = TextSizeUtils.getSecondaryTextColor(view.getContext());
        // A view that is not an ImageView gets no tint, although the colour is still looked up.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageTintList(ColorStateList.valueOf(color));
        }
    }

    /** An icon button: padding, centred image and tint. */
    public static void styleIconButton(ImageView view) {
        int pad = dp(view.getContext(), 12);
        view.setPadding(pad, pad, pad, pad);
        // CENTER_INSIDE only ever scales the image down, never up, to fit inside the 12dp padding
        // on each side.
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        tintIcon(view);
    }

    public static void applyIconStyle(ImageView view) {
        styleIconButton(view);
    }

    // ---- web views ----

    public static void styleWebView(WebView view) {
        // A transparent background lets the parent's colour show until the page paints its own.
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    public static void applyStyle(WebView view) {
        styleWebView(view);
    }
}
