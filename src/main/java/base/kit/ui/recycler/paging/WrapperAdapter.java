/*
 * Wraps another adapter and adds an optional trailing progress footer for paged loading. Inner
 * rows keep their positions because the footer only ever sits after the last inner row, which is
 * why the inner adapter's change events can be passed on with unchanged positions. The owner
 * drives the footer through setFooterState, which sends only the insert or removal that the footer
 * itself needs.
 */
package base.kit.ui.recycler.paging;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows an inner adapter's rows plus one footer row while more pages are loading (state 0) or can be loaded
 * (state 1); state 2 (the end) shows no footer. The inner adapter's change notifications are passed on.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // The inner adapter must not use this view type, or its rows would be taken for the footer.
    private static final int FOOTER_TYPE = Integer.MIN_VALUE + 7;

    private final RecyclerView.Adapter inner;
    // Starts at 2, so no footer is shown until the owner sets 0 or 1.
    private int footerState = 2;

    public WrapperAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        // Each inner event is repeated on this adapter, so observers of the wrapper see the same
        // change at the same positions.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Moves are reported as a full data change, whatever the item count.
                notifyDataSetChanged();
            }
        });
    }

    public void setFooterState(int state) {
        boolean had = hasFooter();
        footerState = state;
        boolean has = hasFooter();
        // The footer's position is the inner row count. For example, with 10 inner rows a change
        // from 2 to 1 inserts position 10, and getItemCount becomes 11.
        int pos = inner.getItemCount();
        // Switching between 0 and 1 keeps the footer, so no notification is sent; the footer has
        // nothing to rebind.
        if (had && !has) {
            notifyItemRemoved(pos);
        } else if (!had && has) {
            notifyItemInserted(pos);
        }
    }

    public int getFooterState() {
        return footerState;
    }

    private boolean hasFooter() {
        return footerState == 0 || footerState == 1;
    }

    @Override
    public int getItemCount() {
        return inner.getItemCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the inner count can only be the footer, because getItemCount adds
        // that extra row only while hasFooter holds.
        return position == inner.getItemCount() ? FOOTER_TYPE : inner.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_TYPE) {
            // A full-width frame with a centred progress bar; it holds no data and is never bound.
            FrameLayout footer = new FrameLayout(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ProgressBar bar = new ProgressBar(parent.getContext());
            footer.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer is skipped, and every other position goes to the inner adapter unchanged.
        if (holder.getItemViewType() != FOOTER_TYPE) {
            inner.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Binds with payloads follow the same rule.
        if (holder.getItemViewType() != FOOTER_TYPE) {
            inner.onBindViewHolder(holder, position, payloads);
        }
    }
}
