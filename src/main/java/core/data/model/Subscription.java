/*
 * Holds one subscription's settings and last-download figures, converts them to and from a JSON
 * object, and defines equality so that lists of subscriptions can be deduplicated, as
 * ListUtils.merge does. The HistoryItem getters reuse title and enabled, so changing those fields
 * changes what the row shows.
 */
package core.data.model;

import lib.core.data.model.HistoryItem;
import lib.core.data.model.HistoryItem;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One filter-list subscription: the list's URL, the local file it is downloaded to, its title,
 * whether it is used, how many rules the last download held and when that was. Two subscriptions
 * are equal when their URLs are (ignoring case; see equals). Shown by CacheItemDelegate as a HistoryItem row:
 * name = title, count = rules, checked = enabled.
 */
public class Subscription implements HistoryItem {
    private String url;
    private String path;
    private String title;
    /**
     * A new subscription starts enabled; fromJson keeps that default when the key is absent.
     */
    private boolean enabled = true;
    private int count;
    private long updatedAt;

    public Subscription() {
    }

    public Subscription(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Number of rules found in the last download. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /** Row title (HistoryItem). */
    public String getName() {
        return title;
    }

    /** Row check box (HistoryItem): the subscription is in use. */
    public boolean isChecked() {
        return enabled;
    }

    /**
     * Writes every field; fromJson reads the same keys back, so a key renamed here must be renamed
     * there too.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("url", url);
        o.put("path", path);
        o.put("title", title);
        o.put("enabled", enabled);
        o.put("count", count);
        o.put("updatedAt", updatedAt);
        return o;
    }

    public static Subscription fromJson(JSONObject o) {
        Subscription s = new Subscription();
        s.url = o.optString("url", null);
        // path and title test isNull first, so a stored JSON null comes back as null; the other
        // fields fall back to enabled true, count 0 and updatedAt 0 when missing.
        s.path = o.isNull("path") ? null : o.optString("path", null);
        s.title = o.isNull("title") ? null : o.optString("title", null);
        s.enabled = o.optBoolean("enabled", true);
        s.count = o.optInt("count", 0);
        s.updatedAt = o.optLong("updatedAt", 0L);
        return s;
    }

    /**
     * Same URL (ignoring case); when either has no URL (a list file found on disk), same file.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Subscription)) {
            return false;
        }
        Subscription o = (Subscription) other;
        if (url != null && o.url != null) {
            return url.equalsIgnoreCase(o.url);
        }
        // Otherwise only a shared non-null path makes them equal; two subscriptions with neither
        // URL nor path are equal only when they are the same object.
        return path != null && path.equals(o.path);
    }

    @Override
    public int hashCode() {
        // equals may compare URLs or files, so no field can feed the hash.
        return 1;
    }

    @Override
    public String toString() {
        return "Subscription{" + url + ", " + title + ", enabled=" + enabled + ", count=" + count + "}";
    }
}
