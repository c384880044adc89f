/*
 * Holds two strings; equality compares both, with a null subtitle equal only to another null
 * subtitle.
 */
package app.core.settings.detail.model;

/** A row of the per-site user agent list: the site (title) and the name of its user agent (subtitle). */
public class Option {
    public final String title;
    public final String subtitle;

    public Option(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public boolean equals(Object o) {
        // title must not be null here or in hashCode.
        return o instanceof Option && title.equals(((Option) o).title)
                && (subtitle == null ? ((Option) o).subtitle == null : subtitle.equals(((Option) o).subtitle));
    }

    @Override
    public int hashCode() {
        // Hashing the title alone agrees with equals, since equal options always share a title.
        return title.hashCode();
    }
}
