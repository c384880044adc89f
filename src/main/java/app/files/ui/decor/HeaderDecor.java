package app.files.ui.decor;

import android.content.Context;

import app.browser.common.decor.DecorStyle;

/** The file browser's {@link DecorStyle}: rows grouped by the day they were modified. */
public class HeaderDecor extends DecorStyle {

    public HeaderDecor(Context context) {
        super(context);
    }
}
