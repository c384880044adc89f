package app.offline;

import e.a.d_2;

import g.a.a_2;

import app.browser.data.source.page.PageRepository;

/**
 * Each call to a() builds a new OfflinePageViewModel with the repository the provider yields at
 * that moment.
 */
public final class OfflinePageViewModelFactory implements d_2<OfflinePageViewModel> {

    public final a_2<PageRepository> provider;

    public OfflinePageViewModelFactory(a_2<PageRepository> repo) {
        provider = repo;
    }

    public static OfflinePageViewModelFactory create(a_2<PageRepository> repo) {
        return new OfflinePageViewModelFactory(repo);
    }

    public static OfflinePageViewModel newInstance(PageRepository repo) {
        return new OfflinePageViewModel(repo);
    }

    @Override
    public OfflinePageViewModel a() {
        return newInstance(provider.a());
    }
    
}
