/*
 * Robolectric tests that drive the Shell activity's bookmark screens through taps, menus and
 * dialogs, and check the outcome in the repository, list titles, fragment results, clipboard,
 * toasts and started intents. setUp routes Rx IO work onto the calling thread, rebuilds the app
 * environment singleton and then starts Shell. Each test seeds folders and bookmarks through the
 * helpers, opens a screen and asserts. Results are posted to the main looper, so every tap is
 * followed by idle(). The view helpers find widgets by walking view trees depth-first.
 */
package app.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bookmark.edit.BookmarkPagerFragment;
import app.bookmarks.ui.BookmarkFragment;
import app.bookmarks.ui.BookmarkListItem;
import app.bookmarks.ui.BookmarksHostFragment;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.env.AppEnvironment;
import app.data.bookmark.BookmarkRepository;
import browser.centent.com.R;
import browser.centent.com.Shell;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;
import lib.kit.ui.util.ContainerIds;

import static browser.MainScreenSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bookmark screens as a user reaches them from Shell: the bookmarks screen (list, folders, search, select
 * mode, move, delete, menus, new folder, HTML import/export), the editors, the add-bookmark dialog, the
 * bookmark browser dialog and the recovery tool; then the store's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * Started fresh for each test in setUp, after the environment it depends on.
     */
    private Shell shell;
    /**
     * The store of the freshly built environment; tests both seed data and read results through
     * it.
     */
    private BookmarkRepository repo;

    /**
     * The scheduler hook is set before the environment and activity exist, so any store work they
     * start also runs synchronously.
     */
    @Before
    public void setUp() throws Exception {
        // Store work runs synchronously; results still arrive through the main looper.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // A fresh AppEnvironment for this test's application (its files and databases).
        Field f = AppEnvironment.class.getDeclaredField("instance");
        // Clears the static instance field, so init builds a new environment for this test's
        // application instead of returning the previous one.
        f.setAccessible(true);
        f.set(null, null);
        AppEnvironment.init(RuntimeEnvironment.getApplication()).setAgreementState(1);
        repo = AppEnvironment.getBookmarkRepository();
        // setup() takes the activity through create, start and resume.
        shell = Robolectric.buildActivity(Shell.class).setup().get();
        // Lets startup posts settle before the test seeds data.
        idle();
    }

    @After
    public void tearDown() {
        // Removes the scheduler hook so it does not carry into other test classes.
        RxJavaPlugins.reset();
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        // Runs due tasks, advances the clock 200 ms for delayed posts, then runs whatever those
        // posted.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    /**
     * An empty parentId puts the folder at the top level, as the first test's list shows. The
     * insert must succeed; the returned folder carries the id other calls use.
     */
    private BookmarkFolder folder(String title, String parentId) {
        BookmarkFolder f = BookmarkFolder.create(title, parentId);
        assertTrue(repo.insertFolder(f));
        return f;
    }

    /**
     * An empty folderId puts the bookmark at the top level.
     */
    private Bookmark bookmark(String url, String title, String folderId) {
        Bookmark b = Bookmark.create(url, title);
        b.setFolderId(folderId);
        assertTrue(repo.insertBookmark(b));
        return b;
    }

    private BookmarkFragment openBookmarks() {
        browser.MainScreenSupport.pickMenuItem(shell, 2, false);  // the menu item titled "Bookmarks"
        Fragment host = top();
        // The list is a child fragment of the host, found through the host's own fragment manager.
        return (BookmarkFragment) host.getChildFragmentManager().findFragmentById(R.id.bookmarks_host);
    }

    private Fragment top() {
        // Idles first so pending fragment transactions commit before the lookup.
        idle();
        return shell.getSupportFragmentManager().findFragmentById(ContainerIds.main);
    }

    private static List<String> titles(BookmarkFragment list) {
        List<String> result = new ArrayList<>();
        // Reads adapter items, not views, so rows that were never laid out are counted too.
        for (Object o : list.recyclerAdapter.getItems()) {
            result.add(((BookmarkListItem) o).getTitle());
        }
        return result;
    }

    private static int indexOf(BookmarkFragment list, String title) {
        int i = titles(list).indexOf(title);
        // The failure message includes the current titles.
        assertTrue(title + " in " + titles(list), i >= 0);
        return i;
    }

    private static void tap(BookmarkFragment list, String title) {
        row(list.recyclerView, indexOf(list, title)).performClick();
        idle();
    }

    /** Picks an item of the menu shown as a popup (or as a dialog list when no popup is up). */
    private static void pickMenuItem(String label) {
        // A popup counts only while it is showing; otherwise the latest alert dialog's list is
        // used.
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        ListView listView = null;
        if (popup != null && popup.isShowing()) {
            listView = popup.getListView();
        }
        if (listView == null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            listView = findList(dialog.getWindow().getDecorView());
        }
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Matches by each adapter item's string form, so the label must equal it exactly.
            if (label.equals(String.valueOf(listView.getAdapter().getItem(i)))) {
                // Passes the adapter's view, position and id, as a real tap on that row would.
                listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, listView.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Fails the test when no item has that label.
        throw new AssertionError("no menu item " + label);
    }

    /**
     * Returns the first ListView in depth-first order, or null.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void confirmDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void clickAction(View root, int id) {
        View item = root.findViewById(id);
        assertNotNull("action " + id, item);
        item.performClick();
        idle();
    }

    /**
     * Index counts EditTexts in depth-first order; asking past the last one throws.
     */
    private static EditText findEditText(View view, int index) {
        List<EditText> all = new ArrayList<>();
        collectEditTexts(view, all);
        return all.get(index);
    }

    private static void collectEditTexts(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static View findText(View view, String text) {
        // Only visible views match, so a hidden view with the same text is skipped.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of a list whose text is the given one. */
    private static void tapRowWithText(RecyclerView list, String text) {
        // Unlike findText, hasText ignores visibility.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            if (hasText(r, text)) {
                r.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static boolean hasText(View view, String text) {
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

    // ---------------------------------------------------------------- jobs

    @Test
    public void listsFoldersAndBookmarksOpensFolderAndGoesBackUp() {
        BookmarkFolder work = folder("Work", "");
        bookmark("https://a.example/", "Alpha", "");
        bookmark("https://w.example/", "Wiki", work.getId());

        BookmarkFragment list = openBookmarks();
        // Wiki sits inside Work, so the top level shows only Work and Alpha.
        assertEquals(List.of("Work", "Alpha"), titles(list));

        tap(list, "Work");
        // Inside a folder the first row is "..", and the search hint is R.string.nl formatted with
        // the folder title.
        assertEquals(List.of("..", "Wiki"), titles(list));
        assertEquals(shell.getString(R.string.nl, "Work"), list.searchEditText.getHint().toString());

        // Back returns to the parent folder rather than closing the screen.
        shell.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(List.of("Work", "Alpha"), titles(list));
    }

    @Test
    public void openingBookmarkDeliversUrlToMainScreenAndClosesList() {
        bookmark("https://a.example/", "Alpha", "");
        Bundle[] delivered = new Bundle[1];
        // The one-slot array lets the lambda record the result bundle.
        shell.getSupportFragmentManager().setFragmentResultListener(BookmarksHostFragment.RESULT_OPEN_URL, shell,
                (key, result) -> delivered[0] = result);

        BookmarkFragment list = openBookmarks();
        tap(list, "Alpha");

        assertNotNull(delivered[0]);
        assertEquals("https://a.example/", delivered[0].getString(BookmarksHostFragment.KEY_URL));
        // A plain tap sends mode 0, and the bookmarks host is then gone from the main container.
        assertEquals(0, delivered[0].getInt(BookmarksHostFragment.KEY_MODE));
        assertFalse(top() instanceof BookmarksHostFragment);
    }

    /** The search field waits 100 ms (on Rx's timer thread) before searching. */
    private static void typeSearch(BookmarkFragment list, String text) throws InterruptedException {
        list.searchEditText.setText(text);
        // 300 ms of real time gives the search wait room to fire on its own thread; idle then
        // delivers the result.
        Thread.sleep(300);
        idle();
    }

    @Test
    public void searchFindsBookmarksByTitleOrUrl() throws Exception {
        BookmarkFolder work = folder("Work", "");
        bookmark("https://news.example/", "Daily", "");
        bookmark("https://wiki.example/", "Wiki", work.getId());
        bookmark("https://b.example/", "Other", "");

        BookmarkFragment list = openBookmarks();
        typeSearch(list, "wiki");
        // "wiki" matches Wiki inside Work; "news" finds Daily only through its URL.
        assertEquals(List.of("Wiki"), titles(list));

        typeSearch(list, "news");
        assertEquals(List.of("Daily"), titles(list));

        typeSearch(list, "");
        // An empty query restores the top level: Work, Daily and Other, with Wiki still inside
        // Work.
        assertEquals(3, titles(list).size());
    }

    @Test
    public void sortByTitleFromAddMenu() {
        bookmark("https://b.example/", "Bravo", "");
        bookmark("https://a.example/", "Alpha", "");
        BookmarkFragment list = openBookmarks();
        // Before sorting, rows follow insertion order.
        assertEquals(List.of("Bravo", "Alpha"), titles(list));

        clickAction(list.requireView(), R.id.dr);
        pickMenuItem(shell.getString(R.string.p4));
        pickMenuItem(shell.getString(R.string.p1));

        // After the two menu picks the rows are alphabetical, and the stored sort setting reads 2.
        assertEquals(List.of("Alpha", "Bravo"), titles(list));
        assertEquals(2, AppEnvironment.getPreferences().getBookmarkSort());
    }

    @Test
    public void selectModeSelectAllAndDelete() {
        folder("Work", "");
        bookmark("https://a.example/", "Alpha", "");
        BookmarkFragment list = openBookmarks();
        View root = list.requireView();

        // R.id.ts enters select mode, R.id.dt selects all rows (here the folder and the bookmark),
        // and R.id.dn deletes after confirmation.
        clickAction(root, R.id.ts);
        assertTrue(list.selectionHelper.isSelectMode());
        clickAction(root, R.id.dt);
        assertEquals(2, list.selectionHelper.getSelectedCount());
        clickAction(root, R.id.dn);
        confirmDialog();

        assertTrue(repo.getFolders().isEmpty());
        assertTrue(repo.getBookmarks().isEmpty());
    }

    @Test
    public void moveSelectedBookmarkToFolderWithItemPicker() {
        BookmarkFolder work = folder("Work", "");
        Bookmark alpha = bookmark("https://a.example/", "Alpha", "");
        BookmarkFragment list = openBookmarks();
        View root = list.requireView();

        clickAction(root, R.id.ts);
        // In select mode a tap selects the row instead of opening it.
        row(list.recyclerView, indexOf(list, "Alpha")).performClick();
        idle();
        clickAction(root, R.id.ds);

        Fragment picker = top();
        assertTrue(picker instanceof ItemPickerFragment);
        ItemPickerFragment itemPicker = (ItemPickerFragment) picker;
        RecyclerView folders = itemPicker.recyclerView;
        View workRow = null;
        // Keeps the last row that shows "Work".
        for (int i = 0; i < folders.getAdapter().getItemCount(); i++) {
            View r = row(folders, i);
            if (findText(r, "Work") != null) {
                workRow = r;
            }
        }
        assertNotNull(workRow);
        workRow.performClick();
        idle();
        // Saves the move through the picker's confirm action.
        clickAction(picker.requireView(), lib.support.ui.util.ActionBarIcons.confirmActionId());

        assertEquals(work.getId(), repo.getBookmark(alpha.getId()).getFolderId());
    }

    @Test
    public void bookmarkMenuEditSavesTitleAndRefusesEmptyTitle() {
        Bookmark alpha = bookmark("https://a.example/", "Alpha", "");
        BookmarkFragment list = openBookmarks();
        // A long press opens the row menu; R.string.x opens the bookmark editor.
        row(list.recyclerView, indexOf(list, "Alpha")).performLongClick();
        idle();
        pickMenuItem(shell.getString(R.string.x));

        Fragment editor = top();
        assertTrue(editor instanceof BookmarkEditFragment);
        EditText title = findEditText(editor.requireView(), 0);
        assertEquals("Alpha", title.getText().toString());

        // With an empty title, save changes nothing and the editor stays open.
        title.setText("");
        View save = findText(editor.requireView(), shell.getString(R.string.ff));
        save.performClick();
        idle();
        assertEquals("Alpha", repo.getBookmark(alpha.getId()).getTitle());
        assertTrue(top() instanceof BookmarkEditFragment);

        title.setText("Renamed");
        // Runs 400 ms of delayed main-looper work before tapping save again.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        save.performClick();
        idle();
        assertEquals("Renamed", repo.getBookmark(alpha.getId()).getTitle());
    }

    @Test
    public void bookmarkMenuAddsFavouriteAndDeletes() {
        Bookmark alpha = bookmark("https://a.example/", "Alpha", "");
        BookmarkFragment list = openBookmarks();

        row(list.recyclerView, indexOf(list, "Alpha")).performLongClick();
        idle();
        pickMenuItem(shell.getString(R.string.b));
        // The favourite is stored in the bookmark database's favourites list.
        assertEquals("https://a.example/", AppEnvironment.getBookmarkDatabase().getFavorites().get(0).getUrl());

        row(list.recyclerView, indexOf(list, "Alpha")).performLongClick();
        idle();
        pickMenuItem(shell.getString(R.string.s));
        // Delete needs the dialog's positive button; the list then refreshes empty.
        confirmDialog();
        assertNull(repo.getBookmark(alpha.getId()));
        assertTrue(titles(list).isEmpty());
    }

    @Test
    public void bookmarkMenuOpensInNewTabCopiesAndShares() {
        bookmark("https://a.example/", "Alpha", "");
        Bundle[] delivered = new Bundle[1];
        shell.getSupportFragmentManager().setFragmentResultListener(BookmarksHostFragment.RESULT_OPEN_URL, shell,
                (key, result) -> delivered[0] = result);
        BookmarkFragment list = openBookmarks();

        // Row 0 is Alpha, the only item.
        row(list.recyclerView, 0).performLongClick();
        idle();
        pickMenuItem(shell.getString(R.string.a_));
        // R.string.a_ sends mode 2, and the bookmarks host stays on top.
        assertEquals(2, delivered[0].getInt(BookmarksHostFragment.KEY_MODE));
        assertTrue(top() instanceof BookmarksHostFragment);

        row(list.recyclerView, 0).performLongClick();
        idle();
        pickMenuItem(shell.getString(R.string.n));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                shell.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("https://a.example/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(list.recyclerView, 0).performLongClick();
        idle();
        pickMenuItem(shell.getString(R.string.am));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(share);
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent may come wrapped in a chooser; unwrap it when EXTRA_INTENT is present.
        if (send == null) {
            send = share;
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://a.example/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void folderEditorRenamesPicksParentAndCreatesNestedFolder() {
        BookmarkFolder work = folder("Work", "");
        BookmarkFolder home = folder("Home", "");
        BookmarkFragment list = openBookmarks();

        row(list.recyclerView, indexOf(list, "Work")).performLongClick();
        idle();
        pickMenuItem(shell.getString(R.string.x));
        FolderPickerFragment editor = (FolderPickerFragment) top();
        editor.titleInput.setText("Job");
        // The parent field opens a folder list; picking Home sets it as the new parent.
        editor.parentFolderView.performClick();
        idle();
        tapRowWithText(editor.folderList, "Home");
        findText(editor.requireView(), shell.getString(R.string.ff)).performClick();
        idle();
        assertEquals("Job", repo.getFolder(work.getId()).getTitle());
        assertEquals(home.getId(), repo.getFolder(work.getId()).getParentId());

        // Nested creation: the tree's "New folder" row opens a second editor; its folder becomes the parent.
        list = (BookmarkFragment) top().getChildFragmentManager().findFragmentById(R.id.bookmarks_host);
        row(list.recyclerView, indexOf(list, "Home")).performLongClick();
        idle();
        pickMenuItem(shell.getString(R.string.x));
        editor = (FolderPickerFragment) top();
        editor.parentFolderView.performClick();
        idle();
        // The R.string.kw row opens a second folder editor on top of the first.
        tapRowWithText(editor.folderList, shell.getString(R.string.kw));
        FolderPickerFragment nested = (FolderPickerFragment) top();
        assertTrue(nested != editor);
        nested.titleInput.setText("Nested");
        findText(nested.requireView(), shell.getString(R.string.ff)).performClick();
        idle();
        // Saving the nested editor returns to the first one, which then saves its own change.
        editor = (FolderPickerFragment) top();
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        findText(editor.requireView(), shell.getString(R.string.ff)).performClick();
        idle();
        BookmarkFolder created = repo.findFolder("Nested");
        assertNotNull(created);
        assertEquals("", created.getParentId());
        // Nested is created at the top level and becomes Home's parent.
        assertEquals(created.getId(), repo.getFolder(home.getId()).getParentId());
    }

    @Test
    public void newFolderFromAddMenuAndEmptyNameRefused() {
        BookmarkFragment list = openBookmarks();
        clickAction(list.requireView(), R.id.dr);
        pickMenuItem(shell.getString(R.string.kw));

        Fragment editor = top();
        assertTrue(editor instanceof FolderPickerFragment);
        View save = findText(editor.requireView(), shell.getString(R.string.ff));
        save.performClick();
        idle();
        // Saving an empty name creates no folder.
        assertTrue(repo.getFolders().isEmpty());

        findEditText(editor.requireView(), 0).setText("Travel");
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        save.performClick();
        idle();
        assertEquals("Travel", repo.getFolders().get(0).getTitle());
        // A successful save closes the editor and returns to the bookmarks host.
        assertTrue(top() instanceof BookmarksHostFragment);
    }

    @Test
    public void importsAndExportsHtmlFile() throws Exception {
        File in = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.html");
        try (FileOutputStream out = new FileOutputStream(in)) {
            // A bookmark HTML file with one folder holding one link, plus a link at the top level;
            // the &amp; entity must be decoded to &.
            out.write(("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n<DT><H3>News</H3>\n<DL><p>\n"
                    + "<DT><A HREF=\"https://n.example/\">N &amp; M</A>\n</DL><p>\n"
                    + "<DT><A HREF=\"https://top.example/\">Top</A>\n</DL><p>\n").getBytes(StandardCharsets.UTF_8));
        }
        BookmarkFragment list = openBookmarks();
        clickAction(list.requireView(), R.id.dr);
        pickMenuItem(shell.getString(R.string.in));
        // Import launches a picker for a result; the reply hands back the file's Uri.
        Intent picker = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(in)));
        idle();

        // Two bookmarks in their folder: the message counts the bookmarks, not the folder.
        assertEquals("2 bookmarks imported", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("News", repo.getFolders().get(0).getTitle());
        assertEquals("N & M", repo.getBookmarkByUrl("https://n.example/").getTitle());
        // The top-level link appears in the list right after import.
        assertTrue(titles(list).contains("Top"));

        File outFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.html");
        clickAction(list.requireView(), R.id.dr);
        pickMenuItem(shell.getString(R.string.gq));
        Intent create = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(outFile)));
        idle();
        String html = new String(java.nio.file.Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8);
        // Export writes to the returned Uri, and the file keeps the folder header and the link.
        assertTrue(html, html.contains("<H3>News</H3>") && html.contains("HREF=\"https://top.example/\""));
    }

    @Test
    public void addBookmarkDialogSavesCurrentPageAndRefusesEmptyUrl() {
        assertNull(AppEnvironment.getBookmarks().find("https://page.example/"));
        BookmarkPagerFragment dialog = BookmarkPagerFragment.newInstanceWithUrlAndTitle("https://page.example/", "Page");
        dialog.show(shell.getSupportFragmentManager(), "add");
        idle();
        // The dialog's first child fragment holds the form, prefilled with the given URL.
        View form = dialog.getChildFragmentManager().getFragments().get(0).requireView();
        EditText url = form.findViewById(R.id.az);
        assertEquals("https://page.example/", url.getText().toString());

        url.setText("");
        form.findViewById(R.id.ed).performClick();
        idle();
        // An empty URL saves nothing.
        assertNull(AppEnvironment.getBookmarks().find("https://page.example/"));

        url.setText("https://page.example/");
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        form.findViewById(R.id.ed).performClick();
        idle();
        Bookmark saved = AppEnvironment.getBookmarks().find("https://page.example/");
        assertNotNull(saved);
        // The title comes from the value the dialog was created with.
        assertEquals("Page", saved.getTitle());
    }

    @Test
    public void addBookmarkDialogAddsFolderOnEnterWithoutEmptyNameError() {
        BookmarkPagerFragment dialog = BookmarkPagerFragment.newInstanceWithUrlAndTitle("https://page.example/", "Page");
        dialog.show(shell.getSupportFragmentManager(), "add");
        idle();
        // R.id.ek brings up the second child fragment, where R.id.c3 reveals the name field
        // R.id.at.
        dialog.getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.ek).performClick();
        idle();
        View folders = dialog.getChildFragmentManager().getFragments().get(1).requireView();
        folders.findViewById(R.id.c3).performClick();
        EditText name = folders.findViewById(R.id.at);
        name.setText("Trips");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertNull(name.getAnimation());  // no shake for an empty name
        idle();
        // Pressing Enter in the name field adds the folder.
        assertNotNull(repo.findFolder("Trips"));
    }

    @Test
    public void browserDialogPicksBookmark() {
        BookmarkFolder work = folder("Work", "");
        bookmark("https://w.example/", "Wiki", work.getId());
        browser.MainScreenSupport.pickMenuItem(shell, 2, true);  // long press on "Bookmarks"
        // The long press shows the browser dialog under the tag "bookmark_browser".
        FolderPickerDialog dialog = (FolderPickerDialog) shell.getSupportFragmentManager().findFragmentByTag("bookmark_browser");

        // The first tap goes to the top row; the second goes to position 1 of whatever the dialog
        // then shows.
        row(dialog.recyclerView, 0).performClick();
        idle();
        row(dialog.recyclerView, 1).performClick();
        idle();

        // The chosen bookmark loads in the current tab.
        assertEquals("https://w.example/", shell.getTabsModel().getCurrent().getUrl());
    }

    @Test
    public void recoveryToolRestoresDeletedBookmarkFromBackup() {
        Bookmark alpha = bookmark("https://a.example/", "Alpha", "");
        // Deleted straight through the store, before the screen opens.
        assertTrue(repo.deleteBookmark(alpha.getId()));
        assertNull(repo.getBookmarkByUrl("https://a.example/"));

        BookmarkFragment list = openBookmarks();
        clickAction(list.requireView(), R.id.dr);
        pickMenuItem(shell.getString(R.string.bookmark_recovery));
        BookmarkImportFragment tool = (BookmarkImportFragment) top();
        // Two taps on the first row, then a confirmation, restore the bookmark under its old
        // title.
        row(tool.recyclerView, 0).performClick();
        idle();
        row(tool.recyclerView, 0).performClick();
        idle();
        confirmDialog();

        assertEquals("Alpha", repo.getBookmarkByUrl("https://a.example/").getTitle());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void reorderIsStoredAndDeletingFolderRemovesContents() {
        BookmarkFolder work = folder("Work", "");
        BookmarkFolder sub = folder("Sub", work.getId());
        bookmark("https://s.example/", "S", sub.getId());
        Bookmark a = bookmark("https://a.example/", "A", "");
        Bookmark b = bookmark("https://b.example/", "B", "");

        BookmarkFragment list = openBookmarks();
        assertEquals(List.of("Work", "A", "B"), titles(list));
        // previewMove then commitMove from position 2 to 1 puts B above A, and the stored order
        // values follow.
        list.bookmarkViewModel.previewMove(2, 1);
        list.bookmarkViewModel.commitMove(2, 1);
        idle();
        assertEquals(List.of("Work", "B", "A"), titles(list));
        assertTrue(repo.getBookmark(b.getId()).getOrder() < repo.getBookmark(a.getId()).getOrder());

        // Deleting Work also removes Sub and the bookmark inside Sub.
        assertTrue(repo.deleteFolder(work.getId()));
        assertTrue(repo.getFolders().isEmpty());
        assertNull(repo.getBookmarkByUrl("https://s.example/"));
    }

    @Test
    public void storeRules() throws Exception {
        // Both an empty id and a null id find no folder.
        assertNull(repo.getFolder(""));
        assertNull(repo.getFolder(null));
        BookmarkFolder work = folder("Work", "");
        BookmarkFolder sub = folder("Sub", work.getId());
        // A folder cannot become its own descendant.
        BookmarkFolder moved = repo.getFolder(work.getId());
        moved.setParentId(sub.getId());
        // Making Work a child of its own child Sub still reports success, but the parent stays
        // empty.
        assertTrue(repo.updateFolder(work.getId(), moved));
        assertEquals("", repo.getFolder(work.getId()).getParentId());
        // Importing the same file twice adds nothing the second time.
        String html = "<DL><p><DT><H3>Work</H3><DL><p><DT><A HREF=\"https://x.example/\">X</A></DL><p></DL><p>";
        int first = repo.importAll(app.core.common.util.BookmarkIO.read(new java.io.ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))));
        int second = repo.importAll(app.core.common.util.BookmarkIO.read(new java.io.ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))));
        // The first import adds the one link; the second adds none. X lands in the existing Work
        // folder.
        assertEquals(1, first);
        assertEquals(0, second);
        assertEquals(work.getId(), repo.getBookmarkByUrl("https://x.example/").getFolderId());
    }
}
