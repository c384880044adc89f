/*
 * Builds SitePermissionViewModel instances as a Dagger Factory. get pulls a repository and
 * settings from the two providers and hands them to newInstance. create wraps a pair of providers,
 * and newInstance builds a view model from ready dependencies.
 */
package app.list.view;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.settings2.BrowserSettings;
import app.browser.data.site.store.SiteRepository;

public final class SitePermissionViewModelFactory implements Factory<SitePermissionViewModel> {
  public final Provider<SiteRepository> siteRepositoryProvider;

  public final Provider<BrowserSettings> settingsProvider;

  public SitePermissionViewModelFactory(Provider<SiteRepository> siteRepositoryProvider,
      Provider<BrowserSettings> settingsProvider) {
    this.siteRepositoryProvider = siteRepositoryProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public SitePermissionViewModel get() {
    // Both providers are asked again on every call, so how long the instances live is up to the
    // providers.
    return newInstance(siteRepositoryProvider.get(), settingsProvider.get());
  }

  public static SitePermissionViewModelFactory create(
      Provider<SiteRepository> siteRepositoryProvider, Provider<BrowserSettings> settingsProvider) {
    return new SitePermissionViewModelFactory(siteRepositoryProvider, settingsProvider);
  }

  public static SitePermissionViewModel newInstance(SiteRepository siteRepository,
      BrowserSettings settings) {
    return new SitePermissionViewModel(siteRepository, settings);
  }
}
