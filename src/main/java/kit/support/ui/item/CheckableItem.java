/*
 * Builds a toggle row with the four-argument ToggleItem constructor, so it is always enabled.
 */
package kit.support.ui.item;

/** A toggle row whose checked state stands for a mode (checked = the strict mode). */
public class CheckableItem extends ToggleItem {
    public CheckableItem(int id, String title, String summary, boolean checked) {
        super(id, title, summary, checked);
    }
}
