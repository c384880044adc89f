/*
 * Tests DownloadService against a local HTTP server that is started for each test on a free port
 * of 127.0.0.1. The /flaky.txt handler counts calls: the first request gets a 500 and later
 * requests get a two-byte body, so one test can fail a task and then succeed on retry. Downloads
 * run on another thread, so waitFor polls a condition while running the main looper. Other tests
 * check that the notification trampoline forwards to Shell with open=downloads, and that a
 * pause-all with nothing running stops the service.
 */
package browser.centent.com.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import browser.centent.com.receiver.DownloadReceiver;
import lib.downloader.core.data.task.TaskStates;
import lib.support.download.FileRepository;
import lib.support.download.RepositoryFactory;
import lib.support.download.model.item.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's rules: it stops when nothing is pending; a failed task's Retry action downloads it again. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server and port.
     */
    private HttpServer server;
    /**
     * Atomic because the server's handlers run on the server's thread, not the test thread.
     */
    private final AtomicInteger calls = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read later through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Fails the first time, then answers.
        server.createContext("/flaky.txt", exchange -> {
            if (calls.incrementAndGet() == 1) {
                // A length of -1 sends headers with no body. The 2 below matches the two bytes of
                // "ok".
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, each running the main looper so main-thread
        // callbacks are delivered. The final idle and assert fail the test if the condition still
        // does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void notificationTapGoesThroughTrampolineToShell() {
        // A Trampoline started with the DOWNLOADER action must start Shell with open=downloads and
        // finish itself.
        browser.centent.com.Trampoline trampoline = Robolectric.buildActivity(browser.centent.com.Trampoline.class,
                new Intent("browser.centent.com.DOWNLOADER")).setup().get();
        Intent next = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(browser.centent.com.Shell.class.getName(), next.getComponent().getClassName());
        assertEquals("downloads", next.getStringExtra("open"));
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void pauseAllWithNothingRunningStopsTheService() {
        // startCommand(0, 1) passes flags 0 and start id 1. With no task stored, a pause-all
        // leaves nothing pending, so the service must stop itself.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent("browser.centent.com.receiver.DownloadReceiver.PAUSE_ALL")).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void failedTaskIsRetriedFromItsNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileRepository repository = RepositoryFactory.create(context);
        File folder = new File(context.getCacheDir(), "dl");
        FileItem item = new FileItem();
        item.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/flaky.txt");
        item.setParent(folder.getAbsolutePath());
        // The task points at the flaky address and at a folder under the cache dir. insert returns
        // its id, which keys both the RESUME intent and the notification.
        long id = repository.insert(item);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                new Intent("browser.centent.com.receiver.DownloadReceiver.RESUME").putExtra("id", id))
                .create().startCommand(0, 1);
        FileItem task = repository.find(id);
        // The state changes on the download thread; the service hears of it on the main thread.
        waitFor(() -> task.getState() == TaskStates.FAILED && shadowOf(service.get()).isStoppedBySelf());

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification's id is 1000 plus the task id; a task with id 1 would post
        // notification 1001.
        Notification failed = shadowOf(nm).getNotification(1000 + (int) id);
        assertEquals("Retry", failed.actions[0].title.toString());
        // Clears earlier started services so that the next one read is the receiver's forward.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Hands the receiver the intent saved in the Retry PendingIntent. The receiver must
        // forward it to the service with the REDOWNLOAD action.
        new DownloadReceiver().onReceive(context, shadowOf(failed.actions[0].actionIntent).getSavedIntent());
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("browser.centent.com.receiver.DownloadReceiver.REDOWNLOAD", forwarded.getAction());
        // The forwarded start makes the second request, which the server answers with "ok".
        Robolectric.buildService(DownloadService.class, forwarded).create().startCommand(0, 1);
        waitFor(() -> task.getState() == TaskStates.COMPLETED);
        // The file takes its name from the URL's last segment and holds the two bytes served.
        assertEquals(2, new File(folder, "flaky.txt").length());
    }
}
