/*
 * Binds a single line of text in a clickable list row, with ClickableDelegate attaching the
 * listeners and the text taken from a TextItem. createHolder builds a full-width TextView with a
 * background, padding and item text size, and cuts text that is too long with an ellipsis at the
 * end.
 */
package h.a.v.translate.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import browser.centent.com.R;

import app.browser.ui.util.TextSizeUtils;
import app.storage.list.ClickableDelegate;
import lib.common.ui.builder.ViewBuilder;
import lib.common.ui.holder.ItemHolder;
import lib.common.ui.model.TextItem;
import lib.support.ui.util.DimenUtils;

public class TextHolder extends ClickableDelegate<TextItem> {

    @Override
    public void bind(ItemHolder holder, TextItem diff) {
        // Listeners are bound for each item before the text is set, so a reused row never keeps
        // the previous item's handlers.
        super.bindListeners(holder, diff);
        ((TextView) holder.view).setText(diff.getText());
    }

    @Override
    public ItemHolder createHolder(Context context, ViewGroup parent) {
        TextView view = new ViewBuilder<>(new TextView(context),
                new FrameLayout.LayoutParams(-1, -2))
                .background(R.drawable.s)
                .paddingVertical(1, 12).paddingHorizontal(1, 16)
                .apply(v -> {
                    v.setTextColor(DimenUtils.getColor(context, R.color.p));
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            TextSizeUtils.getItemTextSize(context));
                    v.setLines(1);
                    v.setMaxLines(1);
                    v.setEllipsize(TextUtils.TruncateAt.END);
                })
                .build();
        return new ItemHolder(view);
    }
}
