/*
 * Tests the user-scripts manager reached from the settings hub, with RxJava's IO scheduler and
 * RxAndroid's main-thread scheduler both replaced by trampolines. Saves, imports and update checks
 * therefore finish before the next assertion. setUp opens ScriptListFragment from its settings
 * row. The tests drive the UI through the UiSupport helpers and check the outcome through
 * ScriptRepository and BrowserSettings. The import test serves scripts and a required library from
 * a local TextServer. It forces an update check by zeroing last_check in the repository's SQLite
 * table through its private helper. scriptRules exercises parsing, URL matching and version
 * comparison without the UI.
 */
package app.script;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.browser.env.AppEnvironment;
import app.player.AppServices;
import app.settings2.BrowserSettings;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kit.data.script.ScriptRepository;
import kit.data.script.model.ScriptInfo;
import kit.data.script.model.ScriptRequest;
import kit.data.script.model.UserScript;

import static app.filters.UiSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * User scripts from Shell's settings hub (row "User scripts").
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UserScriptsTest {
    private Shell shell;
    private BrowserSettings settings;
    private ScriptRepository repository;

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Results delivered on the main thread also arrive inline, so no looper idle is needed
        // after each save. Both handlers are reset in tearDown.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        shell = startShell();
        settings = AppEnvironment.getSettings();
        repository = AppServices.getInstance().getScriptRepository();
        // Every test starts on the script list; the assert fails setUp if the row opens something
        // else.
        assertTrue(tapRow(shell, shell.getString(R.string.og)) instanceof ScriptListFragment);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    private String s(int id) {
        return shell.getString(id);
    }

    /**
     * extra is inserted verbatim before the closing marker, so each extra line must end with a
     * newline. The body logs the name.
     */
    private static String script(String name, String version, String extra) {
        return "// ==UserScript==\n// @name " + name + "\n// @namespace test\n// @version " + version + "\n"
                + extra + "// ==/UserScript==\nconsole.log('" + name + "');\n";
    }

    /**
     * The first EditText in the top fragment's view, fetched again each time because the top
     * fragment changes.
     */
    private EditText editor() {
        return find(top(shell).requireView(), EditText.class);
    }

    @Test
    public void newScriptIsSavedToggledAndDeleted() {
        tapText(shell, s(R.string.b1));
        // Entry 0 of the popup opened by the R.string.b1 control opens a new-script editor filled
        // with a template.
        pickPopup(0);
        assertTrue(top(shell) instanceof ScriptEditFragment);
        // an empty script is refused: nothing saved, the editor stays
        String template = editor().getText().toString();
        editor().setText("");
        // The R.string.ai control saves. An empty text is refused, so the editor stays on top.
        tapText(shell, s(R.string.ai));
        assertTrue(top(shell) instanceof ScriptEditFragment);
        // no metadata: the dialog offers the template
        editor().setText("alert(1);");
        tapText(shell, s(R.string.ai));
        // Accepting the offer replaces the text with one that starts with the metadata header.
        ok();
        assertTrue(editor().getText().toString().startsWith("// ==UserScript=="));
        editor().setText(template);
        tapText(shell, s(R.string.ai));
        // The unchanged template saves and returns to the list. The stored script is named "New
        // Userscript" and applies to an https example.com page.
        assertTrue(top(shell) instanceof ScriptListFragment);
        List<UserScript> all = repository.getAll();
        assertEquals(1, all.size());
        UserScript saved = all.get(0);
        assertEquals("New Userscript", saved.getName());
        assertTrue(saved.appliesTo("https://example.com/page"));
        assertNotNull(row(shell, "New Userscript"));

        // edit: the name changes, the row follows
        tapRow(shell, "New Userscript");
        // Only the @name line changes. getById on the same id returns the new name, so editing
        // updates the script rather than adding one.
        editor().setText(template.replace("@name New Userscript", "@name Renamed"));
        tapText(shell, s(R.string.ai));
        assertEquals("Renamed", repository.getById(saved.getId()).getName());
        assertNotNull(row(shell, "Renamed"));

        // The row's checkbox disables the script in the repository without opening it.
        find(row(shell, "Renamed"), CheckBox.class).performClick();
        assertFalse(repository.getById(saved.getId()).isEnabled());

        // The current value is read first, so the check that the global switch flips it does not
        // depend on its default.
        boolean all0 = settings.getExtendedFlags().isScriptsEnabled();
        tapRow(shell, s(R.string.gb));
        assertEquals(!all0, settings.getExtendedFlags().isScriptsEnabled());

        longPressRow(shell, "Renamed");
        // edit, copy URL, delete (no update or homepage entry)
        pickPopup(2);
        ok();
        assertNull(repository.getById(saved.getId()));
        assertNull(row(shell, "Renamed"));
    }

    @Test
    public void importFromUrlAndFileWithRequiresThenUpdateAtInterval() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (TextServer server = new TextServer()) {
            // The library URL is built first because the script's @require line names it.
            String lib = server.url("/lib.js");
            server.files.put("/lib.js", "var lib = 1;");
            server.files.put("/a.user.js", script("Imported", "1.0",
                    "// @match https://example.com/*\n// @require " + lib + "\n"));
            tapText(shell, s(R.string.b1));
            pickPopup(1);
            // Entry 1 imports from a URL. The first ok starts the download, the R.string.sp dialog
            // follows, and the second ok installs.
            type(server.url("/a.user.js"));
            ok();
            assertEquals(s(R.string.sp), String.valueOf(shadowOf(dialog()).getTitle()));
            ok();
            // The key joins namespace and name from the header: namespace "test" and name
            // "Imported" give "test/Imported".
            UserScript imported = repository.findByKey("test/Imported");
            assertNotNull(imported);
            // The @require file was downloaded and is stored locally under its URL.
            assertTrue(repository.getRequireFile(lib).isFile());
            assertEquals(1, repository.findByUrl("https://example.com/x").size());
            assertNotNull(row(shell, "Imported"));

            // from a file, picked in the system picker
            File file = new File(shell.getCacheDir(), "b.user.js");
            Files.write(file.toPath(), script("FromFile", "0.1", "").getBytes(StandardCharsets.UTF_8));
            tapText(shell, s(R.string.b1));
            // Entry 2 starts the system picker, which is answered with the file Uri, and ok
            // confirms the install.
            pickPopup(2);
            ShadowLooper.idleMainLooper();
            Intent request = shadowOf(shell).getNextStartedActivityForResult().intent;
            shadowOf(shell).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            ShadowLooper.idleMainLooper();
            ok();
            assertNotNull(repository.findByKey("test/FromFile"));

            // daily checks; a day later the server has version 2.0
            tapRow(shell, s(R.string.tw));
            pick(1);
            // Entry 1 stores one day in milliseconds under "scripts": 24 × 60 × 60 × 1000 =
            // 86,400,000.
            assertEquals(24L * 60 * 60 * 1000, settings.getCheckInterval("scripts"));
            // The server now serves version 2.0 under the same key and URL.
            server.files.put("/a.user.js", script("Imported", "2.0", "// @match https://example.com/*\n"));
            ContentValues old = new ContentValues();
            // last_check 0 with a null where clause marks every script as checked long ago, so all
            // are due for a check.
            old.put("last_check", 0L);
            java.lang.reflect.Field helper = ScriptRepository.class.getDeclaredField("helper");
            helper.setAccessible(true);
            ((android.database.sqlite.SQLiteOpenHelper) helper.get(repository)).getWritableDatabase()
                    .update("scripts", old, null, null);
            // Leaving and reopening the list runs the check, and loadStatus then reports an update
            // for "Imported".
            ShellTestSupport.back(shell);
            tapRow(shell, s(R.string.og));
            assertTrue(repository.loadStatus(imported.getId()));
            tapRow(shell, "Imported");
            // Opening the row and confirming shows the R.string.t0 dialog. The second ok installs
            // 2.0 and clears the update flag.
            ok();
            assertEquals(s(R.string.t0), String.valueOf(shadowOf(dialog()).getTitle()));
            ok();
            assertEquals("2.0", repository.getById(imported.getId()).getVersion());
            assertFalse(repository.loadStatus(imported.getId()));
        }
    }

    @Test
    public void scriptRules() {
        // parse returns null without a metadata block. create returns null when the block has no
        // @name.
        assertNull(ScriptRequest.parse("no metadata", null));
        assertNull(ScriptRequest.create("// ==UserScript==\n// @version 1\n// ==/UserScript==\n", null));
        ScriptRequest request = ScriptRequest.create(script("R", "1.2",
                "// @match *://*.example.com/a/*\n// @exclude *secret*\n"), "http://host/r.user.js");
        ScriptInfo info = request.getInfo();
        assertEquals("http://host/r.user.js", info.getUpdateUrl());
        assertTrue(info.appliesTo("https://www.example.com/a/b"));
        assertFalse(info.appliesTo("https://www.example.com/b"));
        assertFalse(info.appliesTo("https://example.com/a/secret"));
        // Segments compare as numbers, so 1.10 is newer than 1.9 because 10 > 9, unlike plain
        // string order.
        assertTrue(ScriptRequest.compareVersions("1.10", "1.9") > 0);
        // @require download failure stops the install
        assertFalse(repository.downloadDependencies(java.util.Collections.singletonList("http://127.0.0.1:1/x.js")));
    }
}
