/*
 * Holds the bookmark edit screen's state in LiveData and runs each repository call on RxJava's io
 * scheduler, delivering results on the main thread through subscriptions bound to this view model.
 * loadBookmark resolves the bookmark and its parent folder, and the child folder tree is then
 * rebuilt for that parent; setParentFolder and loadFolder change the parent and rebuild the tree
 * the same way. saveBookmark writes the edits into the held Bookmark, inserts or updates it, can
 * add a favorite, and fires navigateEvent on success. getBookmark and getParentFolder throw until
 * loading has produced values.
 */
package app.bookmarks;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import lib.support.util.TextUtils2;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import app.ui.SingleLiveEvent;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.data.request.BookmarkRequest;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.data.bookmark.BookmarkRepository;
import app.browser.data.db.BookmarkDatabase;
import app.settings2.ToggleFlags;

import java.util.List;
import java.util.UUID;

public class BookmarkEditViewModel extends AutoDisposeViewModel {

    public final MutableLiveData<Bookmark> bookmarkData = new MutableLiveData<>();
    public final MutableLiveData<BookmarkFolder> parentFolderData = new MutableLiveData<>();
    public final MutableLiveData<List<BookmarkFolderNode>> childFoldersData = new MutableLiveData<>();

    public final SingleLiveEvent<Bookmark> navigateEvent = new SingleLiveEvent<>();

    /**
     * Despite its name this is a BookmarkDatabase; its only use here is adding a BookmarkRequest
     * when a save is marked as favorite.
     */
    public final BookmarkDatabase eventBus;
    public final BookmarkRepository folderRepository;

    /**
     * elapsedRealtime, in ms, of the last save that passed the debounce in saveBookmark; it starts
     * at 0.
     */
    public long lastSaveTime;
    /**
     * Written on the io thread by loadBookmarkPair and on the main thread by onSaved; the fragment
     * reads it to choose the title and the toast.
     */
    public boolean isNew = false;

    public BookmarkEditViewModel(BookmarkDatabase eventBus, BookmarkRepository folderRepository) {
        this.eventBus = eventBus;
        this.folderRepository = folderRepository;
    }

    private BookmarkFolder findFolder(String folderId) {
        return folderRepository.getFolder(folderId);
    }

    /**
     * Runs on the io thread and reads the current parent from LiveData, so it throws if no parent
     * has been set.
     */
    private List<BookmarkFolderNode> loadChildFolders() {
        return FolderTreeBuilder.buildFolderTree(folderRepository.getFolders(), getParentFolder().getId());
    }

    private Pair<Bookmark, BookmarkFolder> loadBookmarkPair(String bookmarkId, String initUrl, String initTitle) {
        Bookmark bookmark = null;
        if (!TextUtils2.isEmpty(bookmarkId)) {
            bookmark = folderRepository.getBookmark(bookmarkId);
        } else if (!TextUtils2.isEmpty(initUrl)) {
            bookmark = folderRepository.getBookmarkByUrl(initUrl);
        }

        BookmarkFolder parent = (bookmark != null && !TextUtils2.isEmpty(bookmark.getFolderId()))
                ? folderRepository.getFolder(bookmark.getFolderId())
                : null;

        if (parent == null) {
            parent = BookmarkFolder.root();
        }

        if (bookmark == null) {
            isNew = true;
            bookmark = new Bookmark();
            bookmark.setId(null);
            bookmark.setUrl(initUrl == null ? "https://" : initUrl);
            bookmark.setTitle(initTitle);
        }

        return new Pair<>(bookmark, parent);
    }

    /**
     * The parent must be set before refreshChildFolders, because loadChildFolders reads it.
     */
    private void applyBookmarkPair(Pair<Bookmark, BookmarkFolder> values) {
        bookmarkData.setValue(values.first);
        parentFolderData.setValue(values.second);
        refreshChildFolders();
    }

    /**
     * Changes the held Bookmark in place, with times in seconds since the epoch. The favorite
     * request is added before the bookmark is written. An empty id selects insert with a fresh
     * UUID; if that insert fails, the id is reset to null so that the next attempt takes the
     * insert path again. Otherwise the bookmark is updated by its id.
     */
    private Boolean doSave(String initTitle, String initUrl, boolean favoriteChecked) {
        Bookmark bookmark = getBookmark();
        bookmark.setTitle(initTitle);
        bookmark.setUrl(initUrl);
        bookmark.setFolderId(getParentFolder().getId());

        long timestamp = System.currentTimeMillis() / 1000;
        bookmark.setModifiedTime(timestamp);

        if (favoriteChecked) {
            eventBus.add(new BookmarkRequest(initUrl, initTitle));
            ToggleFlags.getInstance().setFavoritesChanged(true);
        }

        if (TextUtils2.isEmpty(bookmark.getId())) {
            bookmark.setCreatedTime(timestamp);
            bookmark.setId(UUID.randomUUID().toString());
            if (!folderRepository.insertBookmark(bookmark)) {
                bookmark.setId(null);
                return false;
            }
            return true;
        }
        return folderRepository.updateBookmark(bookmark.getId(), bookmark);
    }

    /**
     * A false result changes nothing, so the screen stays open for another try. The event is set
     * before isNew is cleared.
     */
    private void onSaved(Boolean success) {
        if (success) {
            navigateEvent.setValue(getBookmark());
            isNew = false;
            ToggleFlags.getInstance().setBookmarksChanged(true);
        }
    }

    public void refreshChildFolders() {
        Single.fromCallable(this::loadChildFolders)
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .to(LifecycleBinder.bind(this))
                  .subscribe(childFoldersData::setValue, timber.log.Timber::e);
    }

    /**
     * The arguments are passed to loadBookmarkPair in url, title order.
     */
    public void loadBookmark(String bookmarkId, String initTitle, String initUrl) {
        Single.fromCallable(() ->  loadBookmarkPair(bookmarkId, initUrl, initTitle))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .to(LifecycleBinder.bind(this))
                  .subscribe(this::applyBookmarkPair);
    }

    /**
     * Throws a NullPointerException with a message instead of returning null while no parent has
     * been published.
     */
    public BookmarkFolder getParentFolder() {
        BookmarkFolder folder = parentFolderData.getValue();
        if (folder == null) {
            throw new NullPointerException("Bookmark folder cannot be null");
        }

        return folder;
    }

    public Bookmark getBookmark() {
        Bookmark bookmark = bookmarkData.getValue();
        if (bookmark == null) {
            throw new NullPointerException("Bookmark item cannot be null");
        }

        return bookmark;
    }

    /**
     * Drops calls made within 300 ms of the last accepted one. For example, with lastSaveTime at
     * 10000, a call at 10250 is ignored and a call at 10300 proceeds. The time is recorded when
     * the save starts, not when it finishes.
     */
    public void saveBookmark(String url, String title, boolean settingFavorite) {
        if (SystemClock.elapsedRealtime() - lastSaveTime < 300) {
            return;
        }
        lastSaveTime = SystemClock.elapsedRealtime();
        Single.fromCallable(() -> doSave(title, url, settingFavorite))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .to(LifecycleBinder.bind(this))
                  .subscribe(this::onSaved, timber.log.Timber::e);
    }

    public void setParentFolder(BookmarkFolder parentFolder) {
        parentFolderData.setValue(parentFolder);
        refreshChildFolders();
    }

    /**
     * Maybe.fromCallable completes empty when findFolder returns null, so an unknown id leaves the
     * parent as it was.
     */
    public void loadFolder(String folderId) {
        Maybe.fromCallable(() -> findFolder(folderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(this))
                .subscribe(this::setParentFolder, timber.log.Timber::e);
    }

    public LiveData<BookmarkFolder> getParentFolderLiveData() {
        return parentFolderData;
    }

    public LiveData<List<BookmarkFolderNode>> getChildFoldersLiveData() {
        return childFoldersData;
    }

    public LiveData<Bookmark> getBookmarkLiveData() {
        return bookmarkData;
    }

    public LiveData<Bookmark> getNavigateEvent() {
        return navigateEvent;
    }

    public boolean isNew() {
        return isNew;
    }
}
