/*
 * Binds IconTextItem rows as single-line ImageTextView rows built in code. createViewHolder sets
 * the fixed look once per view. onBind sets the text, icon, padding and background each time a row
 * is bound, and the isFolder flag chooses between two background drawables.
 */
package app.bookmarks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.browser.ui.util.TextSizeUtils;
import app.storage.list.ClickableDelegate;

import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import browser.centent.com.R;

import com.tuyafeng.support.widget.ImageTextView;

import lib.common.ui.builder.ViewBuilder;
import lib.common.ui.recycler.ItemViewHolder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.util.ThemeUtils;

public class IconTextItemBinder extends ClickableDelegate<IconTextItem> {

    /**
     * Chosen at construction and applied to every row this binder binds; FolderPickerFragment
     * passes true.
     */
    public final boolean isFolder;

    public IconTextItemBinder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    @Override
    public void onBind(ItemViewHolder holder, IconTextItem item) {
        // Listeners are attached first, so the click callback receives the item being bound now.
        super.bindListeners(holder, item);
        Context context = holder.getContext();
        ImageTextView itemView = (ImageTextView) holder.itemView;
        itemView.setText(item.getTitle());
        // Each bind sets relative padding of 16dp start and end and 14dp top and bottom, replacing
        // the 20dp padding set at creation.
        ViewCompat.setPaddingRelative(itemView, ActionBarIcons.dpToPx(context, 16.0f),
                ActionBarIcons.dpToPx(context, 14.0f),
                ActionBarIcons.dpToPx(context, 16.0f),
                ActionBarIcons.dpToPx(context, 14.0f));

        Drawable background = DimenUtils.getDrawable(context, isFolder
                ? R.drawable.r : R.drawable.s);
        ActionBarIcons.setBackground(itemView, background);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(itemView, item.getIcon(),
                null, null, null);
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        // The row fills the parent width and wraps its height; the icon size comes from a
        // dimension resource, and the icon tint and text colour come from the same theme
        // attribute.
        ImageTextView itemView = new ViewBuilder<>(new ImageTextView(context), new FrameLayout
                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .padding(ActionBarIcons.dpToPx(context, 20.0f))
                .paddingHorizontal(ActionBarIcons.dpToPx(context, 16.0f))
                .apply(view -> {
                    view.setDrawableSize(DimenUtils.getDimen(context, R.dimen.g), DimenUtils.getDimen(context, R.dimen.g));
                    view.setCompoundDrawablePadding(ActionBarIcons.dpToPx(context, 18.0f));
                    view.setDrawableTint(ThemeUtils.resolveColor(context, R.attr.a7));
                    view.setTextColor(ThemeUtils.resolveColor(context, R.attr.a7));
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            TextSizeUtils.getTextSize(context));
                    // Long titles stay on one line and end with an ellipsis.
                    view.setMaxLines(1);
                    view.setEllipsize(TextUtils.TruncateAt.END);
                })
                .build();
        return new ItemViewHolder(itemView);
    }
}
