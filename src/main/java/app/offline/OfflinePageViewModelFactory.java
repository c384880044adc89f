/*
 * Builds OfflinePageViewModel instances: get() takes a repository from the provider on each call
 * and passes it to newInstance, so every call yields a new view model.
 */
package app.offline;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.browser.data.source.page.PageRepository;

public final class OfflinePageViewModelFactory implements Factory<OfflinePageViewModel> {

    public final Provider<PageRepository> provider;

    public OfflinePageViewModelFactory(Provider<PageRepository> repo) {
        provider = repo;
    }

    public static OfflinePageViewModelFactory create(Provider<PageRepository> repo) {
        return new OfflinePageViewModelFactory(repo);
    }

    public static OfflinePageViewModel newInstance(PageRepository repo) {
        return new OfflinePageViewModel(repo);
    }

    @Override
    public OfflinePageViewModel get() {
        return newInstance(provider.get());
    }
    
}
