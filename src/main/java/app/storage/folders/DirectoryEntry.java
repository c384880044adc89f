/*
 * Immutable holder for one listed subfolder. The constructor takes the name, the display title and
 * the last-change time in milliseconds, and the getters return them unchanged; nothing is checked.
 */
package app.storage.folders;

/** A subfolder listed by {@link DirectoryManager}: its name, the name shown, and when it last changed (ms). */
public class DirectoryEntry {
    private final String name;
    private final String title;
    private final long lastModified;

    public DirectoryEntry(String name, String title, long lastModified) {
        this.name = name;
        this.title = title;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public long getLastModified() {
        return lastModified;
    }
}
