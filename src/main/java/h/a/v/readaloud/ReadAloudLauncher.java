/*
 * readPage runs a script in the page and hands its decoded result to readAloud from the script's
 * callback, so the playlist work happens only after the page answers. readAloud then replaces the
 * playlist item, starts playback, and shows or refreshes the dialog under one tag.
 */
package h.a.v.readaloud;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The main screen's "read aloud" action: the page's text goes into the read-aloud playlist (as one item, split into
 * sentences), ReadAloudService starts reading it, and ReadAloudDialogFragment shows the sentences.
 */
public final class ReadAloudLauncher {
    public static final String DIALOG_TAG = "read_aloud";
    /** Evaluated in the page: its visible text. */
    public static final String PAGE_TEXT_SCRIPT = "(function(){return document.body ? document.body.innerText : '';})()";

    private ReadAloudLauncher() {
    }

    /** Reads the page's text from the WebView, then {@link #readAloud}; nothing happens without a page. */
    public static void readPage(FragmentActivity activity, WebView page) {
        if (activity == null || page == null) {
            return;
        }
        // A page with no title is listed under its URL.
        final String title = page.getTitle() != null && !page.getTitle().isEmpty() ? page.getTitle() : page.getUrl();
        page.evaluateJavascript(PAGE_TEXT_SCRIPT, value -> readAloud(activity, title, decodeScriptResult(value)));
    }

    /**
     * Puts title/text into the playlist (replacing what was there), starts reading it and shows the dialog. With no
     * sentence in text nothing is played and the dialog shows its empty state.
     *
     * @return the new item's id
     */
    public static String readAloud(FragmentActivity activity, String title, String text) {
        // The script's result may arrive after the activity has started closing; then nothing is
        // queued.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        ReadAloudManager manager = ReadAloudManagerImpl.getInstance(activity);
        ReadAloudItem item = ReadAloudItem.fromText(title, text);
        manager.stopOthers(null);
        String id = manager.putItem(item);
        if (!item.isFinished()) {
            ReadAloudCommands.sendPlay(activity, id);
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        androidx.fragment.app.Fragment shown = fm.findFragmentByTag(DIALOG_TAG);
        // A dialog whose view exists reloads its content, and one found without a view is left
        // alone. A new dialog is shown only when the fragment manager has not saved its state,
        // since showing after that throws.
        if (shown instanceof ReadAloudDialogFragment && shown.getView() != null) {
            ((ReadAloudDialogFragment) shown).loadContent();
        } else if (shown == null && !fm.isStateSaved()) {
            ReadAloudDialogFragment.newInstance().show(fm, DIALOG_TAG);
        }
        return id;
    }

    /** The string a WebView's evaluateJavascript reports (JSON: a quoted string, or null). */
    public static String decodeScriptResult(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return "";
        }
        try {
            // The reported value is JSON, so wrapping it in brackets lets JSONArray parse a bare
            // string: "\"a\\nb\"" becomes a, newline, b. Text that is not JSON is returned as it
            // came.
            return new JSONArray("[" + value + "]").optString(0, "");
        } catch (JSONException e) {
            return value;
        }
    }
}
