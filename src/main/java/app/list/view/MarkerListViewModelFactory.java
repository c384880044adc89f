/*
 * Dagger factory that builds a MarkerListViewModel from a SiteRepository provider and a
 * BrowserSettings provider. get queries both providers on every call and builds a new view model
 * from the results through newInstance. create and newInstance are static entry points that wrap
 * the constructors.
 */
package app.list.view;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.settings2.BrowserSettings;
import app.browser.data.site.store.SiteRepository;

public final class MarkerListViewModelFactory implements Factory<MarkerListViewModel> {
    public final Provider<SiteRepository> repositoryProvider;
    public final Provider<BrowserSettings> settingsProvider;

    public MarkerListViewModelFactory(Provider<SiteRepository> provider, Provider<BrowserSettings> provider2) {
        this.repositoryProvider = provider;
        this.settingsProvider = provider2;
    }

    public static MarkerListViewModelFactory create(Provider<SiteRepository> provider, Provider<BrowserSettings> provider2) {
        return new MarkerListViewModelFactory(provider, provider2);
    }

    public static MarkerListViewModel newInstance(SiteRepository siteRepository, BrowserSettings browserSettings) {
        return new MarkerListViewModel(siteRepository, browserSettings);
    }

    /**
     * Each call creates a separate MarkerListViewModel instance.
     */
    @Override
    public MarkerListViewModel get() {
        return newInstance(this.repositoryProvider.get(), this.settingsProvider.get());
    }
}
