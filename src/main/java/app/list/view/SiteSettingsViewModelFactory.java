/*
 * Builds SiteSettingsViewModel instances as a Dagger Factory. get pulls a repository and settings
 * from the two providers and passes them to newInstance. create wraps a pair of providers, and
 * newInstance builds a view model from ready dependencies.
 */
package app.list.view;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.settings2.BrowserSettings;
import app.browser.data.site.store.SiteRepository;

public final class SiteSettingsViewModelFactory implements Factory<SiteSettingsViewModel> {
  public final Provider<SiteRepository> siteRepositoryProvider;

  public final Provider<BrowserSettings> settingsProvider;

  public SiteSettingsViewModelFactory(Provider<SiteRepository> siteRepositoryProvider,
      Provider<BrowserSettings> settingsProvider) {
    this.siteRepositoryProvider = siteRepositoryProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SiteSettingsViewModel get() {
    // Each call asks both providers again, so the lifetime of the injected instances is decided by
    // the providers.
    return newInstance(siteRepositoryProvider.get(), settingsProvider.get());
  }

  public static SiteSettingsViewModelFactory create(
      Provider<SiteRepository> siteRepositoryProvider, Provider<BrowserSettings> settingsProvider) {
    return new SiteSettingsViewModelFactory(siteRepositoryProvider, settingsProvider);
  }

  public static SiteSettingsViewModel newInstance(SiteRepository siteRepository,
      BrowserSettings settings) {
    return new SiteSettingsViewModel(siteRepository, settings);
  }
}
