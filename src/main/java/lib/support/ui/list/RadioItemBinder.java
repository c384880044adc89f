package lib.support.ui.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import lib.common.ui.item.ItemDelegate;
import lib.core.widget.holder.ViewHolder;

/**
 * Rows of {@link RadioItem}s: the title with a radio mark at the end, checked for the chosen item.
 */
public class RadioItemBinder extends ItemDelegate<RadioItem, ViewHolder> {
    @Override
    public ViewHolder createViewHolder(Context context, ViewGroup parent) {
        CheckedTextView view = new CheckedTextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, context.getResources().getDisplayMetrics())));
        view.setPadding(padding, 0, padding, 0);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listChoiceIndicatorSingle});
        view.setCheckMarkDrawable(a.getDrawable(0));
        a.recycle();
        return new ViewHolder(view);
    }

    @Override
    public void bind(ViewHolder holder, RadioItem item) {
        CheckedTextView view = (CheckedTextView) holder.itemView;
        view.setText(item.getTitle());
        view.setChecked(item.isSelected());
    }
}
