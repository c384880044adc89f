package app.bookmark.edit;

import e.a.d_2;

import g.a.a_2;

import app.browser.data.bookmark.BookmarkRepository;
import app.browser.data.db.BookmarkDatabase;

/**
 * Builds BookmarkEditViewModel from the two a_2 sources. Each a() call makes a new model, reading
 * both sources at that moment.
 */
public final class BookmarkEditViewModelFactory implements d_2<BookmarkEditViewModel> {
  public final a_2<BookmarkDatabase> bookmarkDatabaseProvider;

  public final a_2<BookmarkRepository> repositoryProvider;

  public BookmarkEditViewModelFactory(
      a_2<BookmarkDatabase> bookmarkDatabaseProvider,
      a_2<BookmarkRepository> repositoryProvider) {
    this.bookmarkDatabaseProvider = bookmarkDatabaseProvider;
    this.repositoryProvider = repositoryProvider;
  }

  public static BookmarkEditViewModelFactory create(
      a_2<BookmarkDatabase> bookmarkDatabaseProvider,
      a_2<BookmarkRepository> repositoryProvider) {
    return new BookmarkEditViewModelFactory(bookmarkDatabaseProvider, repositoryProvider);
  }

  /**
   * Builds the model directly when both dependencies are already at hand.
   */
  public static BookmarkEditViewModel newInstance(BookmarkDatabase bookmarkDatabase,
      BookmarkRepository repository) {
    return new BookmarkEditViewModel(bookmarkDatabase, repository);
  }

  @Override
  public BookmarkEditViewModel a() {
    return newInstance(bookmarkDatabaseProvider.a(), repositoryProvider.a());
  }
}
