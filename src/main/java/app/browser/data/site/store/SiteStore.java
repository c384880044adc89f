/*
 * SQLite-backed store of per-site rules, with one row per normalized host. get reads a row column
 * by column into a SiteEntry, put flattens a SiteEditor back into ContentValues and replaces the
 * whole row, and edit wraps get so callers always get a copy. findRecord can walk up parent
 * domains, and the SiteRepository methods just forward to these core operations. The core reads
 * and writes are synchronized on the store instance.
 */
package app.browser.data.site.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.browser.data.site.SiteEditor;
import app.browser.data.site.SiteEntry;
import app.browser.data.site.SiteRecord;
import app.browser.settings.sites.model.KeyUtils;

/**
 * The one store of per-site rules: a SQLite table with one row per host holding every per-site
 * value (site switch, user agent, microphone, location, camera, sensor, images, autoplay and the
 * cookie, third-party cookie, ads and popup modes). The site detail page and every site list page
 * read and write it, so a value set on one page is the value the others show. Hosts are stored in
 * the form KeyUtils.normalize gives.
 */
public class SiteStore extends SQLiteOpenHelper implements SiteRepository {
    public static final String DB_NAME = "sites.db";
    static final String TABLE = "sites";
    /**
     * The order matters because get reads by index: domain at 0, enabled at 1, ua_url at 2, ua_id
     * at 3, and the ten int values at 4 to 13 in the same order as its int array.
     */
    static final String[] COLUMNS = {"domain", "enabled", "ua_url", "ua_id", "microphone", "location",
            "camera", "sensor", "images", "autoplay", "cookie_mode", "third_party_mode", "ads_mode",
            "popup_mode"};

    public SiteStore(Context context) {
        this(context, DB_NAME);
    }

    /** name null keeps the database in memory. */
    public SiteStore(Context context, String name) {
        // Uses the application context so the helper does not keep the caller's Activity alive.
        super(context.getApplicationContext(), name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column defaults match a new SiteRecord: switch on, ua_id ENGINE_DEFAULT, and 0
        // (UNSET or "follow the global setting") everywhere else.
        db.execSQL("CREATE TABLE sites (domain TEXT PRIMARY KEY NOT NULL, enabled INTEGER NOT NULL DEFAULT 1,"
                + " ua_url TEXT, ua_id INTEGER NOT NULL DEFAULT -1000, microphone INTEGER NOT NULL DEFAULT 0,"
                + " location INTEGER NOT NULL DEFAULT 0, camera INTEGER NOT NULL DEFAULT 0,"
                + " sensor INTEGER NOT NULL DEFAULT 0, images INTEGER NOT NULL DEFAULT 0,"
                + " autoplay INTEGER NOT NULL DEFAULT 0, cookie_mode INTEGER NOT NULL DEFAULT 0,"
                + " third_party_mode INTEGER NOT NULL DEFAULT 0, ads_mode INTEGER NOT NULL DEFAULT 0,"
                + " popup_mode INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    static String key(String site) {
        // All reads and writes pass the host through here, so a row is looked up in the same
        // normalized form it was stored under.
        return KeyUtils.normalize(site);
    }

    // ---- core operations ----

    /** The stored rules of a host, or null when nothing is stored for it. */
    public synchronized SiteRecord get(String site) {
        String k = key(site);
        // An empty normalized host never matches a row, because put refuses to store one.
        if (k.isEmpty()) {
            return null;
        }
        try (Cursor c = getReadableDatabase().query(TABLE, COLUMNS, "domain = ?", new String[]{k},
                null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Values go through the SiteEntry setters rather than straight into fields, so odd
            // stored numbers are normalized on the way in.
            SiteEntry e = new SiteEntry();
            e.setEnabled(c.getInt(1) != 0);
            e.setSearchUrl(c.isNull(2) ? null : c.getString(2));
            e.setSearchEngineId(c.getInt(3));
            int[] v = new int[10];
            for (int i = 0; i < 10; i++) {
                v[i] = c.getInt(4 + i);
            }
            // A stored 1 or 2 becomes ALLOW or DENY; any other number, such as 0 or 7, leaves the
            // value UNSET.
            setTri(v[0], e::clearMicrophone, e::setMicrophoneAllowed);
            setTri(v[1], e::clearLocation, e::setLocationEnabled);
            setTri(v[2], e::clearCamera, e::setCameraAllowed);
            setTri(v[3], e::clearSensor, e::setSensorAllowed);
            setTri(v[4], e::clearImages, e::setImagesEnabled);
            setTri(v[5], e::clearAutoplay, e::setAutoplayAllowed);
            // The mode setters clamp, so a stored 5 reads back as 0.
            e.setCookieMode(v[6]);
            e.setThirdPartyCookieMode(v[7]);
            e.setAdsMode(v[8]);
            e.setPopupMode(v[9]);
            return e;
        }
    }

    private interface BoolSetter {
        void set(boolean b);
    }

    private static void setTri(int value, Runnable clear, BoolSetter set) {
        if (value == SiteRecord.ALLOW || value == SiteRecord.DENY) {
            set.set(value == SiteRecord.ALLOW);
        } else {
            clear.run();
        }
    }

    private static int tri(boolean has, boolean allowed) {
        // Inverse of setTri: no value gives 0, otherwise 1 for allowed and 2 for denied.
        return !has ? SiteRecord.UNSET : allowed ? SiteRecord.ALLOW : SiteRecord.DENY;
    }

    /** Writes the rules of a host, replacing what was stored. A blank host is ignored. */
    public synchronized void put(String site, SiteEditor rules) {
        String k = key(site);
        // A null editor is ignored, the same as a blank host.
        if (k.isEmpty() || rules == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("domain", k);
        cv.put("enabled", rules.isEnabled() ? 1 : 0);
        cv.put("ua_url", rules.getSearchUrl(null));
        cv.put("ua_id", rules.getSearchEngineId());
        // The false default passed to the is...Allowed calls never matters, because tri uses the
        // result only when the matching has... check is true.
        cv.put("microphone", tri(rules.hasMicrophoneSetting(), rules.isMicrophoneAllowed(false)));
        cv.put("location", tri(rules.hasLocationSetting(), rules.isLocationEnabled(false)));
        cv.put("camera", tri(rules.hasCameraSetting(), rules.isCameraAllowed(false)));
        cv.put("sensor", tri(rules.hasSensorSetting(), rules.isSensorAllowed(false)));
        cv.put("images", tri(rules.hasImagesSetting(), rules.isImagesEnabled(false)));
        cv.put("autoplay", tri(rules.hasAutoplaySetting(), rules.isAutoplayAllowed(false)));
        cv.put("cookie_mode", rules.getCookieMode());
        cv.put("third_party_mode", rules.getThirdPartyCookieMode());
        cv.put("ads_mode", rules.getAdsMode());
        cv.put("popup_mode", rules.getPopupMode());
        // CONFLICT_REPLACE overwrites the host's previous row as a whole, so put always writes the
        // full set of values and never merges with the old row.
        getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void remove(String site) {
        // Deletes by normalized host; if no row has that host, the table is left unchanged.
        getWritableDatabase().delete(TABLE, "domain = ?", new String[]{key(site)});
    }

    /** Every stored host, sorted. */
    public synchronized List<String> getDomains() {
        List<String> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"domain"}, null, null, null,
                null, "domain")) {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        }
        return list;
    }

    /** A working copy of the stored rules of a host, or of empty rules when none are stored. */
    public SiteEntry edit(String site) {
        SiteRecord r = get(site);
        // Returns a copy, so edits do not reach the table until put is called. A host with nothing
        // stored gives a fresh entry with default values.
        return r == null ? new SiteEntry() : new SiteEntry(r);
    }

    /**
     * The rules stored for the host. With exact false, a host without rules of its own gets those of
     * the nearest parent domain (a.example.com -> example.com). Null when none are found.
     */
    public SiteRecord findRecord(String site, boolean exact) {
        String k = key(site);
        SiteRecord r = get(k);
        if (r != null || exact) {
            return r;
        }
        // Traced for a.b.example.com: it tries b.example.com, then example.com, and stops before
        // the bare label com. The first match is returned, so the closest parent wins.
        for (int dot = k.indexOf('.'); dot >= 0 && r == null; dot = k.indexOf('.', dot + 1)) {
            String parent = k.substring(dot + 1);
            if (parent.indexOf('.') < 0) {
                break;
            }
            r = get(parent);
        }
        return r;
    }

    /** The rules of the page's host, as the menu's site settings item checks them. */
    public SiteRecord find(String site) {
        // Passes exact true, so only the host's own row is used and never a parent's.
        return findRecord(site, true);
    }

    public List<String> getKeys() {
        return getDomains();
    }

    // ---- SiteRepository ----

    @Override
    public SiteEntry getEntry(String site) { return edit(site); }

    @Override
    public void save(String site, SiteEntry entry) { put(site, entry); }

    @Override
    public void delete(String site) { remove(site); }

    @Override
    public List<String> getSiteNames() { return getDomains(); }

    @Override
    public SiteRecord getRecord(String site) { return get(site); }

    @Override
    public SiteEntry editEntry(String site) { return edit(site); }

    @Override
    public void saveEntry(String site, SiteEntry entry) { put(site, entry); }

    @Override
    public void deleteSite(String site) { remove(site); }

    @Override
    public List<String> allSites() { return getDomains(); }

    /**
     * Returns the stored record or null, like getRecord; unlike getOrCreate it never makes an
     * empty entry.
     */
    @Override
    public SiteRecord findSite(String site) { return get(site); }

    @Override
    public SiteEntry getOrCreate(String site) { return edit(site); }

    @Override
    public List<String> getSites() { return getDomains(); }
}
