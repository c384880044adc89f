/*
 * Makes and fills the plain TextView rows used as section headers in the menu list. create builds
 * a full-width, centred, padded label styled from theme and dimension resources, and bind only
 * sets its title.
 */
package browser.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import browser.centent.com.R;

import support.common.view.adapter.ItemBinder;
import lib.common.ui.builder.ViewBuilder;
import support.common.view.recycler.SimpleViewHolder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.util.ThemeUtils;

/**
 * Binder for {@link MenuHeaderItem}.
 * Shows the header titles in the menu list.
 */
public class MenuHeaderBinder extends ItemBinder<MenuHeaderItem, SimpleViewHolder> {
  /**
   * The holder's itemView is the TextView built in create, so the cast holds for holders made by
   * this binder.
   */
  @Override
  public void bind(SimpleViewHolder holder, MenuHeaderItem item) {
    ((TextView) holder.itemView).setText(item.getTitle());
  }

  @Override
  public SimpleViewHolder create(final Context context, ViewGroup parent) {
    // Padding is 16 dp converted to pixels, and the text size resource is applied as a raw pixel
    // value.
    final TextView text = new ViewBuilder<>(
        new TextView(context),
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT))
        .padding(ActionBarIcons.dpToPx(context, 16))
        .topMargin(1, 16)
        .bottomMargin(1, 16)
        .apply(new ViewBuilder.Configurator<TextView>() {
      @Override
      public void configure(TextView textView) {
        textView.setTextColor(ThemeUtils.resolveColor(context, R.attr.a8));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            DimenUtils.getDimension(context, R.dimen.a5));
        textView.setGravity(Gravity.CENTER);
      }
    }).build();
    return new SimpleViewHolder(text);
  }
}
