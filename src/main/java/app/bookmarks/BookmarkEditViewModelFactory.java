package app.bookmarks;

import e.a.d_2;

import g.a.a_2;

import app.data.bookmark.BookmarkRepository;
import app.data.store.BookmarkDatabase;

/**
 * Each a() call builds a new BookmarkEditViewModel from both providers, taken at that moment.
 */
public final class BookmarkEditViewModelFactory implements d_2<BookmarkEditViewModel> {
    public final a_2<BookmarkDatabase> storageProvider;
    public final a_2<BookmarkRepository> repositoryProvider;

    public BookmarkEditViewModelFactory(a_2<BookmarkDatabase> storageProvider, a_2<BookmarkRepository> repositoryProvider) {
        this.storageProvider = storageProvider;
        this.repositoryProvider = repositoryProvider;
    }

    public static BookmarkEditViewModelFactory create(a_2<BookmarkDatabase> storageProvider, a_2<BookmarkRepository> repositoryProvider) {
        return new BookmarkEditViewModelFactory(storageProvider, repositoryProvider);
    }

    /**
     * The database comes first and the repository second, matching the view model constructor.
     */
    public static BookmarkEditViewModel newInstance(BookmarkDatabase eventBus, BookmarkRepository folderRepository) {
        return new BookmarkEditViewModel(eventBus, folderRepository);
    }

    @Override
    public BookmarkEditViewModel a() {
        return newInstance(storageProvider.a(), repositoryProvider.a());
    }
}
