/*
 * Configures a view and a layout params object side by side, and attaches the params only at
 * build, so the chained calls can change the params' class along the way. A parent-specific call
 * converts params of another kind: margin calls to MarginLayoutParams, gravity to FrameLayout,
 * weight to LinearLayout and the align calls to RelativeLayout. Conversion keeps size and margins
 * but drops what the earlier kind held, so use placement calls for one parent kind per builder.
 * The many aliases call the same few methods.
 */
package lib.common.ui.builder;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Builds a view in code: {@code new ViewBuilder<>(view, layoutParams).padding(..).id(..).apply(v -> ..).build()}.
 * {@link #build()} sets the layout params on the view and returns it.
 *
 * <p>Sizes are px, except in the methods whose first argument is a {@link TypedValue} unit (1 = dp).
 * Relative-layout placement uses bit flags. Beside an anchor view ({@link #alignTo}): 1 align start, 2 end of,
 * 4 start of, 8 align end, 16 align top, 32 below, 64 above, 128 align bottom. In the parent ({@link #align}):
 * 1 start, 2 centre vertically, 4 centre horizontally, 8 end, 16 top, 32 centre, 128 bottom.
 */
public class ViewBuilder<T extends View> {
    private final T view;
    /**
     * Not final because the conversions below swap it for a params object of another class.
     */
    private ViewGroup.LayoutParams params;

    public ViewBuilder(T view, ViewGroup.LayoutParams params) {
        this.view = view;
        // Without params the view gets wrap_content on both axes, with margins available.
        this.params = params != null ? params
                : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Code run on the view while it is built. */
    public interface Initializer<T> {
        /**
         * apply runs this at once; it is not deferred to build.
         */
        void initialize(T view);
    }

    /** An {@link Initializer} whose method is called apply. */
    public interface Setup<T> extends Initializer<T> {
        void apply(T view);

        /**
         * Maps the lambda's apply method onto initialize, so a Setup lambda fits wherever an
         * Initializer is expected.
         */
        @Override
        default void initialize(T view) {
            apply(view);
        }
    }

    /** An {@link Initializer} whose method is called configure. */
    public interface Configurator<T> extends Initializer<T> {
        /**
         * The same mapping as Setup, under the name configure.
         */
        void configure(T view);

        @Override
        default void initialize(T view) {
            configure(view);
        }
    }

    /**
     * Converts a value in a TypedValue unit to px and rounds: 16 dp at density 2.625 is exactly
     * 42, and 1.5 dp at density 1 rounds to 2.
     */
    private int px(int unit, float value) {
        return Math.round(TypedValue.applyDimension(unit, value, view.getResources().getDisplayMetrics()));
    }

    private ViewGroup.MarginLayoutParams margins() {
        // Plain LayoutParams have no margins, so they are copied into margin params that keep
        // width and height; params that already carry margins are used as they are.
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            params = new ViewGroup.MarginLayoutParams(params);
        }
        return (ViewGroup.MarginLayoutParams) params;
    }

    private RelativeLayout.LayoutParams relative() {
        if (!(params instanceof RelativeLayout.LayoutParams)) {
            // Copying from margin params keeps the margins; from plain params only the size
            // survives.
            params = params instanceof ViewGroup.MarginLayoutParams
                    ? new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) params)
                    : new RelativeLayout.LayoutParams(params);
        }
        return (RelativeLayout.LayoutParams) params;
    }

    // ---- code on the view ----

    public ViewBuilder<T> apply(Initializer<? super T> initializer) {
        // Runs right away, so it sees the view before the layout params are attached at build.
        initializer.initialize(view);
        return this;
    }

    /**
     * The same as apply; despite the name it takes any Initializer, not only a Configurator.
     */
    public ViewBuilder<T> configure(Initializer<? super T> initializer) {
        return apply(initializer);
    }

    /** Sets the layout params on the view and returns it. */
    public T build() {
        // The params are attached only here, so a builder that is never built leaves the view's
        // params untouched, though the view properties set along the way already took effect.
        view.setLayoutParams(params);
        return view;
    }

    // ---- view properties ----

    public ViewBuilder<T> id(int id) {
        view.setId(id);
        return this;
    }

    public ViewBuilder<T> setId(int id) {
        return id(id);
    }

    public ViewBuilder<T> background(int drawableRes) {
        view.setBackgroundResource(drawableRes);
        return this;
    }

    public ViewBuilder<T> background(Drawable drawable) {
        view.setBackground(drawable);
        return this;
    }

    public ViewBuilder<T> backgroundResource(int drawableRes) {
        return background(drawableRes);
    }

    public ViewBuilder<T> setBackgroundResource(int drawableRes) {
        return background(drawableRes);
    }

    public ViewBuilder<T> setBackground(Drawable drawable) {
        return background(drawable);
    }

    public ViewBuilder<T> backgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public ViewBuilder<T> visibility(int visibility) {
        view.setVisibility(visibility);
        return this;
    }

    public ViewBuilder<T> contentDescription(int stringRes) {
        // Resolves the string now, through the view's context.
        view.setContentDescription(view.getContext().getString(stringRes));
        return this;
    }

    public ViewBuilder<T> contentDescription(CharSequence text) {
        view.setContentDescription(text);
        return this;
    }

    public ViewBuilder<T> description(CharSequence text) {
        return contentDescription(text);
    }

    public ViewBuilder<T> focusable(boolean focusable) {
        view.setFocusable(focusable);
        return this;
    }

    /** Text size in the unit, for text views. */
    public ViewBuilder<T> textSize(int unit, float size) {
        // Other views ignore the call without error.
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(unit, size);
        }
        return this;
    }

    // ---- padding ----

    public ViewBuilder<T> padding(int px) {
        // Sets left and right, not start and end; the one-sided methods below set relative padding
        // instead.
        view.setPadding(px, px, px, px);
        return this;
    }

    /**
     * Example: padding(TypedValue.COMPLEX_UNIT_DIP, 8) at density 2 gives 16 px on every side.
     */
    public ViewBuilder<T> padding(int unit, float value) {
        return padding(px(unit, value));
    }

    public ViewBuilder<T> setPaddingAll(int px) {
        return padding(px);
    }

    public ViewBuilder<T> paddingHorizontal(int px) {
        // Keeps the current top and bottom. The other one-sided methods likewise read back the
        // sides they keep from the view, so calls in any order add up.
        view.setPaddingRelative(px, view.getPaddingTop(), px, view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<T> paddingHorizontal(int unit, float value) {
        return paddingHorizontal(px(unit, value));
    }

    public ViewBuilder<T> horizontalPadding(int px) {
        return paddingHorizontal(px);
    }

    public ViewBuilder<T> paddingVertical(int px) {
        view.setPaddingRelative(view.getPaddingStart(), px, view.getPaddingEnd(), px);
        return this;
    }

    public ViewBuilder<T> paddingVertical(int unit, float value) {
        return paddingVertical(px(unit, value));
    }

    public ViewBuilder<T> verticalPadding(int px) {
        return paddingVertical(px);
    }

    public ViewBuilder<T> paddingStart(int px) {
        view.setPaddingRelative(px, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<T> paddingStart(int unit, float value) {
        return paddingStart(px(unit, value));
    }

    public ViewBuilder<T> paddingEnd(int px) {
        view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), px, view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<T> paddingEnd(int unit, float value) {
        return paddingEnd(px(unit, value));
    }

    public ViewBuilder<T> paddingTop(int px) {
        view.setPaddingRelative(view.getPaddingStart(), px, view.getPaddingEnd(), view.getPaddingBottom());
        return this;
    }

    public ViewBuilder<T> paddingTop(int unit, float value) {
        return paddingTop(px(unit, value));
    }

    public ViewBuilder<T> paddingBottom(int px) {
        view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), view.getPaddingEnd(), px);
        return this;
    }

    public ViewBuilder<T> paddingBottom(int unit, float value) {
        return paddingBottom(px(unit, value));
    }

    public ViewBuilder<T> paddingLeft(int px) {
        return paddingStart(px);
    }

    public ViewBuilder<T> paddingRight(int px) {
        return paddingEnd(px);
    }

    public ViewBuilder<T> padLeft(int px) {
        return paddingStart(px);
    }

    public ViewBuilder<T> padTop(int px) {
        return paddingTop(px);
    }

    public ViewBuilder<T> padRight(int px) {
        return paddingEnd(px);
    }

    public ViewBuilder<T> padBottom(int px) {
        return paddingBottom(px);
    }

    // ---- margins ----

    public ViewBuilder<T> margin(int px) {
        // Overwrites all four margins, so set the one-sided margins after this call.
        margins().setMargins(px, px, px, px);
        return this;
    }

    /** Margin at the left and right only (the downloads filter row keeps its 36dp height for its labels). */
    public ViewBuilder<T> marginHorizontal(int px) {
        // Also sets top and bottom to 0, wiping out an earlier marginTop or marginBottom.
        margins().setMargins(px, 0, px, 0);
        return this;
    }

    /** Margin on all sides in the unit. */
    public ViewBuilder<T> margins(int unit, int value) {
        // The value is in whole units, which px converts and rounds.
        return margin(px(unit, value));
    }

    /** Start, top, end and bottom margins in the unit. */
    public ViewBuilder<T> margins(int unit, int start, int top, int end, int bottom) {
        ViewGroup.MarginLayoutParams p = margins();
        // Both the left and right values and the start and end values are set, so the margins
        // follow start and end in either layout direction.
        p.setMargins(px(unit, start), px(unit, top), px(unit, end), px(unit, bottom));
        p.setMarginStart(px(unit, start));
        p.setMarginEnd(px(unit, end));
        return this;
    }

    public ViewBuilder<T> setMargins(int unit, int start, int top, int end, int bottom) {
        return margins(unit, start, top, end, bottom);
    }

    public ViewBuilder<T> marginTop(int px) {
        // Written straight into the field; the params reach the view only at build.
        margins().topMargin = px;
        return this;
    }

    public ViewBuilder<T> setMarginTop(int px) {
        return marginTop(px);
    }

    public ViewBuilder<T> topMargin(int px) {
        return marginTop(px);
    }

    public ViewBuilder<T> topMargin(int unit, int value) {
        // Example: topMargin(TypedValue.COMPLEX_UNIT_DIP, 4) at density 3 sets 12 px.
        return marginTop(px(unit, value));
    }

    public ViewBuilder<T> marginBottom(int px) {
        margins().bottomMargin = px;
        return this;
    }

    public ViewBuilder<T> setMarginBottom(int px) {
        return marginBottom(px);
    }

    public ViewBuilder<T> bottomMargin(int px) {
        return marginBottom(px);
    }

    public ViewBuilder<T> bottomMargin(int unit, int value) {
        return marginBottom(px(unit, value));
    }

    public ViewBuilder<T> marginStart(int px) {
        // Sets the relative start margin, which takes precedence over left or right once the
        // layout resolves its direction.
        margins().setMarginStart(px);
        return this;
    }

    public ViewBuilder<T> marginEnd(int px) {
        margins().setMarginEnd(px);
        return this;
    }

    public ViewBuilder<T> marginTop(int unit, int value) {
        return marginTop(px(unit, value));
    }

    public ViewBuilder<T> marginBottom(int unit, int value) {
        return marginBottom(px(unit, value));
    }

    public ViewBuilder<T> marginStart(int unit, int value) {
        return marginStart(px(unit, value));
    }

    public ViewBuilder<T> marginEnd(int unit, int value) {
        return marginEnd(px(unit, value));
    }

    // ---- placement in the parent ----

    /** Layout gravity in a FrameLayout or LinearLayout parent. */
    public ViewBuilder<T> gravity(int gravity) {
        // Frame and linear params take gravity directly. Anything else is converted to FrameLayout
        // params, which drops any relative rules or weight set earlier.
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        } else {
            params = params instanceof ViewGroup.MarginLayoutParams
                    ? new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) params)
                    : new FrameLayout.LayoutParams(params);
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        }
        return this;
    }

    public ViewBuilder<T> setGravity(int gravity) {
        return gravity(gravity);
    }

    /** Weight in a LinearLayout parent. */
    public ViewBuilder<T> weight(float weight) {
        // Converting here drops any gravity or relative rules set before; the weight counts only
        // inside a LinearLayout parent.
        if (!(params instanceof LinearLayout.LayoutParams)) {
            params = params instanceof ViewGroup.MarginLayoutParams
                    ? new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) params)
                    : new LinearLayout.LayoutParams(params);
        }
        ((LinearLayout.LayoutParams) params).weight = weight;
        return this;
    }

    /** Placement in a RelativeLayout parent (flags in the class comment). */
    public ViewBuilder<T> align(int flags) {
        RelativeLayout.LayoutParams p = relative();
        // Example: flags 10, which is 8 plus 2, pins the view to the parent's end and centres it
        // vertically, the way ScriptItemLayout places its check box. Bit 64 is not read here.
        if ((flags & 1) != 0) p.addRule(RelativeLayout.ALIGN_PARENT_START);
        if ((flags & 2) != 0) p.addRule(RelativeLayout.CENTER_VERTICAL);
        if ((flags & 4) != 0) p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if ((flags & 8) != 0) p.addRule(RelativeLayout.ALIGN_PARENT_END);
        if ((flags & 16) != 0) p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if ((flags & 32) != 0) p.addRule(RelativeLayout.CENTER_IN_PARENT);
        if ((flags & 128) != 0) p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return this;
    }

    public ViewBuilder<T> alignParent(int flags) {
        return align(flags);
    }

    /** Placement beside the anchor view in a RelativeLayout parent (flags in the class comment). */
    public ViewBuilder<T> alignTo(int flags, int anchorId) {
        RelativeLayout.LayoutParams p = relative();
        // Each set bit adds one rule against the same anchor: flags 36, which is 4 plus 32, puts
        // the view before the anchor and below it.
        if ((flags & 1) != 0) p.addRule(RelativeLayout.ALIGN_START, anchorId);
        if ((flags & 2) != 0) p.addRule(RelativeLayout.END_OF, anchorId);
        if ((flags & 4) != 0) p.addRule(RelativeLayout.START_OF, anchorId);
        if ((flags & 8) != 0) p.addRule(RelativeLayout.ALIGN_END, anchorId);
        if ((flags & 16) != 0) p.addRule(RelativeLayout.ALIGN_TOP, anchorId);
        if ((flags & 32) != 0) p.addRule(RelativeLayout.BELOW, anchorId);
        if ((flags & 64) != 0) p.addRule(RelativeLayout.ABOVE, anchorId);
        if ((flags & 128) != 0) p.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
        return this;
    }

    public ViewBuilder<T> relativeTo(int flags, int anchorId) {
        return alignTo(flags, anchorId);
    }

    public ViewBuilder<T> rule(int flags, int anchorId) {
        return alignTo(flags, anchorId);
    }

    public ViewBuilder<T> addRule(int flags, int anchorId) {
        return alignTo(flags, anchorId);
    }

    public ViewBuilder<T> alignWithParentIfMissing(boolean align) {
        // Applies to the rules from alignTo: when the anchor view cannot be found, RelativeLayout
        // uses the parent in its place.
        relative().alignWithParent = align;
        return this;
    }
}
