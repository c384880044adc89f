/*
 * Packs chosen parts of the app's data into one zip, and unpacks such a zip over the live data.
 * writeBackupTo tests each bit of the level and adds its entries under a fixed prefix. restoreFrom
 * reads entries in zip order and routes each by its prefix to the settings, a preferences file, a
 * database, or a file below the data or log folder. Preferences go through a typed JSON form
 * (prefsToJson and jsonToPrefs) so each value comes back with its original type. Databases are
 * closed before they are copied or overwritten.
 */
package app.core.model.backup;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.settings2.BrowserSettings;
import app.settings2.TextFileStore;
import lib.toolkit.data.DataSource;
import timber.log.Timber;

/**
 * Writes the app's data to a zip and reads it back.
 * <p>
 * The level passed to createZip / writeBackupTo says what goes in, as bits: 1 the settings
 * (settings.json, the same text a settings file restore reads, plus every other preferences file
 * under prefs/), 2 the databases (databases/), 4 the files under the data folder (files/),
 * 8 the logs (logs/). 15 is everything.
 */
public class BackupManager {
    /**
     * Bits for the level, combined with |; for example 5 is CONTENT_SETTINGS | CONTENT_FILES, for
     * settings and files only.
     */
    public static final int CONTENT_SETTINGS = 1;
    public static final int CONTENT_DATABASES = 2;
    public static final int CONTENT_FILES = 4;
    public static final int CONTENT_LOGS = 8;

    /**
     * Zip entry names; the folder prefixes end in a slash so the startsWith checks and substring
     * offsets in restoreFrom line up.
     */
    static final String SETTINGS_ENTRY = "settings.json";
    private static final String PREFS_DIR = "prefs/";
    private static final String DB_DIR = "databases/";
    private static final String FILES_DIR = "files/";
    private static final String LOGS_DIR = "logs/";
    /** The browser settings' own preferences file: carried by settings.json. */
    private static final String SETTINGS_PREFS = "browser_settings";

    private final Context context;
    private final BrowserSettings settings;
    private final File dataDir;
    private final DataSource dataSource;
    private final TextFileStore store;
    private final File cacheDir;
    private final File logDir;

    public BackupManager(Context context, BrowserSettings settings, File dataDir, DataSource dataSource,
                         TextFileStore store, File cacheDir, File logDir) {
        // The application context is kept, so holding this object does not hold an activity.
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.dataDir = dataDir;
        this.dataSource = dataSource;
        this.store = store;
        this.cacheDir = cacheDir;
        this.logDir = logDir;
    }

    public boolean createZip(File target, int level) {
        // The stream is closed here after writeBackupTo returns; a failure midway leaves whatever
        // was written in target and gives false.
        try (OutputStream out = new FileOutputStream(target)) {
            return writeBackupTo(out, level);
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
    }

    public boolean writeBackupTo(OutputStream out, int level) {
        if (out == null) {
            return false;
        }
        // Closing the zip also closes out, so the caller's stream is closed on return.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            if ((level & CONTENT_SETTINGS) != 0) {
                putText(zip, SETTINGS_ENTRY, settings.toJson(false).toString());
                for (String name : prefsNames()) {
                    if (!SETTINGS_PREFS.equals(name)) {
                        // Each other preferences file becomes prefs/name.json, in the typed form
                        // prefsToJson writes.
                        putText(zip, PREFS_DIR + name + ".json", prefsToJson(context.getSharedPreferences(name, Context.MODE_PRIVATE)).toString());
                    }
                }
            }
            if ((level & CONTENT_DATABASES) != 0 && dataSource != null) {
                // closing writes each database's pending log into its file, so the file alone is complete
                dataSource.closeAll();
                for (String name : dataSource.getDatabaseNames()) {
                    putFile(zip, DB_DIR + name, dataSource.getDatabaseFile(name));
                }
            }
            if ((level & CONTENT_FILES) != 0 && dataDir != null) {
                // root and dir start out equal; putTree recurses with dir and keeps root to build
                // relative entry names.
                putTree(zip, FILES_DIR, dataDir, dataDir);
            }
            if ((level & CONTENT_LOGS) != 0 && logDir != null) {
                putTree(zip, LOGS_DIR, logDir, logDir);
            }
            // finish writes the zip's central directory before the stream is closed.
            zip.finish();
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Restores what the zip holds. A zip with none of the backup's entries restores nothing and
     * gives false.
     */
    public boolean restoreFrom(InputStream in) {
        if (in == null) {
            return false;
        }
        boolean restored = false;
        // closed makes closeAll run once, just before the first database entry is written, and not
        // at all for a zip without databases.
        boolean closed = false;
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (SETTINGS_ENTRY.equals(name)) {
                    // fromJson's result decides whether this entry counts as restored.
                    restored |= settings.fromJson(new JSONObject(readText(zip)));
                } else if (name.startsWith(PREFS_DIR) && name.endsWith(".json")) {
                    // Strips the prefix and the 5-character .json suffix: prefs/abc.json gives
                    // abc.
                    String prefsName = name.substring(PREFS_DIR.length(), name.length() - 5);
                    // Only a single plain file name is accepted; prefs/a/b.json yields a/b and is
                    // skipped.
                    if (isPlainName(prefsName)) {
                        // jsonToPrefs clears the file first, so keys missing from the backup are
                        // removed.
                        jsonToPrefs(new JSONObject(readText(zip)), context.getSharedPreferences(prefsName, Context.MODE_PRIVATE));
                        restored = true;
                    }
                } else if (name.startsWith(DB_DIR) && dataSource != null) {
                    String dbName = name.substring(DB_DIR.length());
                    if (isPlainName(dbName)) {
                        if (!closed) {
                            dataSource.closeAll();
                            closed = true;
                        }
                        File db = dataSource.getDatabaseFile(dbName);
                        // The old file's -wal, -shm and -journal companions are removed so the
                        // restored file is not opened together with logs left from the previous
                        // one.
                        for (String side : new String[]{"-wal", "-shm", "-journal"}) {
                            new File(db.getPath() + side).delete();
                        }
                        // Written into the folder where getDatabaseFile places it, under the
                        // checked plain name.
                        restored |= writeInside(db.getParentFile(), dbName, zip);
                    }
                } else if (name.startsWith(FILES_DIR) && dataDir != null) {
                    // The rest of the entry name may hold subfolders; writeInside rejects paths
                    // that resolve outside dataDir.
                    restored |= writeInside(dataDir, name.substring(FILES_DIR.length()), zip);
                } else if (name.startsWith(LOGS_DIR) && logDir != null) {
                    restored |= writeInside(logDir, name.substring(LOGS_DIR.length()), zip);
                }
            }
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
        return restored;
    }

    private Set<String> prefsNames() {
        Set<String> names = new HashSet<>();
        // Lists the .xml files in shared_prefs under the app's data folder and drops the
        // extension, so browser_settings.xml gives browser_settings; a missing or unreadable
        // folder gives an empty set.
        File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.endsWith(".xml")) {
                    names.add(n.substring(0, n.length() - 4));
                }
            }
        }
        return names;
    }

    static JSONObject prefsToJson(SharedPreferences prefs) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Object v = e.getValue();
            // Each value is wrapped as an object with a type tag t and the value v, because JSON
            // alone cannot tell int from long or float; an Integer 3 becomes t i, v 3.
            JSONObject typed = new JSONObject();
            if (v instanceof Boolean) {
                typed.put("t", "b");
            } else if (v instanceof Integer) {
                typed.put("t", "i");
            } else if (v instanceof Long) {
                typed.put("t", "l");
            } else if (v instanceof Float) {
                typed.put("t", "f");
            } else if (v instanceof Set) {
                typed.put("t", "set");
                v = new JSONArray((Set<?>) v);
            } else {
                typed.put("t", "s");
            }
            typed.put("v", v);
            json.put(e.getKey(), typed);
        }
        return json;
    }

    static void jsonToPrefs(JSONObject json, SharedPreferences prefs) throws Exception {
        // clear() in the same edit drops every existing key, so the file ends up holding exactly
        // the keys in json.
        SharedPreferences.Editor editor = prefs.edit().clear();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject typed = json.getJSONObject(key);
            String t = typed.getString("t");
            switch (t) {
                case "b":
                    editor.putBoolean(key, typed.getBoolean("v"));
                    break;
                case "i":
                    editor.putInt(key, typed.getInt("v"));
                    break;
                case "l":
                    editor.putLong(key, typed.getLong("v"));
                    break;
                case "f":
                    // JSON keeps floats as doubles; the cast narrows them back.
                    editor.putFloat(key, (float) typed.getDouble("v"));
                    break;
                case "set": {
                    JSONArray arr = typed.getJSONArray("v");
                    Set<String> set = new HashSet<>();
                    for (int i = 0; i < arr.length(); i++) {
                        set.add(arr.getString(i));
                    }
                    editor.putStringSet(key, set);
                    break;
                }
                // The s tag and any unknown tag are restored as strings.
                default:
                    editor.putString(key, typed.getString("v"));
            }
        }
        // commit writes synchronously, so the file is updated before restoreFrom goes on.
        editor.commit();
    }

    private static boolean isPlainName(String name) {
        // Used for preference and database names, which must name a file directly inside their
        // folder.
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..") && !name.equals(".");
    }

    /** Writes the entry below dir; a path that leads outside dir is skipped. */
    private static boolean writeInside(File dir, String relative, InputStream in) throws IOException {
        if (dir == null || relative.isEmpty()) {
            return false;
        }
        File target = new File(dir, relative);
        // The separator is appended so a sibling such as /x/data2 does not pass the prefix test
        // for root /x/data; canonical paths resolve .. and links first.
        String root = dir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(root)) {
            return false;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // Data goes to a .restore file next to the target first, so the target is replaced only
        // once the entry has been read in full.
        File temp = new File(parent, target.getName() + ".restore");
        try (OutputStream out = new FileOutputStream(temp)) {
            copy(in, out);
        }
        // If the old file cannot be removed, the temporary copy is discarded and the entry counts
        // as not restored.
        if (target.exists() && !target.delete()) {
            temp.delete();
            return false;
        }
        return temp.renameTo(target);
    }

    private void putTree(ZipOutputStream zip, String prefix, File root, File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // The cache folder is never backed up, even when it lies below the folder being
            // walked.
            if (cacheDir != null && f.equals(cacheDir)) {
                continue;
            }
            // The log folder is skipped in every walk except the one writing logs/, so logs are
            // stored only under their own bit.
            if (logDir != null && f.equals(logDir) && !LOGS_DIR.equals(prefix)) {
                continue;
            }
            if (f.isDirectory()) {
                putTree(zip, prefix, root, f);
            } else {
                // Entry name relative to root: with root /a and file /a/b/c.txt this gives
                // b/c.txt, stored as prefix plus b/c.txt.
                String rel = root.toURI().relativize(f.toURI()).getPath();
                putFile(zip, prefix + rel, f);
            }
        }
    }

    private static void putText(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void putFile(ZipOutputStream zip, String name, File file) throws IOException {
        // A missing file or a folder is skipped without adding an entry.
        if (file == null || !file.isFile()) {
            return;
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, zip);
        }
        zip.closeEntry();
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // On a ZipInputStream this reads only to the end of the current entry.
        copy(in, buf);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // Stops when read reports the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
