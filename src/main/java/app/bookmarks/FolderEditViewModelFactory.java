/*
 * Dagger factory that builds FolderEditViewModel from a BookmarkRepository provider, asking the
 * provider on each get call; create and newInstance are static entry points for wiring code.
 */
package app.bookmarks;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.data.bookmark.BookmarkRepository;

public final class FolderEditViewModelFactory implements Factory<FolderEditViewModel> {
    public final Provider<BookmarkRepository> repositoryProvider;

    public FolderEditViewModelFactory(Provider<BookmarkRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static FolderEditViewModelFactory create(Provider<BookmarkRepository> repositoryProvider) {
        return new FolderEditViewModelFactory(repositoryProvider);
    }

    public static FolderEditViewModel newInstance(BookmarkRepository folderRepository) {
        return new FolderEditViewModel(folderRepository);
    }

    @Override
    public FolderEditViewModel get() {
        // The repository comes from the provider on every call and is not kept here.
        return newInstance(repositoryProvider.get());
    }
}
