/*
 * Row model whose title and subtitle are filled by ActionBuilder; setSubtitle may later change the
 * subtitle.
 */
package app.design.ui.model.item;

import app.design.ui.list.item.SubtitleItem;

/**
 * A row that runs an action when tapped.
 */
public class ActionItem extends DesignItem implements SubtitleItem {
    String title;
    String subtitle;

    ActionItem(int id) {
        super(id);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
