/*
 * Owns the edited config and a separate applied snapshot, both loaded from the saved values at
 * construction. While the applied config is enabled, a StoreSelector is the JVM-wide default; it
 * calls proxyFor, which reads the applied snapshot on every request, so applyPending changes
 * routing for new connections. Listeners are told only when notifyChanged is called, never by
 * applyPending itself.
 */
package app.browser.common.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the proxy settings (SharedPreferences "proxy") and applies them. {@link #getConfig()} is the copy the settings
 * screen edits; {@link #applyPending()} saves it and makes it the config in force, which the app's connections use
 * through the default {@link ProxySelector}; {@link #notifyChanged()} tells the registered listeners (e.g. the web
 * layer) that a new config is in force.
 */
public class ProxyConfigStore {
    public interface Listener {
        void onProxyChanged(ProxyConfig applied);
    }

    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_REVERSE = "reverse";
    private static final String KEY_URL = "url";
    private static final String KEY_RULES = "rules";

    private final SharedPreferences prefs;
    private final ProxyConfig config;
    /**
     * Volatile so that selector threads see a new snapshot as soon as applyPending assigns it; the
     * snapshot is replaced, never edited in place.
     */
    private volatile ProxyConfig applied;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * This initializer runs before the constructor body, so it captures the default selector
     * before install replaces it. If another store's StoreSelector is already installed, that
     * selector's fallback is taken instead, so selectors never wrap each other.
     */
    private final ProxySelector systemSelector = ProxySelector.getDefault() instanceof StoreSelector
            ? ((StoreSelector) ProxySelector.getDefault()).fallback() : ProxySelector.getDefault();

    public ProxyConfigStore(Context context) {
        prefs = context.getSharedPreferences("proxy", Context.MODE_PRIVATE);
        config = new ProxyConfig(prefs.getBoolean(KEY_ENABLED, false), prefs.getBoolean(KEY_REVERSE, false),
                prefs.getString(KEY_URL, ""), prefs.getStringSet(KEY_RULES, Collections.emptySet()));
        applied = config.copy();
        install();
    }

    /** The config the settings screen edits. */
    public ProxyConfig getConfig() {
        return config;
    }

    /** The config in force since the last {@link #applyPending()}. */
    public ProxyConfig getAppliedConfig() {
        return applied;
    }

    /** Proxying is done through the default ProxySelector, which every build has. */
    public boolean isSupported() {
        return true;
    }

    /** The rule mode can always be switched here. */
    public boolean isReverseLocked() {
        return false;
    }

    /** Saves the edited config and puts it in force. */
    public void applyPending() {
        // The copy is what gets saved and put in force, so later edits to config do not reach the
        // applied one until the next apply.
        ProxyConfig copy = config.copy();
        // apply() writes to disk in the background, while the new values take effect in memory at
        // once.
        prefs.edit()
                .putBoolean(KEY_ENABLED, copy.isEnabled())
                .putBoolean(KEY_REVERSE, copy.isProxyMode())
                .putString(KEY_URL, copy.getUrl())
                .putStringSet(KEY_RULES, new HashSet<>(copy.getRules()))
                .apply();
        config.markApplied();
        applied = copy;
        install();
    }

    public void notifyChanged() {
        for (Listener listener : listeners) {
            listener.onProxyChanged(applied);
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The proxy a request to the host uses under the applied config ({@link Proxy#NO_PROXY} for none). */
    public Proxy proxyFor(String host) {
        ProxyConfig current = applied;
        if (!current.usesProxy(host)) {
            return Proxy.NO_PROXY;
        }
        Uri uri = Uri.parse(current.getUrl().contains("://") ? current.getUrl() : "http://" + current.getUrl());
        String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
        boolean socks = scheme.startsWith("socks");
        int port = uri.getPort() > 0 ? uri.getPort() : (socks ? 1080 : 8080);
        if (uri.getHost() == null) {
            return Proxy.NO_PROXY;
        }
        // The address is created unresolved, so no DNS lookup of the proxy host happens here.
        return new Proxy(socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved(uri.getHost(), port));
    }

    private void install() {
        // When the config is disabled, the system selector is restored only if a StoreSelector is
        // in place, so a selector installed by other code is left alone.
        if (!applied.isEnabled()) {
            if (ProxySelector.getDefault() instanceof StoreSelector) {
                ProxySelector.setDefault(systemSelector);
            }
            return;
        }
        // A new selector is installed on each apply while enabled, and every one of them reads the
        // same applied field.
        ProxySelector.setDefault(new StoreSelector());
    }

    private final class StoreSelector extends ProxySelector {
        ProxySelector fallback() {
            return systemSelector;
        }

        @Override
        public List<Proxy> select(URI uri) {
            Proxy proxy = proxyFor(uri.getHost());
            // Hosts that go direct are handed to the system selector, so its own proxy settings
            // still apply to them; without a system selector the list holds only NO_PROXY.
            if (proxy == Proxy.NO_PROXY && systemSelector != null) {
                return systemSelector.select(uri);
            }
            return Collections.singletonList(proxy);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Failures are only passed on; this selector keeps no record of them.
            if (systemSelector != null) {
                systemSelector.connectFailed(uri, sa, ioe);
            }
        }
    }
}
