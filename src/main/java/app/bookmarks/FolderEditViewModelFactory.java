package app.bookmarks;

import e.a.d_2;

import g.a.a_2;

import app.data.bookmark.BookmarkRepository;

/**
 * Each a() call builds a new FolderEditViewModel, taking the repository from repositoryProvider at
 * that moment.
 */
public final class FolderEditViewModelFactory implements d_2<FolderEditViewModel> {
    public final a_2<BookmarkRepository> repositoryProvider;

    public FolderEditViewModelFactory(a_2<BookmarkRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public static FolderEditViewModelFactory create(a_2<BookmarkRepository> repositoryProvider) {
        return new FolderEditViewModelFactory(repositoryProvider);
    }

    /**
     * Builds the view model from a repository passed in directly.
     */
    public static FolderEditViewModel newInstance(BookmarkRepository folderRepository) {
        return new FolderEditViewModel(folderRepository);
    }

    @Override
    public FolderEditViewModel a() {
        return newInstance(repositoryProvider.a());
    }
}
