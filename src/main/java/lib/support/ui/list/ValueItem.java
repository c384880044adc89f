package lib.support.ui.list;

/**
 * A two-line row: a title (also the row's key) over its value. A read-only row shows the same but takes no taps.
 */
public class ValueItem {
    private final int id;
    private final String key;
    private final String value;
    private final boolean readOnly;

    public ValueItem(int id, String title) {
        this(id, title, null, false);
    }

    public ValueItem(int id, String title, String value) {
        this(id, title, value, false);
    }

    public ValueItem(int id, String title, String value, boolean readOnly) {
        this.id = id;
        this.key = title;
        this.value = value;
        this.readOnly = readOnly;
    }

    public int getId() {
        return id;
    }

    /** The title text. */
    public String getKey() {
        return key;
    }

    public String getTitle() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValueItem)) return false;
        ValueItem other = (ValueItem) o;
        return id == other.id && java.util.Objects.equals(key, other.key) && java.util.Objects.equals(value, other.value)
                && readOnly == other.readOnly;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
