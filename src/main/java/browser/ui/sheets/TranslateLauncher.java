/*
 * Opens the translator over the main screen. openForPage runs a script in the page to get the
 * selected text and passes the result through decode into open. open adds a TranslateFragment to
 * the main container with back stack, setting a "text" argument only for non-blank text.
 */
package browser.ui.sheets;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;

import lib.kit.ui.util.ContainerIds;

/**
 * The main screen's "translate" action: opens {@link TranslateFragment} over the main screen (back stack), with the
 * page's selected text as its "text" argument (translated at once) when there is one.
 */
public final class TranslateLauncher {
    /** Evaluated in the page: the selected text. */
    public static final String SELECTION_SCRIPT = "(function(){return window.getSelection ? window.getSelection().toString() : '';})()";

    private TranslateLauncher() {
    }

    /** Asks the page for its selection, then opens the translator with it (or empty without a page). */
    public static void openForPage(FragmentActivity activity, WebView page) {
        if (page == null) {
            open(activity, null);
            return;
        }
        // evaluateJavascript hands back the result JSON-encoded, on the main thread and later. The
        // activity may be finishing by then, which open checks.
        page.evaluateJavascript(SELECTION_SCRIPT, value -> open(activity, decode(value)));
    }

    /** Opens the translator; a non-empty text is put in and translated. */
    public static TranslateFragment open(FragmentActivity activity, String text) {
        // Committing after state is saved would throw, so nothing is opened and null is returned.
        if (activity == null || activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) {
            return null;
        }
        TranslateFragment fragment = new TranslateFragment();
        // Blank text leaves the fragment without arguments. Other text is trimmed, so "  hi \n"
        // becomes "hi".
        if (text != null && !text.trim().isEmpty()) {
            Bundle args = new Bundle();
            args.putString("text", text.trim());
            fragment.setArguments(args);
        }
        activity.getSupportFragmentManager().beginTransaction().setReorderingAllowed(true)
                .add(ContainerIds.main, fragment).addToBackStack(null).commit();
        return fragment;
    }

    /**
     * The script result arrives as a JSON literal, such as "\"a\\nb\"". Wrapping it in brackets
     * lets JSONArray parse a bare string, giving a, a newline, then b. Null or the literal null
     * give "", and an unparsable value is returned raw.
     */
    static String decode(String value) {
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return "";
        }
        try {
            return new JSONArray("[" + value + "]").optString(0, "");
        } catch (JSONException e) {
            return value;
        }
    }
}
