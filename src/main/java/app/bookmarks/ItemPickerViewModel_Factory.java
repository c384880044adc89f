package app.bookmarks;

import app.data.repository.BookmarkRepository;

import e.a.d_2;

import g.a.a_2;

public final class ItemPickerViewModel_Factory implements d_2<ItemPickerViewModel> {
    public final a_2<BookmarkRepository> repositoryProvider;

    public ItemPickerViewModel_Factory(a_2<BookmarkRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static ItemPickerViewModel_Factory create(a_2<BookmarkRepository> repositoryProvider) {
        return new ItemPickerViewModel_Factory(repositoryProvider);
    }

    /**
     * Builds the view model directly from a repository, without going through a provider.
     */
    public static ItemPickerViewModel newInstance(BookmarkRepository repository) {
        return new ItemPickerViewModel(repository);
    }

    @Override
    public ItemPickerViewModel a() {
        // Takes a repository from the provider on each call.
        return newInstance(repositoryProvider.a());
    }
}
