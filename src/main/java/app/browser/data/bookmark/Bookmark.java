/*
 * Mutable value for one bookmark row: id, title, url, containing folder id, sort order, and
 * created and modified times. Every string setter turns null into "", so the getters never return
 * null and equals can compare fields without null checks. create() fills the id and both times for
 * a new row. The one-letter methods only forward to the matching named getter or setter and add no
 * behaviour.
 */
package app.browser.data.bookmark;

import java.util.Objects;
import java.util.UUID;

/**
 * One bookmark row of the bookmark store. A new Bookmark() has an empty id; callers set a UUID before inserting.
 * folderId "" is the root folder. Times are whole seconds. The one-letter methods are the names the
 * app.bookmark.edit callers use for the same members.
 */
public class Bookmark {
    private String id = "";
    private String title = "";
    private String url = "";
    private String folderId = "";
    private int order;
    private long createdTime;
    private long modifiedTime;

    public Bookmark() {
    }

    /** A new bookmark in the root folder with its own id, ready to insert. */
    public static Bookmark create(String url, String title) {
        Bookmark b = new Bookmark();
        b.setId(UUID.randomUUID().toString());
        b.setUrl(url);
        b.setTitle(title);
        // Milliseconds are divided down to whole seconds, e.g. 5999 ms becomes 5. One reading
        // feeds both times, so a new bookmark starts with modified equal to created.
        long now = System.currentTimeMillis() / 1000;
        b.setCreatedTime(now);
        b.setModifiedTime(now);
        return b;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        // Storing "" instead of null is what lets equals, hashCode and the getters' callers skip
        // null checks.
        this.id = id == null ? "" : id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url == null ? "" : url;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId == null ? "" : folderId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    // Names used by app.bookmark.edit.
    public String b() {
        return getFolderId();
    }

    public String c() {
        return getId();
    }

    public String e() {
        return getTitle();
    }

    public String g() {
        return getUrl();
    }

    public void k(long createdTime) {
        setCreatedTime(createdTime);
    }

    public void l(String folderId) {
        setFolderId(folderId);
    }

    public void m(String id) {
        setId(id);
    }

    public void o(String title) {
        setTitle(title);
    }

    public void p(long modifiedTime) {
        setModifiedTime(modifiedTime);
    }

    public void q(String url) {
        setUrl(url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bookmark)) return false;
        Bookmark that = (Bookmark) o;
        // The two times are left out, so rows differing only in created or modified time compare
        // equal. hashCode uses the same five fields, keeping the two consistent.
        return order == that.order && id.equals(that.id) && title.equals(that.title) && url.equals(that.url)
                && folderId.equals(that.folderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, url, folderId, order);
    }

    @Override
    public String toString() {
        return "Bookmark{id=" + id + ", title=" + title + ", url=" + url + ", folderId=" + folderId + ", order=" + order + '}';
    }
}
