package app.bookmarks.ui;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.browser.base.utils.HtmlWriter;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.core.common.util.BookmarkIO;
import app.data.bookmark.BookmarkRepository;
import app.settings2.BrowserSettings;
import app.settings2.ToggleFlags;
import app.ui.SingleLiveEvent;

import autodispose2.AutoDispose;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import timber.log.Timber;

/**
 * The bookmark list screen's state: the open folder (a ".." row first when it is not the root, then its
 * folders, then its bookmarks, in the chosen sort), or the results of a search inside it; and the list's
 * operations (move, delete, manual reorder, sort, HTML import and export). Store work runs on the io thread.
 */
public class BookmarkListViewModel extends AutoDisposeViewModel {
    private final BookmarkRepository repository;
    private final BrowserSettings settings;
    private final Context context;

    private final MutableLiveData<List<BookmarkListItem>> bookmarks = new MutableLiveData<>();
    private final MutableLiveData<Boolean> emptyState = new MutableLiveData<>();
    private final MutableLiveData<BookmarkFolder> hint = new MutableLiveData<>();
    private final SingleLiveEvent<Integer> importCount = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> exportResult = new SingleLiveEvent<>();

    private BookmarkFolder currentFolder = BookmarkFolder.root();
    private String query = "";
    private List<BookmarkListItem> items = new ArrayList<>();
    private int folderCount;
    private int generation;

    public BookmarkListViewModel(BookmarkRepository repository, BrowserSettings settings, Context context) {
        this.repository = repository;
        this.settings = settings;
        this.context = context.getApplicationContext();
    }

    // ---- state ----

    public String getCurrentFolder() {
        return currentFolder.getId();
    }

    public BookmarkFolder getCurrentFolderInfo() {
        return currentFolder;
    }

    /** Rows at the top of the list that are folders (the ".." row included). */
    public int getFolderCount() {
        return folderCount;
    }

    /** The sort mode: 0 = manual order, 1 = manual order reversed, 2 = by title. */
    public int getViewMode() {
        return settings.getBookmarkSort();
    }

    public LiveData<List<BookmarkListItem>> getBookmarks() {
        return bookmarks;
    }

    public LiveData<Boolean> getEmptyState() {
        return emptyState;
    }

    /** The folder being shown, for the search hint. */
    public LiveData<BookmarkFolder> getHint() {
        return hint;
    }

    /** The number of bookmarks an HTML import added (0 = failure). */
    public LiveData<Integer> getImportCount() {
        return importCount;
    }

    /** The export result: null = nothing written or failure, "" = done, else the path shown to the user. */
    public LiveData<String> getExportResult() {
        return exportResult;
    }

    // ---- navigation and search ----

    /** Opens a folder by id; null, "" or an unknown id opens the root. Clears the search. */
    public void navigateTo(String folderId) {
        query = "";
        load(folderId, "");
    }

    public void openFolder(BookmarkFolder folder) {
        navigateTo(folder == null ? null : folder.getId());
    }

    /** Reloads the current folder, or reruns the search. */
    public void refresh() {
        load(currentFolder.getId(), query);
    }

    /** Searches titles and urls inside the current folder (and below it); an empty query shows the folder. */
    public void setSearchQuery(String query) {
        this.query = query == null ? "" : query.trim();
        load(currentFolder.getId(), this.query);
    }

    public void searchIn(String query, String folderId) {
        this.query = query == null ? "" : query.trim();
        load(folderId, this.query);
    }

    private void load(String folderId, String searchQuery) {
        final int token = ++generation;
        final int sortMode = getViewMode();
        run(() -> {
            BookmarkFolder folder = repository.getFolder(folderId);
            if (folder == null) {
                folder = BookmarkFolder.root();
            }
            List<BookmarkListItem> list = new ArrayList<>();
            if (searchQuery.isEmpty()) {
                if (!folder.isRootFolder()) {
                    BookmarkFolder parent = repository.getFolder(folder.getParentId());
                    BookmarkListItem up = new BookmarkListItem(parent != null ? parent : BookmarkFolder.root());
                    up.setParentLink(true);
                    list.add(up);
                }
                for (BookmarkFolder f : repository.getChildFolders(folder.getId(), sortMode)) {
                    list.add(new BookmarkListItem(f));
                }
                for (Bookmark b : repository.getBookmarks(folder.getId(), sortMode)) {
                    list.add(new BookmarkListItem(b));
                }
            } else {
                for (BookmarkFolder f : repository.searchFolders(searchQuery, folder.getId(), sortMode)) {
                    list.add(new BookmarkListItem(f));
                }
                for (Bookmark b : repository.searchBookmarks(searchQuery, folder.getId(), sortMode)) {
                    list.add(new BookmarkListItem(b));
                }
            }
            return new Loaded(folder, list);
        }, loaded -> {
            if (token != generation) {
                return;
            }
            boolean folderChanged = !loaded.folder.getId().equals(currentFolder.getId())
                    || !loaded.folder.getTitle().equals(currentFolder.getTitle()) || hint.getValue() == null;
            currentFolder = loaded.folder;
            show(loaded.items);
            if (folderChanged) {
                hint.setValue(currentFolder);
            }
        });
    }

    private static final class Loaded {
        final BookmarkFolder folder;
        final List<BookmarkListItem> items;

        Loaded(BookmarkFolder folder, List<BookmarkListItem> items) {
            this.folder = folder;
            this.items = items;
        }
    }

    private void show(List<BookmarkListItem> list) {
        items = new ArrayList<>(list);
        int count = 0;
        while (count < items.size() && items.get(count).getFolder() != null) {
            count++;
        }
        folderCount = count;
        // The adapter gets its own copy: it moves rows in it while dragging.
        bookmarks.setValue(new ArrayList<>(items));
        boolean onlyParentLink = items.size() == 1 && items.get(0).isParentLink();
        emptyState.setValue(items.isEmpty() || onlyParentLink);
    }

    // ---- sort and reorder ----

    public void setSortMode(int mode) {
        if (mode < 0 || mode > 2) {
            return;
        }
        settings.setBookmarkSort(mode);
        refresh();
    }

    /** One step of a drag: moves the row in the list kept here (the adapter moves its own). */
    public void previewMove(int from, int to) {
        if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        items.add(to, items.remove(from));
    }

    /** The drop: stores the order now shown for the folders and bookmarks of the current folder. */
    public void commitMove(int from, int to) {
        if (!query.isEmpty() || getViewMode() == 2) {
            refresh();
            return;
        }
        final boolean reversed = getViewMode() == 1;
        final List<String> folderIds = new ArrayList<>();
        final List<String> bookmarkIds = new ArrayList<>();
        for (BookmarkListItem item : items) {
            if (item.isParentLink()) {
                continue;
            }
            (item.getFolder() != null ? folderIds : bookmarkIds).add(item.getId());
        }
        if (reversed) {
            Collections.reverse(folderIds);
            Collections.reverse(bookmarkIds);
        }
        run(() -> {
            repository.setFolderOrder(folderIds);
            repository.setBookmarkOrder(bookmarkIds);
            return true;
        }, done -> refresh());
    }

    // ---- move and delete ----

    private void collect(int[] positions, List<String> folderIds, List<String> bookmarkIds) {
        for (int position : positions) {
            if (position < 0 || position >= items.size()) {
                continue;
            }
            BookmarkListItem item = items.get(position);
            if (item.isParentLink()) {
                continue;
            }
            (item.getFolder() != null ? folderIds : bookmarkIds).add(item.getId());
        }
    }

    /** Moves the rows at these positions into a folder. */
    public void moveItems(int[] positions, String targetFolderId) {
        List<String> folderIds = new ArrayList<>();
        List<String> bookmarkIds = new ArrayList<>();
        collect(positions, folderIds, bookmarkIds);
        run(() -> repository.moveItems(folderIds, bookmarkIds, targetFolderId), count -> {
            if (count > 0) {
                ToggleFlags.getInstance().setBookmarksChanged(true);
            }
            refresh();
        });
    }

    /** Deletes the rows at these positions (folders with their contents). */
    public void deleteItems(int[] positions) {
        List<String> folderIds = new ArrayList<>();
        List<String> bookmarkIds = new ArrayList<>();
        collect(positions, folderIds, bookmarkIds);
        run(() -> repository.deleteItems(folderIds, bookmarkIds), count -> {
            if (count > 0) {
                ToggleFlags.getInstance().setBookmarksChanged(true);
            }
            refresh();
        });
    }

    public void deleteFolder(String id) {
        run(() -> repository.deleteFolder(id), done -> refresh());
    }

    public void deleteBookmark(String id) {
        run(() -> repository.deleteBookmark(id), done -> {
            if (done) {
                ToggleFlags.getInstance().setBookmarksChanged(true);
            }
            refresh();
        });
    }

    // ---- HTML files ----

    /** A file path, a file: Uri or a content: Uri. */
    private InputStream openInput(String path) throws Exception {
        if (path.startsWith("content:")) {
            return context.getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(toFile(path));
    }

    private static File toFile(String path) {
        return path.startsWith("file:") ? new File(Uri.parse(path).getPath()) : new File(path);
    }

    private OutputStream openOutput(String path) throws Exception {
        if (path.startsWith("content:")) {
            return context.getContentResolver().openOutputStream(Uri.parse(path), "wt");
        }
        return new FileOutputStream(toFile(path));
    }

    /** Imports a bookmark HTML file into the current store; posts how many entries were added. */
    public void importFile(String path) {
        if (path == null || path.isEmpty()) {
            importCount.setValue(0);
            return;
        }
        run(() -> {
            try (InputStream in = openInput(path)) {
                return repository.importAll(BookmarkIO.read(in));
            } catch (Exception e) {
                Timber.e(e);
                return 0;
            }
        }, count -> {
            if (count > 0) {
                ToggleFlags.getInstance().setBookmarksChanged(true);
            }
            importCount.setValue(count);
            navigateTo(currentFolder.getId());
        });
    }

    /**
     * Exports every folder and bookmark as a bookmark HTML file to path. Posts displayName (or "" when it is
     * null) when something was written, else null.
     */
    public void exportFile(String path, String displayName) {
        if (path == null || path.isEmpty()) {
            exportResult.setValue(null);
            return;
        }
        run(() -> {
            try (OutputStream out = openOutput(path)) {
                return HtmlWriter.write(out, repository.exportRequests());
            } catch (Exception e) {
                Timber.e(e);
                return 0;
            }
        }, count -> exportResult.setValue(count > 0 ? (displayName == null ? "" : displayName) : null));
    }

    // ---- threading ----

    private <T> void run(Callable<T> work, Consumer<T> onResult) {
        Single.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(this))
                .subscribe(onResult::accept, Timber::e);
    }
}
