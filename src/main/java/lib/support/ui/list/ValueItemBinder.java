package lib.support.ui.list;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.core.widget.holder.ViewHolder;
import lib.common.ui.item.ItemDelegate;

/**
 * Rows of {@link ValueItem}s: the title, and under it the value when there is one.
 */
public class ValueItemBinder extends ItemDelegate<ValueItem, ViewHolder> {
    public static final int TITLE = View.generateViewId();
    public static final int VALUE = View.generateViewId();

    @Override
    public ViewHolder createViewHolder(Context context, ViewGroup parent) {
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setMinimumHeight((int) (52 * dp));
        row.setPadding((int) (16 * dp), (int) (10 * dp), (int) (16 * dp), (int) (10 * dp));
        TextView title = new TextView(context);
        title.setId(TITLE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TextView value = new TextView(context);
        value.setId(VALUE);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        row.addView(title);
        row.addView(value);
        return new ViewHolder(row);
    }

    @Override
    public void bind(ViewHolder holder, ValueItem item) {
        holder.setText(TITLE, item.getKey());
        boolean hasValue = item.getValue() != null && !item.getValue().isEmpty();
        holder.setText(VALUE, hasValue ? item.getValue() : "");
        holder.setVisible(VALUE, hasValue);
        if (item.isReadOnly()) {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }
}
