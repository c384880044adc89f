/*
 * Fills a HistoryRowView row with a cached entry's title, a subtitle that combines the entry count
 * with its on-disk size, and its check state. The click handling comes from the parent class and
 * is attached first in bind, so clicks report this item.
 */
package app.storage.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import browser.centent.com.R;

import lib.core.data.model.HistoryItem;
import lib.core.widget.list.HistoryRowView;
import lib.core.widget.holder.ViewHolder;

import app.script.rules.PathUtils;
import app.script.rules.TimeFormatter;

public class CacheItemDelegate extends ClickableDelegate<HistoryItem> {

    @Override
    public void bind(final ViewHolder holder, final HistoryItem item) {
        super.bindListeners(holder, item);

        final Context context = holder.getContext();

        ((TextView) holder.findView(HistoryRowView.titleId)).setEllipsize(TextUtils.TruncateAt.MIDDLE);

        String title = item.getName();

        if(title==null||title.isEmpty()) {
            title = item.getUrl();

            int start = title.indexOf("://");
            if (start >= 0) {
                title = title.substring(start + 3);
            }
        }

        holder.setText(HistoryRowView.titleId, title);

        long size = PathUtils.getSize(item.getPath());

        String count = context.getResources().getQuantityString(R.plurals.a, item.getCount(), item.getCount());
        // A size of zero selects a separate string instead of a formatted size.
        String sizeStr = size==0?context.getString(R.string.hx):context.getString(R.string.ty, TimeFormatter.format(context, size));

        holder.setText(HistoryRowView.subtitleId, context.getString(R.string.ha, count, sizeStr));

        holder.setChecked(HistoryRowView.checkId, item.isChecked());
    }

    @Override
    public ViewHolder createViewHolder(Context context, ViewGroup parent) {
        RelativeLayout layout = new HistoryRowView(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(layout);
    }

}
