/*
 * Holds the folder edit screen's state in LiveData and runs each repository call on the io
 * scheduler, delivering results on the main thread. loadFolders resolves the folder being edited
 * and its parent, and the child tree is then rebuilt for that parent. saveFolder inserts a new
 * folder, or updates an existing one, changing its parent only when the move would not place the
 * folder inside itself, and fires navigateEvent on success. getEditFolder and getParentFolder
 * throw until values are loaded.
 */
package app.bookmarks;

import io.reactivex.rxjava3.schedulers.Schedulers;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;

import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import lib.support.util.TextUtils2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import app.ui.SingleLiveEvent;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.data.bookmark.BookmarkFolder;
import app.data.bookmark.BookmarkRepository;
import app.settings2.ToggleFlags;

import java.util.List;
import java.util.UUID;

public class FolderEditViewModel extends AutoDisposeViewModel {

    public final MutableLiveData<BookmarkFolder> editFolder = new MutableLiveData<>();
    public final MutableLiveData<BookmarkFolder> parentFolder = new MutableLiveData<>();
    public final MutableLiveData<List<BookmarkFolderNode>> childFolders = new MutableLiveData<>();

    public final SingleLiveEvent<BookmarkFolder> navigateEvent = new SingleLiveEvent<>();

    public final BookmarkRepository folderRepository;
    public long lastSaveTime;
    public boolean isNewFolder = false;

    public FolderEditViewModel(BookmarkRepository folderRepository) {
        this.folderRepository = folderRepository;
    }

    private BookmarkFolder findFolder(String folderId) {
        return folderRepository.getFolder(folderId);
    }

    private List<BookmarkFolderNode> loadChildFolders() {
        return FolderTreeBuilder.buildFolderTree(folderRepository.getFolders(), getParentFolder().getId());
    }

    /**
     * The id is looked up as given, and a miss yields a new folder with an empty title and no id.
     * A null parentId falls back to the folder's stored parent; an empty one skips the lookup; a
     * missing parent becomes BookmarkFolder.root(). For example, an existing folder with a null
     * parentId keeps its current parent.
     */
    private Pair<BookmarkFolder, BookmarkFolder> loadFolderPair(String folderId, String parentId) {
        BookmarkFolder folder = folderRepository.getFolder(folderId);
        if (folder == null) {
            isNewFolder = true;
            folder = new BookmarkFolder();
            folder.setTitle("");
        }

        if (parentId == null) {
            parentId = folder.getParentId();
        }

        BookmarkFolder parent = !"".equals(parentId) ? folderRepository.getFolder(parentId) : null;
        if (parent == null) {
            parent = BookmarkFolder.root();
        }

        return new Pair<>(folder, parent);
    }

    private void applyFolderPair(Pair<BookmarkFolder, BookmarkFolder> folders) {
        editFolder.setValue(folders.first);
        parentFolder.setValue(folders.second);
        refreshChildFolders();
    }

    /**
     * New folders take the chosen parent, a random UUID and a created time, and a failed insert
     * resets the id so that the next attempt inserts again. For an existing folder, the walk below
     * climbs from the chosen parent through getParentId until a lookup returns null.
     */
    private Boolean doSave(String folderName) {
        BookmarkFolder newFolder = getEditFolder();
        newFolder.setTitle(folderName);
        long timestamp = System.currentTimeMillis() / 1000;
        newFolder.setModifiedTime(timestamp);
        // add
        if (TextUtils2.isEmpty(newFolder.getId())) {
            newFolder.setParentId(getParentFolder().getId());
            newFolder.setId(UUID.randomUUID().toString());
            newFolder.setCreatedTime(timestamp);

            if (!folderRepository.insertFolder(newFolder)) {
                newFolder.setId(null);
                return false;
            }
            return true;
        }
        // check the parent folder
        boolean changeParent = true;
        // If the folder is the chosen parent or one of its ancestors, the parent is left as it
        // was, while the title and modified time are still saved. For example, with B inside A,
        // editing A with B chosen climbs from B to A, finds A, and keeps A's parent.
        BookmarkFolder parentFolder = getParentFolder();
        if (parentFolder.getId().equals(newFolder.getId())) {
            changeParent = false;
        } else {
            do {
                parentFolder = folderRepository.getFolder(parentFolder.getParentId());
                if (parentFolder == null) {
                    break;
                }
                if (newFolder.getId().equals(parentFolder.getId())) {
                    changeParent = false;
                    break;
                }
            } while (true);
        }
        if (changeParent) {
            newFolder.setParentId(getParentFolder().getId());
        }
        return folderRepository.updateFolder(newFolder.getId(), newFolder);
    }

    /**
     * Unlike the bookmark view model, this clears isNewFolder before setting the event, so
     * observers already see false.
     */
    private void onSaved(Boolean success) {
        if (success) {
            isNewFolder = false;
            ToggleFlags.getInstance().setBookmarksChanged(true);
            navigateEvent.setValue(getEditFolder());
        }
    }

    public void refreshChildFolders() {
        Single.fromCallable(this::loadChildFolders)
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .to(LifecycleBinder.bind(this))
                  .subscribe(childFolders::setValue, timber.log.Timber::e);
    }

    public void loadFolders(String folderId, String parentId) {
        Single.fromCallable(() -> loadFolderPair(folderId, parentId))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .to(LifecycleBinder.bind(this))
                  .subscribe(this::applyFolderPair, timber.log.Timber::e);
    }

    public BookmarkFolder getEditFolder() {
        BookmarkFolder folder = editFolder.getValue();
        if (folder == null) {
            throw new NullPointerException("Editing folder cannot be null");
        }

        return folder;
    }

    public BookmarkFolder getParentFolder() {
        BookmarkFolder folder = parentFolder.getValue();
        if (folder == null) {
            throw new NullPointerException("Parent folder cannot be null");
        }

        return folder;
    }

    /**
     * Saves within 300 ms of the last accepted call are dropped; the time is recorded when the
     * save starts.
     */
    public void saveFolder(String folderName) {
        if (SystemClock.elapsedRealtime() - lastSaveTime < 300) {
            return;
        }
        lastSaveTime = SystemClock.elapsedRealtime();
        Single.fromCallable(() -> doSave(folderName))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .to(LifecycleBinder.bind(this))
                  .subscribe(this::onSaved, timber.log.Timber::e);
    }

    public void setParentFolder(BookmarkFolder parentFolder) {
        this.parentFolder.setValue(parentFolder);
        refreshChildFolders();
    }

    /**
     * An unknown id makes Maybe.fromCallable complete empty, so the parent is left as it was.
     */
    public void loadFolder(String folderId) {
        Maybe.fromCallable(() -> findFolder(folderId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(this))
                .subscribe(this::setParentFolder, timber.log.Timber::e);
    }

    public LiveData<BookmarkFolder> getEditFolderLiveData() {
        return editFolder;
    }

    public LiveData<List<BookmarkFolderNode>> getChildFoldersLiveData() {
        return childFolders;
    }

    public LiveData<BookmarkFolder> getParentFolderLiveData() {
        return parentFolder;
    }

    public LiveData<BookmarkFolder> getNavigateEvent() {
        return navigateEvent;
    }

    public boolean isNewFolder() {
        return isNewFolder;
    }
}
