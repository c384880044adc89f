/*
 * Drives downloads end to end under Robolectric against an HttpServer on a free loopback port,
 * which serves a short text body, a 200,000-byte body that stalls halfway until the test opens a
 * latch, and a 404. Each test opens the downloads screen and starts a download, either through the
 * add dialog or through the page's download listener. It then rebuilds DownloadService from the
 * start intent the app queued, so the test can check the foreground notification and whether the
 * service stopped itself. The server answers on its own thread, so every check polls through
 * waitFor, which pumps the main looper between short sleeps. tearDown opens the latch before
 * stopping the server, so a handler stalled on it can finish.
 */
package app.files;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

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

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.browser.env.AppEnvironment;
import app.files.browser.FileBrowserFragment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import browser.centent.com.receiver.DownloadReceiver;
import browser.centent.com.service.DownloadService;
import browser.ui.sheets.HostFragment;
import lib.downloader.core.data.task.TaskStates;
import lib.support.download.FileRepository;
import lib.support.download.RepositoryFactory;
import lib.support.download.model.item.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads from Shell: a new download fetched from a loopback server into the download folder while the
 * service is in the foreground; the notification's actions; the downloads screen's list and row actions.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Served as is by /a.txt, and the saved and renamed files are compared against it; it is
     * ASCII, so its UTF-8 size equals BODY.length(), 31 bytes.
     */
    private static final String BODY = "hello from the loopback server\n";

    private HttpServer server;
    /**
     * Set only after server.start(), because port 0 lets the system pick the port and the real one
     * is known only from getAddress().
     */
    private String base;
    /**
     * JUnit builds a new instance for each test, so each test gets its own closed gate with a
     * count of 1; /slow.bin blocks on it after the first 100,000 bytes.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Unique per test through System.nanoTime() under the cache dir, so files left by one test
     * never show up as rows in another.
     */
    private File folder;
    private Shell shell;
    /**
     * Built from the shell after the download path is set; startFromDialog reads it to find the
     * task the dialog just added.
     */
    private FileRepository repository;

    @Before
    public void setUp() throws Exception {
        // The list loads in step with the screen, so a reload begun on opening can't drop a row added after it.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Port 0 asks for any free port, and a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.txt", exchange -> {
            byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // Passing the body length sets a fixed Content-Length of 31, so the client knows where
            // the body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Half the body, then the rest only once the test opens the gate.
        server.createContext("/slow.bin", exchange -> {
            // Sent with a fixed Content-Length of 200,000, so the client keeps reading after the
            // first half instead of treating it as the end.
            byte[] body = new byte[200_000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 100_000);
                // The flush pushes the first 100,000 bytes out before the handler blocks; the
                // tests wait for getDownloaded() >= 100_000 on exactly this half.
                out.flush();
                // The wait ends after 120 seconds even if nobody opens the gate, and the second
                // half is then written anyway.
                slowGate.await(120, TimeUnit.SECONDS);
                out.write(body, 100_000, 100_000);
            } catch (Exception ignored) {
                // The client went away (a pause).
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The shell has to exist before the repository is created from it.
        shell = ShellTestSupport.startAgreed();
        folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl-" + System.nanoTime());
        // Set before any download starts so every file lands in folder; the folder itself is first
        // created by mkdirs in the test that needs it.
        AppEnvironment.getSettings().setDownloadPath(folder.getAbsolutePath());
        repository = RepositoryFactory.create(shell);
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a handler blocked in await write its rest and return;
        // stop(0) does not wait for handlers still running.
        slowGate.countDown();
        server.stop(0);
        // Puts back the default IO scheduler, so the trampoline from setUp does not reach other
        // test classes.
        RxJavaPlugins.reset();
    }

    /**
     * Checks up to 500 times, 20 ms apart, which is about 10 seconds, and idles the main looper on
     * each round so posted updates land. A last idle and assertTrue follow the loop, so a
     * condition that never holds fails the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** The downloads screen as the menu opens it (the item titled "Downloads"): HostFragment, the browser inside. */
    private FileBrowserFragment openDownloads() {
        Fragment host = browser.MainScreenSupport.pickMenuItem(shell, 4, false);
        // Checking the type before the cast makes a wrong menu entry fail as an assertion rather
        // than as a ClassCastException.
        assertTrue(host instanceof HostFragment);
        return (FileBrowserFragment) host.getChildFragmentManager().findFragmentById(HostFragment.containerId);
    }

    /**
     * Returns the repository item with the largest id, which is the one just added when ids grow.
     * If the dialog added nothing, this is the previous newest item, or null on an empty
     * repository, so callers that expect no task compare counts instead.
     */
    private FileItem startFromDialog(FileBrowserFragment screen, String url) {
        screen.requireView().findViewById(R.id.dm).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        // collect walks the tree depth-first, so get(0) is the first EditText in tree order, the
        // dialog's URL field.
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted to the main looper, so the new task is in the
        // repository before it is read.
        ShadowLooper.idleMainLooper();
        FileItem newest = null;
        for (FileItem item : repository.getAll()) {
            if (newest == null || item.getId() > newest.getId()) {
                newest = item;
            }
        }
        return newest;
    }

    /**
     * Depth-first and pre-order: the view itself comes before its children. A null view, as
     * findViewByPosition returns for an unbound row, matches neither check and adds nothing.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /**
     * Tests get no real layout pass, so a forced measure and layout at 1080x1920 makes the
     * RecyclerView bind its rows. The row's texts are joined in tree order, each followed by '|',
     * so "x" and "y" give "x|y|". A position with no bound view gives "".
     */
    private static String rowText(FileBrowserFragment screen, int position) {
        RecyclerView list = findList(screen.requireView());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<TextView> texts = new ArrayList<>();
        collect(list.getLayoutManager().findViewByPosition(position), TextView.class, texts);
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts) {
            sb.append(t.getText()).append('|');
        }
        return sb.toString();
    }

    private static RecyclerView findList(View root) {
        List<RecyclerView> lists = new ArrayList<>();
        collect(root, RecyclerView.class, lists);
        // Takes the first RecyclerView in tree order and throws IndexOutOfBoundsException if the
        // screen has none.
        return lists.get(0);
    }

    private ServiceController<DownloadService> serviceFromLastStart() {
        // getNextStartedService removes the intent from the queue, so each call sees the next
        // start request.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // The service is created and started with the same intent the app sent, with flags 0 and
        // start id 1.
        return Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void newDownloadIsFetchedIntoTheDownloadFolderWhileTheServiceIsInTheForeground() throws Exception {
        // What the download folder already holds is listed too: a file and a folder.
        assertTrue(new File(folder, "sub").mkdirs());
        Files.write(new File(folder, "seen.pdf").toPath(), new byte[]{1});
        FileBrowserFragment screen = openDownloads();
        // Two rows are expected, sub and seen.pdf; their order is not asserted, so both row texts
        // are joined before searching.
        waitFor(() -> findList(screen.requireView()).getAdapter().getItemCount() == 2);
        assertTrue((rowText(screen, 0) + rowText(screen, 1)).contains("seen.pdf"));
        assertTrue((rowText(screen, 0) + rowText(screen, 1)).contains("sub"));
        // The stalling URL keeps the task running at the halfway point while the foreground state
        // and progress are checked.
        FileItem item = startFromDialog(screen, base + "/slow.bin");
        assertNotNull(item);
        ServiceController<DownloadService> service = serviceFromLastStart();
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(foreground);
        NotificationManager nm = (NotificationManager) shell.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is looked up by the exact id string the service is expected to register.
        assertNotNull(nm.getNotificationChannel("browser.centent.com.FORGROUND"));
        // The first 100,000 bytes are the flushed half; the rest waits on the gate.
        waitFor(() -> item.getDownloaded() >= 100_000);
        // The progress notification of the task, with its pause action.
        waitFor(() -> shadowOf(nm).getNotification(1000 + (int) item.getId()) != null);
        // The new task's row is expected at position 0, above the two existing entries.
        assertTrue(rowText(screen, 0).contains("slow.bin"));

        // Releases the second 100,000 bytes.
        slowGate.countDown();
        // Waits for both the COMPLETED state and the service stopping itself, since the two need
        // not happen together.
        waitFor(() -> item.getState() == TaskStates.COMPLETED && shadowOf(service.get()).isStoppedBySelf());
        File file = new File(folder, "slow.bin");
        // 100,000 + 100,000 bytes, the whole body.
        assertEquals(200_000, file.length());
        assertTrue(rowText(screen, 0).contains("Done"));
    }

    @Test
    public void linkTheMainScreenPageHandsOverIsDownloaded() throws Exception {
        android.webkit.WebView page = browser.MainScreenSupport.browser(shell).currentPage();
        // Calls the listener set on the page directly, as a WebView would when a link leads to a
        // download. The Content-Disposition names the file a.txt, and the declared length of 5 is
        // smaller than the 31 bytes actually served.
        shadowOf(page).getDownloadListener().onDownloadStart(base + "/a.txt", "", "attachment; filename=\"a.txt\"",
                "text/plain", 5);
        // Only a non-empty file is awaited; no service is rebuilt in this test.
        waitFor(() -> new File(folder, "a.txt").length() > 0);
    }

    @Test
    public void notificationActionsPauseResumeAndStopTheService() throws Exception {
        FileBrowserFragment screen = openDownloads();
        FileItem item = startFromDialog(screen, base + "/slow.bin");
        ServiceController<DownloadService> service = serviceFromLastStart();
        waitFor(() -> item.getDownloaded() >= 100_000);
        NotificationManager nm = (NotificationManager) shell.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(1000 + (int) item.getId()) != null);
        // The progress notification id is 1000 plus the task id, so task 3 gives 1003.
        Notification running = shadowOf(nm).getNotification(1000 + (int) item.getId());

        // "Pause" on the notification: the broadcast reaches the receiver, which hands it to the service.
        Intent pause = shadowOf(running.actions[0].actionIntent).getSavedIntent();
        // The receiver is called directly instead of through a broadcast, and the service start it
        // requests is then popped from the queue.
        new DownloadReceiver().onReceive(shell, pause);
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start id 2 is delivered to the service instance that already exists.
        service.withIntent(forwarded).startCommand(0, 2);
        waitFor(() -> item.getState() == TaskStates.PAUSED && shadowOf(service.get()).isStoppedBySelf());

        // "Resume all" from the paused notification: runs again (from the start; the server ignores ranges).
        ServiceController<DownloadService> again = Robolectric.buildService(DownloadService.class).create();
        // Read again under the same id, which now holds the paused notification and its actions.
        Notification paused = shadowOf(nm).getNotification(1000 + (int) item.getId());
        Intent resumeAll = shadowOf(paused.actions[1].actionIntent).getSavedIntent();
        assertEquals("browser.centent.com.receiver.DownloadReceiver.RESUME_ALL", resumeAll.getAction());
        new DownloadReceiver().onReceive(shell, resumeAll);
        // A fresh instance receives the intent the receiver forwarded, with start id 1.
        again.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        waitFor(() -> item.getState() == TaskStates.RUNNING);
        // Unlike after the pause, the service keeps running while a task is active.
        assertFalse(shadowOf(again.get()).isStoppedBySelf());

        // "Pause all", then finish with a plain resume.
        again.withIntent(new Intent("browser.centent.com.receiver.DownloadReceiver.PAUSE_ALL")).startCommand(0, 2);
        waitFor(() -> item.getState() == TaskStates.PAUSED);
        // The latch stays open once it reaches zero, so the download started by the resume gets
        // both halves without stalling.
        slowGate.countDown();
        again.withIntent(new Intent("browser.centent.com.receiver.DownloadReceiver.RESUME").putExtra("id", item.getId()))
                .startCommand(0, 3);
        waitFor(() -> item.getState() == TaskStates.COMPLETED);
        // 200,000 bytes, the same size as in the first test.
        assertEquals(200_000, new File(folder, "slow.bin").length());
    }

    @Test
    public void failedDownloadIsRetriedAndAFinishedOneOpensAndIsDeletedWithItsFile() throws Exception {
        FileBrowserFragment screen = openDownloads();
        // The server answers /missing with a 404, so this task ends as FAILED.
        FileItem failed = startFromDialog(screen, base + "/missing");
        waitFor(() -> failed.getState() == TaskStates.FAILED);
        // The row follows the state through a posted update, so it is waited for as well.
        waitFor(() -> rowText(screen, 0).contains("Failed"));

        // An invalid URL is refused with a toast, nothing is added.
        int before = repository.getAll().size();
        // The return value is ignored here, because it would only be the previous newest item.
        startFromDialog(screen, "notaurl with spaces");
        assertEquals(before, repository.getAll().size());

        FileItem done = startFromDialog(screen, base + "/a.txt");
        waitFor(() -> done.getState() == TaskStates.COMPLETED);
        File file = new File(folder, "a.txt");
        assertEquals(BODY, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // The retry button of the failed row downloads it again (and fails again: the server still says 404).
        ShadowLooper.idleMainLooper();
        RecyclerView list = findList(screen.requireView());
        // Forces layout once, so rows are bound before the adapter count is walked.
        rowText(screen, 0);
        // If no row matches, failedRow stays -1, findViewByPosition returns null, and texts.get
        // below fails the test.
        int failedRow = -1;
        // The loop keeps the last matching row, not the first.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (rowText(screen, i).contains("Failed")) {
                failedRow = i;
            }
        }
        List<TextView> texts = new ArrayList<>();
        collect(list.getLayoutManager().findViewByPosition(failedRow), TextView.class, texts);
        // The retry button is taken to be the last TextView in the row's tree order.
        TextView retry = texts.get(texts.size() - 1);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        waitFor(() -> failed.getState() == TaskStates.FAILED);

        // Tap the finished row: the file opens in another app.
        int doneRow = -1;
        // Same scan as above, keeping the last row whose text contains a.txt.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (rowText(screen, i).contains("a.txt")) {
                doneRow = i;
            }
        }
        list.getLayoutManager().findViewByPosition(doneRow).performClick();
        // Pops the next started activity, which is the view intent the row tap sent.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());

        // Rename from the row's menu: the file moves to the new name.
        list.getLayoutManager().findViewByPosition(doneRow).performLongClick();
        browser.MainScreenSupport.pickPopup("Rename");
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(rename.getWindow().getDecorView(), EditText.class, fields);
        // Only the name is given; the file is expected to stay in the same folder.
        fields.get(0).setText("b.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File renamed = new File(folder, "b.txt");
        // Waits for both the item's new name and the 31 bytes under the new file name.
        waitFor(() -> "b.txt".equals(done.getName()) && renamed.length() == BODY.length());
        assertFalse(file.exists());

        // Delete from the row's menu, with the file.
        list.getLayoutManager().findViewByPosition(doneRow).performLongClick();
        browser.MainScreenSupport.pickPopup("Delete");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<android.widget.CheckBox> boxes = new ArrayList<>();
        collect(confirm.getWindow().getDecorView(), android.widget.CheckBox.class, boxes);
        // The first CheckBox in the confirm dialog is assumed to be the one for deleting the file
        // as well.
        boxes.get(0).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Requires both the file to be gone and repository.find to return null for the task.
        waitFor(() -> !renamed.exists() && repository.find(done.getId()) == null);
        // Only the failed download's row is left.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Selection mode: select all checks every row; the delete action then names the count.
        screen.requireView().findViewById(R.id.action_select_all).performClick();
        screen.requireView().findViewById(R.id.dt).performClick();
        ShadowLooper.idleMainLooper();
        List<android.widget.CheckBox> checks = new ArrayList<>();
        // Binds the rows, so their checkboxes exist when collect walks the list.
        rowText(screen, 0);
        collect(list, android.widget.CheckBox.class, checks);
        assertTrue(checks.get(0).isChecked());
        // The count shown is 1 because a single row remains.
        assertEquals("Delete (1)", ((TextView) screen.requireView().findViewById(R.id.dn)).getText().toString());
    }
}
