/*
 * Dagger-style factory that builds a BookmarkEditViewModel from two providers. get() asks each
 * Provider for its instance on every call and hands both to the constructor through newInstance.
 * create() wraps providers, while newInstance() takes ready dependencies; the providers are kept
 * as given and nothing is cached here.
 */
package app.bookmark.edit;

import dagger.internal.Factory;

import javax.inject.Provider;

import app.data.bookmark.BookmarkRepository;
import app.browser.data.db.BookmarkDatabase;

public final class BookmarkEditViewModelFactory implements Factory<BookmarkEditViewModel> {
  public final Provider<BookmarkDatabase> bookmarkDatabaseProvider;

  public final Provider<BookmarkRepository> repositoryProvider;

  public BookmarkEditViewModelFactory(
      Provider<BookmarkDatabase> bookmarkDatabaseProvider,
      Provider<BookmarkRepository> repositoryProvider) {
    this.bookmarkDatabaseProvider = bookmarkDatabaseProvider;
    this.repositoryProvider = repositoryProvider;
  }

  public static BookmarkEditViewModelFactory create(
      Provider<BookmarkDatabase> bookmarkDatabaseProvider,
      Provider<BookmarkRepository> repositoryProvider) {
    return new BookmarkEditViewModelFactory(bookmarkDatabaseProvider, repositoryProvider);
  }

  public static BookmarkEditViewModel newInstance(BookmarkDatabase bookmarkDatabase,
      BookmarkRepository repository) {
    return new BookmarkEditViewModel(bookmarkDatabase, repository);
  }

  @Override
  public BookmarkEditViewModel get() {
    // Provider.get() is called on both providers each time, in constructor argument order.
    return newInstance(bookmarkDatabaseProvider.get(), repositoryProvider.get());
  }
}
