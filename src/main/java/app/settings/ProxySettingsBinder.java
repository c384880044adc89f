/*
 * Lets outside code give a ProxySettingsFragment its proxy configuration store.
 */
package app.settings;

import app.browser.common.proxy.ProxyConfigStore;

public final class ProxySettingsBinder {

    /**
     * Assigns the store directly into the fragment's public field.
     */
    public static void bindProxyConfig(ProxySettingsFragment fragment, ProxyConfigStore proxyConfig) {
        fragment.proxyConfig = proxyConfig;
    }

}
