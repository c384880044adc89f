/*
 * Static setters that store a Store and a BrowserSettings into the matching public fields of an
 * AdblockSettingsFragment, with no checks on the values passed.
 */
package app.filters;

import core.data.Store;

import app.settings2.BrowserSettings;

public final class AdblockSettingsFragmentInjector {
  public static void setPresenter(
      final AdblockSettingsFragment injectedTarget, final Store preferencesHelper) {
    injectedTarget.presenter = preferencesHelper;
  }

  public static void setSettingsStore(
      final AdblockSettingsFragment injectedTarget, final BrowserSettings settingsForWebView) {
    injectedTarget.settingsStore = settingsForWebView;
  }
}
