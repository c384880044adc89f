/*
 * Builds the menu cells in code from a list of MenuItem and binds each item's state to its cell.
 * Cell views and click handlers are made once per holder in onCreateViewHolder. Every visual
 * property is then set again in onBindViewHolder, because holders are reused for other positions.
 * Clicks report the holder's position at the time of the click to the listener set on the adapter.
 */
package app.main.browser.menuitems;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The menu sheet's cells: icon above a two-line title, a fifth of the sheet wide. A checked item is drawn with an
 * accent title and a tinted background, a disabled one faded and not clickable; placeholders stay blank.
 */
public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    /**
     * Used for a checked item's title text; the checked background uses the same colour at alpha
     * 0x22.
     */
    public static final int ACCENT = 0xFF1A73E8;

    /**
     * The list is held by reference, not copied; whoever changes it must call the adapter's notify
     * methods.
     */
    private final List<MenuItem> items;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public MenuItemAdapter(List<MenuItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // The cast relies on RecyclerView passing itself as the parent when it creates holders.
        RecyclerView.LayoutManager manager = ((RecyclerView) parent).getLayoutManager();
        // Uses the layout manager's inner width once it has been laid out; before that its width
        // is 0, so the screen width is used instead. Example: width 1080 with padding 40 on each
        // side gives 1000, so each cell is 200 px wide.
        int available = manager != null && manager.getWidth() > 0
                ? manager.getWidth() - manager.getPaddingLeft() - manager.getPaddingRight()
                : context.getResources().getDisplayMetrics().widthPixels;
        int width = available / 5;
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        // 8 dp top and bottom and half of that at the sides; at density 2.75 this gives pad 22 and
        // side padding 11.
        int pad = (int) (8 * density);
        cell.setPadding(pad / 2, pad, pad / 2, pad);
        cell.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = new ImageView(context);
        int size = (int) (28 * density);
        cell.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(11);
        title.setMaxLines(2);
        // A fixed two-line title keeps every cell the same height, so one-line titles still line
        // up in a row.
        title.setLines(2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = pad / 2;
        cell.addView(title, titleParams);
        Holder holder = new Holder(cell, icon, title);
        cell.setOnClickListener(v -> {
            // The position is read when the click happens, not when the cell is bound, so moved
            // items report their current place. NO_POSITION (an item being removed) is ignored.
            int position = holder.getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(v, position);
            }
        });
        cell.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            // With no listener, or no position, this returns false, so the long press is not
            // consumed.
            return longClickListener != null && position != RecyclerView.NO_POSITION
                    && longClickListener.onItemLongClick(v, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MenuItem item = items.get(position);
        boolean blank = item.isPlaceholder();
        holder.icon.setImageDrawable(blank ? null : item.getIcon());
        holder.title.setText(blank ? "" : item.getTitle());
        // These are set on every bind, checked or not, so a reused cell does not keep the previous
        // item's checked look.
        holder.title.setTextColor(item.isChecked() ? ACCENT : 0xFF3C4043);
        holder.title.setTypeface(item.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.itemView.setBackgroundColor(item.isChecked() ? 0x221A73E8 : 0);
        // Placeholders and disabled items both lose click and long click. Only disabled ones are
        // faded, since a placeholder draws nothing.
        holder.itemView.setEnabled(!blank && item.isEnabled());
        holder.itemView.setClickable(!blank && item.isEnabled());
        holder.itemView.setLongClickable(!blank && item.isEnabled());
        holder.itemView.setAlpha(blank || item.isEnabled() ? 1f : 0.4f);
        // Spoken text is the description, or the title when none is set; placeholders have none.
        holder.itemView.setContentDescription(blank ? null
                : item.getDescription() != null ? item.getDescription() : item.getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;

        Holder(View itemView, ImageView icon, TextView title) {
            super(itemView);
            this.icon = icon;
            this.title = title;
        }
    }
}
