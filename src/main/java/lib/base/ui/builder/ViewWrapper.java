/*
 * Holds one view and lets callers set its layout size and run setup code in a chain, then hand
 * back the same view from get or build.
 */
package lib.base.ui.builder;

import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps a view to set its layout size and configure it in one expression.
 */
public class ViewWrapper<V extends View> {
    public interface Configurator<V> {
        void configure(V view);
    }

    private final V view;

    public ViewWrapper(V view) {
        this.view = view;
    }

    public ViewWrapper<V> size(int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // Without params a plain LayoutParams is made, with no margins.
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            // Existing params are edited in place, so their type and other fields stay.
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
        return this;
    }

    public ViewWrapper<V> configure(Configurator<V> configurator) {
        configurator.configure(view);
        return this;
    }

    public V get() {
        return view;
    }

    /** Same as configure, for callers that pass a Consumer. */
    public ViewWrapper<V> apply(java.util.function.Consumer<V> action) {
        // Runs at once, like configure, so the order of calls in the chain decides which setting
        // wins.
        action.accept(view);
        return this;
    }

    /** Same as get(). */
    public V build() {
        return view;
    }
}
