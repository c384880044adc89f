package lib.common.ui.item;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.storage.list.ItemClickListener;
import lib.core.widget.holder.ViewHolder;
import support.kit.ui.item.ActionItemBinder;

/** Action rows (the ActionItemBinder rows), with the item's action text as a button at the row's end. */
public class ActionItemDelegate extends ActionItemBinder {
    public static final int actionId = View.generateViewId();

    /** Taps on the action button; null when none is set. */
    public ItemClickListener<ActionItem> secondaryCallback;

    public void setOnSecondaryClick(ItemClickListener<ActionItem> listener) {
        this.secondaryCallback = listener;
    }

    @Override
    public ViewHolder createViewHolder(Context context, ViewGroup parent) {
        ViewHolder holder = super.createViewHolder(context, parent);
        TextView action = new TextView(context);
        action.setId(actionId);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        action.setPadding(padding, padding, padding, padding);
        ((LinearLayout) holder.itemView).addView(action, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return holder;
    }

    @Override
    public void bind(ViewHolder holder, ActionItem item) {
        super.bind(holder, item);
        TextView action = holder.itemView.findViewById(actionId);
        if (action == null) {
            return;
        }
        boolean shown = item.getActionText() != null && item.isSecondaryEnabled();
        action.setText(item.getActionText());
        action.setVisibility(shown ? View.VISIBLE : View.GONE);
        action.setOnClickListener(secondaryCallback == null ? null : v -> {
            int position = holder.getAdapterPosition();
            if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                secondaryCallback.onItemClick(v, position, item);
            }
        });
    }
}
