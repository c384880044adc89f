/*
 * Turns a settings text into a JSON object and hands it to BrowserSettings.fromJson, whose result
 * it returns.
 */
package app.core.model.importer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import app.settings2.BrowserSettings;
import app.settings2.TextFileStore;
import lib.toolkit.data.DataSource;

/**
 * Restores the browser settings from a settings text file: the JSON object a backup zip keeps as
 * settings.json (key -> value), optionally wrapped as {"settings": {...}}.
 */
public final class SettingsImporter {
    private SettingsImporter() {
    }

    /**
     * @return false when the text is empty or not a JSON object of settings; nothing is changed then
     */
    public static boolean importSettings(BrowserSettings settings, File dataDir, File cacheDir, DataSource dataSource,
                                         TextFileStore store, File logDir, String content) {
        if (settings == null || content == null) {
            return false;
        }
        String text = content.trim();
        // A quick reject before parsing: a JSON array or plain text gives false.
        if (!text.startsWith("{")) {
            return false;
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            return false;
        }
        // optJSONObject gives null when settings is missing or is not an object, and the outer
        // object is then used as it is.
        JSONObject wrapped = json.optJSONObject("settings");
        if (wrapped != null) {
            json = wrapped;
        }
        // An empty object counts as nothing to import; a wrapper holding an empty settings object
        // unwraps to {} and gives false.
        if (json.length() == 0) {
            return false;
        }
        return settings.fromJson(json);
    }
}
