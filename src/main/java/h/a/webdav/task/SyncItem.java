/*
 * Immutable pair of a task's flag and a one-line result text, built by SyncTask; toString yields
 * only the text.
 */
package h.a.webdav.task;

/** One transfer a sync pass made (or why it failed), named for the result list. */
public class SyncItem {
    public final int type;
    public final String name;

    public SyncItem(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
