/*
 * Drives the account tab against a stub account server: sign in, upload, sync, sign out, the
 * agreement link, a refused password and account deletion. Each test starts a server holding one
 * account, points ServerConfig at it before any screen opens, and stops it afterwards. Server
 * replies arrive off the main thread, so the steps alternate UI clicks with waitFor polls, and
 * then check both the app's logged-in flag and what the stub recorded.
 */
package app.settings;


import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.browser.data.server.ServerConfig;
import app.browser.env.AppEnvironment;
import browser.centent.com.R;
import browser.centent.com.Shell;
import stubs.AccountServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        // Every test gets a fresh stub holding only alice with password secret, so earlier
        // deletions or uploads never carry over.
        server = new AccountServer(0).register("alice", "secret").start();
        ServerConfig.setServer(RuntimeEnvironment.getApplication(), server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about ten seconds), idling the main looper so results
     * posted from worker threads are delivered. It returns quietly on timeout; the assertion after
     * each call reports the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The second row opens a container that holds tabs as child fragments, so the account tab is
     * found among its children rather than on the shell's top.
     */
    private static AccountFragment openAccount(Shell shell) {
        SettingsTestSupport.tapRow(shell, R.string.od);
        SettingsTestSupport.tapRow(shell, R.string.pn);
        Fragment container = SettingsTestSupport.top(shell);
        for (Fragment child : container.getChildFragmentManager().getFragments()) {
            if (child instanceof AccountFragment) {
                return (AccountFragment) child;
            }
        }
        throw new AssertionError("no account tab");
    }

    private static LoginFragment openLogin(Shell shell, AccountFragment account) {
        // The sign-in row adds the login fragment as a child of the account fragment, which is why
        // it is looked up there once the looper has run.
        SettingsTestSupport.findRow(account.requireView(), shell.getString(R.string.u5)).performClick();
        ShadowLooper.idleMainLooper();
        LoginFragment login = (LoginFragment) account.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LoginFragment).findFirst().orElse(null);
        assertNotNull(login);
        return login;
    }

    private static void signIn(Shell shell, AccountFragment account, String name, String password) {
        LoginFragment login = openLogin(shell, account);
        login.usernameInput.setText(name);
        login.passwordInput.setText(password);
        // The agreement box is checked before the button with id ed is clicked. The sign-in itself
        // finishes asynchronously, so callers wait for the logged-in flag.
        login.agreeCheckBox.setChecked(true);
        login.requireView().findViewById(R.id.ed).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signInUploadAndSignOut() throws Exception {
        Shell shell = AboutFragmentTest.startAtHub();
        AccountFragment account = openAccount(shell);
        signIn(shell, account, "alice", "secret");
        waitFor(() -> AppEnvironment.getSettings().isLoggedIn());
        assertTrue(AppEnvironment.getSettings().isLoggedIn());
        // Once signed in, the account view shows a row titled with the user name, and the sign-out
        // step later taps that row.
        assertNotNull(SettingsTestSupport.findRow(account.requireView(), "alice"));

        SettingsTestSupport.findRow(account.requireView(), shell.getString(R.string.u8)).performClick();
        // ok() confirms the dialog raised by the upload row. The upload then reaches the stub, and
        // a second dialog with the u1 message appears and must be dismissed before the next row.
        SettingsTestSupport.ok();
        waitFor(() -> server.getUpload("alice") != null);
        assertNotNull(server.getUpload("alice"));
        String uploaded = shell.getString(R.string.u1);
        waitFor(() -> {
            android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return shown != null && uploaded.contentEquals(org.robolectric.Shadows.shadowOf(shown).getMessage());
        });
        SettingsTestSupport.ok();

        // sync now: the uploaded bookmarks come back from the server
        SettingsTestSupport.findRow(account.requireView(), shell.getString(R.string.u7)).performClick();
        // Sync asks for confirmation first and later shows a dialog with the q5 message once the
        // bookmarks come back.
        SettingsTestSupport.ok();
        String restoring = shell.getString(R.string.q5);
        waitFor(() -> {
            android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return shown != null && restoring.contentEquals(org.robolectric.Shadows.shadowOf(shown).getMessage());
        });
        SettingsTestSupport.ok();

        // Tapping the name row and confirming signs out; the flag is checked at once, without
        // waiting.
        SettingsTestSupport.findRow(account.requireView(), "alice").performClick();
        SettingsTestSupport.ok();
        assertFalse(AppEnvironment.getSettings().isLoggedIn());
    }

    @Test
    public void agreementLinkOpensThePolicyPage() {
        Shell shell = AboutFragmentTest.startAtHub();
        AccountFragment account = openAccount(shell);
        LoginFragment login = openLogin(shell, account);
        android.text.Spanned text = (android.text.Spanned) login.agreementText.getText();
        android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        // The agreement text carries two links. The first opens a WebViewDialog as the login
        // fragment's first child, loading privacy.html relative to the server URL set in @Before.
        assertEquals(2, links.length);
        links[0].onClick(login.agreementText);
        ShadowLooper.idleMainLooper();
        WebViewDialog page = (WebViewDialog) login.getChildFragmentManager().getFragments().get(0);
        assertEquals(server.getBaseUrl() + "privacy.html",
                org.robolectric.Shadows.shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Shell shell = AboutFragmentTest.startAtHub();
        AccountFragment account = openAccount(shell);
        signIn(shell, account, "alice", "wrong");
        // A wrong password gives the same ul message as any failed sign-in, and the app stays
        // signed out.
        String refused = shell.getString(R.string.ul);
        waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertFalse(AppEnvironment.getSettings().isLoggedIn());
    }

    @Test
    public void deleteAccountNeedsTheRightPassword() throws Exception {
        Shell shell = AboutFragmentTest.startAtHub();
        AccountFragment account = openAccount(shell);
        signIn(shell, account, "alice", "secret");
        waitFor(() -> AppEnvironment.getSettings().isLoggedIn());

        // The wrong password is checked right after ok() with no wait, and the account must still
        // exist on the stub. The right one removes it from the server and signs the app out.
        SettingsTestSupport.findRow(account.requireView(), shell.getString(R.string.ee)).performClick();
        SettingsTestSupport.type("nope");
        SettingsTestSupport.ok();
        assertEquals(shell.getString(R.string.ul), ShadowToast.getTextOfLatestToast());
        assertTrue(server.hasAccount("alice"));

        SettingsTestSupport.findRow(account.requireView(), shell.getString(R.string.ee)).performClick();
        SettingsTestSupport.type("secret");
        SettingsTestSupport.ok();
        waitFor(() -> !server.hasAccount("alice"));
        assertFalse(server.hasAccount("alice"));
        assertFalse(AppEnvironment.getSettings().isLoggedIn());
    }
}
