package support.ui.kit.item;

/** A switch row whose checked state stands for a mode (checked = the strict mode). */
public class ModeItem extends SwitchItem {
    public ModeItem(int id, String title, String summary, boolean checked) {
        super(id, title, summary, checked);
    }
}
