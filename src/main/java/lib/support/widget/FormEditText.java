/*
 * An EditText that is single-line when it is built in code.
 */
package lib.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A single-line form field.
 */
public class FormEditText extends EditText {
    public FormEditText(Context context) {
        super(context);
        // The constructor used from XML leaves line mode to the layout attributes instead.
        setSingleLine(true);
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
