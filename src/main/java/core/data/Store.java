/*
 * Keeps the custom rules as a plain text file that is read and rewritten whole on each change, and
 * keeps the subscriptions as a JSON array in a file beside it. Every method that changes data
 * writes its file and then calls updateCounts, which drops the cached parsed rules and recomputes
 * the totals handed to BrowserSettings; getActiveRules rebuilds that cache on its next call. The
 * private-mode flag is stored apart, in the adblock_store preferences.
 */
package core.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.script.rules.PathUtils;
import app.settings2.BrowserSettings;
import core.data.filter.FilterParser;
import core.data.model.Subscription;
import timber.log.Timber;

/**
 * The ad-block filter store: the user's own rules (one per line in PathUtils.getFilePath(ctx)) and
 * the saved subscription list (JSON next to it). Methods are blocking and synchronized, called off
 * the main thread. After each change the rule count and update time shown on the ad-block screen
 * are written to the settings.
 */
public class Store {
    private static final String SUBSCRIPTIONS_FILE = "subscriptions.json";

    private final Context context;
    private final BrowserSettings settings;
    private final SharedPreferences prefs;
    /**
     * Parsed request rules of all active files; null means stale, and getActiveRules rebuilds it
     * on demand.
     */
    private List<FilterParser.Filter> activeRules;

    public Store(Context context, BrowserSettings settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
        this.prefs = this.context.getSharedPreferences("adblock_store", Context.MODE_PRIVATE);
    }

    // ---- custom filters ----

    /** Appends one rule to the custom filters file. */
    public synchronized void addFilter(String filter) {
        // Null or blank input changes nothing; the rule is stored trimmed and is appended even if
        // it is already present.
        if (filter == null || filter.trim().isEmpty()) {
            return;
        }
        List<String> lines = readCustomFilters();
        lines.add(filter.trim());
        writeCustomFilters(lines);
        updateCounts();
    }

    /** Removes the rule (its last occurrence) from the custom filters file. */
    public synchronized void removeFilter(String filter) {
        if (filter == null) {
            return;
        }
        List<String> lines = readCustomFilters();
        // Trimmed to match how addFilter stored it; when the rule is absent, the file is not
        // rewritten and the counts are not redone.
        int index = lines.lastIndexOf(filter.trim());
        if (index >= 0) {
            lines.remove(index);
            writeCustomFilters(lines);
            updateCounts();
        }
    }

    public synchronized List<String> getFilters() {
        return readCustomFilters();
    }

    private List<String> readCustomFilters() {
        // Copied into an ArrayList so that the add and remove calls above work on it.
        return new ArrayList<>(PathUtils.readFilters(PathUtils.getFilePath(context)));
    }

    private void writeCustomFilters(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // Every rule ends with a newline, the last one included; an empty list writes an empty
            // file.
            sb.append(line).append('\n');
        }
        writeFile(new File(PathUtils.getFilePath(context)), sb.toString());
    }

    // ---- private-mode switch ----

    /** Whether blocking also applies in private tabs (ad-block row 2). */
    public synchronized void setPrivateMode(boolean enabled) {
        // apply() saves in the background; isPrivateMode reads the same key and gives false until
        // it is set.
        prefs.edit().putBoolean("private_mode", enabled).apply();
    }

    public boolean isPrivateMode() {
        return prefs.getBoolean("private_mode", false);
    }

    // ---- subscriptions ----

    public synchronized boolean hasSavedSubscriptions() {
        return subscriptionsFile().exists();
    }

    public synchronized List<Subscription> getSavedSubscriptions() {
        List<Subscription> result = new ArrayList<>();
        File file = subscriptionsFile();
        if (!file.exists()) {
            return result;
        }
        try {
            // Entries that are not objects or that have an empty url are skipped; if reading or
            // parsing fails, the error is logged and the list gathered so far is returned, which
            // is empty when the file itself cannot be parsed.
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null && o.optString("url", "").length() > 0) {
                    result.add(Subscription.fromJson(o));
                }
            }
        } catch (IOException | JSONException e) {
            Timber.w(e, "cannot read %s", file);
        }
        return result;
    }

    /**
     * Replaces the whole subscriptions file; the in-memory changes FilterParser.loadSubscription
     * makes to a subscription persist only once it is saved here.
     */
    public synchronized void save(List<Subscription> subscriptions) {
        JSONArray array = new JSONArray();
        try {
            for (Subscription s : new ArrayList<>(subscriptions)) {
                array.put(s.toJson());
            }
        } catch (JSONException e) {
            Timber.w(e);
            // If any subscription fails to serialize, nothing is written and the counts stay as
            // they were.
            return;
        }
        writeFile(subscriptionsFile(), array.toString());
        updateCounts();
    }

    /** The rule files in use: the custom filters and every enabled subscription's download. */
    public synchronized List<String> getActiveFilterFiles() {
        List<String> files = new ArrayList<>();
        // The custom file always comes first, even if it does not exist yet; a subscription is
        // included only if it is enabled and its downloaded file exists.
        files.add(PathUtils.getFilePath(context));
        for (Subscription s : getSavedSubscriptions()) {
            if (s.isEnabled() && s.getPath() != null && new File(s.getPath()).exists()) {
                files.add(s.getPath());
            }
        }
        return files;
    }

    /**
     * The request rules (blocking and "@@" exception rules) of the active filter files, as FilterParser reads
     * them. They are read once and again only after a change to the filters or subscriptions.
     */
    public synchronized List<FilterParser.Filter> getActiveRules() {
        if (activeRules == null) {
            List<FilterParser.Filter> rules = new ArrayList<>();
            for (String path : getActiveFilterFiles()) {
                for (String line : PathUtils.readFilters(path)) {
                    FilterParser.Filter rule = FilterParser.parse(line);
                    // Element-hiding rules are dropped here; only request rules can be matched
                    // against a URL.
                    if (rule != null && (rule.type == FilterParser.Filter.BLOCK || rule.type == FilterParser.Filter.ALLOW)) {
                        rules.add(rule);
                    }
                }
            }
            // Unmodifiable because the same cached list goes to every caller until the next
            // change.
            activeRules = Collections.unmodifiableList(rules);
        }
        return activeRules;
    }

    private void updateCounts() {
        // Cleared first so the cache is dropped even when there are no settings to update.
        activeRules = null;
        if (settings == null) {
            return;
        }
        int count = 0;
        // The total is the custom lines that parse as any rule plus the stored counts of enabled
        // subscriptions: 3 valid custom rules with enabled lists of 1000 and 500 give 1503, and a
        // disabled list adds nothing.
        for (String line : readCustomFilters()) {
            if (FilterParser.parse(line) != null) {
                count++;
            }
        }
        long updatedAt = 0;
        for (Subscription s : getSavedSubscriptions()) {
            if (s.isEnabled()) {
                count += s.getCount();
                updatedAt = Math.max(updatedAt, s.getUpdatedAt());
            }
        }
        settings.setBrightness(count);
        // The update time changes only when some enabled subscription has one; otherwise the
        // stored value stays.
        if (updatedAt > 0) {
            settings.setUpdatedAt(updatedAt);
        }
    }

    private File subscriptionsFile() {
        // Kept in the same directory as the custom filters file.
        return new File(new File(PathUtils.getFilePath(context)).getParentFile(), SUBSCRIPTIONS_FILE);
    }

    private static void writeFile(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream empties the file first, and failures are only logged, so callers go on
        // to updateCounts either way.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Timber.w(e, "cannot write %s", file);
        }
    }
}
