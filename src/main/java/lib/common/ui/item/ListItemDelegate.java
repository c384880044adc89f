package lib.common.ui.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lib.core.widget.holder.ViewHolder;

/**
 * A delegate for rows held by {@link ViewHolder}s. On its own it shows {@link ListItem}s (any other item by its
 * text) as a tappable title and subtitle; subclasses such as the slider row override bind and createViewHolder.
 * Taps go to {@link #hostCallback}.
 */
public class ListItemDelegate<T> extends ItemDelegate<T, ViewHolder> {

    public static final int titleId = View.generateViewId();
    public static final int subtitleId = View.generateViewId();

    @Override
    public ViewHolder createViewHolder(Context context, ViewGroup parent) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setMinimumHeight((int) (56 * density));
        row.setPadding((int) (16 * density), (int) (8 * density), (int) (16 * density), (int) (8 * density));
        row.setClickable(true);
        row.setFocusable(true);

        TextView title = new TextView(context);
        title.setId(titleId);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(title);

        TextView subtitle = new TextView(context);
        subtitle.setId(subtitleId);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.addView(subtitle);
        return new ViewHolder(row);
    }

    @Override
    public void bind(ViewHolder holder, T item) {
        String title;
        String subtitle = null;
        if (item instanceof ListItem) {
            title = ((ListItem) item).getTitle();
            subtitle = ((ListItem) item).getSubtitle();
        } else {
            title = String.valueOf(item);
        }
        holder.setText(titleId, title);
        holder.setText(subtitleId, subtitle);
        holder.setVisible(subtitleId, subtitle != null && !subtitle.isEmpty());
    }
}
