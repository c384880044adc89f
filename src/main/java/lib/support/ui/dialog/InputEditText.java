package lib.support.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A single-line text input for dialogs and editors.
 */
public class InputEditText extends EditText {
    public InputEditText(Context context) {
        super(context);
        setSingleLine(true);
    }

    public InputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
