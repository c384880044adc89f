/*
 * Holds a slider's real range and current value, and converts them to seek bar step indices by
 * dividing by step, which must not be zero.
 */
package app.storage.list;

import lib.core.widget.list.BaseItem;

public class SliderItem extends BaseItem {

    public int progress, min, max, step;
    public String title;

    public SliderItem(int id, String title, String format, String pattern, int progress, int min, int max, int step) {
        super(id, title, format);
        this.title = pattern;
        this.progress = progress;
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public String getFormat() {
        return getPattern();
    }

    public int getMin() {
        return min;
    }

    public String getTitle() {
        return title;
    }

    public int getSteps() {
        // This uses integer division. Min 50, max 200 and step 10 give 15 steps; a range that step
        // does not divide evenly drops the remainder.
        return (max - min) / step;
    }

    public int getProgress() {
        return (progress - min) / step;
    }

    public int getStep() {
        return step;
    }
}
