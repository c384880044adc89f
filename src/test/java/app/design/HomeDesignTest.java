/*
 * Drives the home page design editor through its real screens under Robolectric. Each change is
 * checked by reading the stored preferences through a new settings object, and generated files are
 * checked by polling them. setUp resets the app environment, starts Shell and opens the design
 * screen. The helpers then lay lists out at a fixed size so rows exist, find rows by exact text
 * and click them, idling the main looper after each step so posted work runs.
 */
package app.design;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.browser.env.AppEnvironment;
import app.design.ui.BackgroundPickerFragment;
import app.design.ui.DesignBaseFragment;
import app.design.ui.LogoFragment;
import app.script.rules.PathUtils;
import app.settings.TextEditFragment;
import app.settings2.BrowserSettings;
import app.settings2.PrefsBrowserSettings;
import app.settings2.TextFileStore;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page design editor as a user reaches it: settings hub row "Home page design", the five panel buttons,
 * their rows, the system picker and the text editor; what is saved is read back as the next start would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeDesignTest {
    private Shell shell;
    private HomeFragment home;

    @Before
    public void setUp() throws Exception {
        // Runs IO-scheduled work on the calling thread, so a setting saved in the background can
        // be read as soon as the tap returns; tearDown removes the handler.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // each test has its own application: let the app-wide objects be created again for it
        java.lang.reflect.Field instance = AppEnvironment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The environment is set up before the activity is built, so Shell finds the fresh
        // instance when it starts.
        AppEnvironment.init(RuntimeEnvironment.getApplication()).setAgreementState(1);
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        ShellTestSupport.openSettings(shell);
        // Opens the design screen from the hub; setUp then expects it to be the top fragment and
        // fails on the cast otherwise.
        tap(shell.getString(R.string.oh));
        home = (HomeFragment) ShellTestSupport.top(shell);
    }

    @After
    public void tearDown() {
        // Clears the scheduler handler so the trampoline does not carry over into other test
        // classes.
        RxJavaPlugins.reset();
    }

    /** What the next start reads: a fresh settings object over the stored preferences the app writes. */
    private static BrowserSettings nextStart() {
        return new PrefsBrowserSettings(RuntimeEnvironment.getApplication());
    }

    /**
     * Clicks a panel button on the design screen and returns whatever fragment now sits in its
     * child container; a fragment of another type fails the cast.
     */
    private DesignBaseFragment openPanel(int buttonId) {
        ShellTestSupport.click(home, buttonId);
        return (DesignBaseFragment) home.getChildFragmentManager().findFragmentById(R.id.bf);
    }

    /**
     * Robolectric lays nothing out by itself, so the list is measured and laid out at 720 by 400
     * pixels; without this pass no row views are created.
     */
    private static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 400);
        return list;
    }

    /**
     * Scrolling alone does not bind the row, so layout is run again;
     * findViewHolderForAdapterPosition returns null for a position still not laid out, which would
     * throw here.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row of the screen or panel list that shows the text. */
    private void tap(String text) {
        Fragment top = ShellTestSupport.top(shell);
        View root = top.requireView();
        // Takes the first RecyclerView in depth-first order, so on a screen with several lists
        // only the first one is searched.
        RecyclerView list = find(root, RecyclerView.class, text);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (hasText(row, text)) {
                row.performClick();
                // Lets the work the click posts, such as a fragment transaction, run before the
                // caller looks at the screen.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private void tapPanelRow(DesignBaseFragment panel, String text) {
        RecyclerView list = list(panel.requireView(), R.id.d0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (hasText(row, text)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no panel row " + text);
    }

    /**
     * Depth-first, pre-order search: it returns the view itself if it matches, otherwise the first
     * match among its descendants, or null.
     */
    private static <T extends View> T find(View view, Class<T> type, String unused) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, unused);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        // contentEquals needs the whole text to match, so a row whose label only contains the text
        // is not taken.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AlertDialog dialog() {
        // A dialog shown from posted work appears only after the looper runs, so the looper is
        // idled before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("a dialog is showing", dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void waitFor(File file, String content) throws Exception {
        // Up to 100 polls 20 ms apart, about two seconds, for the file to exist and to contain the
        // text as a substring.
        for (int i = 0; i < 100; i++) {
            if (file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(content)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(file + " does not contain " + content);
    }

    private File homepageCss() {
        return new File(shell.getFilesDir(), "homepage.css");
    }

    @Test
    public void searchBarPanelSavesAndPreviewFollows() throws Exception {
        DesignBaseFragment panel = openPanel(R.id.cu);
        // Both fragments must hold the same model instance for a panel change to reach the
        // preview.
        assertSame("panels and preview share one model", home.viewModel, panel.viewModel);

        tapPanelRow(panel, shell.getString(R.string.nt));

        // The setting is stored synchronously thanks to the trampoline, but the stylesheet is
        // written later, so it is polled.
        assertTrue(nextStart().getEngineConfig().isRounded());
        waitFor(homepageCss(), "border-radius:22px");

        // Clicking es uses the design as the home page, which is stored as the address about:home.
        ShellTestSupport.click(home, R.id.es);
        assertEquals("about:home", nextStart().getHomeUrl());
    }

    @Test
    public void usedAsHomePageTheDesignShowsOnHomeButtonAndNewTabs() throws Exception {
        AppEnvironment.getSettings().setText("Good morning");
        ShellTestSupport.click(home, R.id.es);
        // Two back presses leave the design screen and the hub, returning to the main screen
        // before the home slot is pressed.
        ShellTestSupport.back(shell);
        ShellTestSupport.back(shell);
        browser.MainScreenSupport.pressSlot(shell, 2); // home
        File page = new File(shell.getFilesDir(), "homepage.html");
        assertEquals("file://" + page.getAbsolutePath(), browser.MainScreenSupport.loadedUrl(shell));
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("Good morning"));
        shell.getTabsModel().onAddClick();
        assertEquals(2, shell.getTabsModel().size());
        assertEquals("file://" + page.getAbsolutePath(), browser.MainScreenSupport.loadedUrl(shell));
    }

    @Test
    public void favouriteSliderCommitsOnReleaseAndOnKeysAndToggleSaves() {
        DesignBaseFragment panel = openPanel(R.id.cs);
        tapPanelRow(panel, shell.getString(R.string.uk));
        SeekBar seekBar = panel.requireView().findViewById(R.id.d3);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // Progress counts from 24, so progress 16 stands for an icon size of 40.
        seekBar.setProgress(40 - 24);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // setProgress sends no touch events, so the release is delivered by hand; the size is
        // saved on release.
        listener.onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
        assertEquals(40, nextStart().getFlagsBase().getIconSize());
        // moved with a remote's keys there is no touch to release: the value is saved at once
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
        // One DPAD_RIGHT press moves the bar by the key increment, so the stored size is 40 plus
        // that step.
        assertEquals(40 + seekBar.getKeyProgressIncrement(), nextStart().getFlagsBase().getIconSize());

        tapPanelRow(panel, shell.getString(R.string.h3));
        assertFalse(nextStart().getFlagsBase().isShowTitles());
    }

    @Test
    public void backgroundColourThenPickedImage() throws Exception {
        BackgroundPickerFragment panel = (BackgroundPickerFragment) openPanel(R.id.cr);
        ShadowLooper.idleMainLooper();
        RecyclerView swatches = list(panel.requireView(), R.id.d0);
        // The colour of the fourth swatch, or 0 when that entry is not a colour swatch.
        int color = panel.swatchAdapter.getItem(3) instanceof app.design.ui.model.swatch.ColorSwatchOption
                ? ((app.design.ui.model.swatch.ColorSwatchOption) panel.swatchAdapter.getItem(3)).getColor() : 0;
        row(swatches, 3).performClick();
        ShadowLooper.idleMainLooper();
        // The picked colour is read back through getColumnCount, and the image path stays empty.
        assertEquals(color, nextStart().getColumnCount());
        assertEquals("", nextStart().getName());

        File picked = new File(shell.getCacheDir(), "picked.png");
        // Writes a small single-colour PNG to the cache folder for the document picker result to
        // point at.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        swatches = list(panel.requireView(), R.id.d0);
        // The second row starts the system document picker rather than choosing a swatch.
        row(swatches, 1).performClick();
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(shell).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Returns the file Uri as the picker's result, which the panel handles like a user's
        // choice.
        shadowOf(shell).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowLooper.idleMainLooper();

        String saved = nextStart().getName();
        assertNotNull(saved);
        // The stored name is a path to a file that exists, and the colour is no longer the -1 that
        // reset gives.
        assertTrue(new File(saved).exists());
        assertTrue(nextStart().getColumnCount() != -1);
    }

    @Test
    public void htmlLogoThroughTextEditorAndEmptyHtmlIsALineBreak() throws Exception {
        DesignBaseFragment panel = openPanel(R.id.ct);
        assertTrue(panel instanceof LogoFragment);
        // The logo row opens a choice dialog; item 3 is the choice that leads to the text editor
        // and to logo type 3.
        tapPanelRow(panel, shell.getString(R.string.ox));
        ListView choices = find(dialog().getWindow().getDecorView(), ListView.class, null);
        choices.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();

        TextEditFragment editor = (TextEditFragment) ShellTestSupport.top(shell);
        editor.inputField.setText("<b>My home</b>");
        // Submitting saves the text and pops the editor, leaving the design screen on top.
        editor.submitText();
        ShadowLooper.idleMainLooper();

        assertTrue(ShellTestSupport.top(shell) instanceof HomeFragment);
        assertEquals(3, nextStart().getLogoType());
        assertEquals("<b>My home</b>", nextStart().getLogoValue());
        // The HTML is also written to a file under the app data folder, resolved by key; that
        // write happens later, so it is polled.
        File html = new TextFileStore(PathUtils.getAppDataDir(shell)).resolvePath("KEY_LOGO_HTML");
        waitFor(html, "<b>My home</b>");

        // an empty editor stores a bare line break as the logo
        home = (HomeFragment) ShellTestSupport.top(shell);
        // Both the design screen and its panel are looked up again, as the ones held from before
        // the editor may be stale.
        panel = (DesignBaseFragment) home.getChildFragmentManager().findFragmentById(R.id.bf);
        tapPanelRow(panel, shell.getString(R.string.ox));
        find(dialog().getWindow().getDecorView(), ListView.class, null).performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        editor = (TextEditFragment) ShellTestSupport.top(shell);
        assertEquals("<b>My home</b>", editor.inputField.getText().toString());
        editor.inputField.setText("");
        editor.submitText();
        ShadowLooper.idleMainLooper();
        assertEquals("<br>", nextStart().getLogoValue());
    }

    @Test
    public void homeTextIsEditedAndResetRestoresDefaults() {
        BrowserSettings settings = AppEnvironment.getSettings();
        // Set before the panel opens: margin 5 must survive the reset, while logo type 2 must go
        // back to 0.
        settings.setMargin(5);
        settings.setLogoType(2);
        DesignBaseFragment panel = openPanel(R.id.cq);

        tapPanelRow(panel, shell.getString(R.string.dv));
        TextEditFragment editor = (TextEditFragment) ShellTestSupport.top(shell);
        editor.inputField.setText("Good morning");
        editor.submitText();
        ShadowLooper.idleMainLooper();
        assertEquals("Good morning", nextStart().getText());

        home = (HomeFragment) ShellTestSupport.top(shell);
        panel = openPanel(R.id.cu);
        // Makes the search bar rounded so the reset has a design change to undo.
        tapPanelRow(panel, shell.getString(R.string.nt));
        assertTrue(nextStart().getEngineConfig().isRounded());
        panel = openPanel(R.id.cq);
        tapPanelRow(panel, shell.getString(R.string.e0));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        BrowserSettings next = nextStart();
        // Each design group returns to its DEFAULT, the logo type to 0 and the background colour
        // read through getColumnCount to -1.
        assertEquals(SearchBarDesign.DEFAULT, next.getEngineConfig().getSearchBar());
        assertEquals(LogoDesign.DEFAULT, next.getFileStore().getLogo());
        assertEquals(FavoriteDesign.DEFAULT, next.getFlagsBase().getFavorite());
        assertEquals(0, next.getLogoType());
        assertEquals(-1, next.getColumnCount());
        assertEquals("reset leaves other settings alone", 5, next.getMargin());
    }

    @Test
    public void packedFieldsAreIndependentAndClamped() {
        LogoDesign logo = new LogoDesign();
        assertEquals(72, logo.getWidth());
        // 500 is above the height's range and is stored as 127; width and italic, packed alongside
        // it, keep their values.
        logo.setHeight(500);
        logo.setItalic(true);
        assertEquals(127, logo.getHeight());
        assertEquals(72, logo.getWidth());
        assertTrue(logo.isItalic());
        SearchBarDesign bar = new SearchBarDesign();
        // Thickness 9 is clamped to 7, and opacity keeps its default of 100.
        bar.setThickness(9);
        assertEquals(7, bar.getThickness());
        assertEquals(100, bar.getOpacity());
    }
}
