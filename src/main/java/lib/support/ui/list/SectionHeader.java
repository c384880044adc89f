package lib.support.ui.list;

import kit.support.ui.item.HeaderItem;

/**
 * A section title row in a settings list; the same row as {@link HeaderItem}.
 */
public class SectionHeader extends HeaderItem {
    public SectionHeader(String title) {
        super(title);
    }
}
