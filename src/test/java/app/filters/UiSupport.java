/*
 * Helpers that let Robolectric tests act as a user of Shell, plus a loopback HTTP server that
 * serves fixed texts. startShell builds Shell against freshly reset singletons. The finders walk
 * the view tree depth first or scroll a RecyclerView row by row. The tap, type and pick helpers
 * act on the top screen, the latest AlertDialog or the latest popup. Every action ends by idling
 * the main looper, so work the click posted has run before the test asserts anything.
 */
package app.filters;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.browser.env.AppEnvironment;
import app.ui.util.BackgroundTasks;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;

/**
 * What the filter and script tests do as a user: start Shell, tap rows, actions and dialog entries,
 * type into dialogs; plus a small HTTP server on loopback serving fixed texts.
 */
public final class UiSupport {
    private UiSupport() {
    }

    public static Shell startShell() {
        // Singletons outlive a test; each test gets ones bound to its own application and data folder.
        resetSingleton(AppEnvironment.class);
        resetSingleton(app.player.AppServices.class);
        // Agreement state 1 is set before the activity is built, so Shell reads it during its
        // first setup.
        AppEnvironment.init(RuntimeEnvironment.getApplication()).setAgreementState(1);
        // setup() drives the activity through create, start and resume, so its views and fragments
        // exist once this returns.
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        browser.centent.com.ShellTestSupport.openSettings(shell);
        return shell;
    }

    /**
     * Only works on a class with a static field named exactly "instance": set(null, null) clears a
     * static field, and a missing field fails the test through AssertionError instead of being
     * skipped.
     */
    private static void resetSingleton(Class<?> type) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Fragment top(Shell shell) {
        return ShellTestSupport.top(shell);
    }

    /** Waits until the store writes queued so far have run. */
    public static void flushBackground() throws InterruptedException {
        // The latch task is queued behind the writes already handed to BackgroundTasks, and
        // counting it down marks the point this method waits for, for at most 5 seconds.
        CountDownLatch latch = new CountDownLatch(1);
        BackgroundTasks.run(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
        // Callbacks those tasks post back to the main thread are delivered here.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the first adapter position whose bound row shows the text. Returns null when there is
     * no RecyclerView, no adapter, or no match.
     */
    public static View row(Shell shell, String text) {
        RecyclerView list = find(top(shell).requireView(), RecyclerView.class);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // Robolectric never lays the list out by itself, so each position is scrolled to and
            // then measured and laid out at a fixed 720 by 1280. That binds a holder for it: with
            // 40 items, position 35 only gets a holder after this scroll and layout.
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && findText(holder.itemView, text) != null) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Taps the list row showing the text; returns the screen then on top. */
    public static Fragment tapRow(Shell shell, String text) {
        View row = row(shell, text);
        if (row == null) {
            throw new AssertionError("no row \"" + text + "\" on " + top(shell).getClass().getSimpleName());
        }
        // The click handler may post work or change fragments, so the looper is idled before the
        // new top screen is read.
        row.performClick();
        ShadowLooper.idleMainLooper();
        return top(shell);
    }

    public static void longPressRow(Shell shell, String text) {
        View row = row(shell, text);
        if (row == null) {
            throw new AssertionError("no row \"" + text + "\"");
        }
        row.performLongClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view (action-bar action, button) showing the text or described by it. */
    public static void tapText(Shell shell, String text) {
        View view = findText(top(shell).requireView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first visible view whose text or content description
     * equals the text exactly. Visibility is checked only on the view itself, so children of a
     * hidden group are still searched and can match.
     */
    public static View findText(View view, String text) {
        if (view.getVisibility() == View.VISIBLE && ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()))) {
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

    /**
     * Depth-first, so the root itself is returned when it already has the type. On a tie, the
     * first match in child order wins.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AlertDialog dialog() {
        // Idling first lets a dialog shown by posted work become the latest one. A dialog that was
        // already dismissed fails the test instead of being returned.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog is showing");
        }
        return dialog;
    }

    public static void type(String text) {
        // Writes into the first EditText found in the dialog, so a dialog with several fields only
        // ever gets the first one.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    public static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps entry i of the dialog's list. */
    public static void pick(int index) {
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        // The row view is passed as null and the id is set equal to the position, so a listener
        // that reads the view gets nothing.
        list.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** Taps entry i of the popup menu just shown. */
    public static void pickPopup(int index) {
        // Idled before lookup as well, so a popup opened by posted work is the one picked.
        ShadowLooper.idleMainLooper();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        popup.performItemClick(index);
        ShadowLooper.idleMainLooper();
    }

    /** A loopback HTTP server answering each path with the text put in its map. */
    public static final class TextServer implements AutoCloseable {
        /**
         * Keys are request paths such as "/a.txt". A ConcurrentHashMap is used because the handler
         * reads it on the server's thread while the test may still be adding entries.
         */
        public final Map<String, String> files = new ConcurrentHashMap<>();
        private final HttpServer server;

        public TextServer() throws IOException {
            // Port 0 lets the system choose a free port. url() reads the port that was actually
            // bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Only the path is looked up, so a query string never changes which text is
                // served.
                String body = files.get(exchange.getRequestURI().getPath());
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A missing path gets 404 with length -1, meaning no body. A known path gets 200
                // with its exact UTF-8 byte count: "hé" is 3 bytes.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        public String url(String path) {
            // For example, with files.put("/a.txt", "hi"), url("/a.txt") is served "hi" from the
            // bound port.
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
