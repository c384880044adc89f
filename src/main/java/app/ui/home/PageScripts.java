/*
 * Keeps one PageScripts per WebView, runs the user scripts that match each finished load and
 * collects the menu commands they register. onPageStarted clears the commands and arms the loading
 * flag, and onPageFinished disarms it and injects each enabled script through wrap. The injected
 * code calls registerCommand from the page through the bridge. bindCommands later hands the names
 * to a records sheet and sends a pick back to the page through runCommand, which looks the
 * function up in the page's window.
 */
package app.ui.home;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import app.browser.env.AppEnvironment;
import app.player.AppServices;
import app.records.ui.RecordsPagerFragment;
import kit.data.script.ScriptRepository;
import kit.data.script.model.ScriptInfo;
import timber.log.Timber;

/**
 * The user scripts of one page. While "Enable user scripts" is on, every enabled script that the script store finds
 * for the page's address runs in it when the page finishes loading, once per load, its @require files first. A
 * script registers menu commands with {@code GM_registerMenuCommand(name, fn)}, which reaches this object through the
 * page's JavaScript interface {@link #BRIDGE}; the page's records sheet (menu item 27) lists them under their script
 * and runs the one the user picks.
 */
public class PageScripts {
    /** The name of the JavaScript interface the scripts register their commands through. */
    public static final String BRIDGE = "userScripts";

    /**
     * Weak keys let a destroyed WebView be collected with its entry; every access locks the map.
     */
    private static final Map<WebView, PageScripts> PAGES = new WeakHashMap<>();

    /**
     * Script key to its command names, in order of first registration; locked because
     * registerCommand is called on the WebView's JavaScript bridge thread, not the main thread.
     */
    private final Map<String, List<String>> commands = new LinkedHashMap<>();
    /**
     * Armed by onPageStarted and used up by the first onPageFinished, so repeated finish events of
     * one load inject nothing twice.
     */
    private boolean loading;

    public PageScripts(WebView page) {
        synchronized (PAGES) {
            PAGES.put(page, this);
        }
    }

    /** The page's scripts, made on its first use. */
    static PageScripts of(WebView page) {
        synchronized (PAGES) {
            PageScripts scripts = PAGES.get(page);
            // The constructor registers the new object in PAGES, so the next call returns the same
            // one.
            return scripts != null ? scripts : new PageScripts(page);
        }
    }

    /** A new load began: the commands of the previous one are gone. */
    public void onPageStarted() {
        loading = true;
        synchronized (commands) {
            commands.clear();
        }
    }

    /** The page at url finished loading: its scripts run, once for this load. */
    public void onPageFinished(WebView page, String url) {
        if (!loading) {
            return;
        }
        loading = false;
        // With no environment or with user scripts switched off, the load is used up without
        // running anything.
        if (AppEnvironment.getInstance() == null || !AppEnvironment.getSettings().getExtendedFlags().isScriptsEnabled()) {
            return;
        }
        ScriptRepository repository = AppServices.getInstance().getScriptRepository();
        for (ScriptInfo script : repository.findByUrl(url)) {
            if (script.isEnabled()) {
                page.evaluateJavascript(wrap(repository, script), null);
            }
        }
    }

    /** The script in a scope of its own, with its command function and its @require files before its code. */
    private static String wrap(ScriptRepository repository, ScriptInfo script) {
        // Each script gets its own GM_registerMenuCommand, which stores the function in
        // window.__userScriptCommands under its key and name and then reports the name through the
        // bridge; JSONObject.quote makes the key a valid JavaScript string literal.
        StringBuilder js = new StringBuilder("(function() {\n")
                .append("var GM_registerMenuCommand = function(name, fn) {\n")
                .append("  var key = ").append(JSONObject.quote(script.getKey())).append(";\n")
                .append("  var all = window.__userScriptCommands = window.__userScriptCommands || {};\n")
                .append("  (all[key] = all[key] || {})[name] = fn;\n")
                .append("  ").append(BRIDGE).append(".registerCommand(key, String(name));\n")
                .append("  return name;\n};\n");
        // Required files go in list order into the same function scope ahead of the script, so
        // their declarations are visible to it.
        for (String url : script.getRequires()) {
            File file = repository.getRequireFile(url);
            try {
                js.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).append('\n');
            } catch (IOException e) {
                // A required file that cannot be read is logged and left out; the script itself
                // still runs.
                Timber.w(e, "@require not kept: %s", url);
            }
        }
        return js.append(script.getCode()).append("\n})();").toString();
    }

    /** Called by a script of the page (GM_registerMenuCommand): a command under the script's key. */
    @JavascriptInterface
    public void registerCommand(String key, String name) {
        synchronized (commands) {
            List<String> names = commands.get(key);
            if (names == null) {
                commands.put(key, names = new ArrayList<>());
            }
            // A name registered again stays one entry, but in the page the later function replaces
            // the earlier one, so a pick runs the last one.
            if (!names.contains(name)) {
                names.add(name);
            }
        }
    }

    /** The registered commands as RecordsPagerFragment.loadJson reads them: script key to command names. */
    private String commandsJson() {
        JSONObject json = new JSONObject();
        synchronized (commands) {
            for (Map.Entry<String, List<String>> entry : commands.entrySet()) {
                try {
                    // Example result: {"key1":["Run","Reset"]}.
                    json.put(entry.getKey(), new JSONArray(entry.getValue()));
                } catch (org.json.JSONException e) {
                    Timber.w(e);
                }
            }
        }
        return json.toString();
    }

    /** Runs in the page the command the script registered under this name. */
    private static void runCommand(WebView page, String key, String name) {
        // The function is looked up when the command runs, so after a reload, or for a name the
        // page no longer has, nothing runs and no error is raised.
        page.evaluateJavascript("(function() {\n  var all = window.__userScriptCommands;\n  var command = all && all["
                + JSONObject.quote(key) + "] && all[" + JSONObject.quote(key) + "][" + JSONObject.quote(name)
                + "];\n  if (command) command();\n})();", null);
    }

    /** Gives the records sheet of a page its scripts' commands, and runs in the page the one the user picks. */
    public static void bindCommands(RecordsPagerFragment records, WebView page) {
        PageScripts scripts;
        synchronized (PAGES) {
            // PAGES.get rather than of, so a page that never had scripts gets no listener and no
            // list.
            scripts = page == null ? null : PAGES.get(page);
        }
        if (scripts == null) {
            return;
        }
        records.setListener((key, name) -> runCommand(page, key, name));
        // Adding the observer replays events up to the sheet's current state, so ON_CREATE still
        // arrives for an already created sheet; the JSON is a snapshot taken at that moment.
        records.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_CREATE) {
                records.loadJson(scripts.commandsJson());
            }
        });
    }
}
