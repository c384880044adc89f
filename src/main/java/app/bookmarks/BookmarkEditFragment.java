/*
 * Builds and runs the screen for adding or editing one bookmark. createContentView lays out title
 * and URL inputs, a parent-folder row with an expandable folder list, and an optional favorite
 * checkbox, and onActionBarCreated adds a save action. When the view is created, the fragment
 * wires the list, observes BookmarkEditViewModel and then loads its arguments, so values the view
 * model publishes fill the inputs, the folder name and the list. Saving checks the inputs here and
 * passes the rest to the view model; when the view model's navigate event fires, the fragment
 * posts a result under TAG and goes back.
 */
package app.bookmarks;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DefaultItemAnimator;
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

import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.model.text.Crypto;

import lib.support.ui.common.BundleBuilder;
import lib.core.widget.click.ActionBarClickListener;

import lib.common.ui.adapter.FolderListAdapter;
import lib.support.ui.util.FragmentUtils;
import lib.support.util.TextUtils2;
import lib.support.ui.util.DimenUtils;
import lib.common.ui.util.ThemeUtils;
import lib.support.ui.util.ToastUtils;
import lib.support.ui.util.ActionBarIcons;
import lib.common.ui.builder.ViewBuilder;
import lib.support.widget.FormEditText;

import app.browser.icon.DrawableUtils;

import app.ui.fragment.ActionBarFragment;
import app.browser.base.style.ViewDelay;
import app.browser.ui.util.TextSizeUtils;
import app.script.rules.ViewUtils;
import app.script.rules.ActionBarUtils;
import app.script.rules.KeyboardUtils;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.data.bookmark.Bookmark;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarkEditFragment extends ActionBarFragment {

    /**
     * Key under which onBookmarkSaved posts the saved bookmark's id as a fragment result on the
     * parent fragment manager.
     */
    public static final String TAG = BookmarkEditFragment.class.getName();

    /**
     * Created in onCreate through a ViewModelProvider scoped to this fragment, so it outlives the
     * view and is reused when the view is recreated.
     */
    public BookmarkEditViewModel viewModel;

    /**
     * Assigned in createContentView; the methods below dereference these views without null
     * checks, so they must run after it.
     */
    public EditText titleInput;
    public EditText urlInput;
    public TextView folderNameView;

    public CheckBox favoriteCheck;
    public ImageView folderToggle;
    public RecyclerView folderList;
    /**
     * Stored at the end of onActionBarCreated; bindBookmark uses it to replace the title for new
     * bookmarks.
     */
    public TYFActionBar actionBar;
    /**
     * Created in setupList and fed by bindFolders, which diffs against the list it currently
     * holds.
     */
    public FolderListAdapter folderAdapter;
    /**
     * Copied from the "favorite_enabled" argument; when false the checkbox is hidden,
     * toggleFolderList leaves it alone, and its checked state is never passed to the save.
     */
    public boolean favoriteEnabled;

    /**
     * Entry point used by the save action's anonymous listener in onActionBarCreated.
     */
    public static void saveFromAction(BookmarkEditFragment owner) {
        owner.saveBookmark();
    }

    /**
     * Sets only "id" and "favorite_enabled"; loadArguments also reads "title" and "url", which
     * therefore arrive null from these arguments, so a new bookmark starts with the view model's
     * default URL.
     */
    public static Bundle createArguments(String bookmarkId, boolean favoriteEnabled) {
        Bundle args = new Bundle();
        args.putString("id", bookmarkId);
        args.putBoolean("favorite_enabled", favoriteEnabled);
        return args;
    }

    /**
     * Handles the result of FolderPickerFragment. A result without "id" leaves the parent folder
     * as it was; otherwise loadFolder resolves the id off the main thread. The listener is removed
     * after each result, so only one result is handled per opening, and openFolderPicker registers
     * a fresh listener each time.
     */
    private void onFolderResult(String key, Bundle result) {
        String folderId = result.getString("id");
        if (folderId != null) {
            viewModel.loadFolder(folderId);
        }

        getParentFragmentManager().clearFragmentResultListener(FolderPickerFragment.FRAGMENT_TAG);
    }

    /**
     * A folder whose id is empty shows a fixed string resource instead of its title.
     */
    private void showFolderName(BookmarkFolder folder) {
        folderNameView.setText(TextUtils2.isEmpty(folder.getId()) ? getString(R.string.nc) : folder.getTitle());
    }

    /**
     * The title changes only for a new bookmark. isNew is set inside the loading callable before
     * this value is published, so its answer is already settled when this observer runs.
     */
    private void bindBookmark(Bookmark item) {
        if (viewModel.isNew()) {
            actionBar.setTitle(getString(R.string.a));
        }
        titleInput.setText(item.getTitle());
        urlInput.setText(item.getUrl());
    }

    /**
     * Appends one IconTextItem after the folder nodes as the "new folder" row. The diff must be
     * computed against the adapter's current items before setItems replaces them; dispatching it
     * then lets the RecyclerView animate inserts and removals instead of redrawing everything.
     */
    private void bindFolders(List<BookmarkFolderNode> folders) {
        List<Object> items = new ArrayList<>(folders);
        items.add(new IconTextItem(DrawableUtils.loadIcon(requireContext(), R.drawable.c4, R.string.ql), getString(R.string.kw)));

        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new FolderDiffCallback(folderAdapter.getItems(), items));
        folderAdapter.setItems(items);
        result.dispatchUpdatesTo(folderAdapter);
    }

    /**
     * The view model sets this event before it clears isNew, so an observer notified during that
     * call still sees a new bookmark and shows the toast. The saved id is posted under TAG, and
     * the screen is left through the activity's back handling.
     */
    private void onBookmarkSaved(Bookmark bookmark) {
        if (viewModel.isNew()) {
            ToastUtils.showToast(requireContext(), R.string.jx);
        }
        Bundle argument = BundleBuilder.create()
                                       .putString("id", bookmark.getId())
                                       .build();
        getParentFragmentManager().setFragmentResult(TAG, argument);
        requireActivity().onBackPressed();
    }

    /**
     * Fired by the IconTextItem row that bindFolders appends.
     */
    private void onNewFolderClick(View view, int position, IconTextItem item) {
        openFolderPicker();
    }

    /**
     * The folder name and the arrow both call toggleFolderList, so the list opens or closes from
     * either view.
     */
    private void onFolderNameClick(View view) {
        toggleFolderList();
    }

    private void onFolderToggleClick(View view) {
        toggleFolderList();
    }

    /**
     * Makes the tapped node's folder the parent; setParentFolder also rebuilds the child list for
     * the new parent.
     */
    private void onFolderItemClick(View view, int position, BookmarkFolderNode item) {
        viewModel.setParentFolder(item.getFolder());
    }

    /**
     * With no arguments, every value is null and favoriteEnabled is false. The view model loads
     * the bookmark asynchronously, and the result reaches the fields through the observers set up
     * in observeViewModel.
     */
    public final void loadArguments() {
        String bookmarkId = getArguments() == null ? null : getArguments().getString("id");
        String initTitle  = getArguments() == null ? null : getArguments().getString("title");
        String initUrl    = getArguments() == null ? null : getArguments().getString("url");
        favoriteEnabled = getArguments() != null && getArguments().getBoolean("favorite_enabled");
        viewModel.loadBookmark(bookmarkId, initTitle, initUrl);
        if (!favoriteEnabled) {
            hideFavoriteCheck();
        }
    }

    /**
     * The title is kept as typed while the URL is trimmed. Fields are checked in order, title
     * first, so when both are empty only the title shakes and gets focus. Valid input is passed to
     * Crypto.toUrl together with the preferences' search URL, and the result is what gets saved.
     */
    public final void saveBookmark() {
        String title = titleInput.getText().toString();
        String url = urlInput.getText().toString().trim();
        EditText requestInput;
        if (TextUtils.isEmpty(title)) {
            ActionBarIcons.shake(titleInput);
            requestInput = titleInput;
        } else if (TextUtils.isEmpty(url)) {
            ActionBarIcons.shake(urlInput);
            requestInput = urlInput;
        } else {
            url = Crypto.toUrl(url, AppEnvironment.getPreferences().getSearchUrl());
            viewModel.saveBookmark(url, title, favoriteEnabled && favoriteCheck.isChecked());
            return;
        }
        // Reached only from the two failure branches, because the success branch returns.
        ToastUtils.focusInput(requestInput);
    }

    private void hideFavoriteCheck() {
        favoriteCheck.setVisibility(View.GONE);
    }

    private void hideFolderList() {
        folderList.setVisibility(View.GONE);
    }

    /**
     * The list's visibility decides the direction: GONE means it is closed. Opening turns the
     * arrow by 180 degrees, makes the list visible and fades it in from alpha 0, and fades the
     * checkbox out, setting it GONE only when its animation ends. Closing sets the arrow back to
     * an absolute 0, fades the list out and then sets it GONE, and shows the checkbox at once
     * before fading it in. Every animation takes 140 ms; for example, a closed arrow at 0 goes to
     * 180 when opened and back to 0 when closed.
     */
    public final void toggleFolderList() {
        boolean show = (folderList.getVisibility() == View.GONE);

        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        if (show) {
            // rotationBy adds to the current angle, while the closing branch uses the absolute
            // rotation(0).
            folderToggle.animate()
                      .rotationBy(180)
                      .setDuration(140)
                      .setInterpolator(interpolator)
                      .start();
            folderList.setVisibility(View.VISIBLE);
            folderList.animate()
                      .alpha(1)
                      .setDuration(140)
                      .setInterpolator(interpolator)
                      .start();

            if (favoriteEnabled) {
                ViewCompat.animate(favoriteCheck)
                  .alpha(0)
                  .setDuration(140)
                  .withEndAction(this::hideFavoriteCheck)
                  .setInterpolator(interpolator)
                  .start();
            }
        } else {
            folderToggle.animate()
                      .rotation(0)
                      .setDuration(140)
                      .setInterpolator(interpolator)
                      .start();
            // The list becomes GONE only in the end action, so it stays visible while it fades
            // out.
            ViewCompat.animate(folderList)
              .alpha(0)
              .setDuration(140)
              .withEndAction(this::hideFolderList)
              .setInterpolator(interpolator)
              .start();

            if (favoriteEnabled) {
                // The checkbox must be visible again before its fade-in, because the opening
                // branch left it GONE at alpha 0.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppEnvironment.viewModelFactory supplies the constructor arguments; the instance is
        // keyed by class in this fragment's ViewModelStore.
        viewModel = new ViewModelProvider(this, AppEnvironment.viewModelFactory()).get(BookmarkEditViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupList must come first, because bindFolders dereferences folderAdapter. loadArguments
        // runs each time a view is created, so the bookmark is reloaded from the repository each
        // time.
        super.onViewCreated(view, savedInstanceState);
        setupList();
        observeViewModel();
        loadArguments();
    }

    /**
     * The NEXT IME action moves from the title to the URL field, and suggestions are turned off
     * for the title.
     */
    private void styleTitleInput(FormEditText titleInput) {
        titleInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        titleInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        titleInput.setHint(R.string.i5);
        titleInput.setGravity(Gravity.CENTER_VERTICAL);
        ViewUtils.applyInputStyle(titleInput);

        ViewDelay.applyTextColor(titleInput);
        ViewDelay.applyTextSize(titleInput, TextSizeUtils.getInputTextSize(requireContext()));
    }

    /**
     * setFilters replaces the input's filter list, leaving only a LengthFilter of
     * Integer.MAX_VALUE, so in effect the URL has no length limit.
     */
    private void styleUrlInput(FormEditText urlInput) {
        urlInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setHint(R.string.i6);
        urlInput.setGravity(Gravity.CENTER_VERTICAL);
        ViewUtils.applyInputStyle(urlInput);

        ViewDelay.applyTextColor(urlInput);
        ViewDelay.applyTextSize(urlInput, TextSizeUtils.getInputTextSize(requireContext()));
        urlInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.MAX_VALUE) });
    }

    /**
     * The hint is shown until showFolderName sets the first folder text.
     */
    private void styleFolderName(TextView folderName) {
        folderName.setHint(R.string.i2);

        ViewDelay.applyTextColor(folderName);
        ViewDelay.applyHintColor(folderName);
        ViewDelay.applyTextSize(folderName, TextSizeUtils.getInputTextSize(requireContext()));
    }

    /**
     * Observers are tied to the view's lifecycle owner, so they are removed when the view is
     * destroyed and a recreated view does not get duplicate callbacks.
     */
    public final void observeViewModel() {
        viewModel.getParentFolderLiveData().observe(getViewLifecycleOwner(), this::showFolderName);
        viewModel.getBookmarkLiveData().observe(getViewLifecycleOwner(), this::bindBookmark);
        viewModel.getChildFoldersLiveData().observe(getViewLifecycleOwner(), this::bindFolders);
        viewModel.getNavigateEvent().observe(getViewLifecycleOwner(), this::onBookmarkSaved);
    }

    /**
     * The adapter starts empty and dispatches rows by class: BookmarkFolderNode rows are
     * highlighted and select a parent, and IconTextItem rows open the picker. These classes must
     * match what bindFolders puts into the list.
     */
    public final void setupList() {
        folderNameView.setOnClickListener(this::onFolderNameClick);
        folderToggle.setOnClickListener(this::onFolderToggleClick);

        folderList.setItemAnimator(new DefaultItemAnimator());
        folderList.setLayoutManager(new LinearLayoutManager(requireContext()));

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
        // The listener is registered before the picker opens so that its result is caught; with
        // this fragment as owner, it is tied to the fragment's lifecycle.
        getParentFragmentManager().setFragmentResultListener(FolderPickerFragment.FRAGMENT_TAG, this, this::onFolderResult);
        // getParentFolder throws if the bookmark has not loaded yet; otherwise the current
        // parent's id is passed as the picker's second argument.
        FragmentUtils.open(this,
                FolderPickerFragment.class,
                FolderPickerFragment.createArguments(null, viewModel.getParentFolder().getId(), true));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The children are laid out relative to each other in a RelativeLayout, using generated
        // ids and raw rule numbers; the root is padded 16dp horizontally and 12dp vertically.
        RelativeLayout root = new ViewBuilder<>(
                new RelativeLayout(requireContext()),
                new RelativeLayout.LayoutParams(-1, -1))
                .paddingHorizontal(ActionBarIcons.dpToPx(requireContext(), 16))
                .paddingVertical(ActionBarIcons.dpToPx(requireContext(), 12))
                .build();

        // Ids are generated at runtime so that later views' rules can refer to this view before it
        // is added to the root.
        int idTitle = ActionBarIcons.generateViewId();
        titleInput = new ViewBuilder<>(
                new FormEditText(requireContext()),
                new RelativeLayout.LayoutParams(-1, -2))
                .id(idTitle)
                .padding(ActionBarIcons.dpToPx(requireContext(), 10))
                .marginTop(ActionBarIcons.dpToPx(requireContext(), 12))
                .background(R.drawable.z)
                .apply(this::styleTitleInput)
                .build();

        int idUrl = ActionBarIcons.generateViewId();
        urlInput = new ViewBuilder<>(
                new FormEditText(requireContext()),
                new RelativeLayout.LayoutParams(-1, -2))
                .id(idUrl)
                .padding(ActionBarIcons.dpToPx(requireContext(), 10))
                .marginTop(ActionBarIcons.dpToPx(requireContext(), 12))
                .background(R.drawable.z)
                .rule(41, idTitle)
                .apply(this::styleUrlInput)
                .build();

        int idFolder = ActionBarIcons.generateViewId();
        ImageView folderIcon = new ViewBuilder<>(
                new ImageView(requireContext()),
                new RelativeLayout.LayoutParams(DimenUtils.getDimen(requireContext(), R.dimen.g), -2))
                .rule(144, idFolder)
                .marginEnd(ActionBarIcons.dpToPx(requireContext(), 16))
                .id(ActionBarIcons.generateViewId())
                .apply(icon -> {
                    ViewUtils.applyIconStyle(icon);
                    icon.setImageDrawable(DrawableUtils.loadIcon(
                            icon.getContext(),
                            R.drawable.c3,
                            R.string.qk));
                })
                .build();

        // folderNameView takes idFolder and folderToggle takes idFolderName; the rules on the
        // icon, the checkbox, the toggle and the list refer to these views by those ids.
        int idFolderName = ActionBarIcons.generateViewId();
        folderNameView = new ViewBuilder<>(
                new TextView(requireContext()),
                new RelativeLayout.LayoutParams(-1, -2))
                .id(idFolder)
                .padding(ActionBarIcons.dpToPx(requireContext(), 10))
                .marginTop(ActionBarIcons.dpToPx(requireContext(), 12))
                .background(R.drawable.z)
                .rule(2, folderIcon.getId())
                .rule(4, idFolderName)
                .rule(32, urlInput.getId())
                .apply(this::styleFolderName)
                .build();

        favoriteCheck = new ViewBuilder<>(
                new CheckBox(requireContext()),
                new RelativeLayout.LayoutParams(-1, -2))
                .marginTop(ActionBarIcons.dpToPx(requireContext(), 12))
                .marginStart(ActionBarIcons.dpToPx(requireContext(), 8))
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
                new ImageView(requireContext()),
                new RelativeLayout.LayoutParams(
                        DimenUtils.getDimen(requireContext(), R.dimen.e),
                        DimenUtils.getDimen(requireContext(), R.dimen.e)))
                .id(idFolderName)
                .marginStart(DimenUtils.getDimen(requireContext(), R.dimen.c))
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

        // The list starts GONE and fully transparent, so the first opening in toggleFolderList
        // fades it in from 0.
        folderList = new ViewBuilder<>(
                new RecyclerView(requireContext()),
                new RelativeLayout.LayoutParams(-1, -2))
                .rule(9, idTitle)
                .rule(32, idFolder)
                .apply(list -> {
                    list.setVisibility(View.GONE);
                    list.setAlpha(0);
                })
                .build();

        // Views added later draw above earlier ones where they overlap.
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

        // Default title; bindBookmark replaces it once the bookmark is known to be new.
        ActionBarUtils.setTitle(actionBar, R.string.sg);

        // A single text action with id 0 as its second argument; tapping it runs the same
        // validation and save as saveBookmark.
        actionBar.addAction(new TYFActionBar.Action(ActionBarIcons.generateViewId(),
                0,
                null,
                getString(R.string.ff)), new ActionBarClickListener() {
            @Override
            public void onClick(View view) {
                saveFromAction(BookmarkEditFragment.this);
            }
        });

        this.actionBar = actionBar;
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // The framework passes true here when the fragment becomes hidden, so the keyboard is
        // dismissed as the screen is hidden.
        if (isVisibleToUser) {
            KeyboardUtils.hide(rootLayout);
        }
    }

    @Override
    public void onPause() {
        // Dismissed before pausing so the keyboard does not stay open after the user leaves the
        // screen.
        KeyboardUtils.hide(rootLayout);
        super.onPause();
    }
}
