/*
 * Checks the proxy screen end to end: edits to the URL, bypass rules and enable switch change only
 * the editable config until the user backs out. On leaving, the store applies the config, persists
 * it and answers proxyFor for each host. A second test checks ProxyConfig's rule matching and
 * empty-rule handling directly, without any UI.
 */
package app.settings;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Proxy;
import java.util.Collections;

import app.browser.common.proxy.ProxyConfig;
import app.browser.common.proxy.ProxyConfigStore;
import app.browser.env.AppEnvironment;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import lib.support.ui.util.FragmentUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProxySettingsFragmentTest {
    @Test
    public void proxyIsEditedSavedAndAppliedOnLeaving() {
        Shell shell = AboutFragmentTest.startAtHub();
        // the hub has no proxy row yet: open it through the call the hub uses for id 11
        FragmentUtils.open(SettingsTestSupport.top(shell), ProxySettingsFragment.class);
        Fragment screen = SettingsTestSupport.top(shell);
        assertTrue(screen instanceof ProxySettingsFragment);

        // The URL is typed with spaces around it; the row check only needs the address to appear
        // inside the summary text.
        SettingsTestSupport.tapRow(shell, "Proxy url");
        SettingsTestSupport.type(" socks://127.0.0.1:1080 ");
        SettingsTestSupport.ok();
        SettingsTestSupport.tapRow(shell, "Add bypass rule");
        SettingsTestSupport.type("*example.com");
        SettingsTestSupport.ok();
        SettingsTestSupport.tapRow(shell, "Enable proxy");
        assertTrue(SettingsTestSupport.rowText(shell, "Proxy url").contains("socks://127.0.0.1:1080"));
        assertTrue(SettingsTestSupport.findRow(screen.requireView(), "*example.com") != null);

        ProxyConfigStore store = AppEnvironment.getProxyConfigStore();
        // While the screen is still open, the applied config stays disabled even though the switch
        // was tapped.
        assertFalse(store.getAppliedConfig().isEnabled());
        ShellTestSupport.back(shell);
        assertFalse(SettingsTestSupport.top(shell) instanceof ProxySettingsFragment);
        assertTrue(store.getAppliedConfig().isEnabled());
        assertEquals(Proxy.NO_PROXY, store.proxyFor("www.example.com"));
        assertEquals(Proxy.Type.SOCKS, store.proxyFor("other.org").type());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("proxy", 0).getBoolean("enabled", false));
        assertEquals(Proxy.NO_PROXY, store.proxyFor("127.0.0.1"));
        // leave the JVM's default proxy selector as it was
        store.getConfig().setEnabled(false);
        store.applyPending();
    }

    @Test
    public void reverseModeProxiesOnlyTheListedHosts() {
        ProxyConfig config = new ProxyConfig(true, true, "http://proxy.test:3128", Collections.singleton("*.example.com"));
        assertTrue(config.usesProxy("www.example.com"));
        assertFalse(config.usesProxy("example.org"));
        // An empty rule is ignored, so the rule set still holds its single entry.
        config.addRule("");
        assertEquals(1, config.getRules().size());
    }
}
