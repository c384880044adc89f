/*
 * Binds a list of DesignItem rows into small vertical cells built in code and routes taps to a
 * Listener by the row's runtime type. The adapter keeps the caller's list without copying it, so
 * later edits to items (a slider value, a toggle state, a subtitle) show once the row is bound
 * again. selectedPosition is the only other state: setSelectedPosition repaints the old and new
 * rows, and setItems resets it to -1.
 */
package app.design.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.design.ui.model.item.ActionItem;
import app.design.ui.model.item.DesignItem;
import app.design.ui.model.item.SliderItem;
import app.design.ui.model.item.ToggleItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a design panel: icon, title and a second line (slider value, toggle state or action subtitle). A tap
 * goes to the listener by row kind; the selected position marks the slider being edited.
 */
public class DesignItemAdapter extends RecyclerView.Adapter<DesignItemAdapter.Holder> {

    public interface Listener {
        void onSliderClicked(SliderItem item, int position);

        void onToggleClicked(ToggleItem item, int position);

        void onActionClicked(ActionItem item, int position);
    }

    private List<DesignItem> items;
    private Listener listener;
    /**
     * -1 means no row is selected. Any index outside the list also highlights nothing, because no
     * bound position can equal it.
     */
    private int selectedPosition = -1;

    public DesignItemAdapter(List<DesignItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // The bound checks let -1 or a stale index pass through without a notify on a missing row.
        // Moving the selection from 2 to 5 repaints just rows 2 and 5.
        if (old >= 0 && old < items.size()) {
            notifyItemChanged(old);
        }
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position);
        }
    }

    public List<DesignItem> getItems() {
        return items;
    }

    public void setItems(List<DesignItem> items) {
        // A new list makes the old index meaningless, so the selection is cleared before the full
        // refresh.
        this.items = items == null ? new ArrayList<>() : items;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        DesignItem item = items.get(position);
        String title;
        String subtitle;
        // Any row that is neither a slider nor a toggle is cast to ActionItem.
        if (item instanceof SliderItem) {
            title = ((SliderItem) item).getHeading();
            subtitle = ((SliderItem) item).getValueText();
        } else if (item instanceof ToggleItem) {
            title = ((ToggleItem) item).getTitle();
            subtitle = ((ToggleItem) item).getSubtitle();
        } else {
            title = ((ActionItem) item).getTitle();
            subtitle = ((ActionItem) item).getSubtitle();
        }
        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);
        // A null or empty subtitle hides the line, so the cell shrinks to icon and title.
        holder.subtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        holder.itemView.setSelected(position == selectedPosition);
        // The selected row gets a translucent white fill. Every other row is reset to transparent,
        // because recycled holders keep their last colour.
        holder.itemView.setBackgroundColor(position == selectedPosition ? 0x33FFFFFF : Color.TRANSPARENT);
        // The click handler is replaced on each bind and reads the position only when the row is
        // tapped.
        holder.itemView.setOnClickListener(v -> onRowClicked(holder));
    }

    private void onRowClicked(Holder holder) {
        // The position is read at tap time, so a row moved after binding reports its current
        // index. NO_POSITION, as while the row is being removed, is ignored.
        int position = holder.getAdapterPosition();
        if (listener == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        DesignItem item = items.get(position);
        if (item instanceof SliderItem) {
            listener.onSliderClicked((SliderItem) item, position);
        } else if (item instanceof ToggleItem) {
            listener.onToggleClicked((ToggleItem) item, position);
        } else if (item instanceof ActionItem) {
            listener.onActionClicked((ActionItem) item, position);
        }
    }

    /**
     * Builds the cell in code: 6 dp padding, a 24 dp icon, a white 12 sp title of up to two lines,
     * and a dimmer 10 sp single-line subtitle cut off at the end.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final TextView subtitle;

        Holder(Context context) {
            super(new LinearLayout(context));
            LinearLayout root = (LinearLayout) itemView;
            float density = context.getResources().getDisplayMetrics().density;
            // Pixels come from the screen density: at density 3, 6 dp is 18 px and 24 dp is 72 px.
            int pad = (int) (6 * density);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setPadding(pad, pad, pad, pad);
            root.setClickable(true);
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            icon = new ImageView(context);
            int size = (int) (24 * density);
            root.addView(icon, new LinearLayout.LayoutParams(size, size));
            title = new TextView(context);
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            title.setGravity(Gravity.CENTER);
            title.setMaxLines(2);
            root.addView(title);
            subtitle = new TextView(context);
            subtitle.setTextColor(0xB3FFFFFF);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            subtitle.setGravity(Gravity.CENTER);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            root.addView(subtitle);
        }
    }
}
