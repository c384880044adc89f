/*
 * Converts the app's proxy settings into an androidx.webkit ProxyConfig and checks its proxy url,
 * its bypass list and its reverse flag, then applies a config where the WebView has no override.
 */
package app.browser.common.proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the pages' proxy is made of: the proxy url and the rules as bypass rules, reversed in proxy mode where the
 * WebView can reverse them, nothing for a proxy that is off. Under Robolectric the WebView offers no proxy override,
 * so applying a config leaves the pages as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewProxyTest {
    @Test
    public void configBecomesProxyAndBypassRules() {
        ProxyConfig bypass = new ProxyConfig(true, false, "socks://127.0.0.1:1080", Collections.singleton("*example.com"));
        androidx.webkit.ProxyConfig web = WebViewProxy.toWebConfig(bypass, false);
        assertEquals("socks://127.0.0.1:1080", web.getProxyRules().get(0).getUrl());
        assertEquals(Collections.singletonList("*example.com"), web.getBypassRules());

        ProxyConfig reverse = new ProxyConfig(true, true, "http://127.0.0.1:3128", Collections.singleton("*.test"));
        assertTrue(WebViewProxy.toWebConfig(reverse, true).isReverseBypassEnabled());
        // A reverse-mode config yields null when the second argument is false, rather than falling
        // back to plain bypass rules.
        assertNull(WebViewProxy.toWebConfig(reverse, false));
        // A disabled config gives null even with a null rule set and reverse allowed.
        assertNull(WebViewProxy.toWebConfig(new ProxyConfig(false, false, "http://127.0.0.1:3128", null), true));
        // Nothing is asserted afterwards, so the call only has to return without throwing.
        WebViewProxy.apply(bypass);
    }
}
