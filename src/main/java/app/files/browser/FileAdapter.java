/*
 * Renders download tasks and folders into rows built in code and forwards taps to three optional
 * listeners. A full bind sets the name, the checkbox and the click handlers. bindProgress alone
 * sets the subtitle, progress bar and action button, and a payload of Integer 1 runs only that.
 * Selection mode and the selection predicate affect a row only when it is next bound.
 */
package app.files.browser;

import android.content.Context;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import browser.centent.com.R;
import lib.downloader.core.data.task.TaskStates;
import lib.support.download.model.item.FileItem;
import lib.support.download.model.item.FileTypes;

/**
 * The rows of the downloads list: a selection box (in selection mode), the name, the state and
 * progress, a progress bar while unfinished, and a button that pauses, resumes, retries or opens.
 * The list is the caller's (shared with its ObservableList).
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public interface OnItemOpenListener {
        void onItemOpen(View view, FileItem item);
    }

    public interface SelectablePredicate {
        boolean isSelected(int position, FileItem item);
    }

    /**
     * Not copied. Additions or removals made by the owner must be followed by the matching notify
     * call before RecyclerView reads the new size.
     */
    private final List<FileItem> items;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    private OnItemOpenListener openListener;
    private SelectablePredicate selectablePredicate;
    /**
     * When true, rows show checkboxes and hide their action buttons.
     */
    private boolean selectionMode;

    public FileAdapter(List<FileItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnItemOpenListener(OnItemOpenListener listener) {
        openListener = listener;
    }

    public void setSelectablePredicate(SelectablePredicate predicate) {
        selectablePredicate = predicate;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Makes no notify call; the caller must refresh the visible rows for the checkboxes to
        // appear.
        this.selectionMode = selectionMode;
    }

    public int getCount() {
        return items.size();
    }

    public FileItem getItem(int position) {
        return items.get(position);
    }

    public void notifyRangeChanged(int start, int count) {
        // Sends no payload, so the rows get a full bind. Use notifyItemRangeChanged with Integer 1
        // for progress-only updates.
        notifyItemRangeChanged(start, count);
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
    public void onBindViewHolder(@NonNull Holder holder, int position, @NonNull List<Object> payloads) {
        // Only the last payload counts. Several queued updates ending in 1 still take the cheap
        // path, while any other last payload forces a full bind.
        if (!payloads.isEmpty() && Integer.valueOf(1).equals(payloads.get(payloads.size() - 1))) {
            // Progress only.
            bindProgress(holder, items.get(position));
            return;
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FileItem item = items.get(position);
        holder.title.setText(item.getName());
        holder.check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // Checked only in selection mode; without a predicate every box is unchecked.
        holder.check.setChecked(selectionMode && selectablePredicate != null
                && selectablePredicate.isSelected(position, item));
        holder.itemView.setOnClickListener(v -> {
            // Each handler reads the position at tap time. Rows moved since binding report their
            // current index, and rows being removed are ignored.
            int pos = holder.getBindingAdapterPosition();
            if (clickListener != null && pos != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(v, pos);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            return longClickListener != null && pos != RecyclerView.NO_POSITION
                    && longClickListener.onItemLongClick(v, pos);
        });
        holder.action.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (openListener != null && pos != RecyclerView.NO_POSITION) {
                // Passes the item itself rather than the position, and fires in every state; the
                // listener decides what the tap means.
                openListener.onItemOpen(v, items.get(pos));
            }
        });
        bindProgress(holder, item);
    }

    private void bindProgress(Holder holder, FileItem item) {
        Context context = holder.itemView.getContext();
        int state = item.getState();
        // Folders show their path instead of progress and always offer open, except in selection
        // mode.
        if (FileTypes.isFolder(item.getType())) {
            holder.subtitle.setText(item.getPath());
            holder.progress.setVisibility(View.GONE);
            holder.action.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            holder.action.setText(R.string.dl_open);
            return;
        }
        // A negative total means the size is unknown, and "?" is shown.
        String size = item.getTotal() >= 0 ? Formatter.formatShortFileSize(context, item.getTotal()) : "?";
        String subtitle;
        // 0 means no button. Only completed tasks keep it at 0, so they show no action.
        int actionText = 0;
        if (TaskStates.isCompleted(state)) {
            subtitle = context.getString(R.string.dl_done) + " · " + size;
        } else if (TaskStates.isRunning(state)) {
            subtitle = context.getString(R.string.dl_running,
                    Formatter.formatShortFileSize(context, item.getDownloaded()), size);
            actionText = R.string.dl_pause;
        } else if (TaskStates.isFailed(state)) {
            subtitle = context.getString(R.string.dl_failed);
            actionText = R.string.dl_retry;
        } else if (TaskStates.isPaused(state)) {
            // Paused rows put the paused label before the same downloaded-of-total text that
            // running rows use.
            subtitle = context.getString(R.string.dl_paused) + " · "
                    + context.getString(R.string.dl_running, Formatter.formatShortFileSize(context, item.getDownloaded()), size);
            actionText = R.string.dl_resume;
        } else {
            // Any state not matched above counts as waiting and offers resume.
            subtitle = context.getString(R.string.dl_waiting);
            actionText = R.string.dl_resume;
        }
        holder.subtitle.setText(subtitle);
        boolean unfinished = !TaskStates.isCompleted(state);
        holder.progress.setVisibility(unfinished ? View.VISIBLE : View.GONE);
        int progress = item.getProgress();
        // Spins only for a running task whose progress is negative. Otherwise the bar shows
        // 0..100, with negative progress drawn as 0.
        holder.progress.setIndeterminate(unfinished && progress < 0 && TaskStates.isRunning(state));
        holder.progress.setProgress(Math.max(0, progress));
        holder.action.setVisibility(actionText != 0 && !selectionMode ? View.VISIBLE : View.GONE);
        // Completed rows keep the old button text, but the button is hidden, so it never shows.
        if (actionText != 0) {
            holder.action.setText(actionText);
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final CheckBox check;
        public final TextView title;
        public final TextView subtitle;
        public final ProgressBar progress;
        public final TextView action;

        Holder(Context context) {
            super(new LinearLayout(context));
            int pad = dp(context, 12);
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            check = new CheckBox(context);
            // Not clickable or focusable, so taps reach the row's click listener and the box only
            // mirrors setSelectablePredicate.
            check.setClickable(false);
            check.setFocusable(false);
            row.addView(check);
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setSingleLine(true);
            subtitle = new TextView(context);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            subtitle.setSingleLine(true);
            // Cut off at the start, so the end of a long folder path stays visible.
            subtitle.setEllipsize(android.text.TextUtils.TruncateAt.START);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            column.addView(title);
            column.addView(subtitle);
            column.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Width 0 with weight 1 makes the text column take the space left after the checkbox
            // and the button.
            row.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            action = new TextView(context);
            action.setPadding(pad, pad / 2, 0, pad / 2);
            action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.addView(action);
        }

        /**
         * Converts dp to pixels with the screen density and truncates: 12 dp at density 2.75 gives
         * 33 px.
         */
        private static int dp(Context context, int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
