/*
 * A bottom bar with a hidden item slot followed by tab three, the badge and tab five, plus tabs
 * one and two, which are shown only on wide bars. The badge stacks a count text over an icon. Each
 * tab forwards clicks to listeners that can be replaced at any time. setItemView places a view in
 * the slot, and updateWeight then gives the slot the width the visible tabs leave free, re-run on
 * each size change. setCount and setTabSize update the badge text.
 */
package app.ui.home;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import browser.centent.com.R;

import lib.common.ui.builder.ViewBuilder;
import lib.core.widget.click.ActionBarClickListener;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.ThemeColors;

import app.browser.icon.DrawableUtils;
import app.browser.ui.util.TextSizeUtils;
import app.script.rules.ViewUtils;

import java.util.Locale;

public class TabBar extends LinearLayout {
    /**
     * Generated once when the class loads and shared by every instance; the other methods look
     * tabs up by these ids.
     */
    public static final int containerId = ActionBarIcons.generateViewId();
    public static final int tabIdOne = ActionBarIcons.generateViewId();
    public static final int tabIdTwo = ActionBarIcons.generateViewId();
    public static final int tabIdThree = ActionBarIcons.generateViewId();
    public static final int countTextId = ActionBarIcons.generateViewId();
    public static final int tabIdFive = ActionBarIcons.generateViewId();

    public TextView countText;
    public ImageView badgeIcon;
    public FrameLayout badgeLayout;
    public FrameLayout itemContainer;
    /**
     * Caller listeners, null until set; the wrappers built in initTabs read them at click time.
     */
    public OnClickListener clickListener;
    public OnLongClickListener longClickListener;

    public TabBar(Context context) {
        this(context, null);
    }

    public TabBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TabBar(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        clickListener = null;
        longClickListener = null;
        initTabs();
    }

    /**
     * The drawable and its label go to createIcon, and the same listeners are attached to every
     * tab.
     */
    private void styleTabIcon(int drawableId, int labelId, OnClickListener clickListener, OnLongClickListener longClickListener, ImageView imageView) {
        imageView.setImageDrawable(DrawableUtils.createIcon(getContext(), drawableId, labelId));
        imageView.setOnClickListener(clickListener);
        imageView.setOnLongClickListener(longClickListener);
        ViewUtils.applyIconStyle(imageView);
    }

    private void styleBadgeIcon(ImageView imageView) {
        imageView.setImageDrawable(DrawableUtils.createIcon(getContext(), R.drawable.di, R.string.ry));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        ViewUtils.applyIconStyle(imageView);
    }

    /**
     * The count text shares the tab listeners, so tapping the badge reports a view with id
     * countTextId.
     */
    private void styleCountText(OnClickListener clickListener, OnLongClickListener longClickListener, TextView textView) {
        textView.setOnClickListener(clickListener);
        textView.setOnLongClickListener(longClickListener);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ThemeColors.resolveColor(getContext(), R.attr.a5));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // Placeholder shown until setTabSize or setCount replaces it.
        textView.setText("1");
    }

    // Use this method to set view for the tab bar item container
    public void setItemView(View view) {
        if (view == null) {
            return;
        }
        boolean weightUpdate;

        if (itemContainer.getChildCount() == 0) {
            weightUpdate = true;
            itemContainer.addView(view);
        } else if (itemContainer.getChildAt(0) == view) {
            weightUpdate = false;
        } else {
            weightUpdate = true;
            itemContainer.removeAllViews();
            itemContainer.addView(view);
        }

        if (weightUpdate) {
            int measuredWidth = getMeasuredWidth();
            if (measuredWidth > 0) {
                updateWeight(measuredWidth);
            }
        }
    }

    /**
     * Width 0 with weight 1 makes every visible tab share the free width equally.
     */
    public final ImageView createTab(int id, int drawableId, int labelId, int descId, OnClickListener clickListener, OnLongClickListener longClickListener) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);

        // labelId becomes the view's content description, while descId goes to the icon.
        return (ImageView) new ViewBuilder<>(new ImageView(getContext()), params)
                .id(id)
                .weight(1)
                .contentDescription(labelId)
                .verticalPadding(DimenUtils.getPixelSize(getContext(), R.dimen.a))
                .background(R.drawable.r)
                .apply(item -> {
                    styleTabIcon(drawableId, descId, clickListener, longClickListener, item);
                }).build();
    }

    /**
     * Builds a weight-1 FrameLayout with countText over badgeIcon. The text layer takes the clicks
     * and the pressed background, and the icon is hidden from accessibility.
     */
    public final View createBadge(OnClickListener clickListener, OnLongClickListener longClickListener) {
        badgeLayout = (FrameLayout) new ViewBuilder<>(new FrameLayout(getContext()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT))
                .weight(1)
                .build();

        badgeIcon = (ImageView) new ViewBuilder<>(new ImageView(getContext()), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                .verticalPadding(DimenUtils.getPixelSize(getContext(), R.dimen.a))
                .apply(imageView -> {
                    styleBadgeIcon(imageView);
                }).build();

        countText = (TextView) new ViewBuilder<>(new TextView(getContext()), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                .id(countTextId)
                .background(R.drawable.r)
                .margins(1, 1)
                .apply(textView -> {
                    styleCountText(clickListener, longClickListener, textView);
                }).build();

        badgeLayout.addView(badgeIcon);
        badgeLayout.addView(countText);

        return badgeLayout;
    }

    public final void initTabs() {
        setOrientation(HORIZONTAL);

        int width = 0;
        int height = LayoutParams.MATCH_PARENT;
        int id = containerId;

        // create item container
        LayoutParams containerParams = new LayoutParams(width, height);
        // Width 0 and weight 0 give the slot no space until updateWeight assigns it a weight.
        itemContainer = (FrameLayout) new ViewBuilder(new FrameLayout(getContext()), containerParams)
                .id(id)
                .weight(0)
                .build();

        addView(itemContainer);

        // Wrappers are created once, and the setters only swap the fields they read, so no view
        // has to be rewired.
        OnClickListener clickListener = new ActionBarClickListener() {
            @Override
            public void onClicked(View view) {
                if (TabBar.this.clickListener != null) {
                    TabBar.this.clickListener.onClick(view);
                }
            }
        };

        // create long listener
        OnLongClickListener longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // check long click listener
                return TabBar.this.longClickListener != null && TabBar.this.longClickListener.onLongClick(view);
            }
        };

        // add tabs to tab bar
        addView(createTab(tabIdOne, R.drawable.b6, R.string.lp, R.string.qb, clickListener, longClickListener));
        addView(createTab(tabIdTwo, R.drawable.a5, R.string.lq, R.string.qm, clickListener, longClickListener));
        addView(createTab(tabIdThree, R.drawable.ca, R.string.eu, R.string.qp, clickListener, longClickListener));
        addView(createBadge(clickListener, longClickListener));
        addView(createTab(tabIdFive, R.drawable.cj, R.string.ev, R.string.qs, clickListener, longClickListener));

        postInvalidate();
    }

    /**
     * Bounces the badge up by 30% of its height and back within 280 ms; a 48 px badge rises 14.4
     * px.
     */
    public void animateBadge() {
        // animate Y axis of layout
        ObjectAnimator animation = ObjectAnimator
                .ofFloat(badgeLayout, "translationY", 0, -0.3f * badgeLayout.getHeight(), 0)
                .setDuration(280);

        animation.setInterpolator(TextSizeUtils.getInterpolator());
        animation.start();
    }

    /**
     * Does nothing when the slot is empty. Otherwise it shows tabs one and two again, sets the
     * slot weight back to 0 and empties it.
     */
    public void resetItems() {
        if (itemContainer.getChildCount() == 0) {
            return;
        }
        findViewById(tabIdOne).setVisibility(View.VISIBLE);
        findViewById(tabIdTwo).setVisibility(View.VISIBLE);
        {
            LayoutParams params = (LayoutParams) itemContainer.getLayoutParams();
            params.weight = 0;
        }
        itemContainer.removeAllViews();
    }

    /**
     * A negative position means there is no position to show. The badge then shows the tab count total at
     * full opacity. Otherwise it shows "position/total", e.g. "3/10", over an icon dimmed to 15%.
     */
    public void setCount(int position, int total) {
        if (position < 0) {
            badgeIcon.setAlpha(1f);
            setTabSize(total);
            return;
        }
        // Locale.ROOT keeps plain ASCII digits whatever the device locale is; position 3 of 10
        // shows "3/10".
        countText.setText(String.format(Locale.ROOT, "%d/%d", position, total));
        badgeIcon.setAlpha(0.15f);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Each size change recomputes the slot weight for the new width.
        updateWeight(width);
    }

    /**
     * The bar width is in px and is split into slots. Below 420 dp a slot is width/7, above 900
     * dp it is 72, otherwise it is 60. Examples: 360 dp gives 7 slots; 600 dp gives 10; 1000 dp
     * gives 13.
     */
    public final void updateWeight(int width) {
        // With an empty slot, the tab visibility and weights are left as they are.
        if (itemContainer.getChildCount() == 0) {
            return;
        }
        // Convert the width to dp
        int actualWidth = ActionBarIcons.pxToDp(getContext(), width);
        // Use default width
        int widthInDp = 60;
        if (actualWidth < 420) {
            // Narrow screens: fit seven items
            widthInDp = actualWidth / 7;
        } else if (actualWidth > 900) {
            // Wide screens: cap the item width
            widthInDp = 72;
        }

        // Total count of views.
        int count = widthInDp > 0 ? actualWidth / widthInDp : 7;

        // Don't show two extra views in some cases.
        boolean bothExtras = count > 8;
        // Three slots always go to tab three, the badge and tab five. Tabs one and two take two
        // more only when there are over 8 slots. At 360 dp: 7 slots, tabs hidden, slot weight 4.
        // At 600 dp: 10 slots, slot weight 5. At 1000 dp: 13 slots, slot weight 8.
        count -= 3;
        if (bothExtras) {
            count -= 2;
        }

        // Set visibility for the two extra views
        findViewById(tabIdOne).setVisibility(bothExtras ? VISIBLE : GONE);
        findViewById(tabIdTwo).setVisibility(bothExtras ? VISIBLE : GONE);

        // Set weight for the container. It always takes the rest width.
        {
            LayoutParams params = (LayoutParams) itemContainer.getLayoutParams();
            // The visible tabs have weight 1 each, so the slot receives count of the total slots'
            // share of the width.
            params.weight = count;
        }

        // Request layout for the tab bar to be measured after update weight.
        post(this::requestLayout);
    }

    /**
     * Tints the four tab icons and the badge icon, then colors the count text.
     */
    public void setAccentColor(int color) {
        ActionBarIcons.tintImages(
                color,
                (ImageView) findViewById(tabIdOne),
                (ImageView) findViewById(tabIdTwo),
                (ImageView) findViewById(tabIdThree),
                (ImageView) findViewById(tabIdFive),
                badgeIcon
        );

        // Change color for the count text view.
        countText.setTextColor(color);
    }

    public void setOnItemClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void  setOnItemLongClickListener(OnLongClickListener listener) {
        longClickListener = listener;
    }

    public void setTabSize(int count) {
        // show smile only if there are too many opened tabs.
        countText.setText(count <= 99 ? String.valueOf(count) : ":)");
        countText.setContentDescription(getResources().getQuantityString(R.plurals.d, count, count));
    }
}
