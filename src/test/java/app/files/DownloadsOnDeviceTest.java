/*
 * Runs the downloads screen against a loopback HTTP server and the app's real download folder,
 * with the file-URI check on so every file opened from the list must leave as a content Uri. setUp
 * starts the server, clears FileProvider's cached paths, resets the app environment and starts
 * Shell. Tests then open the screen from the menu, add downloads through its dialog and act on
 * rows found by their text. Downloads and listings run on background threads, so results are
 * awaited by polling the row list after laying it out at phone size.
 */
package app.files;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.browser.env.AppEnvironment;
import app.browser.pdf.PdfViewerFragment;
import app.files.browser.FileBrowserFragment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import browser.centent.com.Trampoline;
import browser.ui.sheets.HostFragment;
import lib.downloader.core.data.task.TaskStates;
import lib.support.download.FileRepository;
import lib.support.download.RepositoryFactory;
import lib.support.download.model.item.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The downloads screen as on a device: the platform's file-URI check is on (a file:// Uri handed to another app
 * throws), the download folder is the default one, notifications need a permission (Android 13 and later).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsOnDeviceTest {
    /**
     * Returned for every request path, so a downloaded file must match it byte for byte.
     */
    private static final String BODY = "hello from the loopback server\n";

    private HttpServer server;
    private String base;
    private File folder;
    private ActivityController<Shell> controller;
    private Shell shell;
    private FileRepository repository;

    @Before
    public void setUp() throws Exception {
        // Turned off again in tearDown, as the setting holds for the whole process.
        StrictMode.enableDeathOnFileUriExposure();
        // FileProvider keeps each authority's folders for the process; every test has folders of its own.
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        // Port 0 lets the system pick a free port on loopback; base is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Clears the app-wide environment so this test's application gets an environment of its
        // own.
        Field f = AppEnvironment.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        controller = Robolectric.buildActivity(Shell.class).setup();
        shell = controller.get();
        ShellTestSupport.click(ShellTestSupport.top(shell), R.id.e3);
        // The download folder is resolved from the environment's current path and created if
        // absent, so tests can put files into it before the screen lists it.
        folder = lib.downloader.core.FileRepository.folderOf(shell, AppEnvironment.getInstance().getCurrentPath());
        assertTrue(folder.isDirectory() || folder.mkdirs());
        repository = RepositoryFactory.create(shell);
    }

    @After
    public void tearDown() {
        StrictMode.disableDeathOnFileUriExposure();
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    /** The downloads screen as the menu opens it (the item titled "Downloads"). */
    private FileBrowserFragment openDownloads() {
        // the screen's first listing is read before the user acts (a later one would drop a row added meanwhile)
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setIoSchedulerHandler(
                s -> io.reactivex.rxjava3.schedulers.Schedulers.trampoline());
        Fragment host = browser.MainScreenSupport.pickMenuItem(shell, 4, false);
        // With the handler removed, later downloads and listings run on real IO threads, which is
        // why the tests poll.
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setIoSchedulerHandler(null);
        return (FileBrowserFragment) host.getChildFragmentManager().findFragmentById(HostFragment.containerId);
    }

    /** Types the address into the new-download dialog and confirms; the finished task, or null when none was added. */
    private FileItem download(FileBrowserFragment screen, String url) throws InterruptedException {
        // Counts the tasks first; an unchanged count after confirming means the dialog added
        // nothing.
        int before = repository.getAll().size();
        screen.requireView().findViewById(R.id.dm).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        // The address is typed into the dialog's first text field.
        DownloadsTest.collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        if (repository.getAll().size() == before) {
            return null;
        }
        FileItem newest = null;
        for (FileItem item : repository.getAll()) {
            // The task with the highest id is taken as the one just added.
            if (newest == null || item.getId() > newest.getId()) {
                newest = item;
            }
        }
        // Copied into a final local so the lambda can read it.
        FileItem task = newest;
        // Waits both for the task to complete and for its row to appear, as the list refreshes
        // separately.
        DownloadsTest.waitFor(() -> task.getState() == TaskStates.COMPLETED && row(screen, task.getName()) != null);
        return task;
    }

    /** The texts of the list row whose texts contain the given one, or null. */
    private static List<TextView> row(FileBrowserFragment screen, String containing) {
        List<RecyclerView> lists = new ArrayList<>();
        DownloadsTest.collect(screen.requireView(), RecyclerView.class, lists);
        RecyclerView list = lists.get(0);
        // Laid out at 1080 by 1920 so rows exist; only rows laid out now are searched, so a row
        // below the bottom edge is not found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            DownloadsTest.collect(list.getChildAt(i), TextView.class, texts);
            for (TextView t : texts) {
                // Matches as a substring, so a.txt also matches a longer name that contains it.
                if (t.getText().toString().contains(containing)) {
                    return texts;
                }
            }
        }
        return null;
    }

    private static View rowView(List<TextView> row) {
        View view = row.get(0);
        // Climbs from the row's first text up to the direct child of the list, the row view that
        // the tests click and long-click.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static String read(Uri uri) throws Exception {
        // Reads through the content resolver, which proves the Uri resolves to the file's bytes.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void finishedDownloadOpensThroughAContentUri() throws Exception {
        FileBrowserFragment screen = openDownloads();
        download(screen, base + "/a.txt");
        rowView(row(screen, "a.txt")).performClick();
        // Started activities are recorded on the application's shadow.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals(BODY, read(open.getData()));
    }

    @Test
    public void folderRowOpensThroughAContentUri() throws Exception {
        // Created before the screen opens, so the first listing includes it.
        assertTrue(new File(folder, "sub").mkdirs());
        FileBrowserFragment screen = openDownloads();
        DownloadsTest.waitFor(() -> row(screen, "sub") != null);
        List<TextView> row = row(screen, "sub");
        // The row's last text is clicked, not the row itself, to open the folder in another app.
        row.get(row.size() - 1).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content", open.getData().getScheme());
        assertEquals("resource/folder", open.getType());
    }

    @Test
    public void renamingAFileAnotherAppPutThereRenamesOnlyThatFile() throws Exception {
        // Written straight into the folder, as another app would, so the repository has no task
        // for it.
        Files.write(new File(folder, "other.txt").toPath(), "other".getBytes(StandardCharsets.UTF_8));
        FileBrowserFragment screen = openDownloads();
        FileItem task = download(screen, base + "/a.txt");
        DownloadsTest.waitFor(() -> row(screen, "other.txt") != null);
        rowView(row(screen, "other.txt")).performLongClick();
        browser.MainScreenSupport.pickPopup("Rename");
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        DownloadsTest.collect(rename.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText("renamed.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File renamed = new File(folder, "renamed.txt");
        // Waits for the old name to vanish and the new one to show, as the rename runs in the
        // background.
        DownloadsTest.waitFor(() -> !new File(folder, "other.txt").exists() && row(screen, "renamed.txt") != null);
        assertEquals("other", new String(Files.readAllBytes(renamed.toPath()), StandardCharsets.UTF_8));
        // Renaming the other file leaves the download task's name and its file untouched.
        assertEquals("a.txt", task.getName());
        assertEquals(BODY, new String(Files.readAllBytes(new File(folder, "a.txt").toPath()), StandardCharsets.UTF_8));
        DownloadsTest.waitFor(() -> row(screen, "a.txt") != null);  // the download keeps its own row
    }

    @Test
    public void selectionModeDeletesOnlyTheRowChosenAfterTheScreenResumes() throws Exception {
        Files.write(new File(folder, "keep.txt").toPath(), new byte[]{1});
        Files.write(new File(folder, "gone.txt").toPath(), new byte[]{1});
        FileBrowserFragment screen = openDownloads();
        DownloadsTest.waitFor(() -> row(screen, "keep.txt") != null && row(screen, "gone.txt") != null);
        screen.requireView().findViewById(R.id.action_select_all).performClick();
        // The pause and resume run with synchronous IO, so the listing read on resume is complete
        // before the row is tapped; the handler is removed afterwards.
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setIoSchedulerHandler(
                s -> io.reactivex.rxjava3.schedulers.Schedulers.trampoline());
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        io.reactivex.rxjava3.plugins.RxJavaPlugins.setIoSchedulerHandler(null);
        // After resuming, one tap must choose only this row; the earlier select-all must not carry
        // over into the deletion.
        rowView(row(screen, "gone.txt")).performClick();
        screen.requireView().findViewById(R.id.dn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Stops when either row is gone, so deleting the wrong file fails the assertions below
        // instead of timing out.
        DownloadsTest.waitFor(() -> row(screen, "gone.txt") == null || row(screen, "keep.txt") == null);
        assertNull(row(screen, "gone.txt"));
        assertNotNull(row(screen, "keep.txt"));
    }

    @Test
    public void pdfNoAppOpensIsShownInShellsMainContainer() throws Exception {
        Files.write(new File(folder, "doc.pdf").toPath(), new byte[]{1});
        // Starting an activity that nothing resolves now throws, so no outside app can open the
        // PDF and the app's own viewer must take it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FileBrowserFragment screen = openDownloads();
        DownloadsTest.waitFor(() -> row(screen, "doc.pdf") != null);
        rowView(row(screen, "doc.pdf")).performClick();
        assertTrue(ShellTestSupport.top(shell) instanceof PdfViewerFragment);
    }

    @Test
    public void schemeAloneIsNoDownloadAddress() throws Exception {
        FileBrowserFragment screen = openDownloads();
        // A bare scheme adds no task, so download returns null, and a toast tells the user why.
        assertNull(download(screen, "https://"));
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationTapRunsInATaskOfItsOwnAndReachesTheRunningShell() throws Exception {
        ActivityInfo trampoline = shell.getPackageManager().getActivityInfo(new ComponentName(shell, Trampoline.class), 0);
        ActivityInfo main = shell.getPackageManager().getActivityInfo(new ComponentName(shell, Shell.class), 0);
        // A different task affinity and the single-task launch mode keep the trampoline in a task
        // apart from Shell's.
        assertNotEquals(main.taskAffinity, trampoline.taskAffinity);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, trampoline.launchMode);

        // Launched in a new, cleared task.
        Robolectric.buildActivity(Trampoline.class, new Intent(Trampoline.ACTION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)).setup();
        // Whatever the trampoline started is delivered to the running Shell as a new intent, which
        // must open the host fragment without finishing Shell.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(ShellTestSupport.top(shell) instanceof HostFragment);
        assertFalse(shell.isFinishing());
    }

    @Test
    public void firstDownloadAsksForTheNotificationPermissionOnce() throws Exception {
        ShadowActivity shadow = shadowOf(shell);
        FileBrowserFragment screen = openDownloads();
        download(screen, base + "/a.txt");
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertNotNull(asked);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));
        download(screen, base + "/b.txt");
        // The same request object means the second download asked for nothing.
        assertSame(asked, shadow.getLastRequestedPermission());
    }
}
