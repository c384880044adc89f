/*
 * Binds SliderItem data to a SliderRowView and maps between the seek bar's step index and the
 * item's real value as min + index × step. Dragging updates the value label and the subtitle's
 * text size as it goes. The value reaches the ProgressListener only when a drag ends or the seek
 * bar loses focus. Row taps go to the inherited hostCallback.
 */
package app.storage.list;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import lib.core.widget.click.ActionBarClickListener;
import lib.common.ui.item.ListItemDelegate;
import lib.core.widget.holder.ViewHolder;
import lib.support.ui.util.ActionBarIcons;

public class SliderDelegate extends ListItemDelegate<SliderItem> {

    public ProgressListener progressListener;

    @Override
    public long getItemId(SliderItem item) {
        return item.getId();
    }

    @Override
    public void bind(final ViewHolder holder, final SliderItem item) {
        holder.setText(SliderRowView.titleId, item.getLabel());

        final TextView value = (TextView) holder.findView(SliderRowView.valueId);
        final TextView subtitle = (TextView) holder.findView(SliderRowView.subtitleId);
        subtitle.setText(item.getTitle());

        SeekBar seekBar = (SeekBar) holder.findView(SliderRowView.seekBarId);
        // The old listener is cleared first because setMax can adjust the progress and fire a
        // change for the item this recycled holder showed before.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(item.getSteps());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Example: min 50, step 10 and index 7 give 120, so the subtitle is sized to 1.2
                // times 14 sp in pixels, truncated to an int.
                int val = item.getMin() + (i * item.getStep());
                // Preview the sample text at val percent of 14sp
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (int)(val * ActionBarIcons.spToPx(seekBar.getContext(), 14)/100d));
                value.setText(String.format(Locale.ROOT, item.getFormat(), val));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressListener != null) {
                    int val = item.getMin() + (seekBar.getProgress() * item.getStep());
                    progressListener.onProgressCommitted(val);
                }
            }
        });
        seekBar.setOnFocusChangeListener(null);
        // Focus loss covers changes made without a touch drag, such as key presses, and commits
        // the same value that onStopTrackingTouch would.
        seekBar.setOnFocusChangeListener((v, hasFocus) -> commitProgress(item, v, hasFocus));
        // This runs after the max and the new listener are set, so the index is not clamped
        // against a stale max and any resulting change updates this item's labels.
        seekBar.setProgress(item.getProgress());

        // Disabled items are drawn at half opacity; below, only the row view itself is disabled.
        holder.findView(SliderRowView.titleId).setAlpha(item.isDisabled() ? 0.5f : 1f);
        holder.findView(SliderRowView.valueId).setAlpha(item.isDisabled() ? 0.5f : 1f);
        holder.findView(SliderRowView.seekBarId).setAlpha(item.isDisabled() ? 0.5f : 1f);
        holder.findView(SliderRowView.subtitleId).setAlpha(item.isDisabled() ? 0.5f : 1f);

        holder.itemView.setEnabled(!item.isDisabled());

        holder.itemView.setOnClickListener(new ActionBarClickListener() {
            @Override
            public void onClick(View view) {
                if (hostCallback != null) {
                    hostCallback.onItemClick(view, holder.getPosition(), item);
                }
            }
        });
    }

    private void commitProgress(SliderItem item, View view, boolean hasFocus) {
        // Gaining focus does nothing; only losing it commits.
        if (!hasFocus && progressListener!=null) {
            int val = item.getMin() + (((SeekBar)view).getProgress() * item.getStep());
            progressListener.onProgressCommitted(val);
        }
    }

    @Override
    public ViewHolder createViewHolder(Context parent, ViewGroup viewGroup) {
        RelativeLayout root = new SliderRowView(parent);
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(root);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface ProgressListener {

        void onProgressCommitted(int progress);

    }

}
