/*
 * Binds MenuEntry values into grid cells, each a single ImageTextView with its icon drawn above a
 * centred title. onCreateViewHolder builds and styles that view once. onBindViewHolder then fills
 * it or hides it for each entry, and its cast relies on the view type created here.
 */
package browser.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import browser.centent.com.R;

import com.tuyafeng.support.widget.ImageTextView;

import app.storage.list.ClickableDelegate;
import app.browser.ui.util.TextSizeUtils;

import lib.common.ui.builder.ViewBuilder;
import lib.common.ui.holder.ItemHolder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import support.base.ui.utils.ResourceUtils;

public class MenuEntryAdapter extends ClickableDelegate<MenuEntry> {

    @Override
    public void onBindViewHolder(ItemHolder holder, MenuEntry item) {
        // Listeners are attached before the placeholder check, so even a hidden cell gets them for
        // its entry.
        super.bindListeners(holder, item);

        // 22 为空白占位项
        if (item.getId() == 22) {
            holder.itemView.setVisibility(View.GONE);
            return;
        } else {
            // Holders are reused, so a view hidden for a placeholder must be made visible again
            // here, or a later real entry would stay invisible.
            holder.itemView.setVisibility(View.VISIBLE);
        }


        Context context = holder.itemView.getContext();
        ImageTextView imageTextView = (ImageTextView) holder.itemView;
        imageTextView.setText(item.getTitle());
        // The icon goes in the top slot, so it sits above the text; passing null for the other
        // slots clears any drawables left over from reuse.
        imageTextView.setCompoundDrawables(null, item.getIcon(), null, null);
    }

    @Override
    public ItemHolder onCreateViewHolder(Context context, ViewGroup parent) {
        View view = new ViewBuilder<>(new ImageTextView(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .background(DimenUtils.getDrawable(context, R.drawable.r))
                .horizontalPadding(ActionBarIcons.dpToPx(context, 2))
                .verticalPadding(ActionBarIcons.dpToPx(context, 5))
                .apply(theView -> {
                    theView.setCompoundDrawablePadding(ActionBarIcons.dpToPx(context, 2));
                    // The size is applied as raw pixels, so the helper's value is used without
                    // further scaling.
                    theView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getSmallTextSize(context));
                    theView.setDrawableSize(DimenUtils.getDimenPx(context, R.dimen.aj), DimenUtils.getDimenPx(context, R.dimen.aj));
                    theView.setDrawableTint(ResourceUtils.getAttrColor(context, R.attr.a5));
                    theView.setGravity(Gravity.CENTER);
                    // At least two lines, so short titles keep the cells the same height; a longer
                    // title takes more lines and shows whole (the grid makes its row as tall).
                    theView.setMinLines(2);
                }).build();
        return new ItemHolder(view);
    }
}
