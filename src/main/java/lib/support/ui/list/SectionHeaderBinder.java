package lib.support.ui.list;

import support.kit.ui.item.HeaderItemBinder;

/**
 * Rows of {@link SectionHeader}s, drawn as {@link HeaderItemBinder} draws header rows.
 */
public class SectionHeaderBinder extends HeaderItemBinder {
}
