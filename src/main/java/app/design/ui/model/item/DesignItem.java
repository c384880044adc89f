/*
 * Base of the panel row models, plus fluent builders that create them. Each static factory makes a
 * builder that wraps one new item and writes its package-private fields directly. build returns
 * that same instance, so the item is not copied and setters called after build still change it.
 * The factories come in name pairs that create identical builders, and every builder setter has an
 * alias that only delegates. Only SliderBuilder.build does any work, clamping the value into the
 * range.
 */
package app.design.ui.model.item;

import android.graphics.drawable.Drawable;

/**
 * One row of a design panel: a slider, a toggle or an action. The builders accept two vocabularies (slider/newItem,
 * toggle/newToggle, basic/newAction) because the panels were written with both.
 */
public abstract class DesignItem {
    /**
     * getId and getType both return this same number.
     */
    private final int id;
    /**
     * Package-private so the builders in this package can set it; null when no icon was given.
     */
    Drawable icon;

    protected DesignItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * slider and newItem behave the same, and each call starts a fresh item with this id.
     */
    public static SliderBuilder slider(int id) {
        return new SliderBuilder(id);
    }

    public static SliderBuilder newItem(int id) {
        return new SliderBuilder(id);
    }

    public static ToggleBuilder toggle(int id) {
        return new ToggleBuilder(id);
    }

    public static ToggleBuilder newToggle(int id) {
        return new ToggleBuilder(id);
    }

    public static ActionBuilder basic(int id) {
        return new ActionBuilder(id);
    }

    public static ActionBuilder newAction(int id) {
        return new ActionBuilder(id);
    }

    public static final class SliderBuilder {
        private final SliderItem item;

        SliderBuilder(int id) {
            item = new SliderItem(id);
        }

        public SliderBuilder heading(String heading) {
            item.heading = heading;
            return this;
        }

        public SliderBuilder setLabel(String heading) {
            // Each set-prefixed method forwards to its short-named twin, so the behaviour lives in
            // one place.
            return heading(heading);
        }

        public SliderBuilder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public SliderBuilder setIcon(Drawable icon) {
            return icon(icon);
        }

        /**
         * Stored as given; the order of min and max is resolved only in build.
         */
        public SliderBuilder range(int min, int max) {
            item.min = min;
            item.max = max;
            return this;
        }

        public SliderBuilder setRange(int min, int max) {
            return range(min, max);
        }

        public SliderBuilder value(int value) {
            item.value = value;
            return this;
        }

        public SliderBuilder setValue(int value) {
            return value(value);
        }

        /**
         * The value that means "default" (stored as 0 by the panels) and the text shown for it.
         */
        public SliderBuilder minAndSuffix(int defaultValue, String defaultLabel) {
            // Does not touch the range, so if defaultValue lies outside min..max the label can
            // never show once build has clamped the value.
            item.defaultValue = defaultValue;
            item.defaultLabel = defaultLabel;
            return this;
        }

        public SliderBuilder setEmptyLabel(int defaultValue, String defaultLabel) {
            return minAndSuffix(defaultValue, defaultLabel);
        }

        public SliderBuilder format(String format) {
            item.format = format;
            return this;
        }

        public SliderBuilder setFormat(String format) {
            return format(format);
        }

        public SliderItem build() {
            // Clamps once, at build: range(10, 127) with value(0) yields 10. With min above max,
            // as in range(5, 3), the result is always min, here 5.
            item.value = Math.max(item.min, Math.min(item.max, item.value));
            return item;
        }
    }

    public static final class ToggleBuilder {
        private final ToggleItem item;

        ToggleBuilder(int id) {
            item = new ToggleItem(id);
        }

        public ToggleBuilder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public ToggleBuilder setIcon(Drawable icon) {
            return icon(icon);
        }

        /**
         * Title and subtitle shown while the toggle is off.
         */
        public ToggleBuilder titles(String title, String subtitle) {
            item.offTitle = title;
            item.offSubtitle = subtitle;
            return this;
        }

        public ToggleBuilder setLabels(String title, String subtitle) {
            return titles(title, subtitle);
        }

        /**
         * Title and subtitle shown while the toggle is on.
         */
        public ToggleBuilder subtitles(String title, String subtitle) {
            // Either pair may be left null; the adapter then hides a null subtitle.
            item.onTitle = title;
            item.onSubtitle = subtitle;
            return this;
        }

        public ToggleBuilder setSummaries(String title, String subtitle) {
            return subtitles(title, subtitle);
        }

        public ToggleBuilder checked(boolean checked) {
            item.checked = checked;
            return this;
        }

        public ToggleBuilder setChecked(boolean checked) {
            return checked(checked);
        }

        /**
         * Does no validation. An unset state is false, so the off strings show.
         */
        public ToggleItem build() {
            return item;
        }
    }

    public static final class ActionBuilder {
        private final ActionItem item;

        ActionBuilder(int id) {
            item = new ActionItem(id);
        }

        public ActionBuilder title(String title) {
            item.title = title;
            return this;
        }

        public ActionBuilder setTitle(String title) {
            return title(title);
        }

        public ActionBuilder subtitle(String subtitle) {
            item.subtitle = subtitle;
            return this;
        }

        public ActionBuilder setSubtitle(String subtitle) {
            return subtitle(subtitle);
        }

        public ActionBuilder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public ActionBuilder setIcon(Drawable icon) {
            return icon(icon);
        }

        /**
         * Title and subtitle stay null unless set; DesignItemAdapter then shows an empty title and
         * hides the subtitle.
         */
        public ActionItem build() {
            return item;
        }
    }
}
