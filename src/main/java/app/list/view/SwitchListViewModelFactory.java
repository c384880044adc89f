/*
 * Dagger factory that builds a SwitchListViewModel from a SiteRepository provider and a
 * BrowserSettings provider. get queries both providers on every call and builds a new view model
 * from the results through newInstance. create and newInstance are static entry points that wrap
 * the constructors.
 */
package app.list.view;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.settings2.BrowserSettings;
import app.browser.data.site.store.SiteRepository;

public final class SwitchListViewModelFactory implements Factory<SwitchListViewModel> {
    public final Provider<SiteRepository> repositoryProvider;
    public final Provider<BrowserSettings> settingsProvider;

    public SwitchListViewModelFactory(Provider<SiteRepository> provider, Provider<BrowserSettings> provider2) {
        this.repositoryProvider = provider;
        this.settingsProvider = provider2;
    }

    public static SwitchListViewModelFactory create(Provider<SiteRepository> provider, Provider<BrowserSettings> provider2) {
        return new SwitchListViewModelFactory(provider, provider2);
    }

    public static SwitchListViewModel newInstance(SiteRepository siteRepository, BrowserSettings browserSettings) {
        return new SwitchListViewModel(siteRepository, browserSettings);
    }

    /**
     * Each call creates a separate SwitchListViewModel instance.
     */
    @Override
    public SwitchListViewModel get() {
        return newInstance(this.repositoryProvider.get(), this.settingsProvider.get());
    }
}
