/*
 * Immutable id, title and value triple used for both search engine and user agent choices. The
 * several getters are aliases over the same two strings, so callers written for either meaning
 * share one type. Equality compares all three fields with null-safe checks.
 */
package app.browser.data.search.engine;

/**
 * An entry of a choice list of engines or user agents: an id, a display name and a value (the
 * query URL or user agent string). Built-in entries come from UserAgentUtils; id -999 stands for a
 * value typed by the user, -1000 for "follow the global choice".
 */
public class SearchEngine {
    public final int id;
    public final String title;
    public final String value;

    public SearchEngine(int id, String title, String value) {
        this.id = id;
        this.title = title;
        this.value = value;
    }

    public static SearchEngine create(int id, String title, String value) {
        return new SearchEngine(id, title, value);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Same as getTitle. */
    public String getName() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /** Same as getValue. */
    public String getKeyword() {
        return value;
    }

    /** Same as getValue. */
    public String getUrl() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchEngine)) return false;
        SearchEngine e = (SearchEngine) o;
        return id == e.id && (title == null ? e.title == null : title.equals(e.title))
                && (value == null ? e.value == null : value.equals(e.value));
    }

    @Override
    public int hashCode() {
        // The value is left out of the hash; this stays consistent with equals because equal
        // entries always share id and title.
        return id * 31 + (title == null ? 0 : title.hashCode());
    }

    @Override
    public String toString() {
        // The title alone, so an adapter that shows toString lists the display names.
        return title;
    }
}
