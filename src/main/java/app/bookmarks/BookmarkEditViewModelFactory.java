/*
 * Dagger factory that builds BookmarkEditViewModel from a BookmarkDatabase provider and a
 * BookmarkRepository provider, asking both providers on every get call; create and newInstance are
 * static entry points used by wiring code.
 */
package app.bookmarks;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.data.bookmark.BookmarkRepository;
import app.browser.data.db.BookmarkDatabase;

public final class BookmarkEditViewModelFactory implements Factory<BookmarkEditViewModel> {
    /**
     * Asked on every get call; this factory does not keep the values it returns.
     */
    public final Provider<BookmarkDatabase> storageProvider;
    public final Provider<BookmarkRepository> repositoryProvider;

    public BookmarkEditViewModelFactory(Provider<BookmarkDatabase> storageProvider, Provider<BookmarkRepository> repositoryProvider) {
        this.storageProvider = storageProvider;
        this.repositoryProvider = repositoryProvider;
    }

    public static BookmarkEditViewModelFactory create(Provider<BookmarkDatabase> storageProvider, Provider<BookmarkRepository> repositoryProvider) {
        return new BookmarkEditViewModelFactory(storageProvider, repositoryProvider);
    }

    public static BookmarkEditViewModel newInstance(BookmarkDatabase eventBus, BookmarkRepository folderRepository) {
        return new BookmarkEditViewModel(eventBus, folderRepository);
    }

    @Override
    public BookmarkEditViewModel get() {
        // Both providers are asked in order, database first, and their values go straight to the
        // constructor.
        return newInstance(storageProvider.get(), repositoryProvider.get());
    }
}
