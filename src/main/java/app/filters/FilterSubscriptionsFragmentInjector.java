/*
 * Static setters that assign the injected Store and BrowserSettings to the subscriptionStore and
 * prefs fields of a FilterSubscriptionsFragment, with no checks on the values.
 */
package app.filters;

import core.data.Store;

import app.settings2.BrowserSettings;

public final class FilterSubscriptionsFragmentInjector {
  public static void setSubscriptionStore(
      final FilterSubscriptionsFragment injectedTarget, final Store subscriptionPresenter) {
    injectedTarget.subscriptionStore = subscriptionPresenter;
  }

  public static void setPrefs(
      final FilterSubscriptionsFragment injectedTarget, final BrowserSettings settingsForWebView) {
    injectedTarget.prefs = settingsForWebView;
  }
}
