/*
 * Drives the translate sheet and the read-aloud feature through their whole path. A
 * TranslateServer is started on port 0 for each test, and its base URL is handed to Translator.
 * Replies arrive off the main thread, so the tests poll with waitFor. The page's selected text is
 * supplied through the shadow WebView's last JavaScript callback. Read aloud is followed from
 * ReadAloudLauncher through the manager singleton, ReadAloudService, its notification and
 * ReadAloudReceiver, to the dialog's list and speed bar.
 */
package h.a.v;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.browser.data.translate.Translator;
import app.browser.env.AppEnvironment;
import browser.MainScreenSupport;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import browser.centent.com.receiver.ReadAloudReceiver;
import browser.centent.com.service.ReadAloudService;
import browser.ui.sheets.TranslateFragment;
import browser.ui.sheets.TranslateLauncher;
import h.a.v.readaloud.ReadAloudDialogFragment;
import h.a.v.readaloud.ReadAloudItem;
import h.a.v.readaloud.ReadAloudLauncher;
import h.a.v.readaloud.ReadAloudManagerImpl;
import stubs.TranslateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Translate (the sheet with the page's selection, on the loopback stand-in) and read aloud (playlist, service, notification, dialog). */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTranslateTest {
    /**
     * The action that the launcher's play intent must carry.
     */
    private static final String PLAY = "browser.centent.com.receiver.ReadAloudReceiver.PLAY";
    private Shell shell;
    private Application app;
    private TranslateServer server;

    @Before
    public void setUp() throws Exception {
        // The manager is a static singleton. Clearing it keeps playlists and listeners from one
        // test out of the next.
        ReadAloudManagerImpl.instance = null;
        app = RuntimeEnvironment.getApplication();
        shell = ShellTestSupport.startAgreed();
        server = new TranslateServer(0).start();
        Translator.setServer(shell, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        // Stopping the server releases its port and thread even after a failed test.
        server.stop();
    }

    /**
     * Polls up to 300 times with 20 ms sleeps, about six seconds in all. Each pass runs
     * main-looper work, so results posted from background threads are delivered. The final
     * assertTrue fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Finds, in the latest AlertDialog's list, the entry whose adapter item's string equals label,
     * clicks it, and idles so the choice is applied. Throws AssertionError when no entry matches.
     */
    private static void pick(String label) {
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /**
     * Depth-first search of the view tree. Returns the first ListView in child order, or null when
     * there is none.
     */
    private static ListView findList(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void translateSelectedTextSwapCopyClearAndRestore() throws Exception {
        WebView page = MainScreenSupport.page(shell);
        shell.runAction(18);  // the toolbar action "Translate"
        // evaluateJavascript delivers string results JSON-quoted, so the fake selection includes
        // the quotes.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Hello world\"");
        ShadowLooper.idleMainLooper();
        TranslateFragment sheet = (TranslateFragment) ShellTestSupport.top(shell);
        View root = sheet.requireView();
        // The bracketed prefix follows the target language. It is English here, while the source
        // stays on detection.
        waitFor(() -> text(root, R.id.f4).length() > 0);
        assertEquals("[en] Hello world", text(root, R.id.f4));
        assertEquals("Detect language", text(root, R.id.ev));

        // After French is picked, clicking c_ requests again, and the wait ends once the result
        // starts with the French prefix.
        ShellTestSupport.click(sheet, R.id.f0);
        pick("French");
        ShellTestSupport.click(sheet, R.id.c_);
        waitFor(() -> text(root, R.id.f4).startsWith("[fr]"));

        ShellTestSupport.click(sheet, R.id.c8); // auto becomes the detected English, then the two swap
        assertEquals("French", text(root, R.id.ev));
        assertEquals("English", text(root, R.id.f0));
        // The swap exchanges the two texts: the French result becomes the input, and the original
        // text becomes the result.
        assertEquals("[fr] Hello world", text(root, R.id.aw));
        assertEquals("Hello world", text(root, R.id.f4));

        ShellTestSupport.click(sheet, R.id.ca);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy takes the result shown after the swap.
        assertEquals("Hello world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShellTestSupport.back(shell); // closes the sheet; its state comes back when it reopens
        assertFalse(ShellTestSupport.top(shell) instanceof TranslateFragment);
        // Opening with null text brings back the kept input and languages instead of replacing
        // them.
        TranslateFragment again = TranslateLauncher.open(shell, null);
        ShadowLooper.idleMainLooper();
        View root2 = again.requireView();
        assertEquals("[fr] Hello world", text(root2, R.id.aw));
        assertEquals("French", text(root2, R.id.ev));
        assertEquals("English", text(root2, R.id.f0));

        // The request count taken here shows that the empty-input click below sends nothing.
        int requests = server.getRequestCount();
        ShellTestSupport.click(again, R.id.c5); // clears the text
        assertEquals("", text(root2, R.id.aw));
        ShellTestSupport.click(again, R.id.c_); // empty text: the result is cleared, nothing is asked
        assertEquals(View.GONE, root2.findViewById(R.id.f4).getVisibility());
        assertEquals(requests, server.getRequestCount());
        ShellTestSupport.click(again, R.id.c5); // empty: backs out
        assertFalse(ShellTestSupport.top(shell) instanceof TranslateFragment);
    }

    @Test
    public void translateFailsWithoutServer() throws Exception {
        // The server is pointed at a local address where the test expects the request to fail.
        Translator.setServer(shell, "http://127.0.0.1:9/");
        TranslateFragment sheet = TranslateLauncher.open(shell, "Hello");
        ShadowLooper.idleMainLooper();
        // The sleep gives the failing request time on its background thread before the looper runs
        // its result.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // After the failure, the sheet must be in mode 1 with no detected language and its f4 view
        // hidden.
        waitFor(() -> sheet.mode == 1 && sheet.detectedLang == null);
        assertEquals(View.GONE, sheet.requireView().findViewById(R.id.f4).getVisibility());

        Translator.setServer(shell, "ftp://127.0.0.1:9/"); // not an HTTP service: the request cannot even be made
        ShellTestSupport.click(sheet, R.id.c_);
        // Even though the request could not be started, the sheet must end with cn hidden.
        waitFor(() -> sheet.requireView().findViewById(R.id.cn).getVisibility() == View.GONE);
    }

    @Test
    public void readPageAloudSentenceBySentence() {
        WebView page = MainScreenSupport.page(shell);
        shell.onAddressClick(true);  // long press on the address: the page menu, whose header speaks the page
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView rows =
                ((browser.ui.sheets.MenuFragment) browser.centent.com.ShellTestSupport.top(shell)).recyclerView;
        // The menu's RecyclerView is measured and laid out by hand so that row 0's holder exists
        // to be clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 720, 1280);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(h.a.v.translate.list.ResultHolder.speakId).performClick();
        shadowOf(page).getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"First sentence. Second one!\\nThird line\"");
        ShadowLooper.idleMainLooper();
        ReadAloudManagerImpl manager = ReadAloudManagerImpl.getInstance(shell);
        ReadAloudItem item = manager.getCurrent();
        assertEquals(Arrays.asList("First sentence.", "Second one!", "Third line"), item.getTexts());
        ReadAloudDialogFragment dialog = (ReadAloudDialogFragment) shell.getSupportFragmentManager()
                .findFragmentByTag(ReadAloudLauncher.DIALOG_TAG);
        assertNotNull(dialog);

        // The launcher asked ReadAloudService to play: it speaks sentence by sentence and keeps its notification
        // current; at the second sentence the user presses the notification's pause (through ReadAloudReceiver).
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PLAY, play.getAction());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is created but not started yet, so the listener is attached before any
        // sentence is spoken.
        ServiceController<ReadAloudService> service = Robolectric.buildService(ReadAloudService.class, play).create();
        List<String> seen = new ArrayList<>();
        // Each change records the index, the playing state, and the text and first action title of
        // notification 2. When sentence 1 starts playing, the notification's first action is
        // pressed: the receiver turns that action's saved intent into a service start. That start
        // is then handed to the service directly, because under Robolectric started services are
        // only recorded, not run.
        h.a.v.readaloud.ReadAloudListener watcher = changed -> {
            Notification n = shadowOf(nm).getNotification(2);
            seen.add(changed.getIndex() + " " + changed.isPlaying() + " "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.actions[0].title);
            if (changed.getIndex() == 1 && changed.isPlaying()) {
                new ReadAloudReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
                service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            }
        };
        manager.addListener(watcher);
        // Start id 1 begins playback, and idling lets each spoken sentence finish so the next one
        // begins. The pause arrives during sentence 1, so only two sentences are spoken.
        service.startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        manager.removeListener(watcher);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(Arrays.asList("First sentence.", "Second one!"), tts.getSpokenTextList());
        // The notification's text follows the current sentence, and its action title changes from
        // Pause to Play once playback pauses.
        assertEquals(Arrays.asList("0 true First sentence. Pause", "1 true Second one! Pause",
                "1 false Second one! Play"), seen);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The dialog shows the sentences with the current one in bold; a tap plays from that sentence.
        MainScreenSupport.layout(dialog.getDialog());
        RecyclerView list = dialog.requireView().findViewById(R.id.d1);
        assertEquals(3, list.getAdapter().getItemCount());
        // The paused sentence, index 1, is the current one and is the only row in bold.
        assertSame(Typeface.DEFAULT_BOLD, ((TextView) list.findViewHolderForAdapterPosition(1).itemView).getTypeface());
        assertSame(Typeface.DEFAULT, ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getTypeface());
        assertEquals("Play", dialog.requireView().findViewById(R.id.c4).getContentDescription().toString());
        // Tapping row 2 must start the service with index 2. The second run speaks only the third
        // sentence, which is added to the same shadow's list, then finishes the item, stops itself
        // and cancels notification 2.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent playAt = shadowOf(app).getNextStartedService();
        assertEquals(2, playAt.getIntExtra("index", -1));
        ServiceController<ReadAloudService> second = Robolectric.buildService(ReadAloudService.class, playAt).create()
                .startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("First sentence.", "Second one!", "Third line"), tts.getSpokenTextList());
        assertTrue(item.isFinished());
        assertTrue(shadowOf(second.get()).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(2));

        // Speed: the label opens the bar; the chosen speed is kept in the settings.
        dialog.requireView().findViewById(R.id.ew).performClick();
        SeekBar speed = dialog.requireView().findViewById(R.id.d4);
        assertEquals(View.VISIBLE, speed.getVisibility());
        // setProgress alone does not call onStopTrackingTouch, so the test calls it itself.
        // Progress 5 must be saved as 1.5 and shown as 1.50x.
        speed.setProgress(5);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(1.5f, AppEnvironment.getSettings().getZoomFactor(), 0.001f);
        assertEquals("1.50x", text(dialog.requireView(), R.id.ew));
    }

    @Test
    public void closedDialogStopsListening() {
        // readAloud returns the id of the queued item, which is used below to play it while the
        // dialog closes.
        String id = ReadAloudLauncher.readAloud(shell, "Page", "One. Two.");
        ShadowLooper.idleMainLooper();
        ReadAloudManagerImpl manager = ReadAloudManagerImpl.getInstance(shell);
        ReadAloudDialogFragment dialog = (ReadAloudDialogFragment) shell.getSupportFragmentManager()
                .findFragmentByTag(ReadAloudLauncher.DIALOG_TAG);
        // The dismissal must drop the dialog's listener, even with a playById change pending,
        // leaving the listener list null rather than empty.
        dialog.dismiss();
        manager.playById(id); // a change on its way to the dialog as it closes
        ShadowLooper.idleMainLooper();
        assertNull(manager.listeners);
        ReadAloudLauncher.readAloud(shell, "Page", "One. Two."); // opened again, it listens again
        ShadowLooper.idleMainLooper();
        assertEquals(1, manager.listeners.size());
    }

    @Test
    public void stopClearsPlaylistAndEmptyPageShowsEmptyState() {
        // Text made only of spaces gives no sentences. No service start is recorded, and the
        // dialog shows ee.
        ReadAloudLauncher.readAloud(shell, "Empty", "   ");
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService()); // nothing to play
        ReadAloudDialogFragment dialog = (ReadAloudDialogFragment) shell.getSupportFragmentManager()
                .findFragmentByTag(ReadAloudLauncher.DIALOG_TAG);
        assertEquals(View.VISIBLE, dialog.requireView().findViewById(R.id.ee).getVisibility());

        Intent stop = new Intent("browser.centent.com.receiver.ReadAloudReceiver.STOP");
        // The receiver forwards STOP as a service start. Running that start clears the current
        // item and stops the service, while an unknown action starts nothing.
        new ReadAloudReceiver().onReceive(app, stop);
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertNotNull(forwarded);
        ServiceController<ReadAloudService> service = Robolectric.buildService(ReadAloudService.class, forwarded)
                .create().startCommand(0, 1);
        assertNull(ReadAloudManagerImpl.getInstance(shell).getCurrent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        new ReadAloudReceiver().onReceive(app, new Intent("other.ACTION"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
