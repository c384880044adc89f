/*
 * Holds the background picker's options in a list built once: a "none" colour of 0, the
 * custom-image option, then one option per palette colour. setCurrent finds the current option
 * with equals and marks it selected, inserting it at index 2 when it is missing. Each tap hands
 * the view and its position to OnSwatchClickListener. Selection lives only in selectedPosition,
 * and every change refreshes the whole list.
 */
package app.design.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.design.ui.model.swatch.ColorSwatchOption;
import app.design.ui.model.swatch.CustomSwatchOption;
import app.design.ui.model.swatch.SwatchOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Background swatches: position 0 no colour, position 1 the custom image, then a palette. A current colour that is
 * not in the palette is added after the custom swatch.
 */
public class SwatchAdapter extends RecyclerView.Adapter<SwatchAdapter.Holder> {

    public interface OnSwatchClickListener {
        void onSwatchClick(android.view.View view, int position);
    }

    /**
     * Every entry carries full alpha, so none of them equals 0 and clashes with the "none" option.
     */
    private static final int[] PALETTE = {
            0xFF000000, 0xFF222222, 0xFF455A64, 0xFF795548, 0xFFD32F2F, 0xFFF57C00, 0xFFFBC02D, 0xFF388E3C,
            0xFF00796B, 0xFF0288D1, 0xFF303F9F, 0xFF7B1FA2, 0xFFC2185B, 0xFFFFFFFF, 0xFFECEFF1, 0xFFFFF8E1
    };

    private final List<SwatchOption> options = new ArrayList<>();
    private int selectedPosition = -1;
    private OnSwatchClickListener listener;

    public SwatchAdapter(Context context) {
        options.add(new ColorSwatchOption(0, "none"));
        options.add(new CustomSwatchOption());
        for (int color : PALETTE) {
            // The label drops the alpha and prints six hex digits, so 0xFFD32F2F becomes #D32F2F.
            options.add(new ColorSwatchOption(color, String.format("#%06X", color & 0xFFFFFF)));
        }
    }

    public void setCurrent(SwatchOption current) {
        // ColorSwatchOption matches on colour alone and CustomSwatchOption matches any custom
        // option. So a current colour of 0 selects position 0, and any custom option selects
        // position 1.
        int index = options.indexOf(current);
        // A null current leaves index -1, so nothing is selected. A colour outside the palette is
        // inserted right after the custom swatch and moves the palette one place down.
        if (index < 0 && current != null) {
            options.add(2, current);
            index = 2;
        }
        selectedPosition = index;
        notifyDataSetChanged();
    }

    public void setOnSwatchClickListener(OnSwatchClickListener listener) {
        this.listener = listener;
    }

    public SwatchOption getItem(int position) {
        return options.get(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public SwatchOption getSelectedOption() {
        // Returns null for -1 or a stale index instead of throwing.
        return selectedPosition >= 0 && selectedPosition < options.size() ? options.get(selectedPosition) : null;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        SwatchOption option = options.get(position);
        float density = holder.itemView.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        boolean selected = position == selectedPosition;
        // The selected swatch has a 3 dp white ring; the others have a 1 dp translucent one.
        shape.setStroke((int) ((selected ? 3 : 1) * density), selected ? Color.WHITE : 0x66FFFFFF);
        if (option instanceof ColorSwatchOption) {
            int color = ((ColorSwatchOption) option).getColor();
            // Colour 0 draws an empty circle marked ∅ instead of a fill.
            shape.setColor(color == 0 ? Color.TRANSPARENT : color);
            holder.swatch.setText(color == 0 ? "∅" : "");
        } else if (option instanceof CustomSwatchOption) {
            // The custom swatch is a grey circle marked +.
            shape.setColor(0xFF555555);
            holder.swatch.setText("+");
        }
        holder.swatch.setBackground(shape);
        holder.itemView.setSelected(selected);
        holder.itemView.setOnClickListener(v -> {
            int p = holder.getAdapterPosition();
            if (listener != null && p != RecyclerView.NO_POSITION) {
                listener.onSwatchClick(v, p);
            }
        });
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView swatch;

        Holder(Context context) {
            super(new FrameLayout(context));
            float density = context.getResources().getDisplayMetrics().density;
            FrameLayout root = (FrameLayout) itemView;
            // Each cell is 56 dp tall, with a 40 dp circle centred in it.
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) (56 * density)));
            root.setClickable(true);
            swatch = new TextView(context);
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextColor(Color.WHITE);
            int size = (int) (40 * density);
            root.addView(swatch, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        }
    }
}
