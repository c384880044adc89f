/*
 * Builds the row in code: a check box pinned to the end edge and vertically centred, and a
 * vertical title and summary stack taking the space before it. Callers fill the views by looking
 * them up with the public id constants.
 */
package lib.toolkit.ui.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A list row with a title and a summary on the left and a check box on the right, found by the
 * ids CHECK_ID, TITLE_ID and SUMMARY_ID.
 */
public class CheckableItemLayout extends RelativeLayout {
    /**
     * The ids are generated once when the class loads and shared by every row, so
     * findViewById(CHECK_ID) works on any instance and each row's three views stay distinct within
     * that row.
     */
    public static final int CHECK_ID = View.generateViewId();
    public static final int TITLE_ID = View.generateViewId();
    public static final int SUMMARY_ID = View.generateViewId();

    public CheckableItemLayout(Context context) {
        super(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // 16 dp on the sides and half that, 8 dp, at the top and bottom.
        setPadding(pad, pad / 2, pad, pad / 2);

        CheckBox check = new CheckBox(context);
        check.setId(CHECK_ID);
        // Making the box neither clickable nor focusable leaves taps to the row, so its checked
        // state has to be set by code.
        check.setClickable(false);
        check.setFocusable(false);
        LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkParams.addRule(ALIGN_PARENT_END);
        checkParams.addRule(CENTER_VERTICAL);
        addView(check, checkParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setId(TITLE_ID);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TextView summary = new TextView(context);
        summary.setId(SUMMARY_ID);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        texts.addView(title);
        texts.addView(summary);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(START_OF, CHECK_ID);
        textParams.addRule(CENTER_VERTICAL);
        addView(texts, textParams);
    }
}
