package lib.common.ui.menu;

import lib.common.ui.model.TextItem;

/**
 * A text row of a sheet menu with the id of the action it runs.
 */
public class MenuItem extends TextItem {
    private final int id;

    public MenuItem(int id, String text) {
        super(text);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
