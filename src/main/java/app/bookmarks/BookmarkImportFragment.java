/*
 * Lists bookmarks from one store (a BookmarkDatabase) folder by folder and copies them, one at a
 * time or all at once, into another store (a BookmarkRepository). It also exports the store's
 * bookmarks to an HTML file. onViewCreated wires both stores, the adapter and the sort order, then
 * loads the top level with a null path. Tapping a folder row reloads the list for that folder, and
 * tapping a bookmark asks for confirmation before importing it. Every database or file step runs
 * through RxJava on the io scheduler, returns to the main thread for its toast, and is bound to
 * the view lifecycle; export tries a system create-document picker first and falls back to a file
 * in Downloads only when no activity can handle it.
 */
package app.bookmarks;

import androidx.core.widget.TextViewCompat;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.script.rules.ActionBarUtils;
import app.browser.base.utils.BookmarkPartitioner;
import app.browser.base.utils.FaviconUtils;
import app.script.rules.FileUtils;
import app.browser.base.utils.HtmlWriter;
import app.script.rules.KeyboardUtils;
import app.script.rules.PathUtils;
import app.script.rules.TimestampUtils;
import app.script.rules.ViewUtils;
import app.browser.env.AppEnvironment;
import app.browser.data.db.BookmarkDatabase;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.data.bookmark.BookmarkRepository;
import app.browser.data.request.BookmarkRequest;
import app.settings2.ToggleFlags;
import app.browser.feature.sort.BookmarkComparator;
import app.browser.icon.DrawableUtils;

import browser.centent.com.R;

import com.tuyafeng.support.widget.ImageTextView;
import com.tuyafeng.support.widget.TYFActionBar;

import io.reactivex.rxjava3.core.Single;

import lib.base.ui.contract.CreateDocumentContract;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.recycler.ItemLayout;
import lib.common.ui.recycler.ItemViewHolder;
import lib.common.ui.recycler.RecyclerAdapter;
import lib.support.ui.util.ActionBarIcons;
import lib.support.util.TextUtils2;
import lib.common.ui.util.ThemeUtils;
import base.kit.ui.util.TintUtils;
import lib.support.ui.util.ToastUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * UI component for import bookmarks
 */
public class BookmarkImportFragment extends PlaceholderFragment {

    /**
     * Built in onViewCreated; its rows are the BookmarkRequest entries of the folder currently
     * listed, and showBookmarks replaces them wholesale.
     */
    public RecyclerAdapter<BookmarkRequest> bookmarkAdapter;
    /**
     * Source store that is listed and imported from; onViewCreated fills it from AppEnvironment
     * before any load runs.
     */
    public BookmarkDatabase bookmarkRepository;
    /**
     * Destination store: every folder lookup and insert, and every bookmark lookup, insert and
     * update during import, goes here.
     */
    public BookmarkRepository bookmarkImporter;
    /**
     * Built from the saved sort mode in onViewCreated; showBookmarks sorts each listing with it,
     * so it must be set before the first listing arrives.
     */
    public BookmarkComparator sortComparator;
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created; the picked Uri, or null if the picker is
     * dismissed, goes to onHtmlFilePicked.
     */
    public final ActivityResultLauncher<String> htmlFileLauncher = registerForActivityResult(new CreateDocumentContract("text/html"),
            uri -> onHtmlFilePicked(uri));
    /**
     * Export step waiting on the storage permission; checkStoragePermission sets it, and a grant
     * runs it and then clears it.
     */
    public Runnable pendingAction = null;
    /**
     * Also registered at construction, for the same reason as htmlFileLauncher; the granted flag
     * goes to onStoragePermissionResult.
     */
    public final ActivityResultLauncher<String> storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> onStoragePermissionResult(granted));

    private void onHtmlFilePicked(Uri uri) {
        // A null path makes showExportResult use the plain success toast, because the picked
        // document has no Downloads path to show.
        writeAndReport(uri, null);
    }

    private void onStoragePermissionResult(Boolean granted) {
        // A denial shows the denied message and leaves pendingAction set; a grant runs it once and
        // drops it, so a later grant does not repeat the export.
        if (!granted) {
            KeyboardUtils.showPermissionDenied(requireContext());
        } else if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private void onItemClick(View view, int position) {
        BookmarkRequest request = bookmarkAdapter.getItem(position);
        // Folder rows carry their path inside the URL: the rest after the prefix is URI-decoded
        // and listed next. Any other row is offered for import.
        if (request.isFolder()) {
            // skip the 9-character prefix of folder entries
            String path = request.getUrl().substring(9);
            String folderPath = Uri.decode(path);
            loadBookmarks(folderPath);
        } else {
            confirmImportBookmark(request);
        }
    }

    private void onImportAllConfirmed(View view, AlertDialogBuilder.ButtonLabel callback) {
        importAllBookmarks();
    }

    private void onImportOneConfirmed(BookmarkRequest request, View view, AlertDialogBuilder.ButtonLabel callback) {
        importBookmarkAsync(request);
    }

    private void onImportClicked(View v) {
        confirmImportAll();
    }

    private void onExportClicked(View v) {
        exportBookmarks();
    }

    private void onExportPermissionReady(String filename) {
        checkStoragePermission(filename);
    }

    private void exportBookmarksFile(String filename) {
        // This fallback adds the extension itself, while the picker is launched with the bare
        // prefix.
        String filenameHtml = filename + ".html";
        Uri uri = FileUtils.createFile(requireContext(), Environment.DIRECTORY_DOWNLOADS, filenameHtml, "text/html");
        // A null Uri means the file could not be created, and the export stops without any
        // message.
        if (uri == null) {
            return;
        }
        // The display name is read back from the created Uri and joined under Downloads to build
        // the path shown in the success toast.
        String name = FileUtils.getDisplayName(requireContext(), uri);
        String path = PathUtils.join(Environment.DIRECTORY_DOWNLOADS, name);
        writeAndReport(uri, path);
    }

    private Integer prepareExport(Uri output) {
        // Stays 0 if opening or writing fails, because the exception is only logged, so
        // showExportResult reports a failure the same way as an empty export.
        int totalItems = 0;
        // try-with-resources closes the stream even when HtmlWriter throws; the bookmarks come
        // from AppEnvironment's database directly, not from the bookmarkRepository field.
        try (OutputStream stream = FileUtils.openOutputStream(requireContext(), output)) {
            totalItems = HtmlWriter.write(stream, AppEnvironment.getBookmarkDatabase().getAll());
        } catch (Exception exception) {
            timber.log.Timber.e(exception);
        }
        return totalItems;
    }

    private void showExportResult(String filename, Integer totalItems) {
        // Three outcomes: 0 shows one fixed toast. A positive count shows a titled toast with the
        // path (fallback export) or a plain toast (picker export). A negative count shows nothing.
        if (totalItems == 0) {
            ToastUtils.show(requireContext(), R.string.kz);
        } else if (totalItems > 0) {
            if (filename != null) {
                String exportedPath = getString(R.string.gr, filename);
                String toastMessage = getString(R.string.f3);
                ToastUtils.showTitled(requireContext(), toastMessage, exportedPath);
            } else {
                ToastUtils.show(requireContext(), R.string.ci);
            }
        }
    }

    private Integer countBookmarksForImport() {
        List<BookmarkRequest> requests = bookmarkRepository.getAll();
        // An empty source returns 0 without touching the destination, and showImportResult reports
        // that with its other toast.
        if (requests.isEmpty()) {
            return 0;
        }
        // The flat request list is split into a list of folders and a list of bookmarks; importAll
        // receives the pair, and its returned count is what the user sees.
        Pair<List<BookmarkFolder>, List<Bookmark>> root = BookmarkPartitioner.partition(requests);
        return bookmarkImporter.importAll(root);
    }

    private void showImportResult(Integer totalItems) {
        // The count is formatted into the message, so 12 imported items put 12 into the string;
        // zero or less takes the other toast.
        if (totalItems > 0) {
            String toastMessage = getString(R.string.cj, totalItems);
            ToastUtils.showText(requireContext(), toastMessage);
        } else {
            ToastUtils.show(requireContext(), R.string.tb);
        }
    }

    /**
     * Runs on the io scheduler through importBookmarkAsync and returns whether the destination
     * accepted the insert or update.
     */
    private Boolean importBookmark(BookmarkRequest request) {
        BookmarkFolder folder;
        // An empty folder name means the root; any other name is looked up in the destination.
        if (TextUtils2.isEmpty(request.getFolder())) {
            folder = BookmarkFolder.root();
        } else {
            folder = bookmarkImporter.findFolder(request.getFolder());
        }
        // A failed lookup creates the folder; if that insert fails, the bookmark goes to the root,
        // so it always gets a folder id.
        if (folder == null) {
            folder = BookmarkFolder.create(request.getFolder());
            if (!bookmarkImporter.insertFolder(folder)) {
                folder = BookmarkFolder.root();
            }
        }
        // Matching is by URL, so importing the same URL twice updates the existing bookmark's
        // title, time and folder instead of adding a second one.
        Bookmark existingBookmark = bookmarkImporter.findBookmarkByUrl(request.getUrl());
        boolean result;
        if (existingBookmark != null) {
            existingBookmark.setTitle(request.getTitle());
            // Modified time is stored in seconds; for example, 5,500 ms becomes 5.
            existingBookmark.setModifiedTime(System.currentTimeMillis() / 1000L);
            existingBookmark.setFolderId(folder.getId());
            result = bookmarkImporter.updateBookmark(existingBookmark.getId(), existingBookmark);
        } else {
            Bookmark bookmark = Bookmark.create(request.getUrl(), request.getTitle());
            bookmark.setFolderId(folder.getId());
            result = bookmarkImporter.insertBookmark(bookmark);
        }
        return result;
    }

    private void showImportOneResult(Boolean result) {
        // Only a true result raises the bookmarks-changed flag and shows the toast; a false result
        // is silent.
        if (result) {
            ToggleFlags.getInstance().setBookmarksChanged(true);
            ToastUtils.show(requireContext(), R.string.cg);
        }
    }

    private List searchBookmarks(String folderPath) {
        // Returns a raw List that showBookmarks receives as BookmarkRequest entries; a null path
        // stands for the top level.
        return bookmarkRepository.listFolder(folderPath);
    }

    public final void loadBookmarks(final String folderPath) {
        // Errors are only logged at debug level, so a failed listing leaves the previous rows on
        // screen.
        Observable.fromCallable(() -> searchBookmarks(folderPath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(
                        requests -> showBookmarks(requests),
                        timber.log.Timber::d
                );
    }

    public final void showBookmarks(List<BookmarkRequest> items) {
        // Sorts the received list in place before handing it to the adapter.
        Collections.sort(items, sortComparator);
        bookmarkAdapter.setItems(items);
        boolean isEmpty = items.isEmpty();
        // An empty listing hides the list and shows the placeholder; confirmImportAll and
        // exportBookmarks both check that flag.
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        setShowingPlaceholder(isEmpty);
    }

    public final void confirmImportAll() {
        // Does nothing while the placeholder shows, that is, after the last listing came back
        // empty.
        if (showingPlaceholder) return;
        AlertDialogBuilder.with(requireContext())
                .setTitle("Import all bookmarks")
                .setMessage("Are you sure you want to import all bookmarks")
                .setPositiveButton(android.R.string.ok, (view, callback) -> onImportAllConfirmed(view, callback))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public final void confirmImportBookmark(BookmarkRequest request) {
        // A null request, or a row with no URL, is ignored without showing any dialog.
        if (request == null || TextUtils2.isEmpty(request.getUrl())) return;
        // Locale.ROOT keeps the formatting independent of the device locale; the title is inserted
        // as is.
        String message = String.format(Locale.ROOT, "Are you sure you want to import bookmark %s?", request.getTitle());
        AlertDialogBuilder.with(requireContext())
                .setTitle("Import bookmark")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (view, callback) -> onImportOneConfirmed(request, view, callback))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both stores must be assigned before the loadBookmarks call below, because listing and
        // import read these fields.
        bookmarkRepository = AppEnvironment.getBookmarkDatabase();
        bookmarkImporter = AppEnvironment.getBookmarkRepository();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        ViewUtils.styleRecyclerView(recyclerView);
        // Starts with an empty list; the real rows come from the asynchronous load at the end of
        // this method.
        bookmarkAdapter = new RecyclerAdapter<BookmarkRequest>(ItemLayout.imageText(), Collections.emptyList()) {
            // Both icons are created on the first bind that needs them and then reused by every
            // row of this adapter.
            public Drawable folderIcon;
            public Drawable bookmarkIcon;

            @Override
            public void onItemViewCreated(View itemView) {
                ImageTextView imageTextView = (ImageTextView) itemView.findViewById(ItemLayout.imageTextId);
                imageTextView.setDrawableTint(0);
                // The 16dp side padding and 12dp top and bottom padding are applied once, when
                // each row view is created, not on every bind.
                int paddingHorizontal = ActionBarIcons.dpToPx(BookmarkImportFragment.this.requireContext(), 16.0F);
                int paddingVertical = ActionBarIcons.dpToPx(BookmarkImportFragment.this.requireContext(), 12.0F);
                imageTextView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            }

            @Override
            public void bindItem(ItemViewHolder holder, BookmarkRequest request, int position) {
                Drawable icon;
                ImageTextView imageTextView = holder.itemView.findViewById(ItemLayout.imageTextId);
                // Folder rows always use the shared tinted folder icon.
                if (request.isFolder()) {
                    if (folderIcon == null) {
                        folderIcon = DrawableUtils.createIcon(BookmarkImportFragment.this.requireContext(),
                                R.drawable.c3, R.string.qk);
                        TintUtils.tint(folderIcon, ThemeUtils.resolveColor(BookmarkImportFragment.this.requireContext(), R.attr.a5));
                    }
                    icon = folderIcon;
                } else {
                    String iconPath = FaviconUtils.getIconPath(BookmarkImportFragment.this.requireContext(), request.getUrl());
                    // A bookmark shows its favicon file only when FaviconUtils returns a path that
                    // exists on disk; a null, empty or missing path falls back to the shared
                    // tinted bookmark icon.
                    if (iconPath == null || iconPath.isEmpty() || !new File(iconPath).exists()) {
                        if (bookmarkIcon == null) {
                            bookmarkIcon = DrawableUtils.createIcon(BookmarkImportFragment.this.requireContext(),
                                    R.drawable.b9, R.string.qc);
                            TintUtils.tint(bookmarkIcon, ThemeUtils.resolveColor(BookmarkImportFragment.this.requireContext(), R.attr.a5));
                        }
                        icon = bookmarkIcon;
                    } else {
                        // The favicon is decoded from its file on every bind and is not cached.
                        icon = Drawable.createFromPath(iconPath);
                    }
                }
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(imageTextView, icon, null, null, null);
                // Titles are capped at 256 through TextUtils2.truncate before display.
                imageTextView.setText(TextUtils2.truncate(request.getTitle(), 256));
            }
        };
        bookmarkAdapter.setOnItemClickListener((v, pos) -> onItemClick(v, pos));
        recyclerView.setAdapter(bookmarkAdapter);
        // The sort order comes from the saved preference and stays fixed while this view exists.
        sortComparator = BookmarkComparator.create(AppEnvironment.getPreferences().getBookmarkSortMode());
        loadBookmarks(null);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, "Bookmarks recovery tool");
        // Two actions, with ids 0 and 1: import all and export.
        TYFActionBar.ActionItem importAction = new TYFActionBar.ActionItem(0, 0, null, "Import");
        actionBar.addAction(importAction, v -> onImportClicked(v));
        TYFActionBar.ActionItem exportAction = new TYFActionBar.ActionItem(1, 0, null, "Export");
        actionBar.addAction(exportAction, v -> onExportClicked(v));
    }

    public final void exportBookmarks() {
        if (showingPlaceholder) return;
        String timestamp = TimestampUtils.formatNow();
        // The name is two resource strings and the current timestamp joined by underscores, with
        // no extension.
        String filenamePrefix = requireContext().getResources().getString(R.string.bz)
                + "_" + getString(R.string.g) + "_" + timestamp;
        boolean launched = false;
        try {
            htmlFileLauncher.launch(filenamePrefix);
            launched = true;
        } catch (ActivityNotFoundException exception) {
            timber.log.Timber.e(exception);
        }
        if (!launched) {
            // With no document-creating activity, the fallback is posted to the view's queue so it
            // runs after this call returns; it then passes the permission check before
            // exportBookmarksFile runs.
            requireView().post(() -> onExportPermissionReady(filenamePrefix));
        }
    }

    public final void importAllBookmarks() {
        // The import runs on io, and the main-thread toast reports the count from
        // countBookmarksForImport; errors are only logged.
        Single.fromCallable(() -> countBookmarksForImport())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(totalItems -> showImportResult(totalItems), timber.log.Timber::e);
    }

    public final void writeAndReport(Uri uri, final String evaluatePaths) {
        // A null Uri, such as from a dismissed picker, writes nothing.
        if (uri == null) return;
        // evaluatePaths is passed through as the display path for showExportResult; picker exports
        // pass null.
        Single.fromCallable(() -> prepareExport(uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(totalItems -> showExportResult(evaluatePaths, totalItems), timber.log.Timber::e);
    }

    public final void importBookmarkAsync(BookmarkRequest request) {
        Single.fromCallable(() -> importBookmark(request))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(result -> showImportOneResult(result), timber.log.Timber::e);
    }

    public final void checkStoragePermission(final String filename) {
        // The export is stored first so the permission callback can run it after a grant.
        pendingAction = () -> exportBookmarksFile(filename);
        int sdk = Build.VERSION.SDK_INT;
        // Only API levels 23 to 28 inclusive request the storage permission: level 22 or 29 runs
        // the export at once, while level 28 asks first.
        boolean storageChecked = sdk < 23 || sdk > 28;
        if (storageChecked) {
            pendingAction.run();
        } else {
            try {
                // If the launch itself throws, the exception is logged and the export does not
                // run.
                storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            } catch (Exception exception) {
                timber.log.Timber.e(exception);
            }
        }
    }
}
