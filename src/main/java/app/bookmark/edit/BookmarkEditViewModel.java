/*
 * Holds the state shared by the bookmark dialog's pager and its two pages: the bookmark being
 * edited, its folder, the folder tree for the picker, the visible tab and the content height.
 * loadBookmark resolves the bookmark and folder on the io scheduler, publishes them on the main
 * thread and only then builds the folder tree. Saves, deletes and folder creation follow the same
 * pattern, doing repository work on io and publishing results on the main thread. Save and delete
 * share one 300 ms debounce stamp, and on success both set flag C and call n() on the events the
 * pager fragment observes.
 */
package app.bookmark.edit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import base.kit.ui.cache.CacheStore;
import lib.base.ui.result.OperationResult;
import lib.support.util.TextUtils2;

import app.bookmarks.BookmarkFolderNode;
import app.bookmarks.FolderTreeBuilder;
import app.settings2.ToggleFlags;
import io.reactivex.rxjava3.core.Single;
import app.ui.SingleLiveEvent;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.data.request.BookmarkRequest;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.data.bookmark.BookmarkRepository;
import app.browser.data.db.BookmarkDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BookmarkEditViewModel extends AutoDisposeViewModel {
  public final BookmarkDatabase eventBus;
  public final BookmarkRepository bookmarkRepository;
  public final MutableLiveData<Integer> tabLive = new MutableLiveData<>();
  public final MutableLiveData<Bookmark> bookmarkLive = new MutableLiveData<>();
  public final MutableLiveData<BookmarkFolder> folderLive = new MutableLiveData<>();
  public final MutableLiveData<List<BookmarkFolderNode>> foldersLive = new MutableLiveData<>();
  public final SingleLiveEvent<Void> closeEvent = new SingleLiveEvent<>();
  /**
   * n() is called on this one after a successful save, not a delete; the pager observes it as
   * onBookmarkSaved.
   */
  public final SingleLiveEvent<Void> deleteEvent = new SingleLiveEvent<>();
  /**
   * n() is called on this one after a successful delete; the pager observes it as
   * onBookmarkDeleted.
   */
  public final SingleLiveEvent<Void> refreshEvent = new SingleLiveEvent<>();
  public final SingleLiveEvent<Integer> heightLive = new SingleLiveEvent<>();
  /**
   * Elapsed-realtime milliseconds of the last accepted save or delete. Because the stamp is
   * shared, a delete within 300 ms of a save is dropped too.
   */
  public long lastActionTime;
  /**
   * Taken from the fragment arguments and only echoed back in the result bundle.
   */
  public int position;

  /**
   * Bookmark edit view model
   *
   * @param eventBus           database event bus
   * @param bookmarkRepository bookmark repository
   */
  public BookmarkEditViewModel(
      BookmarkDatabase eventBus,
      BookmarkRepository bookmarkRepository
  ) {
    this.eventBus = eventBus;
    this.bookmarkRepository = bookmarkRepository;
  }

  /**
   * Get folder live
   *
   * @return folder live
   */
  public LiveData<BookmarkFolder> getFolderLive() {
    return folderLive;
  }

  /**
   * Get folders live
   *
   * @return folders live
   */
  public LiveData<List<BookmarkFolderNode>> getFoldersLive() {
    return foldersLive;
  }

  /**
   * Get bookmark live
   *
   * @return bookmark live
   */
  public LiveData<Bookmark> getBookmarkLive() {
    return bookmarkLive;
  }

  /**
   * Get refresh live
   *
   * @return refresh live
   */
  public LiveData<Void> getRefreshEvent() {
    return refreshEvent;
  }

  /**
   * Get close event
   *
   * @return close event
   */
  public LiveData<Void> getCloseEvent() {
    return closeEvent;
  }

  /**
   * Get height live
   *
   * @return height live
   */
  public LiveData<Integer> getHeightLive() {
    return heightLive;
  }

  /**
   * Get tab live
   *
   * @return tab live
   */
  public LiveData<Integer> getTabLive() {
    return tabLive;
  }

  /**
   * The tree is built on io and set on the main thread; errors are only logged, leaving the
   * previous list in place.
   */
  public final void reloadFolders() {
    Single<List<BookmarkFolderNode>> task =
        Single.fromCallable(this::loadFolderList)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    task.to(LifecycleBinder.c(this))
        .subscribe(foldersLive::setValue,
            timber.log.Timber::e);
  }

  private List<BookmarkFolderNode> loadFolderList() {
    // This reads folderLive from the io thread. When there is no folder, or its b() is null, it
    // falls back to BookmarkFolder.r().b().
    String currentFolderId = folderLive.getValue() == null ?
        null :
        folderLive.getValue().b();
    if (currentFolderId == null) {
      currentFolderId = BookmarkFolder.r()
          .b();
    }
    List<BookmarkFolder> folders =
        bookmarkRepository.q();
    return FolderTreeBuilder
        .buildFolderTree(folders, currentFolderId);
  }

  /**
   * Load data to view model
   *
   * @param bookmarkId bookmark id
   * @param url        url
   * @param title      title
   */
  public void loadBookmark(String bookmarkId, String url, String title) {
    Single.fromCallable(() ->
        resolveBookmark(bookmarkId, url, title))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .to(LifecycleBinder.c(this))
        .subscribe(
            this::applyLoadedBookmark);
  }

  private Pair<Bookmark, BookmarkFolder> resolveBookmark(String bookmarkId, String url,
      String title) {
    Bookmark foundBookmark = null;
    // A non-null id always takes the o(bookmarkId) lookup, even if it finds nothing; a(url) is
    // only tried when no id was given.
    if (bookmarkId != null) {
      foundBookmark = bookmarkRepository.o(bookmarkId);
    } else if (url != null) {
      foundBookmark = bookmarkRepository.a(url);
    }

    BookmarkFolder folder = null;
    if (foundBookmark != null && !TextUtils2.isEmpty(foundBookmark.b())) {
      folder = bookmarkRepository.f(foundBookmark.b());
    }
    // Folder fallback chain: the bookmark's own b() folder, then the id cached under
    // editbookmarkcache by the last successful new save, then BookmarkFolder.r(). For example, a
    // new bookmark made while that cache entry is live starts in the folder used last time.
    if (folder == null) {
      Bundle cached = CacheStore.getInstance()
          .get("editbookmarkcache");
      if (cached != null) {
        String folderId = cached.getString("id");
        if (!TextUtils2.isEmpty(folderId)) {
          folder = bookmarkRepository.f(folderId);
        }
      }
    }
    if (folder == null) {
      folder = BookmarkFolder.r();
    }

    Bookmark bookmark;
    if (foundBookmark != null) {
      bookmark = foundBookmark;
    } else {
      bookmark = new Bookmark();
      bookmark.m(null);
      bookmark.q(url == null ? "https://" : url);
      bookmark.o(title);
    }
    return new Pair<>(bookmark, folder);
  }

  private void applyLoadedBookmark(Pair<Bookmark, BookmarkFolder> pair) {
    bookmarkLive.setValue(pair.first);
    folderLive.setValue(pair.second);
    // The tree is reloaded only after folderLive is set, because loadFolderList marks the selected
    // node from it.
    reloadFolders();
  }

  /**
   * Get current folder
   *
   * @return current folder
   */
  public BookmarkFolder getCurrentFolder() {
    BookmarkFolder folder = folderLive.getValue();
    // This throws rather than returning null. Calls made before loadBookmark's result has been
    // applied fail here.
    if (folder == null) {
      throw new NullPointerException("Bookmark folder cannot be null");
    }
    return folder;
  }

  /**
   * Get current bookmark
   *
   * @return current bookmark
   */
  public Bookmark getCurrentBookmark() {
    Bookmark bookmark = bookmarkLive.getValue();
    if (bookmark == null) {
      throw new NullPointerException("Bookmark item cannot be null");
    }
    return bookmark;
  }

  /**
   * Run async
   *
   * @param url        url
   * @param title      title
   * @param isShortcut is shortcut
   */
  public void saveBookmarkAsync(String url, String title, boolean isShortcut) {
    // Ignore repeated taps within 300 ms
    if (SystemClock.elapsedRealtime() - lastActionTime < 300) {
      return;
    }
    // The stamp is set before the async work starts, so taps are blocked for 300 ms even if the
    // save then fails.
    lastActionTime = SystemClock.elapsedRealtime();
    Single.fromCallable(() ->
        saveBookmark(isShortcut, url, title))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .to(LifecycleBinder.c(this))
        .subscribe(
            this::onSaveResult);
  }

  private Boolean saveBookmark(boolean isShortcut, String url, String title) {
    // The shortcut request through eventBus.b and flag G are set before the bookmark is written,
    // whatever that write returns.
    if (isShortcut) {
      eventBus.b(new BookmarkRequest(url, title));
      ToggleFlags.getInstance()
          .setToggleG(true);
    }
    Bookmark item = getCurrentBookmark();
    item.o(title);
    item.q(url);
    item.l(getCurrentFolder().b());
    // This is seconds, not milliseconds: 12,345 ms gives 12. A new bookmark gets the same value
    // through both p() and k().
    long time = System.currentTimeMillis() / 1000;
    item.p(time);
    // An empty c() takes the insert path through u(); otherwise g(c(), item) is used.
    if (TextUtils2.isEmpty(item.c())) {
      item.k(time);
      item.m(UUID.randomUUID()
          .toString());
      if (bookmarkRepository.u(item)) {
        // Stores item.b() under editbookmarkcache with ttl 180, which resolveBookmark reads as the
        // folder for the next new bookmark.
        CacheStore.edit()
            .key("editbookmarkcache")
            .ttl(180)
            .putString("id", item.b())
            .commit();
        return true;
      }
      // A failed insert restores m(null), as the blank bookmark had it.
      item.m(null);
      return false;
    }
    return bookmarkRepository.g(item.c(), item);
  }

  private void onSaveResult(Boolean ok) {
    // On success this calls n() on deleteEvent and then closeEvent; on false nothing happens and
    // the dialog stays open.
    if (ok) {
      ToggleFlags.getInstance()
          .setToggleC(true);
      deleteEvent.n();
      closeEvent.n();
    }
  }

  /**
   * Select folder
   *
   * @param selectFolderId select folder id
   */
  public void selectFolder(String selectFolderId) {
    List<BookmarkFolderNode> folders = foldersLive.getValue();
    // Before reloadFolders has delivered a tree, this returns without touching folderLive or the
    // tab.
    if (folders == null) {
      return;
    }
    List<BookmarkFolderNode> newState = new ArrayList<>();
    // A null id is matched as "", so it selects only a node whose folder's b() is "". Each node is
    // copied with its selected flag set. With no match, every node is unselected, folderLive keeps
    // its old folder, and the tab still returns to 0.
    String actualId = selectFolderId == null ? "" : selectFolderId;
    BookmarkFolder folder = null;
    for (BookmarkFolderNode f : folders) {
      if (actualId.equals(f.getFolder()
          .b())) {
        newState.add(new BookmarkFolderNode(f, true));
        folder = f.getFolder();
      } else {
        newState.add(new BookmarkFolderNode(f, false));
      }
    }
    if (folder != null) {
      folderLive.setValue(folder);
    }
    foldersLive.setValue(newState);
    setTab(0);
  }

  /**
   * Set current tab
   *
   * @param tab tab
   */
  public void setTab(int tab) {
    tabLive.setValue(tab);
  }

  /**
   * Set content height
   *
   * @param titleHeight content height
   */
  public void setHeight(int titleHeight) {
    heightLive.setValue(titleHeight);
  }

  /**
   * Set position
   *
   * @param i position
   */
  public void setPosition(int i) {
    position = i;
  }

  /**
   * Get position
   *
   * @return position
   */
  public int getPosition() {
    return position;
  }

  /**
   * Request close dialog
   */
  public void requestClose() {
    closeEvent.n();
  }

  /**
   * Add folder
   *
   * @param folderName folder name
   */
  public void addFolder(String folderName) {
    // Null or empty names are ignored. The new folder's o() takes the current folder's b(), read
    // on the main thread before the io work; getCurrentFolder() throws if no folder is loaded yet.
    if (folderName == null || folderName.isEmpty())
      return;
    BookmarkFolder newFolder = BookmarkFolder.h(folderName);
    newFolder.o(getCurrentFolder()
        .b());
    Single.fromCallable(
        () -> buildFolderResult(newFolder))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .to(LifecycleBinder.c(this))
        .subscribe(this::onFolderAdded,
            timber.log.Timber::e);
  }

  private OperationResult buildFolderResult(BookmarkFolder newFolder) {
    boolean result = bookmarkRepository.i(newFolder);
    // When i() returns false, the result wraps null instead of the folder.
    return result ?
        OperationResult.of(newFolder) :
        OperationResult.of(null);
  }

  private void onFolderAdded(OperationResult result) {
    if (result.isSuccess()) {
      ToggleFlags.getInstance()
          .setToggleC(true);
      // The new folder becomes current before the tree is rebuilt, so loadFolderList marks it as
      // the selected node; then the pager goes back to the edit page.
      folderLive.setValue((BookmarkFolder) result.getValue());
      reloadFolders();
      setTab(0);
    }
  }

  /**
   * Delete bookmark
   */
  public void deleteBookmark() {
    // Ignore repeated taps within 300 ms
    if (SystemClock.elapsedRealtime() - lastActionTime < 300) {
      return;
    }
    lastActionTime = SystemClock.elapsedRealtime();
    Single.fromCallable(this::deleteCurrentBookmark)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .to(LifecycleBinder.c(this))
        .subscribe(this::onDeleteChecked,
            timber.log.Timber::e);
  }

  private Boolean deleteCurrentBookmark() {
    Bookmark item = getCurrentBookmark();
    // Runs on io and passes c() of the current bookmark to n().
    return bookmarkRepository.n(item.c());
  }

  private void onDeleteChecked(Boolean ok) {
    // On success this calls n() on refreshEvent and then closeEvent; errors from the io work are
    // only logged.
    if (ok) {
      ToggleFlags.getInstance()
          .setToggleC(true);
      refreshEvent.n();
      closeEvent.n();
    }
  }

  /**
   * Get delete event
   *
   * @return delete event
   */
  public LiveData<Void> getDeleteEvent() {
    return deleteEvent;
  }
}
