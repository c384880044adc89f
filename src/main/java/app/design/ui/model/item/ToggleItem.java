/*
 * Stores both on and off labels and returns the pair that matches checked. So one setChecked call
 * switches the text DesignItemAdapter shows at its next bind.
 */
package app.design.ui.model.item;

import app.design.ui.list.item.ChoiceItem;

/**
 * An on/off row; its title and subtitle follow the state.
 */
public class ToggleItem extends DesignItem implements ChoiceItem {
    String onTitle;
    String onSubtitle;
    String offTitle;
    String offSubtitle;
    boolean checked;

    ToggleItem(int id) {
        super(id);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean getChoice() {
        // Same value as isChecked, exposed through ChoiceItem.
        return checked;
    }

    public String getTitle() {
        return checked ? onTitle : offTitle;
    }

    public String getSubtitle() {
        return checked ? onSubtitle : offSubtitle;
    }
}
