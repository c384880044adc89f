/*
 * Dagger factory that builds SiteSettingsViewModel2 from a site store provider and a settings
 * provider. get reads both providers on each call and passes them to newInstance, so each call
 * returns a new view model. create and newInstance are the static entry points.
 */
package app.list.view;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.settings2.BrowserSettings;
import app.browser.data.site.store.SiteStore;

public final class SiteSettingsViewModelFactory2 implements Factory<SiteSettingsViewModel2> {
   public final Provider<SiteStore> storeProvider;
   public final Provider<BrowserSettings> settingsProvider;

   public SiteSettingsViewModelFactory2(Provider<SiteStore> store, Provider<BrowserSettings> settings) {
      this.storeProvider = store;
      this.settingsProvider = settings;
   }

   @Override
   public SiteSettingsViewModel2 get() {
      return newInstance(this.storeProvider.get(), this.settingsProvider.get());
   }

   public static SiteSettingsViewModelFactory2 create(Provider<SiteStore> store, Provider<BrowserSettings> settings) {
      return new SiteSettingsViewModelFactory2(store, settings);
   }

   public static SiteSettingsViewModel2 newInstance(SiteStore store, BrowserSettings settings) {
      return new SiteSettingsViewModel2(store, settings);
   }
}
