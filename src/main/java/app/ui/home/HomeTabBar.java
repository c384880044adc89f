/*
 * A horizontal row holding an icon, a single-line title that fills the remaining width, and a
 * close button. The three views are built and added in the constructor, and callers reach them
 * through the getters.
 */
package app.ui.home;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import browser.centent.com.R;

import lib.common.ui.builder.ViewBuilder;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;

import app.browser.icon.DrawableUtils;
import app.browser.ui.util.TextSizeUtils;
import app.browser.base.style.ViewDelay;
import app.script.rules.ViewUtils;

public class HomeTabBar extends LinearLayout {
    public ImageView closeView;
    public ImageView iconView;
    public TextView textView;

    public HomeTabBar(Context context) {
        this(context, null);
    }

    public HomeTabBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Every constructor ends here, so the child views exist as soon as the object is built.
     */
    public HomeTabBar(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

        buildLayout();
    }

    // style the title text
    private void styleTextView(TextView textView) {
        // A single line with a 24 dp horizontal fading edge makes long titles fade out at the edge
        // instead of wrapping.
        ViewDelay.setTextSize(textView, TextSizeUtils.getTextSize(getContext()));
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setFadingEdgeLength(ActionBarIcons.dpToPx(getContext(), 24.0F));
        textView.setHorizontalFadingEdgeEnabled(true);
    }

    private void styleCloseView(ImageView imageView) {
        ViewUtils.applyIconStyle(imageView);
        // The icon is built from drawable R.drawable.bb with string R.string.qd.
        imageView.setImageDrawable(DrawableUtils.createIcon(getContext(), R.drawable.bb, R.string.qd));
    }

    public final void buildLayout() {
        setOrientation(HORIZONTAL);

        // create icon
        LayoutParams iconParams = new LayoutParams(DimenUtils.getPixelSize(getContext(), R.dimen.b4), LayoutParams.MATCH_PARENT);

        iconView = (ImageView) new ViewBuilder<>(new ImageView(getContext()), iconParams)
                .padding(DimenUtils.getPixelSize(getContext(), R.dimen.b3))
                .apply(entry -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The leading icon is skipped by accessibility services; the close button
                        // gets its own content description instead.
                        entry.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    }
                }).build();

        // set properties of text view
        LayoutParams textParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        textView = (TextView) new ViewBuilder<>(new TextView(getContext()), textParams)
                .weight(1).apply(entry -> {
                    HomeTabBar.this.styleTextView(entry);
                }).build();

        // create close view
        LayoutParams closeParams = new LayoutParams(DimenUtils.getPixelSize(getContext(), R.dimen.b4), LayoutParams.MATCH_PARENT);
        closeView = (ImageView) new ViewBuilder<>(new ImageView(getContext()), closeParams)
                .padding(DimenUtils.getPixelSize(getContext(), R.dimen.b3))
                .contentDescription(R.string.lo)
                .background(R.drawable.r)
                .apply(entry -> {
                    HomeTabBar.this.styleCloseView(entry);
                }).build();

        // Adding in this order places the icon on the left, the title in the middle and the close
        // button on the right.
        addView(iconView);
        addView(textView);
        addView(closeView);
    }

    public ImageView getCloseView() {
        return closeView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTextView() {
        return textView;
    }
}
