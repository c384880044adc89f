package lib.common.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import kit.support.ui.item.ItemBinder;
import kit.support.ui.item.ToggleItem;
import lib.core.widget.holder.ViewHolder;

/** Shows a {@link ToggleItem}: title, summary and a check box; tapping the row reports the click. */
public class ToggleItemDelegate extends ItemBinder<ToggleItem> {
    public static final int checkId = View.generateViewId();

    @Override
    public ViewHolder createViewHolder(Context context, ViewGroup parent) {
        LinearLayout row = RowItemDelegate.createRow(context);
        CheckBox check = new CheckBox(context);
        check.setId(checkId);
        check.setClickable(false);
        check.setFocusable(false);
        row.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(row);
    }

    @Override
    public void bind(ViewHolder holder, ToggleItem item) {
        RowItemDelegate.bindTexts(holder, item.getTitle(), item.getSummary(), item.isDisabled());
        ((CheckBox) holder.itemView.findViewById(checkId)).setChecked(item.isChecked());
        holder.itemView.findViewById(checkId).setEnabled(!item.isDisabled());
    }
}
