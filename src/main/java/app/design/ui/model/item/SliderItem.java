/*
 * Holds a slider row's heading, range, value and default marker, and turns the value into the text
 * DesignItemAdapter shows.
 */
package app.design.ui.model.item;

import java.util.Locale;

/**
 * A numeric row edited with the panel's seek bar.
 */
public class SliderItem extends DesignItem {
    String heading;
    int min;
    /**
     * Defaults for an item built without setters: range 0..100, no default marker (-1) and a plain
     * integer format.
     */
    int max = 100;
    int value;
    int defaultValue = -1;
    String defaultLabel;
    String format = "%d";

    SliderItem(int id) {
        super(id);
    }

    public String getHeading() {
        return heading;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Not clamped here. Only SliderBuilder.build clamps, so callers must keep the value within
        // min..max.
        this.value = value;
    }

    /**
     * The value the panels store as 0 ("default"); -1 when the slider has none.
     */
    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * The text shown for the current value: the default label at the default value, else the formatted value.
     */
    public String getValueText() {
        if (value == defaultValue && defaultLabel != null) {
            return defaultLabel;
        }
        // Formatted in the device locale; a format of "%d%%" turns 50 into 50%.
        return String.format(Locale.getDefault(), format == null ? "%d" : format, value);
    }
}
