/*
 * A horizontal RadioGroup filled from a list of Items, one RadioButton each, so at most one filter
 * is checked at a time.
 */
package lib.support.ui.widget;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/** A row of filter chips: one radio button per filter, with the filter's id. */
public class FilterGroup extends RadioGroup {

    public static class Item {
        public final int id;
        public final String label;

        public Item(int id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    public FilterGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setFilters(List<Item> filters) {
        // Clearing first makes repeated calls replace the filters instead of adding to them; an
        // empty list leaves the group empty.
        removeAllViews();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        for (Item item : filters) {
            RadioButton button = new RadioButton(getContext());
            // The button's view id is the filter id, so getCheckedRadioButtonId() gives the id of
            // the chosen filter.
            button.setId(item.id);
            button.setText(item.label);
            button.setPadding(pad, 0, pad, 0);
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }
}
