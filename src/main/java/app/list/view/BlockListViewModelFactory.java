/*
 * Builds BlockListViewModel instances for dependency injection from a repository provider and a
 * settings provider. get asks both providers on each call and passes the results to newInstance,
 * so every call constructs a new view model. create only wraps the two providers in a new factory.
 */
package app.list.view;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.settings2.BrowserSettings;
import app.browser.data.site.store.SiteRepository;

/**
 * 工厂方法
 */
public final class BlockListViewModelFactory implements Factory<BlockListViewModel>
{
    
    public final Provider<SiteRepository> storeProvider;
    public final Provider<BrowserSettings> settingsProvider;
    
    public BlockListViewModelFactory(Provider<SiteRepository> storeProvider, Provider<BrowserSettings> settingsProvider)
    {
        this.storeProvider = storeProvider;
        this.settingsProvider = settingsProvider;
    }
    
    @Override
    public BlockListViewModel get()
    {
        return newInstance(storeProvider.get(), settingsProvider.get());
    }
    
    public static BlockListViewModelFactory create(Provider<SiteRepository> store, Provider<BrowserSettings> settings)
    {
        return new BlockListViewModelFactory(store, settings);
    }
    
    public static BlockListViewModel newInstance(SiteRepository store, BrowserSettings settings)
    {
        return new BlockListViewModel(store, settings);
    }
}
