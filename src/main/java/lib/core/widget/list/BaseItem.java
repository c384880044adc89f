/*
 * Holds one list row's id, label, pattern text and disabled flag, with value equality over all
 * four plus the runtime class.
 */
package lib.core.widget.list;

import java.util.Objects;

/**
 * A list row's data: an id, a label and a pattern (a second text: a format, summary or value), plus a disabled flag.
 * Rows compare equal when class, id, texts and flags match; the diff callbacks use {@link #getId()} to tell rows
 * apart.
 */
public class BaseItem {

    /**
     * The fields are public and mutable. Changing one while the item sits in a hash set, or while
     * it is being diffed, changes its hash and its equality.
     */
    public int id;
    public String label;
    public String pattern;
    public boolean disabled;

    /**
     * title is stored as label and format as pattern.
     */
    public BaseItem(int id, String title, String format) {
        this.id = id;
        this.label = title;
        this.pattern = format;
    }

    public BaseItem(int id, String title) {
        // pattern stays null.
        this(id, title, null);
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPattern() {
        return pattern;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // BaseItem with the same fields.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        BaseItem other = (BaseItem) o;
        return id == other.id && disabled == other.disabled && Objects.equals(label, other.label)
                && Objects.equals(pattern, other.pattern);
    }

    @Override
    public int hashCode() {
        // Includes the class name so it stays in line with equals.
        return Objects.hash(getClass().getName(), id, label, pattern, disabled);
    }

    @Override
    public String toString() {
        // Never returns null; a null label gives an empty string.
        return label == null ? "" : label;
    }
}
