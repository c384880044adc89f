/*
 * Helpers shared by the settings tests. startShell brings Shell up at the settings list, tapRow
 * and tapText find a view by its shown text, click it and idle the main looper, and dialog, pick,
 * check, type and ok act on the latest AlertDialog. Lookups walk the view tree depth-first and
 * return the first match, so when two views show the same text the earlier one in the tree wins.
 * Every helper that clicks idles afterwards, so the next call reads the screen that the click led
 * to.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.browser.env.AppEnvironment;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the settings tests do as a user: start Shell past the agreement, tap list rows by their text,
 * answer dialogs and system pickers.
 */
final class SettingsTestSupport {
    private SettingsTestSupport() {
    }

    static Shell startShell() {
        // Set before buildActivity, because setup() drives Shell through create, start and resume
        // in one call.
        AppEnvironment.init(RuntimeEnvironment.getApplication()).setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        // Runs the work Shell posted during start-up before the settings screen is opened.
        ShadowLooper.idleMainLooper();
        ShellTestSupport.openSettings(shell);
        return shell;
    }

    static Fragment top(Shell shell) {
        return ShellTestSupport.top(shell);
    }

    /** Taps the list row that shows the text (scrolling the list to it) and returns the screen on top. */
    static Fragment tapRow(Shell shell, String text) {
        Fragment screen = top(shell);
        View row = findRow(screen.requireView(), text);
        if (row == null) {
            // The message names the screen's class, so a test that is on the wrong page says which
            // page it is on.
            throw new AssertionError("no row \"" + text + "\" on " + screen.getClass().getSimpleName());
        }
        row.performClick();
        // Idles so a fragment transaction or dialog started by the click has happened before top
        // is read; if the click opens nothing, the same screen comes back.
        ShadowLooper.idleMainLooper();
        return top(shell);
    }

    static Fragment tapRow(Shell shell, int textRes) {
        return tapRow(shell, shell.getString(textRes));
    }

    /**
     * Returns null when the view has no RecyclerView or the list has no adapter yet, and when no
     * row's text matches exactly.
     */
    static View findRow(View root, String text) {
        RecyclerView list = find(root, RecyclerView.class);
        if (list == null || list.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only positions on screen have bound holders, so each position is scrolled to and the
            // list laid out again at a fixed 720 by 1280 before its holder is asked for; this
            // costs one layout per item.
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A match is whole-text equality on any TextView in the row, visible or not; the first
            // matching position wins.
            if (holder != null && hasText(holder.itemView, text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The texts a row shows (title and summary), joined by "|". */
    static String rowText(Shell shell, String title) {
        // If no row matches, row is null and collect adds nothing, so the result is an empty
        // string rather than an error.
        View row = findRow(top(shell).requireView(), title);
        StringBuilder out = new StringBuilder();
        collect(row, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            // Every text gets a trailing bar, so a title "A" over a summary "B" gives "A|B|";
            // hidden views are left out.
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static boolean hasText(View view, String text) {
        // Unlike findText, this ignores visibility, so a row also matches on a hidden text.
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

    /** Taps the view (an action-bar action, a button) that shows the text. */
    static void tapText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View findText(View view, String text) {
        // Only visible TextViews count; Button extends TextView, so buttons are found by their
        // label.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) {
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

    static <T extends View> T find(View view, Class<T> type) {
        // The root itself is tested first, then its children in order.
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

    static AlertDialog dialog() {
        // Idles first, so a dialog that the last click posted is showing before it is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog can still be the latest one, hence the isShowing check.
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog is showing");
        }
        return dialog;
    }

    static View content(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Taps entry i of the dialog's list (single choice or plain items). */
    static void pick(int index) {
        ListView list = find(content(dialog()), ListView.class);
        // No view is passed; the list's item click handling gets the position and an id equal to
        // it.
        list.performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** Checks the entries of a multi-choice list. */
    static void check(int... indices) {
        ListView list = find(content(dialog()), ListView.class);
        for (int i : indices) {
            // Only sets the checked state; nothing is clicked, and the dialog stays open for ok().
            list.setItemChecked(i, true);
        }
    }

    static void type(String text) {
        EditText edit = find(content(dialog()), EditText.class);
        // The first EditText found in the dialog's tree receives the text.
        edit.setText(text);
    }

    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the system picker the screen just started with the given file. */
    static Intent answerPicker(Shell shell, Uri result) {
        // Idles so the picker start the screen posted is recorded before it is read.
        ShadowLooper.idleMainLooper();
        // Takes the next recorded request for a result, so each call answers one picker, oldest
        // first.
        Intent request = shadowOf(shell).getNextStartedActivityForResult().intent;
        // Replies with RESULT_OK and the Uri as data; the request is returned so the caller can
        // check what was asked for.
        shadowOf(shell).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(result));
        ShadowLooper.idleMainLooper();
        return request;
    }
}
