/*
 * Adds nothing to DecorStyle: it only passes the context on to the parent constructor.
 */
package app.main.common.selection;

import android.content.Context;

import app.browser.common.decor.DecorStyle;

/** The history list's {@link DecorStyle}: rows grouped by day. */
public class SelectionDecor extends DecorStyle {

    public SelectionDecor(Context context) {
        super(context);
    }
}
