/*
 * Builds a list row in code: a vertical column holding a title and an extra line fills the free
 * width, and a check box sits at the end. Callers find the parts with findViewById and the public
 * ids.
 */
package kit.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row with a title, an extra view under it (hidden unless used) and a check box at the end.
 */
public class RecordItemView extends LinearLayout {
    /**
     * Generated once when the class loads, so every row shares the same three ids; findViewById
     * must be called on one row, not on a container of many rows.
     */
    public static final int TITLE_ID = View.generateViewId();
    public static final int CHECK_ID = View.generateViewId();
    public static final int EXTRA_ID = View.generateViewId();

    public RecordItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setId(TITLE_ID);
        // The title stays on one line and ends with an ellipsis when too long, so every row keeps
        // the same height.
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView extra = new TextView(context);
        extra.setId(EXTRA_ID);
        texts.addView(extra, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 makes the text column take all the width the check box leaves
        // free.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        CheckBox check = new CheckBox(context);
        check.setId(CHECK_ID);
        addView(check, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
