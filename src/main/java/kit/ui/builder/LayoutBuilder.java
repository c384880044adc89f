/*
 * Wraps one view and edits a single MarginLayoutParams object, which the constructor attaches to
 * the view at once, so each call changes the view directly. build attaches the same params again
 * and returns the view. Sizes without a unit are raw pixel values or the MATCH_PARENT and
 * WRAP_CONTENT constants.
 */
package kit.ui.builder;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sets up a view in a chain: size, margins and padding (in pixels, or in a TypedValue unit where a
 * unit is given: 1 = dp), then {@link #build()} hands the view back with margin layout params.
 */
public class LayoutBuilder<T extends View> {

    public interface Initializer<T> {
        void initialize(T view);
    }

    private final T view;
    private final ViewGroup.MarginLayoutParams params;

    public LayoutBuilder(T view) {
        this.view = view;
        ViewGroup.LayoutParams existing = view.getLayoutParams();
        // Existing margin params, including subclasses such as LinearLayout's, are reused and
        // edited in place, so their extra fields survive.
        if (existing instanceof ViewGroup.MarginLayoutParams) {
            params = (ViewGroup.MarginLayoutParams) existing;
        } else if (existing != null) {
            // Other params are copied into plain MarginLayoutParams, which keeps only width and
            // height.
            params = new ViewGroup.MarginLayoutParams(existing);
        } else {
            params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        view.setLayoutParams(params);
    }

    private int px(float value, int unit) {
        // The result is truncated, not rounded: 8 dp at density 2.0 gives 16 px, and 1.5 dp at
        // density 1.0 gives 1.
        return (int) TypedValue.applyDimension(unit, value, view.getResources().getDisplayMetrics());
    }

    public LayoutBuilder<T> id(int id) {
        view.setId(id);
        return this;
    }

    public LayoutBuilder<T> width(int width) {
        params.width = width;
        return this;
    }

    public LayoutBuilder<T> height(int height) {
        params.height = height;
        return this;
    }

    public LayoutBuilder<T> size(int width, int height) {
        params.width = width;
        params.height = height;
        return this;
    }

    public LayoutBuilder<T> widthWithUnit(float width, int unit) {
        params.width = px(width, unit);
        return this;
    }

    public LayoutBuilder<T> heightWithUnit(float height, int unit) {
        params.height = px(height, unit);
        return this;
    }

    public LayoutBuilder<T> margin(int left, int top, int right, int bottom, int unit) {
        // All four margins use the same unit; passing COMPLEX_UNIT_PX (0) keeps them as pixel
        // values.
        params.setMargins(px(left, unit), px(top, unit), px(right, unit), px(bottom, unit));
        return this;
    }

    public LayoutBuilder<T> padding(int left, int top, int right, int bottom, int unit) {
        // Padding goes straight to the view, not to the layout params.
        view.setPadding(px(left, unit), px(top, unit), px(right, unit), px(bottom, unit));
        return this;
    }

    public LayoutBuilder<T> paddingAll(int value, int unit) {
        return padding(value, value, value, value, unit);
    }

    public LayoutBuilder<T> background(Drawable drawable) {
        view.setBackground(drawable);
        return this;
    }

    public LayoutBuilder<T> apply(Initializer<T> initializer) {
        // Runs the initializer at once, in chain order, so later calls can overwrite what it set.
        initializer.initialize(view);
        return this;
    }

    public T build() {
        view.setLayoutParams(params);
        return view;
    }
}
