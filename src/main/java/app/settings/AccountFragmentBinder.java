/*
 * Static setters that write AccountFragment's public accountInfo and settingsStore fields,
 * supplying the fragment's dependencies from outside.
 */
package app.settings;

import lib.support.account.AccountInfo;

import app.settings2.BrowserSettings;

public final class AccountFragmentBinder {
    public static void setAccountInfo(AccountFragment fragment, AccountInfo accountInfo) {
        fragment.accountInfo = accountInfo;
    }

    public static void setSettingsStore(AccountFragment fragment, BrowserSettings settingsStore) {
        fragment.settingsStore = settingsStore;
    }
}
