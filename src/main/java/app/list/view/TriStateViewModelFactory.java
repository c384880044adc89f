/*
 * Builds TriStateViewModel instances for dependency injection from a repository provider and a
 * settings provider. get resolves both providers on each call and hands the results to
 * newInstance, so every call constructs a new view model. create only wraps the two providers in a
 * new factory.
 */
package app.list.view;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.settings2.BrowserSettings;
import app.browser.data.site.store.SiteRepository;

/**
 * 工厂方法
 */
public final class TriStateViewModelFactory implements Factory<TriStateViewModel>
{
    
    public final Provider<SiteRepository> storeProvider;
    public final Provider<BrowserSettings> settingsProvider;
    
    public TriStateViewModelFactory(Provider<SiteRepository> storeProvider, Provider<BrowserSettings> settingsProvider)
    {
        this.storeProvider = storeProvider;
        this.settingsProvider = settingsProvider;
    }
    
    @Override
    public TriStateViewModel get()
    {
        return newInstance(storeProvider.get(), settingsProvider.get());
    }
    
    public static TriStateViewModelFactory create(Provider<SiteRepository> store, Provider<BrowserSettings> settings)
    {
        return new TriStateViewModelFactory(store, settings);
    }
    
    public static TriStateViewModel newInstance(SiteRepository store, BrowserSettings settings)
    {
        return new TriStateViewModel(store, settings);
    }
}
