/*
 * Builds each header row in code as a full-width bold 13sp TextView padded in dp. Binding sets the
 * header's title and leaves the row unable to take taps.
 */
package support.kit.ui.item;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kit.support.ui.item.HeaderItem;
import kit.support.ui.item.ItemBinder;
import lib.core.widget.holder.ViewHolder;

/** Shows a {@link HeaderItem} as a small bold section title; headers take no taps. */
public class HeaderItemBinder extends ItemBinder<HeaderItem> {

    @Override
    public ViewHolder createViewHolder(Context context, ViewGroup parent) {
        TextView title = new TextView(context);
        // Density turns dp into pixels: at density 2 the padding below becomes 32, 40, 32 and 16
        // px.
        float density = context.getResources().getDisplayMetrics().density;
        title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        title.setPadding((int) (16 * density), (int) (20 * density), (int) (16 * density), (int) (8 * density));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        return new ViewHolder(title);
    }

    @Override
    public void bind(ViewHolder holder, HeaderItem item) {
        ((TextView) holder.itemView).setText(item.getTitle());
        // Drops any listener a reused holder still carries. setOnClickListener turns clickable
        // back on, so setClickable(false) has to come after it.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);
    }
}
