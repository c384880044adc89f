/*
 * Adds nothing to HeaderItem; the constructor forwards the title unchanged.
 */
package core.ui.settings;

import kit.support.ui.item.HeaderItem;

/** A section heading between the settings rows and the list below them. */
public class FooterRow extends HeaderItem {
    public FooterRow(String title) {
        super(title);
    }
}
