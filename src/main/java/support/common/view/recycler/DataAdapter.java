package support.common.view.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A RecyclerView adapter over one list of items, with row tap and long-press listeners that get the row view and its
 * adapter position. The adapter shows the list object it is given (no copy).
 */
public abstract class DataAdapter<T> extends RecyclerView.Adapter<SimpleViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    protected List<T> items;
    protected OnItemClickListener itemClickListener;
    protected OnItemLongClickListener itemLongClickListener;

    public DataAdapter(List<T> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    public List<T> getItems() {
        return items;
    }

    /** Shows this list object from now on and redraws the rows. */
    public void setItems(List<T> items) {
        this.items = items == null ? Collections.emptyList() : items;
        notifyDataSetChanged();
    }

    /** The item at the position; null when the position is outside the list (e.g. NO_POSITION). */
    public T getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void removeItem(int position) {
        if (position >= 0 && position < items.size()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Sends taps and long presses of the holder's row to the listeners, with the position at that time. */
    protected void attachListeners(final SimpleViewHolder holder) {
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(v, position);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            return itemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && itemLongClickListener.onItemLongClick(v, position);
        });
    }
}
