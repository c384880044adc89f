/*
 * Lays out a horizontal strip of equal-width cells, each an icon stacked over a label, built from
 * a string array and an icon array. The style setters only store values. Size, tint, background
 * and padding are read while setItemsWithIcons builds the cells. The two text colours are read by
 * refresh, which runs after a build and after every select. A cell tap goes through select, which
 * moves the shared highlighted index, repaints and then notifies the listener.
 */
package support.kit.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of choices, each an icon over a label. One choice is highlighted; tapping another
 * highlights it and tells the listener its index.
 */
public class ItemPicker extends LinearLayout {

    public interface HighlightChangedListener {
        void onHighlightChanged(int index);
    }

    /**
     * Kept in label order, so a position here is also the index the listener receives.
     */
    private final List<LinearLayout> cells = new ArrayList<>();
    private int textColor = 0xff000000;
    private int highlightColor = 0xff2196f3;
    /**
     * Zero means the icons get no tint.
     */
    private int drawableTint = 0;
    private int drawableHeight = LayoutParams.WRAP_CONTENT;
    private int drawableWidth = LayoutParams.WRAP_CONTENT;
    private Drawable itemBackground;
    /**
     * Zero leaves labels at their default size; a positive value is in pixels.
     */
    private float textSize = 0f;
    /**
     * -1 means no cell is highlighted.
     */
    private int highlighted = -1;
    private HighlightChangedListener listener;

    public ItemPicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setItemTextColor(int color) {
        this.textColor = color;
    }

    public void setItemHighlightColor(int color) {
        this.highlightColor = color;
    }

    public void setItemDrawableTint(int color) {
        this.drawableTint = color;
    }

    public void setItemDrawaleHeight(int height) {
        this.drawableHeight = height;
    }

    public void setItemDrawableWidth(int width) {
        this.drawableWidth = width;
    }

    public void setItemBackground(Drawable background) {
        this.itemBackground = background;
    }

    public void setItemTextSize(float size) {
        this.textSize = size;
    }

    public void setHighlightChangedListener(HighlightChangedListener listener) {
        this.listener = listener;
    }

    public int getHighlighted() {
        return highlighted;
    }

    public int getItemCount() {
        return cells.size();
    }

    /**
     * Builds one choice per entry of the string array, with the icon of the same index.
     */
    public void setItemsWithIcons(int arrayRes, int[] icons, int selected) {
        removeAllViews();
        // Views and cells are cleared together so indices keep matching the new labels.
        cells.clear();
        String[] labels = getResources().getStringArray(arrayRes);
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            cell.setPadding(pad, pad, pad, pad);
            if (itemBackground != null && itemBackground.getConstantState() != null) {
                // Each cell gets its own mutated copy, so one cell's selected state doesn't show
                // on the others. A background without a constant state is skipped.
                cell.setBackground(itemBackground.getConstantState().newDrawable().mutate());
            }
            ImageView icon = new ImageView(getContext());
            // A null or short icon array leaves the remaining cells with an empty icon.
            if (icons != null && i < icons.length) {
                icon.setImageResource(icons[i]);
            }
            if (drawableTint != 0) {
                icon.setImageTintList(ColorStateList.valueOf(drawableTint));
            }
            cell.addView(icon, new LayoutParams(drawableWidth, drawableHeight));
            TextView label = new TextView(getContext());
            label.setText(labels[i]);
            label.setGravity(Gravity.CENTER);
            if (textSize > 0) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            cell.addView(label);
            cell.setOnClickListener(v -> select(index));
            cells.add(cell);
            // Width 0 with weight 1 splits the row evenly; three labels get a third each.
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // selected is not range-checked and the listener is not told. An index outside the cells
        // leaves none highlighted.
        highlighted = selected;
        refresh();
    }

    /**
     * Highlights the choice at index and reports it, as a tap does.
     */
    public void select(int index) {
        // Out-of-range indices do nothing and trigger no callback. Picking the already highlighted
        // index still notifies.
        if (index < 0 || index >= cells.size()) {
            return;
        }
        highlighted = index;
        refresh();
        if (listener != null) {
            listener.onHighlightChanged(index);
        }
    }

    private void refresh() {
        for (int i = 0; i < cells.size(); i++) {
            LinearLayout cell = cells.get(i);
            // Child 1 is the label, because the icon was added first.
            boolean on = i == highlighted;
            cell.setSelected(on);
            ((TextView) cell.getChildAt(1)).setTextColor(on ? highlightColor : textColor);
        }
    }
}
