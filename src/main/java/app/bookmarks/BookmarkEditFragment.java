package app.bookmarks;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.d.l.q;
import b.i.v;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.core.text.Crypto;

import lib.support.app.BundleBuilder;
import lib.support.app.ActionBarClickListener;

import lib.support.adapter.FolderListAdapter;
import lib.support.util.CompatWrapper;
import lib.support.util.TextUtils2;
import lib.support.util.DimenUtils;
import lib.support.util.ThemeUtils;
import lib.support.util.UiUtils;
import lib.support.util.ViewHelper;
import lib.support.view.ViewBuilder;
import lib.support.widget.FormEditText;

import app.graphics.DrawableUtils;

import app.ui.fragment.ActionBarFragment;
import app.ui.theme.ViewDelay;
import app.ui.theme.TextSizeUtils;
import app.script.rules.ViewUtils;
import app.script.rules.ActionBarUtils;
import app.script.rules.KeyboardUtils;
import app.data.bookmark.BookmarkFolder;
import app.data.bookmark.Bookmark;
import app.core.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen for adding or editing one bookmark: title, url, target folder and, when enabled, a
 * favorite check. State lives in BookmarkEditViewModel. A successful save hands the bookmark id
 * back under TAG.
 */
public class BookmarkEditFragment extends ActionBarFragment {

    public static final String TAG = BookmarkEditFragment.class.getName();

    public BookmarkEditViewModel viewModel;

    public EditText titleInput;
    public EditText urlInput;
    public TextView folderNameView;

    public CheckBox favoriteCheck;
    public ImageView folderToggle;
    public RecyclerView folderList;
    public TYFActionBar actionBar;
    public FolderListAdapter folderAdapter;
    public boolean favoriteEnabled;

    public static void saveFromAction(BookmarkEditFragment owner) {
        owner.saveBookmark();
    }

    /**
     * Only "id" and "favorite_enabled" are set here. loadArguments also accepts optional "title"
     * and "url".
     */
    public static Bundle createArguments(String bookmarkId, boolean favoriteEnabled) {
        Bundle args = new Bundle();
        args.putString("id", bookmarkId);
        args.putBoolean("favorite_enabled", favoriteEnabled);
        return args;
    }

    /**
     * Runs whenever the picker answers. A result without "id" leaves the current folder unchanged.
     */
    private void onFolderResult(String key, Bundle result) {
        String folderId = result.getString("id");
        if (folderId != null) {
            viewModel.loadFolder(folderId);
        }

        G0().r(FolderPickerFragment.FRAGMENT_TAG);
    }

    private void showFolderName(BookmarkFolder folder) {
        // A folder with an empty id shows the R.string.nc text instead of its title.
        folderNameView.setText(TextUtils2.isEmpty(folder.getId()) ? S0(R.string.nc) : folder.getTitle());
    }

    private void bindBookmark(Bookmark item) {
        // Only new bookmarks change the action bar title, so actionBar has to be set by then.
        if (viewModel.isNew()) {
            actionBar.setTitle(S0(R.string.a));
        }
        titleInput.setText(item.getTitle());
        urlInput.setText(item.getUrl());
    }

    private void bindFolders(List<BookmarkFolderNode> folders) {
        // The new-folder entry is always appended last, after the folder nodes.
        List<Object> items = new ArrayList<>(folders);
        items.add(new IconTextItem(DrawableUtils.loadIcon(c0(), R.drawable.c4, R.string.ql), S0(R.string.kw)));

        // The diff compares the adapter's current items with the new list, so it must be computed
        // before setItems replaces them.
        b.k.e.g_2.e_2 result = b.k.e.g_2.b(new FolderDiffCallback(folderAdapter.getItems(), items));
        folderAdapter.setItems(items);
        result.c(folderAdapter);
    }

    private void onBookmarkSaved(Bookmark bookmark) {
        // The toast is shown only for a first save.
        if (viewModel.isNew()) {
            UiUtils.showToast(c0(), R.string.jx);
        }
        Bundle argument = BundleBuilder.create()
                                       .putString("id", bookmark.getId())
                                       .build();
        // Hand the saved id back under TAG, then leave the screen.
        G0().q1(TAG, argument);
        e0().onBackPressed();
    }

    private void onNewFolderClick(View view, int position, IconTextItem item) {
        openFolderPicker();
    }

    private void onFolderNameClick(View view) {
        toggleFolderList();
    }

    private void onFolderToggleClick(View view) {
        toggleFolderList();
    }

    private void onFolderItemClick(View view, int position, BookmarkFolderNode item) {
        viewModel.setParentFolder(item.getFolder());
    }

    public final void loadArguments() {
        // With no arguments bundle, all values are null and the favorite option is off.
        String bookmarkId = r0() == null ? null : r0().getString("id");
        String initTitle  = r0() == null ? null : r0().getString("title");
        String initUrl    = r0() == null ? null : r0().getString("url");
        favoriteEnabled = r0() != null && r0().getBoolean("favorite_enabled");
        // loadBookmark takes the title before the url.
        viewModel.loadBookmark(bookmarkId, initTitle, initUrl);
        // The favorite check is hidden here. toggleFolderList brings it back only when
        // favoriteEnabled is true.
        if (!favoriteEnabled) {
            hideFavoriteCheck();
        }
    }

    public final void saveBookmark() {
        // The title is kept as typed while the url is trimmed, so a url of only spaces counts as
        // empty. The title is checked first, so only one field is flagged and focused per attempt.
        String title = titleInput.getText().toString();
        String url = urlInput.getText().toString().trim();
        EditText requestInput;
        if (TextUtils.isEmpty(title)) {
            ViewHelper.markError(titleInput);
            requestInput = titleInput;
        } else if (TextUtils.isEmpty(url)) {
            ViewHelper.markError(urlInput);
            requestInput = urlInput;
        } else {
            // The url goes through Crypto.toUrl together with the configured search URL before it
            // is saved.
            url = Crypto.toUrl(url, AppEnvironment.getPreferences().getSearchUrl());
            // A checked box counts only when the favorite option is enabled.
            viewModel.saveBookmark(url, title, favoriteEnabled && favoriteCheck.isChecked());
            return;
        }
        UiUtils.focusInput(requestInput);
    }

    private void hideFavoriteCheck() {
        favoriteCheck.setVisibility(View.GONE);
    }

    private void hideFolderList() {
        folderList.setVisibility(View.GONE);
    }

    public final void toggleFolderList() {
        // The list's GONE state decides whether this call opens or closes it.
        boolean show = (folderList.getVisibility() == View.GONE);

        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        if (show) {
            // Opening adds 180 degrees with rotationBy. Closing uses rotation(0), so the icon
            // always returns to its starting angle instead of piling up turns.
            folderToggle.animate()
                      .rotationBy(180)
                      .setDuration(140)
                      .setInterpolator(interpolator)
                      .start();
            // The list is made visible before fading in. createContentView leaves it at alpha 0.
            folderList.setVisibility(View.VISIBLE);
            folderList.animate()
                      .alpha(1)
                      .setDuration(140)
                      .setInterpolator(interpolator)
                      .start();

            if (favoriteEnabled) {
                q.c(favoriteCheck)
                  .a(0)
                  .c(140)
                  .i(this::hideFavoriteCheck)
                  .d(interpolator)
                  .f();
            }
        } else {
            folderToggle.animate()
                      .rotation(0)
                      .setDuration(140)
                      .setInterpolator(interpolator)
                      .start();
            // The list is hidden only once the fade-out ends, through hideFolderList.
            q.c(folderList)
              .a(0)
              .c(140)
              .i(this::hideFolderList)
              .d(interpolator)
              .f();

            if (favoriteEnabled) {
                // The check is made visible before fading back in, since opening the list hid it.
                favoriteCheck.setVisibility(View.VISIBLE);
                favoriteCheck.animate()
                          .alpha(1)
                          .setDuration(140)
                          .setInterpolator(interpolator)
                          .start();
            }
        }
    }

    @Override
    public void t1(Bundle savedInstanceState) {
        super.t1(savedInstanceState);
        viewModel = new v(this, AppEnvironment.viewModelFactory()).a(BookmarkEditViewModel.class);
    }

    @Override
    public void S1(View view, Bundle savedInstanceState) {
        super.S1(view, savedInstanceState);
        // setupList must run first. bindFolders, fired by the observers, uses folderAdapter, and
        // loadArguments starts the loads those observers receive.
        setupList();
        observeViewModel();
        loadArguments();
    }

    private void styleTitleInput(FormEditText titleInput) {
        titleInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        titleInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        titleInput.setHint(R.string.i5);
        titleInput.setGravity(Gravity.CENTER_VERTICAL);
        ViewUtils.applyInputStyle(titleInput);

        ViewDelay.applyTextColor(titleInput);
        ViewDelay.applyTextSize(titleInput, TextSizeUtils.getInputTextSize(c0()));
    }

    private void styleUrlInput(FormEditText urlInput) {
        urlInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        urlInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setHint(R.string.i6);
        urlInput.setGravity(Gravity.CENTER_VERTICAL);
        ViewUtils.applyInputStyle(urlInput);

        ViewDelay.applyTextColor(urlInput);
        ViewDelay.applyTextSize(urlInput, TextSizeUtils.getInputTextSize(c0()));
        // setFilters replaces any earlier filters. The only one left caps length at
        // Integer.MAX_VALUE.
        urlInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.MAX_VALUE) });
    }

    private void styleFolderName(TextView folderName) {
        folderName.setHint(R.string.i2);

        ViewDelay.applyTextColor(folderName);
        ViewDelay.applyHintColor(folderName);
        ViewDelay.applyTextSize(folderName, TextSizeUtils.getInputTextSize(c0()));
    }

    public final void observeViewModel() {
        viewModel.getParentFolderLiveData().h(W0(), this::showFolderName);
        viewModel.getBookmarkLiveData().h(W0(), this::bindBookmark);
        viewModel.getChildFoldersLiveData().h(W0(), this::bindFolders);
        viewModel.getNavigateEvent().h(W0(), this::onBookmarkSaved);
    }

    public final void setupList() {
        folderNameView.setOnClickListener(this::onFolderNameClick);
        folderToggle.setOnClickListener(this::onFolderToggleClick);

        folderList.setItemAnimator(new b.k.e.f_2());
        folderList.setLayoutManager(new LinearLayoutManager(c0()));

        // The adapter starts empty; bindFolders fills it.
        folderAdapter = new FolderListAdapter(Collections.emptyList());

        BookmarkFolderAdapter folderItemAdapter = new BookmarkFolderAdapter();
        folderItemAdapter.setHighlighted(true);
        folderItemAdapter.setClickListener(this::onFolderItemClick);
        folderAdapter.register(BookmarkFolderNode.class, folderItemAdapter);

        IconTextItemBinder newFolderItem = new IconTextItemBinder(true);
        newFolderItem.setClickListener(this::onNewFolderClick);
        folderAdapter.register(IconTextItem.class, newFolderItem);

        folderList.setAdapter(folderAdapter);
    }

    public final void openFolderPicker() {
        // The result listener is registered under the picker's tag before the picker is opened.
        // The current parent id is passed in the picker's arguments.
        G0().r1(FolderPickerFragment.FRAGMENT_TAG, this, this::onFolderResult);
        CompatWrapper.open(this,
                FolderPickerFragment.class,
                FolderPickerFragment.createArguments(null, viewModel.getParentFolder().getId(), true));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        RelativeLayout root = new ViewBuilder<>(
                new RelativeLayout(c0()),
                new RelativeLayout.LayoutParams(-1, -1))
                .paddingHorizontal(ViewHelper.dpToPx(c0(), 16))
                .paddingVertical(ViewHelper.dpToPx(c0(), 12))
                .build();

        int idTitle = ViewHelper.generateViewId();
        titleInput = new ViewBuilder<>(
                new FormEditText(c0()),
                new RelativeLayout.LayoutParams(-1, -2))
                .id(idTitle)
                .padding(ViewHelper.dpToPx(c0(), 10))
                .marginTop(ViewHelper.dpToPx(c0(), 12))
                .background(R.drawable.z)
                .apply(this::styleTitleInput)
                .build();

        int idUrl = ViewHelper.generateViewId();
        urlInput = new ViewBuilder<>(
                new FormEditText(c0()),
                new RelativeLayout.LayoutParams(-1, -2))
                .id(idUrl)
                .padding(ViewHelper.dpToPx(c0(), 10))
                .marginTop(ViewHelper.dpToPx(c0(), 12))
                .background(R.drawable.z)
                .rule(41, idTitle)
                .apply(this::styleUrlInput)
                .build();

        int idFolder = ViewHelper.generateViewId();
        ImageView folderIcon = new ViewBuilder<>(
                new ImageView(c0()),
                new RelativeLayout.LayoutParams(DimenUtils.getDimen(c0(), R.dimen.g), -2))
                .rule(144, idFolder)
                .marginEnd(ViewHelper.dpToPx(c0(), 16))
                .id(ViewHelper.generateViewId())
                .apply(icon -> {
                    ViewUtils.applyIconStyle(icon);
                    icon.setImageDrawable(DrawableUtils.loadIcon(
                            icon.getContext(),
                            R.drawable.c3,
                            R.string.qk));
                })
                .build();

        // idFolder becomes the id of folderNameView, and idFolderName the id of folderToggle. The
        // icon, favorite check, toggle and list are placed against these ids.
        int idFolderName = ViewHelper.generateViewId();
        folderNameView = new ViewBuilder<>(
                new TextView(c0()),
                new RelativeLayout.LayoutParams(-1, -2))
                .id(idFolder)
                .padding(ViewHelper.dpToPx(c0(), 10))
                .marginTop(ViewHelper.dpToPx(c0(), 12))
                .background(R.drawable.z)
                .rule(2, folderIcon.getId())
                .rule(4, idFolderName)
                .rule(32, urlInput.getId())
                .apply(this::styleFolderName)
                .build();

        favoriteCheck = new ViewBuilder<>(
                new CheckBox(c0()),
                new RelativeLayout.LayoutParams(-1, -2))
                .marginTop(ViewHelper.dpToPx(c0(), 12))
                .marginStart(ViewHelper.dpToPx(c0(), 8))
                .rule(32, idFolder)
                .rule(9, urlInput.getId())
                .apply(favoriteCheck -> {
                    favoriteCheck.setButtonDrawable(R.drawable.v);
                    favoriteCheck.setText(R.string.b);
                    favoriteCheck.setTextColor(ThemeUtils.resolveColor(favoriteCheck.getContext(), R.attr.a8));
                    favoriteCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSizeUtils.getSmallTextSize(favoriteCheck.getContext()));
                })
                .build();

        folderToggle = new ViewBuilder<>(
                new ImageView(c0()),
                new RelativeLayout.LayoutParams(
                        DimenUtils.getDimen(c0(), R.dimen.e),
                        DimenUtils.getDimen(c0(), R.dimen.e)))
                .id(idFolderName)
                .marginStart(DimenUtils.getDimen(c0(), R.dimen.c))
                .rule(144, idFolder)
                .background(R.drawable.r)
                .visibility(View.GONE)
                .apply(button -> {
                    ViewUtils.applyIconStyle(button);
                    button.setImageDrawable(DrawableUtils.loadIcon(
                            button.getContext(),
                            R.drawable.ab,
                            R.string.rp));
                })
                .build();

        folderList = new ViewBuilder<>(
                new RecyclerView(c0()),
                new RelativeLayout.LayoutParams(-1, -2))
                .rule(9, idTitle)
                .rule(32, idFolder)
                .apply(list -> {
                    // The list starts hidden and fully transparent, so the first toggle fades it
                    // in from zero.
                    list.setVisibility(View.GONE);
                    list.setAlpha(0);
                })
                .build();

        root.addView(titleInput);
        root.addView(urlInput);
        root.addView(folderIcon);
        root.addView(folderNameView);
        root.addView(favoriteCheck);
        root.addView(folderToggle);
        root.addView(folderList);

        return root;
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);

        ActionBarUtils.setTitle(actionBar, R.string.sg);

        actionBar.addAction(new TYFActionBar.Action(ViewHelper.generateViewId(),
                0,
                null,
                S0(R.string.ff)), new ActionBarClickListener() {
            @Override
            public void onClick(View view) {
                // Saving from the action bar runs the same checks as saveBookmark.
                saveFromAction(BookmarkEditFragment.this);
            }
        });

        // Kept for bindBookmark, which sets the title here for new bookmarks.
        this.actionBar = actionBar;
    }

    @Override
    public void D1(boolean isVisibleToUser) {
        super.D1(isVisibleToUser);
        if (isVisibleToUser) {
            KeyboardUtils.hide(rootLayout);
        }
    }

    @Override
    public void J1() {
        KeyboardUtils.hide(rootLayout);
        super.J1();
    }
}
