/*
 * Builds and binds the rows of a bookmark folder list: createViewHolder makes a single-line
 * ImageTextView with a folder icon, and onBind fills it from a BookmarkFolderNode. onBind indents
 * each row by the node's level and picks its background from the node's selected flag and the
 * adapter-wide highlighted flag. paddingDp and highlighted are read on every bind, so changing
 * them through the setters only affects rows bound afterwards.
 */
package app.bookmarks;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.browser.icon.DrawableUtils;
import app.storage.list.ClickableDelegate;
import app.browser.ui.util.TextSizeUtils;

import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import browser.centent.com.R;

import com.tuyafeng.support.widget.ImageTextView;

import lib.common.ui.recycler.ItemViewHolder;
import lib.support.ui.util.DimenUtils;
import support.base.ui.utils.ResourceUtils;
import lib.support.util.TextUtils2;
import lib.common.ui.util.ThemeUtils;
import lib.common.ui.builder.ViewBuilder;

public class BookmarkFolderAdapter extends ClickableDelegate <BookmarkFolderNode> {
    /**
     * Padding in dp that onBind applies to the top and bottom of each row, as the second and
     * fourth arguments of setPaddingRelative.
     */
    public int paddingDp = 14;
    /**
     * Shared by all rows; switches both the selected and unselected backgrounds to their
     * highlighted variants.
     */
    public boolean highlighted;
    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup container) {
        ViewBuilder < ImageTextView > viewBuilder = new ViewBuilder <
        > (new ImageTextView(context), new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        // The padding and background set here are replaced by onBind each time the row is bound.
        ImageTextView tv = viewBuilder.paddingHorizontal(DimenUtils.dp2px(context, 20.0F))
            .paddingVertical(DimenUtils.dp2px(context, 16.0F))
            .background(ResourceUtils.getDrawable(context, R.drawable.s))
            .apply(textView -> {
                textView.setDrawableSize(ResourceUtils.getDimension(context, R.dimen.g),
                      ResourceUtils.getDimension(context, R.dimen.g));
                textView.setCompoundDrawablePadding(DimenUtils.dp2px(context, 16.0F));
                textView.setDrawableTint(ThemeUtils.resolveColor(context, R.attr.a7));
                textView.setTextColor(ThemeUtils.resolveColor(context, R.attr.a7));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getTextSize(textView.getContext()));
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, DrawableUtils.load(context, R.drawable.c3, R.string.qk), null, null, null);
            }).build();
        return new ItemViewHolder(tv);
    }
    @Override
    public void onBind(ItemViewHolder holder, BookmarkFolderNode obj) {
        super.bindListeners(holder, obj);
        Context context = holder.getContext();
        ImageTextView tv = (ImageTextView) holder.itemView;
        // A folder with an empty id shows a fixed string resource instead of its title.
        tv.setText(TextUtils2.isEmpty(obj.getFolder().getId()) ?
            context.getString(R.string.nc) : obj.getFolder().getTitle());
        // Indent grows with the nesting level, capped at ten steps
        int barStartIndent = DimenUtils.dp2px(context, 16.0F) * Math.min(10, obj.getLevel() + 1);
        int startIndent = DimenUtils.dp2px(context, paddingDp);
        int textPaddingStart = DimenUtils.dp2px(context, 16.0F);
        int endIndent = DimenUtils.dp2px(context, paddingDp);
        // Arguments are start, top, end, bottom: with the default paddingDp of 14, a level 2 node
        // gets 16dp × 3 = 48dp at the start, 14dp top and bottom and 16dp at the end, and from
        // level 9 upward the start stays at 160dp.
        ViewCompat.setPaddingRelative(tv, barStartIndent, startIndent, textPaddingStart, endIndent);
        Drawable drawable;
        // Selected and not highlighted uses a plain color, selected and highlighted uses drawable
        // f, and unselected uses r when highlighted, otherwise s, the same drawable
        // createViewHolder starts from.
        if (obj.getSelected()) {
            if (!highlighted) {
                drawable = new ColorDrawable(ResourceUtils.getColor(context, R.color.l));
            } else {
                drawable = ResourceUtils.getDrawable(context, R.drawable.f);
            }
        } else {
            drawable = ResourceUtils.getDrawable(context, highlighted ? R.drawable.r : R.drawable.s);
        }
        DimenUtils.setBackground(tv, drawable);
    }
    public void setPaddingDp(int paddingDp) {
        this.paddingDp = paddingDp;
    }
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
