/*
 * Tests the user-scripts pager that the main screen shows over the current page. setUp nulls the
 * static AppServices.instance before the shell starts, so the script repository this test uses is
 * not one left from another test. It then inserts two scripts, and only the first matches
 * news.example. showRecords loads a URL, picks the menu item and finds the pager by the "records"
 * tag in the browser fragment's child manager. Tests click rows and then check both the adapters
 * and the repository, since each toggle is written to the store at once.
 */
package app.records;

import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.player.AppServices;
import app.records.ui.OptionsFragment;
import app.records.ui.RecordListFragment;
import app.records.ui.RecordsPagerFragment;
import app.script.ScriptEditFragment;
import app.script.ScriptListFragment;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kit.data.script.ScriptRepository;
import kit.data.script.model.ScriptInfo;
import kit.data.script.model.ScriptRequest;
import kit.ui.widget.RecordItemView;

import static browser.MainScreenSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The scripts of the current page, shown over the main screen: the matching scripts with their switches, then the
 * options page (enable, edit, manage, group rows) of the chosen script.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptRecordsTest {
    private Shell shell;
    private ScriptRepository scripts;
    /**
     * Id returned by insert for the script matching news.example, used later with getById, getKey
     * and the editor's "id" argument.
     */
    private int newsId;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The field is private, hence setAccessible. set(null, null) works because the field is
        // static.
        Field services = AppServices.class.getDeclaredField("instance");
        services.setAccessible(true);
        services.set(null, null);
        shell = ShellTestSupport.startAgreed();
        scripts = AppServices.getInstance().getScriptRepository();
        // The null second argument to create means no update URL; in scriptRules that argument
        // comes back from getUpdateUrl.
        newsId = scripts.insert(ScriptRequest.create(script("News cleaner", "*://news.example/*"), null));
        scripts.insert(ScriptRequest.create(script("Other site", "*://other.example/*"), null));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static String script(String name, String match) {
        return "// ==UserScript==\n// @name " + name + "\n// @namespace test\n// @version 1\n// @match " + match
                + "\n// ==/UserScript==\nconsole.log(1);\n";
    }

    /**
     * Drains queued main-looper tasks, advances the clock 300 ms, then drains again so work posted
     * by delayed callbacks also runs.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** The pager as the main screen shows it for the current page: a menu over the page. */
    private RecordsPagerFragment showRecords(String url) {
        // Asserted non-null so a missing browser fragment fails here rather than later. The pager
        // is found in this fragment's child manager.
        Fragment main = shell.getSupportFragmentManager().findFragmentByTag("browser");
        assertNotNull(main);
        // The URL may be null; the empty-page test relies on that.
        browser.MainScreenSupport.browser(shell).load(url);
        browser.MainScreenSupport.pickMenuItem(shell, 27, false);  // "User scripts": the scripts of this page
        idle();
        return (RecordsPagerFragment) main.getChildFragmentManager().findFragmentByTag("records");
    }

    /**
     * Returns the first child page of the given type and fails with the type's name if the pager
     * holds none.
     */
    private static <T extends Fragment> T page(RecordsPagerFragment pager, Class<T> type) {
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Titles of the option rows in adapter position order.
     */
    private static List<String> titles(OptionsFragment options) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < options.adapter.getItemCount(); i++) {
            result.add(options.adapter.getItem(i).getTitle());
        }
        return result;
    }

    @Test
    public void listsMatchingScriptsTogglesThemAndEnablesFromOptions() {
        RecordsPagerFragment pager = showRecords("https://news.example/today");
        RecordListFragment list = page(pager, RecordListFragment.class);
        // The summary names the loaded URL's host. Only "News cleaner" is listed, because "Other
        // site" matches other.example.
        assertEquals("Scripts for news.example", list.summaryView.getText().toString());
        assertEquals(1, list.adapter.getItemCount());
        assertEquals("News cleaner", list.adapter.getItem(0).getName());

        // Inserted scripts start enabled, so the box is checked. Clicking it writes the disabled
        // state to the repository right away.
        CheckBox check = row(list.list, 0).findViewById(RecordItemView.CHECK_ID);
        assertTrue(check.isChecked());
        check.performClick();
        idle();
        assertFalse(scripts.getById(newsId).isEnabled());

        // A click on the row body, not its box, moves the pager to page 1, the options of that
        // script.
        row(list.list, 0).performClick();
        idle();
        assertEquals(1, pager.pager.getCurrentItem());
        OptionsFragment options = page(pager, OptionsFragment.class);
        assertEquals("News cleaner", options.titleView.getText().toString());
        // The header's name has the row's width beside the icon, so it shows.
        assertTrue(options.titleView.getWidth() > 0);
        // Row 0 shows the current state. The script was just switched off, so it reads "Off", and
        // clicking it enables the script.
        assertEquals(List.of("Off", "Edit", "Manage scripts"), titles(options));

        row(options.list, 0).performClick();
        idle();
        assertTrue(scripts.getById(newsId).isEnabled());
        assertEquals("On", options.adapter.getItem(0).getTitle());
        // The list page shows the same state.
        assertTrue(list.adapter.getItem(0).isEnabled());
    }

    @Test
    public void optionsOpenEditorManagerAndReportGroupRows() {
        RecordsPagerFragment pager = showRecords("https://news.example/today");
        List<String> reported = new ArrayList<>();
        // The listener gets the script key and the chosen group name; each call is recorded as
        // "key/group".
        pager.setListener((key, group) -> reported.add(key + "/" + group));
        String key = scripts.getKey(newsId);
        // Maps script keys to group names. The "unused" key matches no listed script and adds no
        // rows.
        pager.loadJson("{\"" + key + "\":[\"beta\",\"alpha\"],\"unused\":[]}");
        idle();
        RecordListFragment list = page(pager, RecordListFragment.class);
        row(list.list, 0).performClick();
        idle();
        OptionsFragment options = page(pager, OptionsFragment.class);
        // Group rows follow the three fixed rows in sorted order: alpha comes before beta although
        // the JSON lists beta first.
        assertEquals(List.of("On", "Edit", "Manage scripts", "alpha", "beta"), titles(options));

        // Row 3 is "alpha". Choosing it reports the key once, and getDialog returning null shows
        // the pager was dismissed.
        row(options.list, 3).performClick();
        idle();
        assertEquals(List.of(key + "/alpha"), reported);
        assertNull(pager.getDialog());

        // Shown again because the previous pick dismissed it. The list page's icon opens an editor
        // that receives the page URL as its "url" argument.
        pager = showRecords("https://news.example/today");
        page(pager, RecordListFragment.class).iconView.performClick();
        idle();
        Fragment top = ShellTestSupport.top(shell);
        assertTrue(top instanceof ScriptEditFragment);
        assertEquals("https://news.example/today", top.requireArguments().getString("url"));

        // Back returns to the main screen. The pager is reopened each time because opening another
        // screen leaves it.
        ShellTestSupport.back(shell);
        idle();
        pager = showRecords("https://news.example/today");
        row(page(pager, RecordListFragment.class).list, 0).performClick();
        idle();
        // Row 1, "Edit", opens the editor with this script's id in its arguments.
        row(page(pager, OptionsFragment.class).list, 1).performClick();
        idle();
        top = ShellTestSupport.top(shell);
        assertTrue(top instanceof ScriptEditFragment);
        assertEquals(newsId, top.requireArguments().getInt("id"));

        ShellTestSupport.back(shell);
        idle();
        pager = showRecords("https://news.example/today");
        row(page(pager, RecordListFragment.class).list, 0).performClick();
        idle();
        // Row 2, "Manage scripts", opens the full script list.
        row(page(pager, OptionsFragment.class).list, 2).performClick();
        idle();
        assertTrue(ShellTestSupport.top(shell) instanceof ScriptListFragment);
    }

    @Test
    public void pageWithoutMatchingScriptsShowsTheEmptyText() {
        // With no URL loaded there is no host, so the summary falls back to "User scripts",
        // nothing matches and the empty view shows.
        RecordsPagerFragment pager = showRecords(null);
        RecordListFragment list = page(pager, RecordListFragment.class);
        assertEquals("User scripts", list.summaryView.getText().toString());
        assertEquals(0, list.adapter.getItemCount());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }
}
