/*
 * Adds nothing to ViewWrapper; it only gives the wrapper another type name to construct it under.
 */
package base.kit.ui.builder;

import android.view.View;

import lib.base.ui.builder.ViewWrapper;

/**
 * The history screen's name for {@link ViewWrapper}: sets a view's size and configures it in one expression.
 */
public class WidgetBuilder<V extends View> extends ViewWrapper<V> {
    public WidgetBuilder(V view) {
        super(view);
    }
}
