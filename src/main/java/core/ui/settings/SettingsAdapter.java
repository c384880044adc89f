package core.ui.settings;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of settings rows built in code. A tap on a row goes to the listener with the row's item;
 * a switch row is not flipped by the adapter (see {@link SettingsItem#getValue()}).
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.Holder> {

    public interface ItemListener {
        void onItemClick(View view, int position, SettingsItem item);
    }

    /** Same callback under the name other screens implement. */
    public interface Listener extends ItemListener {
    }

    private final List<SettingsItem> items;
    private ItemListener listener;

    public SettingsAdapter(List<SettingsItem> items) {
        this.items = new ArrayList<>(items);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void updateItem(int position) {
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position);
        }
    }

    public int indexOfId(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public SettingsItem getItemAt(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public List<SettingsItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad / 2, pad, pad / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TextView subtitle = new TextView(context);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        texts.addView(title);
        texts.addView(subtitle);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Switch toggle = new Switch(context);
        toggle.setClickable(false);
        toggle.setFocusable(false);
        row.addView(toggle);
        return new Holder(row, title, subtitle, toggle);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        SettingsItem item = items.get(position);
        holder.title.setText(item.getTitle());
        String sub = item.getSubtitle();
        holder.subtitle.setText(sub);
        holder.subtitle.setVisibility(sub == null || sub.isEmpty() ? View.GONE : View.VISIBLE);
        holder.toggle.setVisibility(item.isSwitch() ? View.VISIBLE : View.GONE);
        holder.toggle.setChecked(item.isChecked());
        holder.itemView.setEnabled(item.isEnabled());
        holder.itemView.setAlpha(item.isEnabled() ? 1f : 0.5f);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || listener == null || !items.get(pos).isEnabled()) {
                return;
            }
            listener.onItemClick(v, pos, items.get(pos));
        });
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final Switch toggle;

        Holder(View itemView, TextView title, TextView subtitle, Switch toggle) {
            super(itemView);
            this.title = title;
            this.subtitle = subtitle;
            this.toggle = toggle;
        }
    }
}
