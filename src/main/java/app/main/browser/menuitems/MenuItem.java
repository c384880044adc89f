/*
 * Holds the state of one menu cell. Its id and icon are fixed at construction; the title and the
 * on/off, enabled and description state can change later. MenuItemAdapter reads this state on
 * every bind.
 */
package app.main.browser.menuitems;

import android.graphics.drawable.Drawable;

/**
 * One cell of the menu sheet (and an entry of the menu editor): id, icon, title, and its checked / enabled state
 * and spoken description. Placeholders (id 22) pad pages and are drawn blank.
 */
public class MenuItem {
    /**
     * The placeholder check compares only the id, so any item created with id 22 is also drawn
     * blank and cannot be clicked.
     */
    public static final int PLACEHOLDER_ID = 22;

    private final int id;
    private final Drawable icon;
    private String title;
    private boolean selected;
    private boolean checkable;
    private boolean checked;
    /**
     * A new item starts enabled and unchecked, whatever selected and checkable were given.
     */
    private boolean enabled = true;
    private String description;

    public MenuItem(int id, Drawable icon, String title, boolean selected, boolean checkable) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.selected = selected;
        this.checkable = checkable;
    }

    public static MenuItem placeholder() {
        // The empty title, rather than null, keeps getTitle non-null for placeholders; they have
        // no icon.
        return new MenuItem(PLACEHOLDER_ID, null, "", false, false);
    }

    public boolean isPlaceholder() {
        return id == PLACEHOLDER_ID;
    }

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    /** A checked item is an on/off item that is on. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Unchecking leaves checkable as it was, so an item that was checked once stays checkable.
        if (checked) {
            checkable = true;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
