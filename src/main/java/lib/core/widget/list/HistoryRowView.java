/*
 * Builds a stored-list row in code, without a layout file, as a RelativeLayout. It holds a check
 * box at the end, a single-line title to its start and a smaller subtitle below the title. The
 * static ids let a ViewHolder find these children through findView. Every instance gets the same
 * padding, minimum height and text sizes, all scaled by the screen density.
 */
package lib.core.widget.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** A stored-list row: a one-line title above a subtitle, with a check box at the end. */
public class HistoryRowView extends RelativeLayout {

    /**
     * Generated once per process when the class loads, and shared by every row. They only need to
     * be unique within one row for findViewById to work.
     */
    public static final int titleId = View.generateViewId();
    public static final int subtitleId = View.generateViewId();
    public static final int checkId = View.generateViewId();

    public HistoryRowView(Context context) {
        super(context);
        // Sizes are given in dp and turned into pixels. With density 2 the padding is 32, 20, 16
        // and 20 px and the minimum height is 128 px. The int casts truncate, so density 1.5 gives
        // 2 dp as 3 px.
        float density = context.getResources().getDisplayMetrics().density;
        setPadding((int) (16 * density), (int) (10 * density), (int) (8 * density), (int) (10 * density));
        setMinimumHeight((int) (64 * density));
        // Clickable and focusable so the whole row takes taps and keyboard focus in place of the
        // check box.
        setClickable(true);
        setFocusable(true);

        CheckBox check = new CheckBox(context);
        check.setId(checkId);
        // The row takes the taps; the box shows the state.
        check.setClickable(false);
        check.setFocusable(false);
        LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkParams.addRule(ALIGN_PARENT_END);
        checkParams.addRule(CENTER_VERTICAL);
        addView(check, checkParams);

        TextView title = new TextView(context);
        title.setId(titleId);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(ALIGN_PARENT_START);
        // Ending at the check box keeps a long title from running under it; the title is cut with
        // an ellipsis instead.
        titleParams.addRule(START_OF, checkId);
        addView(title, titleParams);

        TextView subtitle = new TextView(context);
        subtitle.setId(subtitleId);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LayoutParams subtitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subtitleParams.addRule(BELOW, titleId);
        subtitleParams.addRule(ALIGN_PARENT_START);
        // The subtitle gets the same start and end bounds as the title, so both texts line up and
        // stop before the check box.
        subtitleParams.addRule(START_OF, checkId);
        // Leaves 2 dp between the title and the subtitle.
        subtitleParams.topMargin = (int) (2 * density);
        addView(subtitle, subtitleParams);
    }
}
