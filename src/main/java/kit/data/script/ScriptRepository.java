/*
 * Keeps user scripts as rows of one SQLite table and turns them into UserScript objects, with each
 * url-rule list stored as newline-joined text. All reads go through query, which returns rows with
 * the newest id first; writes change single rows by id. getAll first runs the update check, which
 * fetches each due script's update URL and only sets a flag; storing new code is a separate update
 * call, and update or apply clears that flag. @require bodies are cached as files named by the
 * SHA-1 of their URL.
 */
package kit.data.script;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import app.settings2.BrowserSettings;
import kit.data.script.model.ScriptInfo;
import kit.data.script.model.ScriptRequest;
import kit.data.script.model.UserScript;
import lib.base.script.net.UrlFetcher;
import timber.log.Timber;

/**
 * The user-script store (SQLite "scripts.db"); @require files are kept under
 * filesDir/scripts/require. Serves the script list and editor and the records pager. Calls that
 * fetch over HTTP (getAll's update check, downloadDependencies) must run off the main thread.
 */
public class ScriptRepository {
    private static final String TABLE = "scripts";
    /**
     * Used only as the key passed to BrowserSettings.getCheckInterval, not as a table name.
     */
    private static final String CHECK_INTERVAL_KEY = "scripts";

    private final Helper helper;
    private final Context context;
    private final BrowserSettings settings;

    public ScriptRepository(Context context, BrowserSettings settings) {
        // The application context is kept so the repository does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.helper = new Helper(this.context);
    }

    /**
     * Opens scripts.db at schema version 1; onCreate builds the one table, with enabled defaulting
     * to 1 and update_available and last_check to 0.
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "scripts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // script_key holds ScriptInfo.getKey() so findByKey can select on it; matches,
            // includes, excludes and requires hold newline-joined text written by join.
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, script_key TEXT,"
                    + " name TEXT, namespace TEXT, version TEXT, description TEXT, source TEXT, code TEXT,"
                    + " update_url TEXT, homepage_url TEXT, run_at TEXT, matches TEXT, includes TEXT,"
                    + " excludes TEXT, requires TEXT, enabled INTEGER NOT NULL DEFAULT 1,"
                    + " update_available INTEGER NOT NULL DEFAULT 0, last_check INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ---- reads ----

    /** Every script, newest first; scripts due for an update check are checked first (HTTP). */
    public List<UserScript> getAll() {
        checkForUpdates();
        return query(null, null);
    }

    public UserScript getById(int id) {
        // AUTOINCREMENT ids start at 1, so zero or less is answered without a query.
        if (id <= 0) {
            return null;
        }
        List<UserScript> list = query("id = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Same as getById (the editor's name). */
    public ScriptInfo find(int id) {
        return getById(id);
    }

    public UserScript findByKey(String key) {
        if (key == null) {
            return null;
        }
        List<UserScript> list = query("script_key = ?", new String[]{key});
        // script_key has no unique constraint; with several matching rows the one with the highest
        // id wins, because query sorts by id DESC.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The scripts that run on the page at url; empty for null. */
    public List<ScriptInfo> findByUrl(String url) {
        List<ScriptInfo> result = new ArrayList<>();
        if (url == null) {
            return result;
        }
        // Loads every row and tests appliesTo in memory; the enabled flag is not consulted, and
        // unlike getAll no update check runs.
        for (UserScript script : query(null, null)) {
            if (script.appliesTo(url)) {
                result.add(script);
            }
        }
        return result;
    }

    /** The script's code, or null for an unknown id. */
    public String getCode(int id) {
        UserScript script = getById(id);
        return script == null ? null : script.getCode();
    }

    public String getKey(int id) {
        UserScript script = getById(id);
        return script == null ? null : script.getKey();
    }

    /** Whether a newer version was found for the script (ScriptInfo.setStatus). */
    public boolean loadStatus(int id) {
        UserScript script = getById(id);
        // An unknown id reports false.
        return script != null && script.isUpdateAvailable();
    }

    // ---- writes ----

    /** Stores a new script; returns its id (> 0), or -1 when it could not be stored. */
    public int insert(ScriptRequest request) {
        ContentValues values = toValues(request.getInfo());
        // toValues has no enabled column, so it is set here from the info.
        values.put("enabled", request.getInfo().isEnabled() ? 1 : 0);
        // last_check starts at now, so the first update check waits a full interval.
        values.put("last_check", System.currentTimeMillis());
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the check also maps 0 to -1.
        return id > 0 ? (int) id : -1;
    }

    /** Replaces the script's code and metadata; its enabled state becomes the request's. */
    public boolean update(int id, ScriptRequest request) {
        // Ids below 1 cannot exist, so no write is attempted.
        if (id <= 0) {
            return false;
        }
        ContentValues values = toValues(request.getInfo());
        values.put("enabled", request.getInfo().isEnabled() ? 1 : 0);
        // New code clears any pending update flag and restarts the check interval.
        values.put("update_available", 0);
        values.put("last_check", System.currentTimeMillis());
        // True only when a row with that id existed.
        return helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public void setEnabled(int id, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        // An unknown id changes nothing and is not reported.
        helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }

    public void delete(int id) {
        helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    /** The stored script to hand to apply() after a save. */
    public ScriptInfo prepare(int id) {
        return getById(id);
    }

    /** Marks a just-saved script as current: no pending update, checked now. */
    public void apply(ScriptInfo script) {
        if (script == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("update_available", 0);
        values.put("last_check", System.currentTimeMillis());
        // Only the two update columns change; code and enabled state stay as stored, and an info
        // whose id matches no row changes nothing.
        helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(script.getId())});
    }

    // ---- @require files ----

    /** Downloads every @require file not yet kept (HTTP); false when one fails. */
    public boolean downloadDependencies(List<String> requires) {
        if (requires == null) {
            // A null list means nothing to fetch and counts as success.
            return true;
        }
        for (String url : requires) {
            File file = getRequireFile(url);
            // A file already present is reused as is; only missing ones are fetched.
            if (file.isFile()) {
                continue;
            }
            try {
                byte[] body = UrlFetcher.fetchBytes(url);
                File parent = file.getParentFile();
                // The mkdirs result is not checked; a directory that still does not exist shows up
                // as the FileOutputStream's IOException.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(body);
                }
            } catch (IOException e) {
                Timber.w(e, "cannot download %s", url);
                // Removes any partly written file so the isFile check will not count it as kept
                // next time; files fetched earlier in the loop stay, and the remaining URLs are
                // not tried.
                file.delete();
                return false;
            }
        }
        return true;
    }

    /** Where the @require file of that URL is kept. */
    public File getRequireFile(String url) {
        // The name is the 40 hex digits of the URL's SHA-1 plus .js, so the same URL always maps
        // to the same file, whichever script requires it.
        return new File(new File(new File(context.getFilesDir(), "scripts"), "require"), sha1(url) + ".js");
    }

    // ---- update check ----

    /**
     * For every script with an update URL whose last check is older than the chosen interval
     * (settings "scripts"; 0 = never), fetches the URL and marks the script when the fetched
     * version is newer.
     */
    public void checkForUpdates() {
        // A null settings object or an interval of zero or less turns checks off; the interval is
        // compared with a difference of currentTimeMillis values, so it is in milliseconds.
        long interval = settings == null ? 0 : settings.getCheckInterval(CHECK_INTERVAL_KEY);
        if (interval <= 0) {
            return;
        }
        // One timestamp for the whole pass, so every checked row gets the same last_check.
        long now = System.currentTimeMillis();
        for (UserScript script : query(null, null)) {
            String url = script.getUpdateUrl();
            // Skipped: no update URL, a flag already set (not fetched again until update or apply
            // clears it), or a check younger than the interval. Example: interval 86400000 and a
            // check 3600000 ms ago give 3600000 < 86400000, so the script waits.
            if (url == null || url.isEmpty() || script.isUpdateAvailable() || now - script.getLastCheck() < interval) {
                continue;
            }
            boolean newer = false;
            try {
                ScriptRequest fetched = ScriptRequest.create(UrlFetcher.fetch(url), url);
                // A null from ScriptRequest.create counts as not newer; a compareVersions result
                // above zero means the fetched version is higher.
                newer = fetched != null
                        && ScriptRequest.compareVersions(fetched.getInfo().getVersion(), script.getVersion()) > 0;
            } catch (IOException e) {
                // A failed fetch still reaches the write below, so the script waits a full
                // interval before it is tried again.
                Timber.w(e, "update check failed: %s", url);
            }
            ContentValues values = new ContentValues();
            values.put("last_check", now);
            // The flag is only ever set here, never cleared; update and apply clear it.
            if (newer) {
                values.put("update_available", 1);
            }
            helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(script.getId())});
        }
    }

    // ---- helpers ----

    private List<UserScript> query(String selection, String[] args) {
        List<UserScript> result = new ArrayList<>();
        // id DESC puts higher AUTOINCREMENT ids, the newer rows, first; try-with-resources closes
        // the cursor even if fromCursor throws.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, null, selection, args, null, null, "id DESC")) {
            while (c.moveToNext()) {
                result.add(fromCursor(c));
            }
        }
        return result;
    }

    /**
     * Columns are read by name, so their order in the table does not matter; script_key is not
     * read back because getKey derives it from namespace and name.
     */
    private static UserScript fromCursor(Cursor c) {
        UserScript s = new UserScript();
        s.setId(c.getInt(c.getColumnIndexOrThrow("id")));
        s.setName(c.getString(c.getColumnIndexOrThrow("name")));
        s.setNamespace(c.getString(c.getColumnIndexOrThrow("namespace")));
        s.setVersion(c.getString(c.getColumnIndexOrThrow("version")));
        s.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
        s.setSource(c.getString(c.getColumnIndexOrThrow("source")));
        s.setCode(c.getString(c.getColumnIndexOrThrow("code")));
        s.setUpdateUrl(c.getString(c.getColumnIndexOrThrow("update_url")));
        s.setHomepageUrl(c.getString(c.getColumnIndexOrThrow("homepage_url")));
        s.setRunAt(c.getString(c.getColumnIndexOrThrow("run_at")));
        // split appends to the lists the new UserScript already holds, which start empty.
        split(c.getString(c.getColumnIndexOrThrow("matches")), s.getMatches());
        split(c.getString(c.getColumnIndexOrThrow("includes")), s.getIncludes());
        split(c.getString(c.getColumnIndexOrThrow("excludes")), s.getExcludes());
        split(c.getString(c.getColumnIndexOrThrow("requires")), s.getRequires());
        s.setEnabled(c.getInt(c.getColumnIndexOrThrow("enabled")) != 0);
        // update_available feeds setStatus and is read back through isUpdateAvailable.
        s.setStatus(c.getInt(c.getColumnIndexOrThrow("update_available")) != 0);
        s.setLastCheck(c.getLong(c.getColumnIndexOrThrow("last_check")));
        return s;
    }

    /**
     * enabled, update_available and last_check are left out, so each caller sets those itself.
     */
    private static ContentValues toValues(ScriptInfo info) {
        ContentValues v = new ContentValues();
        v.put("script_key", info.getKey());
        v.put("name", info.getName());
        v.put("namespace", info.getNamespace());
        v.put("version", info.getVersion());
        v.put("description", info.getDescription());
        v.put("source", info.getSource());
        v.put("code", info.getCode());
        v.put("update_url", info.getUpdateUrl());
        v.put("homepage_url", info.getHomepageUrl());
        v.put("run_at", info.getRunAt());
        v.put("matches", join(info.getMatches()));
        v.put("includes", join(info.getIncludes()));
        v.put("excludes", join(info.getExcludes()));
        v.put("requires", join(info.getRequires()));
        return v;
    }

    private static String join(List<String> list) {
        // Example: the list a, b becomes a, a newline, then b; an empty list becomes an empty
        // string.
        return String.join("\n", list);
    }

    private static void split(String text, List<String> into) {
        // Null or empty text leaves the list empty, matching what join writes for an empty list.
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String part : text.split("\n")) {
            // Empty pieces from doubled newlines are dropped.
            if (!part.isEmpty()) {
                into.add(part);
            }
        }
    }

    private static String sha1(String text) {
        try {
            // Hashed as UTF-8 so the name does not depend on the platform charset; %02x gives two
            // lowercase hex digits per byte, 40 in all.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used only if SHA-1 is unavailable; this name is the hex of String.hashCode, at most
            // 8 digits.
            return Integer.toHexString(text.hashCode());
        }
    }
}
