package core.ui.settings;

import support.kit.ui.item.HeaderItemBinder;

/** Rows of FooterRow, drawn as section headings. */
public class FooterRowDelegate extends HeaderItemBinder {
}
