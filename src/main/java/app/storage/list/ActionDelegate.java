/*
 * Shows one action entry as a centred column of icon, bold title and secondary subtitle.
 * createViewHolder builds the views and tags them with the three static ids, and bind later finds
 * them by those same ids to fill in the text, icon and tint and to attach two click handlers.
 * Tapping the subtitle copies the item's copy text, and tapping the icon passes the icon view to
 * the ActionListener.
 */
package app.storage.list;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.core.widget.click.ActionBarClickListener;
import lib.common.ui.item.ItemDelegate;
import lib.core.widget.holder.ViewHolder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.ToastUtils;
import lib.common.ui.builder.ViewBuilder;
import app.browser.ui.util.TextSizeUtils;
import app.browser.base.style.ViewDelay;

public class ActionDelegate extends ItemDelegate<ActionItem, ViewHolder> {

    /**
     * Ids are generated once when the class loads and are shared by every row this delegate
     * builds, so they only need to be unique within one row for findView to work.
     */
    public static final int titleId = ActionBarIcons.generateViewId();
    public static final int subtitleId = ActionBarIcons.generateViewId();
    public static final int iconId = ActionBarIcons.generateViewId();

    /**
     * May be null; the icon handler reads it at click time, so replacing it later also affects
     * rows that are already bound.
     */
    public ActionListener listener;

    public ActionDelegate(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(final ViewHolder holder, final ActionItem item) {
        holder.setText(titleId, item.getTitle());
        holder.setText(subtitleId, item.getSubtitle());
        // Handlers are replaced on every bind, so a recycled holder never keeps the previous
        // item's copy text.
        holder.findView(subtitleId).setOnClickListener(new ActionBarClickListener() {
            @Override
            public void onClick(View v) {
                // When the item has no copy text, tapping the subtitle does nothing.
                if(item.getCopyText()!=null)
                    ToastUtils.copyText(v.getContext(), item.getCopyText());
            }
        });
        holder.setImageResource(iconId, item.getIcon());
        holder.setImageTint(iconId, item.getIconTint());
        holder.findView(iconId).setOnClickListener(new ActionBarClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAction(v);
                }
            }
        });
    }

    @Override
    public ViewHolder createViewHolder(Context parent, ViewGroup viewGroup) {
        // The full-width root stacks its children from top to bottom in the order they are added
        // below.
        LinearLayout root = new ViewBuilder<>(new LinearLayout(parent),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingAll(ActionBarIcons.dpToPx(parent, 24))
                .configure(view -> {
                    view.setOrientation(LinearLayout.VERTICAL);
                    view.setGravity(Gravity.CENTER_HORIZONTAL);
                }).build();

        ImageView icon = new ViewBuilder<>(new ImageView(parent),
                new LinearLayout.LayoutParams(ActionBarIcons.dpToPx(parent, 60), ActionBarIcons.dpToPx(parent, 60)))
                .setId(iconId)
                .build();
        TextView title = new ViewBuilder<>(new TextView(parent),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(titleId)
                .setMarginTop(ActionBarIcons.dpToPx(parent, 12))
                .configure(view -> {
                    ViewDelay.styleTitle(view);
                    ViewDelay.setTextSizePx(view, TextSizeUtils.getLargeTextSize(parent));
                    view.setTypeface(Typeface.DEFAULT_BOLD);
                }).build();
        TextView subtitle = new ViewBuilder<>(new TextView(parent),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(subtitleId)
                .setMarginTop(ActionBarIcons.dpToPx(parent, 2))
                .configure(view -> {
                    ViewDelay.setTextSizePx(view, TextSizeUtils.getNormalTextSize(parent));
                    view.setTextColor(TextSizeUtils.getSecondaryTextColor(parent));
                    // Only API levels above JELLY_BEAN get the condensed face; older devices keep
                    // the default typeface.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                        view.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
                }).build();

        // The add order sets the vertical order: icon, then title, then subtitle.
        root.addView(icon);
        root.addView(title);
        root.addView(subtitle);

        return new ViewHolder(root);
    }

    /**
     * Callback for icon taps, given the icon view that was clicked.
     */
    public interface ActionListener {

        void onAction(View view);

    }

}
