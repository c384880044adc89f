package lib.support.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import lib.shared.ui.widget.GestureLayout;

/**
 * View helpers shared by the screens: unit conversion, view ids, tints, highlighting a wrong field, system bar
 * colours and the swipe-back wrapper of a screen's root view.
 */
public final class ActionBarIcons {
    /** Id of the {@link GestureLayout} that {@link #wrap} puts around a screen. */
    public static final int gestureLayoutId = View.generateViewId();
    private static final int CONFIRM_ID = View.generateViewId();
    private static final int DEFAULT_ID = View.generateViewId();
    private static final int RESET_ID = View.generateViewId();

    private ActionBarIcons() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dp(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int toPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int spToPx(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int generateId() {
        return View.generateViewId();
    }

    /** Id of a confirm (save) action. */
    public static int confirmActionId() {
        return CONFIRM_ID;
    }

    /** Id of a plain text action. */
    public static int textActionId() {
        return DEFAULT_ID;
    }

    /** Id of a reset action. */
    public static int resetActionId() {
        return RESET_ID;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int screenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Whether a colour is light enough to need dark content on it. */
    public static boolean isLightColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    public static boolean isLight(int color) {
        return isLightColor(color);
    }

    /** Shakes a view sideways to point at it, e.g. at an empty required field. */
    public static void shake(View view) {
        TranslateAnimation animation = new TranslateAnimation(0, dpToPx(view.getContext(), 6), 0, 0);
        animation.setDuration(400);
        animation.setInterpolator(new CycleInterpolator(3));
        view.startAnimation(animation);
    }

    public static void highlight(View view) {
        shake(view);
    }

    /** Shakes a field that holds a wrong value and moves the focus to it. */
    public static void highlightError(TextView field) {
        shake(field);
        field.requestFocus();
    }

    public static void refresh(RecyclerView recyclerView) {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public static void scrollToPosition(RecyclerView recyclerView, int position) {
        if (position >= 0) {
            recyclerView.scrollToPosition(position);
        }
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void setStartDrawable(TextView view, Drawable drawable) {
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        view.setCompoundDrawablePadding(dpToPx(view.getContext(), 8));
    }

    public static void setScrollbarThumb(View view, Drawable thumb) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setVerticalScrollbarThumbDrawable(thumb);
        }
    }

    /** Sets a square size on the view. */
    public static void setSize(View view, int size) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(size, size);
        }
        params.width = size;
        params.height = size;
        view.setLayoutParams(params);
    }

    public static void tint(int color, ImageView... views) {
        for (ImageView view : views) {
            if (view != null) {
                view.setImageTintList(ColorStateList.valueOf(color));
            }
        }
    }

    public static void tintImages(int color, ImageView... views) {
        tint(color, views);
    }

    public static void tintImage(int color, ImageView view) {
        tint(color, view);
    }

    public static void tintBackground(View view, int color) {
        view.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /** Uses the drawable as the check box's button, tinted with the accent colour. */
    public static void tintCheckBox(CheckBox checkBox, Drawable button) {
        checkBox.setButtonDrawable(button);
        TypedArray a = checkBox.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, Color.DKGRAY);
        a.recycle();
        checkBox.setButtonTintList(ColorStateList.valueOf(color));
    }

    /** A round outline of the given size (dp), filled when checked. */
    public static Drawable createCheckIcon(Context context, float sizeDp) {
        int size = dpToPx(context, sizeDp);
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        GradientDrawable checked = new GradientDrawable();
        checked.setShape(GradientDrawable.OVAL);
        checked.setColor(Color.WHITE);
        checked.setSize(size, size);
        GradientDrawable unchecked = new GradientDrawable();
        unchecked.setShape(GradientDrawable.OVAL);
        unchecked.setStroke(dpToPx(context, 2), Color.WHITE);
        unchecked.setSize(size, size);
        states.addState(new int[]{android.R.attr.state_checked}, checked);
        states.addState(new int[0], unchecked);
        return states;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity != null) {
            activity.getWindow().setStatusBarColor(color);
            updateSystemBars(activity.getWindow().getDecorView(), isLightColor(color));
        }
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        if (activity != null) {
            activity.getWindow().setNavigationBarColor(color);
        }
    }

    /** Asks for dark status and navigation bar icons when the bars are light. */
    @SuppressWarnings("deprecation")
    public static void updateSystemBars(View decorView, boolean light) {
        int flags = decorView.getSystemUiVisibility();
        int lightFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        decorView.setSystemUiVisibility(light ? flags | lightFlags : flags & ~lightFlags);
    }

    /**
     * Makes a screen's root opaque and clickable so the screen below it stays hidden and untouched; when
     * enabled, wraps it in a {@link GestureLayout} (id {@link #gestureLayoutId}) whose swipe from the start edge
     * goes back.
     */
    public static View wrap(Fragment fragment, View content, boolean enabled) {
        content.setClickable(true);
        if (content.getBackground() == null) {
            TypedArray a = content.getContext().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            content.setBackground(a.getDrawable(0));
            a.recycle();
        }
        if (!enabled) {
            return content;
        }
        GestureLayout layout = new GestureLayout(content.getContext());
        layout.setId(gestureLayoutId);
        layout.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOnSwipeBackListener(() -> {
            if (fragment.isAdded() && !fragment.getParentFragmentManager().isStateSaved()) {
                fragment.getParentFragmentManager().popBackStack();
            }
        });
        return layout;
    }

    public static View wrapRoot(Fragment fragment, View content, boolean enabled) {
        return wrap(fragment, content, enabled);
    }
}
