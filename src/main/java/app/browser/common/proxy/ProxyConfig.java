/*
 * Holds the proxy settings under one lock and decides, per host, whether the proxy is used. Each
 * setter marks pending only when the value actually changes. usesProxy compiles the rules into
 * regular expressions on first use and caches them in compiled until a rule is added or removed or
 * clearRules is called. ProxyConfigStore copies an instance to put it in force and clears pending
 * through markApplied.
 */
package app.browser.common.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The proxy settings being edited: on/off, the proxy url (e.g. socks://127.0.0.1:1080), the rule mode and the rules.
 * In bypass mode (the default) the rules name hosts that go direct and everything else uses the proxy; in proxy mode
 * ("reverse bypass rules") only the hosts the rules name use the proxy. A rule is a host pattern where '*' matches any
 * characters ("*example.com"); this device's own addresses (localhost, 127.x, ::1) always go direct. Every change marks the config as pending until {@link ProxyConfigStore#applyPending()}.
 */
public class ProxyConfig {
    private boolean enabled;
    private boolean proxyMode;
    private String url = "";
    private final Set<String> rules = new LinkedHashSet<>();
    private boolean pending;
    /** The rules compiled for {@link #usesProxy(String)}; dropped by {@link #clearRules()} and rebuilt on demand. */
    private List<String> compiled;

    public ProxyConfig() {
    }

    /**
     * The rules are copied into this config's own set, so later changes to the passed set do not
     * reach it; a null url becomes "".
     */
    public ProxyConfig(boolean enabled, boolean proxyMode, String url, Set<String> rules) {
        this.enabled = enabled;
        this.proxyMode = proxyMode;
        this.url = url == null ? "" : url;
        if (rules != null) {
            this.rules.addAll(rules);
        }
    }

    public synchronized boolean hasPendingChanges() {
        return pending;
    }

    synchronized void markApplied() {
        pending = false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            pending = true;
        }
    }

    /** Reverse bypass rules: true makes the rules name the proxied hosts instead of the direct ones. */
    public synchronized void setBypassEnabled(boolean reverse) {
        // The argument selects the mode as stored: true means proxy mode.
        if (this.proxyMode != reverse) {
            this.proxyMode = reverse;
            pending = true;
        }
    }

    public synchronized boolean isProxyMode() {
        return proxyMode;
    }

    public synchronized String getUrl() {
        return url;
    }

    public synchronized void setUrl(String url) {
        String value = url == null ? "" : url;
        if (!value.equals(this.url)) {
            this.url = value;
            pending = true;
        }
    }

    /** Adds a rule; empty text and a rule already present change nothing. */
    public synchronized void addRule(String rule) {
        // Duplicates are found by the set, which compares rules as written, so "A.com" and "a.com"
        // are both kept even though matching ignores case.
        if (rule == null || rule.isEmpty()) {
            return;
        }
        if (rules.add(rule)) {
            compiled = null;
            pending = true;
        }
    }

    public synchronized void removeRule(String rule) {
        if (rules.remove(rule)) {
            compiled = null;
            pending = true;
        }
    }

    public synchronized Set<String> getRules() {
        // Returns a copy, so the caller can iterate it while the rules change.
        return Collections.unmodifiableSet(new LinkedHashSet<>(rules));
    }

    /**
     * Drops the compiled form of the rules (the matcher used by {@link #usesProxy(String)}), so the next lookup
     * compiles the current rules again. The rules themselves are kept.
     */
    public synchronized void clearRules() {
        compiled = null;
    }

    /** Whether a request to the host goes through the proxy under this config. */
    public synchronized boolean usesProxy(String host) {
        // A disabled config, an empty url, a null host or a loopback host never uses the proxy,
        // whatever the rules say.
        if (!enabled || url.isEmpty() || host == null || isLoopback(host)) {
            return false;
        }
        if (compiled == null) {
            compiled = new ArrayList<>();
            for (String rule : rules) {
                compiled.add(toRegex(rule.toLowerCase(Locale.ROOT)));
            }
        }
        boolean matched = false;
        String h = host.toLowerCase(Locale.ROOT);
        for (String regex : compiled) {
            if (h.matches(regex)) {
                matched = true;
                break;
            }
        }
        // In bypass mode, a match goes direct (false == true gives false) and no match uses the
        // proxy; in proxy mode, only a match uses it.
        return proxyMode == matched;
    }

    /** This device's own addresses never go through a proxy. */
    static boolean isLoopback(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        // Matching is done on the text alone: localhost, anything starting with "127.", and ::1
        // with or without brackets.
        return h.equals("localhost") || h.startsWith("127.") || h.equals("::1") || h.equals("[::1]");
    }

    private static String toRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(".*");
            }
            sb.append(java.util.regex.Pattern.quote(parts[i]));
        }
        return sb.toString();
    }

    synchronized ProxyConfig copy() {
        // Neither pending nor the compiled rules are carried over, so the copy starts with no
        // pending changes and compiles its rules on first use.
        return new ProxyConfig(enabled, proxyMode, url, rules);
    }
}
