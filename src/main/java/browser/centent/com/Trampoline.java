/*
 * Relays a tap on a download notification to Shell. It builds an intent carrying ACTION and the
 * extra asking Shell to open the downloads screen, starts it, and finishes at once, so this
 * activity never shows a screen of its own.
 */
package browser.centent.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the download notifications (action {@link #ACTION}): forwards to {@link Shell}, asking it
 * to open the downloads screen, and closes. It runs in a task of its own (manifest: empty taskAffinity, singleTask):
 * the notifications' intents clear the task they start in, which must not be Shell's.
 */
public class Trampoline extends Activity {
    public static final String ACTION = "browser.centent.com.DOWNLOADER";
    /** The extra Shell reads: which screen to open on arrival. */
    public static final String EXTRA_OPEN = "open";
    public static final String OPEN_DOWNLOADS = "downloads";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CLEAR_TOP with SINGLE_TOP lets a running Shell receive the intent in onNewIntent instead
        // of a second Shell being stacked. NEW_TASK starts Shell outside this activity's task.
        Intent intent = new Intent(this, Shell.class)
                .setAction(ACTION)
                .putExtra(EXTRA_OPEN, OPEN_DOWNLOADS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing right after the start leaves nothing of this activity on screen or in history.
        finish();
    }
}
