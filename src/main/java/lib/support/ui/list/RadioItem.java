package lib.support.ui.list;

/**
 * A single-choice row: an id, a title and whether it is the chosen one.
 */
public class RadioItem {
    private final int id;
    private final String title;
    private boolean selected;

    public RadioItem(int id, String title, boolean selected) {
        this.id = id;
        this.title = title;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RadioItem && ((RadioItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
