/*
 * Dagger factory that builds an ItemPickerViewModel from a BookmarkRepository provider; get asks
 * the provider on each call, so every call returns a new view model.
 */
package app.bookmarks;

import app.data.bookmark.BookmarkRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ItemPickerViewModel_Factory implements Factory<ItemPickerViewModel> {
    public final Provider<BookmarkRepository> repositoryProvider;

    public ItemPickerViewModel_Factory(Provider<BookmarkRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static ItemPickerViewModel_Factory create(Provider<BookmarkRepository> repositoryProvider) {
        return new ItemPickerViewModel_Factory(repositoryProvider);
    }

    /**
     * Builds a view model directly from a repository, without going through a provider.
     */
    public static ItemPickerViewModel newInstance(BookmarkRepository repository) {
        return new ItemPickerViewModel(repository);
    }

    @Override
    public ItemPickerViewModel get() {
        return newInstance(repositoryProvider.get());
    }
}
