/*
 * Builds a vertical row with a title view and a subtitle view under fixed ids, and fills it from a
 * MenuItem through the holder's setText and setVisible.
 */
package lib.support.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.common.ui.item.ItemDelegate;
import lib.core.widget.holder.ViewHolder;

/**
 * Rows of {@link MenuItem}s: the title, with the subtitle under it when there is one.
 */
public class MenuDelegate extends ItemDelegate<MenuItem, ViewHolder> {
    /**
     * Both ids are made once, when the class loads, so every row built here shares them and bind
     * can find the two TextViews by id.
     */
    public static final int TITLE = View.generateViewId();
    public static final int SUBTITLE = View.generateViewId();

    @Override
    public ViewHolder createViewHolder(Context context, ViewGroup parent) {
        // Sizes are given in dp and scaled by the display density: at a density of 2, the 52 dp
        // minimum height is 104 px and the 16 dp side padding is 32 px.
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setMinimumHeight((int) (52 * dp));
        row.setPadding((int) (16 * dp), (int) (8 * dp), (int) (16 * dp), (int) (8 * dp));
        TextView title = new TextView(context);
        title.setId(TITLE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TextView subtitle = new TextView(context);
        subtitle.setId(SUBTITLE);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        row.addView(title);
        row.addView(subtitle);
        return new ViewHolder(row);
    }

    @Override
    public void bind(ViewHolder holder, MenuItem item) {
        holder.setText(TITLE, item.getTitle());
        // A null subtitle is written as empty text and its view is hidden, so a reused row never
        // shows the previous item's subtitle.
        holder.setText(SUBTITLE, item.getSubtitle() == null ? "" : item.getSubtitle());
        holder.setVisible(SUBTITLE, item.getSubtitle() != null);
    }
}
