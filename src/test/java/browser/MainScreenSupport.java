/*
 * Static helpers that make main screen tests act as a user. startTurnable sets the agreement
 * state, builds the Shell and idles it; start only drops the controller. The page helpers find
 * BrowserFragment by its tag and hand hand-made requests to the page's WebViewClient. pressSlot,
 * openMenu, pickMenuItem and clickItem build on one another to reach a menu item, and the layout
 * and row helpers measure views at 720 by 1280, since a RecyclerView binds its rows only during
 * layout.
 */
package browser;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;

import app.browser.env.AppEnvironment;
import app.ui.home.BrowserFragment;
import app.ui.home.TabBar;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import browser.menu.MenuSheetFragment;

/**
 * What the main screen tests do as a user: start Shell past the agreement, press toolbar buttons, pick menu items.
 */
public final class MainScreenSupport {
    /** The toolbar buttons in slot order 0-4. */
    public static final int[] SLOTS = {TabBar.tabIdOne, TabBar.tabIdTwo, TabBar.tabIdThree, TabBar.countTextId,
            TabBar.tabIdFive};

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private MainScreenSupport() {
    }

    public static Shell start() {
        return startTurnable().get();
    }

    /** Shell started as start() does, through its controller: controller.recreate() is what a turned screen does. */
    public static ActivityController<Shell> startTurnable() {
        // The agreement state is set before the activity is built, so the Shell already has it
        // when it is created.
        AppEnvironment.init(RuntimeEnvironment.getApplication()).setAgreementState(1);
        // setup() runs the activity through create, start and resume, and idling then runs the
        // work those steps posted to the main looper.
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static BrowserFragment browser(Shell shell) {
        // Null when no fragment has the tag "browser", as when the WebView error screen is shown
        // instead.
        return (BrowserFragment) shell.getSupportFragmentManager().findFragmentByTag("browser");
    }

    public static WebView page(Shell shell) {
        return browser(shell).currentPage();
    }

    /** A sub-resource request of the current page, with its Accept header, as its WebView hands it to the page's client. */
    public static WebResourceResponse intercept(Shell shell, String url, String accept) {
        // Sent as a sub-resource request (not main frame) with the given Accept header; the
        // client's answer is returned as it is.
        return shadowOf(page(shell)).getWebViewClient().shouldInterceptRequest(page(shell), request(url, false, accept));
    }

    /** A link (or form) the current page follows in its main frame, as its WebView hands it to the page's client. */
    public static boolean follow(Shell shell, String url) {
        // Sent as a main-frame request accepting text/html; true means the client took the URL
        // over instead of letting the WebView load it.
        return shadowOf(page(shell)).getWebViewClient().shouldOverrideUrlLoading(page(shell), request(url, true, "text/html"));
    }

    public static WebResourceRequest request(String url, boolean mainFrame, String accept) {
        // A fixed GET request with no gesture, no redirect and only an Accept header, the fields
        // the page's client is given.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.singletonMap("Accept", accept);
            }
        };
    }

    public static String loadedUrl(Shell shell) {
        return shadowOf(page(shell)).getLastLoadedUrl();
    }

    /** Presses toolbar slot 0-4 and returns the screen on top. */
    public static Fragment pressSlot(Shell shell, int slot) {
        // The slot indexes SLOTS, so only 0-4 are valid; idling lets the screen the button opens
        // reach the top.
        browser(shell).requireView().findViewById(SLOTS[slot]).performClick();
        ShadowLooper.idleMainLooper();
        return ShellTestSupport.top(shell);
    }

    /** Opens the menu sheet (toolbar slot 4 by default). */
    public static MenuSheetFragment openMenu(Shell shell) {
        pressSlot(shell, 4);
        // Found by the tag "menu"; null if slot 4 opened something other than the menu sheet.
        return (MenuSheetFragment) shell.getSupportFragmentManager().findFragmentByTag("menu");
    }

    /** Opens the menu sheet, taps (or long-presses) the item with this id, and returns the screen on top. */
    public static Fragment pickMenuItem(Shell shell, int id, boolean longPress) {
        clickItem(openMenu(shell), id, longPress);
        return ShellTestSupport.top(shell);
    }

    /** Taps (or long-presses) the cell of the item with this id in a shown menu sheet. */
    public static void clickItem(MenuSheetFragment sheet, int id, boolean longPress) {
        RecyclerView list = sheet.recyclerView;
        // The scan keeps the last item with a matching id and leaves -1 when none matches.
        int position = -1;
        for (int i = 0; i < sheet.items.size(); i++) {
            if (sheet.items.get(i).getId() == id) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError("menu item " + id + " not shown");
        }
        // Scrolling and laying out the sheet's dialog make the RecyclerView bind a holder for the
        // position.
        list.scrollToPosition(position);
        layout(sheet.getDialog());
        View cell = list.findViewHolderForAdapterPosition(position).itemView;
        if (longPress) {
            cell.performLongClick();
        } else {
            cell.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Picks the entry with this label in the latest list popup (AlertDialogBuilder.showAt). */
    public static void pickPopup(String label) {
        // Robolectric's application shadow keeps the latest ListPopupWindow shown; each entry is
        // compared with the label by String.valueOf of its adapter item.
        android.widget.ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        android.widget.ListView list = popup.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The clicked view is made with the adapter's getView, because the popup list
                // itself may have laid out no rows.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A label found in no entry fails the test with that label.
        throw new AssertionError("no popup entry " + label);
    }

    /** The view of a list's row, the list laid out at phone size. */
    public static View row(RecyclerView list, int position) {
        // Both sizes are exact and nothing is scrolled, so only rows that fit in the first 1280
        // pixels get a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Lays a dialog's window out at phone size so its list makes its rows. */
    public static void layout(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        // Only the width is fixed; the height is at most 1280 and the window is laid out at its
        // measured height.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 720, root.getMeasuredHeight());
    }

    /** Lays a view out at phone size so its lists make their rows. */
    public static void layout(View root) {
        // Unlike the dialog version, the height is exactly 1280.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    /** The first view below root whose text or content description is the text. */
    public static View findByText(View root, CharSequence text) {
        // Depth-first, parent before children, children in index order: a TextView matches on its
        // text and any view on its content description.
        if (root instanceof android.widget.TextView && text.toString().equals(String.valueOf(((android.widget.TextView) root).getText()))) {
            return root;
        }
        if (root.getContentDescription() != null && text.toString().equals(root.getContentDescription().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing below root matches.
        return null;
    }
}
