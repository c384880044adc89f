/*
 * Immutable row model pairing an icon with a title; the folder picker uses it as its create-folder
 * entry.
 */
package app.bookmarks;

import android.graphics.drawable.Drawable;

import lib.common.lang.ObjectUtils;

public class IconTextItem {

    public final Drawable icon;
    public final String title;

    public IconTextItem(Drawable icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || IconTextItem.class != object.getClass()) {
            return false;
        }
        IconTextItem other = (IconTextItem) object;
        // Equality and hashCode use the title only, so two items with the same title but different
        // icons are equal.
        return ObjectUtils.areEqual(title, other.title);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashOf(title);
    }
}
