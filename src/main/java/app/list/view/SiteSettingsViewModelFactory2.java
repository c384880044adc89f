package app.list.view;

import e.a.d_2;

import g.a.a_2;

import app.settings2.BrowserSettings;
import app.browser.data.site.store.SiteStore;

/**
 * Each call to a() builds a new SiteSettingsViewModel2 from the values the two held providers
 * yield. Nothing is cached here.
 */
public final class SiteSettingsViewModelFactory2 implements d_2<SiteSettingsViewModel2> {
   public final a_2<SiteStore> storeProvider;
   public final a_2<BrowserSettings> settingsProvider;

   public SiteSettingsViewModelFactory2(a_2<SiteStore> store, a_2<BrowserSettings> settings) {
      this.storeProvider = store;
      this.settingsProvider = settings;
   }

   @Override
   public SiteSettingsViewModel2 a() {
      return newInstance(this.storeProvider.a(), this.settingsProvider.a());
   }

   public static SiteSettingsViewModelFactory2 create(a_2<SiteStore> store, a_2<BrowserSettings> settings) {
      return new SiteSettingsViewModelFactory2(store, settings);
   }

   /**
    * The constructor takes the store first and the settings second.
    */
   public static SiteSettingsViewModel2 newInstance(SiteStore store, BrowserSettings settings) {
      return new SiteSettingsViewModel2(store, settings);
   }
}
