/*
 * Shows a dialog that browses bookmark folders one level at a time and returns a chosen bookmark's
 * URL to the activity. The starting folder id comes from the "folder" argument; loadFolder reads
 * that folder's subfolders and bookmarks on an IO thread, then showFolderInfo and showItems put
 * the title, sorted rows and empty state on screen. Tapping a folder row, including the ".." row
 * that leads upward, loads that folder, while tapping a bookmark stores a FolderSelection in
 * pendingResult and dismisses. onDismiss then publishes that selection, so closing the dialog any
 * other way sends nothing.
 */
package app.bookmarks;

import androidx.core.util.Pair;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.data.bookmark.BookmarkRepository;
import app.browser.env.AppEnvironment;
import app.browser.icon.DrawableUtils;
import app.browser.feature.sort.BookmarkComparator;
import app.bookmarks.ui.BookmarkListItem;
import app.browser.ui.BaseContainerFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.main.ui.picker.FolderSelection;
import app.main.ui.picker.FolderSelectionEncoder;
import app.browser.base.utils.FaviconUtils;
import app.script.rules.ViewUtils;

import browser.centent.com.R;

import com.tuyafeng.support.widget.ImageTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

import lib.common.ui.recycler.ItemLayouts;
import lib.common.ui.recycler.ItemViewHolder;
import lib.common.ui.recycler.RecyclerAdapter;
import lib.support.ui.util.DimenUtils;
import lib.support.util.TextUtils2;
import lib.common.ui.util.ThemeUtils;
import base.kit.ui.util.TintUtils;

public class FolderPickerDialog extends BaseContainerFragment {
    public TextView emptyLabel, pathLabel;
    public RecyclerView recyclerView;
    public RecyclerAdapter < BookmarkListItem > folderAdapter;
    public BookmarkComparator sorter;
    /**
     * Set only when a bookmark row is tapped; onDismiss sends a result only when it is non-null.
     */
    public FolderSelection pendingResult;
    public static FolderPickerDialog newInstance(String args) {
        Bundle arguments = new Bundle();
        FolderPickerDialog fragment = new FolderPickerDialog();
        arguments.putString("folder", args);
        fragment.setArguments(arguments);
        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Width and height are each four fifths of the value from DimenUtils.getScreenSize, capped
        // at 450dp and 600dp; with a value of 1000px at density 2 the width is min(800, 900) =
        // 800px and the height min(800, 1200) = 800px.
        int w = Math.min(DimenUtils.getScreenSize(requireContext()) * 4 / 5, DimenUtils.dp2px(requireContext(), 450.0F));
        int h = Math.min(DimenUtils.getScreenSize(requireContext()) * 4 / 5, DimenUtils.dp2px(requireContext(), 600.0F));
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(w, h);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.e, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pathLabel = view.findViewById(R.id.f1);
        emptyLabel = view.findViewById(R.id.ee);
        ViewUtils.setupEmptyView(emptyLabel);
        recyclerView = view.findViewById(android.R.id.list);
        ViewUtils.setupList(recyclerView);
        ViewUtils.decorateList(recyclerView);
        // Each row shows a folder icon, a site icon or a generic bookmark icon, and the title
        // passed through TextUtils2.truncate with a limit of 256.
        folderAdapter = new RecyclerAdapter<BookmarkListItem>(ItemLayouts.iconItem(), new ArrayList <> ()) {
            // Folder and bookmark icons are loaded and tinted on first use and then shared by all
            // rows, while site icons are decoded from file on every bind.
            public Drawable folderIcon, bookmarkIcon;
            @Override
            public void onBindItem(ItemViewHolder holder, BookmarkListItem obj, int position) {
                ImageTextView tv = holder.itemView.findViewById(ItemLayouts.iconText);
                Drawable d;
                if (obj.getFolder() != null) {
                    if (folderIcon == null) {
                        folderIcon = DrawableUtils.load(FolderPickerDialog.this.requireContext(), R.drawable.c3, R.string.qk);
                        TintUtils.tint(folderIcon, ThemeUtils.resolveColor(FolderPickerDialog.this.requireContext(), R.attr.a5));
                    }
                    d = folderIcon;
                } else if (obj.getBookmark() != null) {
                    // Prefer the stored site icon, else the generic bookmark icon
                    String iconPath = FaviconUtils.getIconPath(FolderPickerDialog.this.requireContext(), obj.getBookmark().getUrl());
                    // A null, empty or nonexistent path falls back to the shared bookmark icon.
                    if (iconPath != null && !iconPath.isEmpty() && new File(iconPath).exists()) {
                        d = Drawable.createFromPath(iconPath);
                    } else {
                        if (bookmarkIcon == null) {
                            bookmarkIcon = DrawableUtils.load(FolderPickerDialog.this.requireContext(), R.drawable.b9, R.string.qc);
                            TintUtils.tint(bookmarkIcon, ThemeUtils.resolveColor(FolderPickerDialog.this.requireContext(), R.attr.a5));
                        }
                        d = bookmarkIcon;
                    }
                } else {
                    d = null;
                }
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(tv, d, null, null, null);
                tv.setText(TextUtils2.truncate(obj.getTitle(), 256));
            }
            @Override
            public void onItemViewCreated(View root) {
                ImageTextView tv = root.findViewById(ItemLayouts.iconText);
                // Passes 0 as the view's drawable tint; the shared folder and bookmark icons get
                // their color from TintUtils instead.
                tv.setDrawableTint(0);
                int s = DimenUtils.dp2px(FolderPickerDialog.this.requireContext(), 16.0F);
                int m = DimenUtils.dp2px(FolderPickerDialog.this.requireContext(), 12.0F);
                // Replaces the item layout's padding with 16dp at the sides and 12dp at the top
                // and bottom.
                tv.setPadding(s, m, s, m);
            }
        };
        folderAdapter.setOnItemClickListener(this::onItemClicked);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(folderAdapter);
        // Read only here, so a sort preference changed while the dialog is open applies once the
        // view is created again.
        sorter = BookmarkComparator.forSortMode(
            AppEnvironment.getPreferences().getBookmarkSort());
        // Without arguments or without the key the empty id is passed, and loadFolder uses the
        // root whenever findFolder returns null.
        loadFolder(getArguments() != null ? getArguments().getString("folder", "") : "");
    }
    public final void loadFolder(String folder) {
        Observable.fromCallable(() -> {
            BookmarkRepository db = AppEnvironment.getBookmarkRepository();
            BookmarkFolder parentFolder = db.findFolder(folder);
            if (parentFolder == null) {
                parentFolder = BookmarkFolder.root();
            }
            List < BookmarkListItem > list = new ArrayList < > ();
            if (!BookmarkFolder.isRoot(parentFolder.getId())) {
                // ".." entry leading back to the parent folder
                BookmarkFolder gp = BookmarkFolder.copyOf(db.findFolder(parentFolder.getParentId()));
                // The ".." row carries the parent folder's id, so tapping it loads the parent;
                // when copyOf yields null, a folder with an empty id is used instead and goes
                // through the same null fallback in loadFolder.
                if (gp == null) {
                    gp = BookmarkFolder.create("", null);
                }
                // The title is set on the object returned by copyOf or create, not on the folder
                // returned by findFolder.
                gp.setTitle("..");
                BookmarkListItem item = new BookmarkListItem(gp);
                item.setParentLink(true);
                list.add(item);
            }
            // Subfolders are added before bookmarks, but showItems sorts the whole list with
            // sorter; Collections.sort is stable, so this order survives only among rows the
            // comparator treats as equal.
            for (BookmarkFolder f : db.getChildFolders(parentFolder.getId())) {
                list.add(new BookmarkListItem(f));
            }
            for (Bookmark item : db.getBookmarks(parentFolder.getId())) {
                list.add(new BookmarkListItem(item));
            }
            return Pair.create(parentFolder, list);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .to(LifecycleBinder.bind(getViewLifecycleOwner()))
        .subscribe(this::showFolderInfo, Timber::e);
    }
    private void showFolderInfo(Pair < ?, ?> pair) {
        String name;
        // The root shows a fixed string; any other folder shows its title, or a second string when
        // the title is null or blank.
        if (BookmarkFolder.isRoot(((BookmarkFolder) pair.first).getId())) {
            name = getString(R.string.g);
        } else {
            name = ((BookmarkFolder) pair.first).getTitle();
            if (name == null || name.trim().isEmpty()) {
                name = getString(R.string.tt);
            }
        }
        pathLabel.setText(name);
        // Unchecked cast; loadFolder pairs a BookmarkFolder with a List of BookmarkListItem.
        List < BookmarkListItem > list = (List < BookmarkListItem > ) pair.second;
        showItems(list);
    }
    public final void showItems(List < BookmarkListItem > list) {
        // Sorts the given list in place on the main thread, then hands it to the adapter as its
        // items.
        Collections.sort(list, sorter);
        folderAdapter.setItems(list);
        final boolean empty = list.isEmpty();
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyLabel.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
    private void onItemClicked(View v, int position) {
        BookmarkListItem item = folderAdapter.getItem(position);
        if (item.getFolder() != null) {
            loadFolder(item.getFolder().getId());
        } else if (item.getBookmark() != null) {
            // Only bookmark rows end the dialog; folder rows keep it open and load another level.
            pendingResult = new FolderSelection(item.getBookmark().getUrl(), 0);
            dismiss();
        }
    }
    @Override
    public void onDismiss(final DialogInterface dialog) {
        if (pendingResult != null) {
            List < FolderSelection > list = new ArrayList < > ();
            list.add(pendingResult);
            // Runs before super.onDismiss and encodes the selection as a one-element list under
            // the key "result" on the activity's fragment manager, so a listener must register
            // there with that key.
            requireActivity().getSupportFragmentManager().setFragmentResult(
                "result", FolderSelectionEncoder.encode(list));
        }
        super.onDismiss(dialog);
    }
}
