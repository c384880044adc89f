/*
 * Builds a horizontal bar out of a title TextView that takes all spare width and a nested row of
 * action views, one ImageView or TextView per ActionItem. Each action is kept in three lists that
 * stay in step, items, itemViews and listeners, so position i in one belongs to position i in the
 * others, and no method here removes an entry. applyItem copies an item's state (visibility,
 * enabled, checked, colours, text or icon) onto its view; it runs once when the action is added
 * and again through setContentColor, setActionVisible and the updateItems family after the item
 * changes. Clicks go to the action's own listener or, when it has none, to onActionClicked.
 */
package com.tuyafeng.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lib.support.ui.util.ThemeColors;

/**
 * A plain horizontal action bar: a title on the start side and a row of action buttons on the end side.
 * Each action is an {@link ActionItem}; its id becomes the id of its button view.
 */
public class TYFActionBar extends LinearLayout {
    private final TextView titleView;
    private final LinearLayout actionsLayout;
    private final List<ActionItem> items = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    /**
     * May hold null entries; a null listener sends that action's clicks to onActionClicked.
     */
    private final List<View.OnClickListener> listeners = new ArrayList<>();
    /**
     * Replaced in the constructor by the theme's primary text colour; destructive actions use red
     * instead.
     */
    private int contentColor = Color.BLACK;

    public TYFActionBar(Context context) {
        this(context, null);
    }

    public TYFActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentColor = ThemeColors.resolveColor(context, android.R.attr.textColorPrimary);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(12);
        setPadding(pad, 0, pad, 0);
        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(contentColor);
        // Width 0 with weight 1 lets the title fill what the actions leave, so a long title is
        // ellipsized instead of pushing the actions off the bar.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        actionsLayout = new LinearLayout(context);
        actionsLayout.setOrientation(HORIZONTAL);
        actionsLayout.setGravity(Gravity.CENTER_VERTICAL);
        // Actions keep their own width and take the full height of the bar.
        addView(actionsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private int dp(float value) {
        // Rounds to whole pixels: 12 dp at density 2.625 is 31.5, giving 32 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public TextView getTitleView() {
        return titleView;
    }

    /** Colour of the title and of the action texts and icons. */
    public void setContentColor(int color) {
        contentColor = color;
        titleView.setTextColor(color);
        // Reapplies every action so text and icon tints follow the new colour; destructive ones
        // stay red and disabled ones keep their dimmed alpha.
        for (int i = 0; i < items.size(); i++) {
            applyItem(items.get(i), itemViews.get(i));
        }
    }

    /** Adds an action whose clicks go to the listener (or, when null, to {@link #onActionClicked}). */
    public View addAction(ActionItem item, View.OnClickListener listener) {
        View view;
        // The icon at add time fixes whether the action gets an ImageView or a TextView; a later
        // setIcon on a text action shows nothing, because applyItem only fills the view type it
        // finds.
        if (item.getIcon() != null) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setContentDescription(item.getTitle());
            view = image;
            // Icon buttons are 48 dp wide and as tall as the bar.
            actionsLayout.addView(view, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
        } else {
            TextView text = new TextView(getContext());
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            text.setPadding(dp(12), 0, dp(12), 0);
            view = text;
            actionsLayout.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // With id 0 the view keeps no id, but such an action still matches id 0 in
        // setActionVisible and getActionView, since those compare item ids.
        if (item.getId() != 0) {
            view.setId(item.getId());
        }
        items.add(item);
        itemViews.add(view);
        listeners.add(listener);
        // The click handler captures this position and reads listeners and items at click time, so
        // it relies on the three lists staying in step.
        final int index = items.size() - 1;
        view.setOnClickListener(v -> {
            View.OnClickListener l = listeners.get(index);
            if (l != null) {
                l.onClick(v);
            } else {
                onActionClicked(v, items.get(index));
            }
        });
        // Fills in the text or icon, colours and states; until then the new view is blank.
        applyItem(item, view);
        return view;
    }

    public View addAction(ActionItem item) {
        return addAction(item, null);
    }

    public View addMenuItem(ActionItem item, View.OnClickListener listener) {
        return addAction(item, listener);
    }

    /** The name the user-agent list adds its action by. */
    public View addActionItem(ActionItem item, View.OnClickListener listener) {
        return addAction(item, listener);
    }

    /** Called for clicks on actions added without their own listener. */
    protected void onActionClicked(View view, ActionItem item) {
    }

    /** Shows or hides the action with this id. */
    public void setActionVisible(int id, boolean visible) {
        // Checks every action, so all items that share the id change; the item's own visible flag
        // is set too, so later redraws keep it.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                items.get(i).setVisible(visible);
                applyItem(items.get(i), itemViews.get(i));
            }
        }
    }

    /** The button view of the action with this id, or null. */
    public View getActionView(int id) {
        // Returns the first match only.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return itemViews.get(i);
            }
        }
        return null;
    }

    public View findItemView(int id) {
        return getActionView(id);
    }

    /** Redraws the given actions after their state changed. */
    public void updateItems(ActionItem... updated) {
        for (ActionItem item : updated) {
            // indexOf relies on ActionItem's inherited equals, which is identity, so only the very
            // objects added to this bar are redrawn; a different item with the same id is ignored.
            int i = items.indexOf(item);
            if (i >= 0) {
                applyItem(item, itemViews.get(i));
            }
        }
    }

    public void updateItem(ActionItem item) {
        updateItems(item);
    }

    public void refreshItem(ActionItem item) {
        updateItems(item);
    }

    public void updateAction(ActionItem item) {
        updateItems(item);
    }

    public void updateActions(ActionItem... updated) {
        updateItems(updated);
    }

    public List<ActionItem> getItems() {
        // The live list, not a copy; its positions match itemViews and listeners, so callers
        // should only read it.
        return items;
    }

    private void applyItem(ActionItem item, View view) {
        // checked maps to the selected state and active to activated, for state-list backgrounds
        // or drawables to react to.
        view.setVisibility(item.isVisible() ? VISIBLE : GONE);
        view.setEnabled(item.isEnabled());
        view.setSelected(item.isChecked());
        view.setActivated(item.isActive());
        // A disabled action keeps the colour's RGB and gets alpha 97 of 255: black 0xFF000000
        // becomes 0x61000000, and red 0xFFFF0000 becomes 0x61FF0000.
        int color = item.isDestructive() ? Color.RED : contentColor;
        if (!item.isEnabled()) {
            color = Color.argb(97, Color.red(color), Color.green(color), Color.blue(color));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setText(item.getTitle());
            text.setTextColor(color);
            // Highlighted and primary actions get fake bold, which the paint draws without needing
            // a bold typeface.
            text.getPaint().setFakeBoldText(item.isHighlighted() || item.isPrimary());
        } else if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            image.setImageDrawable(item.getIcon());
            // Icons are tinted with the same computed colour, so they follow content colour,
            // destructive red and the disabled alpha just as text does.
            image.setImageTintList(ColorStateList.valueOf(color));
            // Set again on each apply, so a changed title reaches an icon action's accessibility
            // label on the next update.
            image.setContentDescription(item.getTitle());
        }
    }

    /**
     * One action of the bar: id, order, optional icon and title, plus display state.
     */
    public static class ActionItem {
        /**
         * Used as the view id when non-zero and as the key for setActionVisible and getActionView.
         */
        private int id;
        private int order;
        private Drawable icon;
        private String title;
        private boolean visible = true;
        private boolean enabled = true;
        private boolean checked;
        private boolean active;
        private boolean destructive;
        private boolean highlighted;
        private boolean primary;
        private boolean selectable = true;

        public ActionItem(int id, int order, Drawable icon, String title) {
            this.id = id;
            this.order = order;
            this.icon = icon;
            this.title = title;
        }

        public ActionItem(int id, String title) {
            this(id, 0, null, title);
        }

        /** An action with an icon and a title (for its content description). */
        public static ActionItem of(Drawable icon, String title) {
            // generateViewId gives a non-zero id, so the view always gets an id and lookups by it
            // find this action.
            return new ActionItem(View.generateViewId(), 0, icon, title);
        }

        public static ActionItem create(Drawable icon, String title) {
            return of(icon, title);
        }

        public int getId() {
            return id;
        }

        public int getOrder() {
            return order;
        }

        public Drawable getIcon() {
            return icon;
        }

        /**
         * Like every setter of this class, this changes only the item; the bar shows the change
         * after updateItems or one of its aliases.
         */
        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /**
         * The inverse of setVisible, acting on the same flag.
         */
        public void setHidden(boolean hidden) {
            this.visible = !hidden;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setDisabled(boolean disabled) {
            this.enabled = !disabled;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isDestructive() {
            return destructive;
        }

        public void setDestructive(boolean destructive) {
            this.destructive = destructive;
        }

        public boolean isHighlighted() {
            return highlighted;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        public boolean isPrimary() {
            return primary;
        }

        public void setPrimary(boolean primary) {
            this.primary = primary;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }
    }

    /** Another caller name for an action item. */
    public static class Action extends ActionItem {
        public Action(int id, int order, Drawable icon, String title) {
            super(id, order, icon, title);
        }
    }

    /** An action item opened as a menu by its listener. */
    public static class MenuItem extends ActionItem {
        /**
         * Adds no behaviour; a menu opens only if the listener passed to addMenuItem opens one.
         */
        public MenuItem(int id, int order, Drawable icon, String title) {
            super(id, order, icon, title);
        }
    }
}
