/*
 * Builds one list row entirely in code, with a check box pinned to the end and two single-line
 * texts stacked beside it. Callers find the three parts through the static ids.
 */
package lib.base.ui.list;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** The row of a user script: name, version below it and an enabled check box at the end. */
public class ScriptItemLayout extends RelativeLayout {
    /**
     * Generated once when the class loads, so every row shares the same ids; they stay unique
     * within one row, which is all findViewById on a row needs.
     */
    public static final int TITLE_ID = View.generateViewId();
    public static final int SUBTITLE_ID = View.generateViewId();
    public static final int CHECKBOX_ID = View.generateViewId();

    public ScriptItemLayout(Context context) {
        super(context);
        int pad = dp(16);
        setPadding(pad, dp(10), pad, dp(10));
        setMinimumHeight(dp(56));

        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(CHECKBOX_ID);
        LayoutParams cp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cp.addRule(ALIGN_PARENT_END);
        cp.addRule(CENTER_VERTICAL);
        addView(checkBox, cp);

        TextView title = new TextView(context);
        title.setId(TITLE_ID);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setSingleLine(true);
        LayoutParams tp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // START_OF the check box together with MATCH_PARENT width stretches the title up to the
        // box and keeps a long name from running under it.
        tp.addRule(START_OF, CHECKBOX_ID);
        tp.addRule(ALIGN_PARENT_TOP);
        addView(title, tp);

        TextView subtitle = new TextView(context);
        subtitle.setId(SUBTITLE_ID);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setSingleLine(true);
        LayoutParams sp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        sp.addRule(START_OF, CHECKBOX_ID);
        sp.addRule(BELOW, TITLE_ID);
        addView(subtitle, sp);
    }

    /**
     * Converts dp to px and truncates: 10 dp at density 2.625 is 26.25, which becomes 26.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
