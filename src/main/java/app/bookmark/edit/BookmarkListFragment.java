package app.bookmark.edit;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;

import browser.centent.com.R;

import lib.common.ui.adapter.FolderListAdapter;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.ToastUtils;

import app.bookmarks.BookmarkFolderAdapter;
import app.bookmarks.BookmarkFolderNode;
import app.bookmarks.FolderDiffCallback;
import app.script.rules.KeyboardUtils;
import app.script.rules.ViewUtils;
import app.ui.fragment.BaseTransactionFragment;
import app.browser.ui.util.TextSizeUtils;
import app.browser.env.AppEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * Second page of the pager. It shows the folder tree, lets a folder be picked, and adds new
 * folders through the search panel.
 */
public class BookmarkListFragment extends BaseTransactionFragment {

  public RecyclerView recyclerView;
  public FolderListAdapter folderAdapter;
  public EditText searchInput;
  public View searchPanel;
  public View addButton;
  public BookmarkEditViewModel viewModel;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    viewModel = new ViewModelProvider(requireParentFragment(), AppEnvironment.getViewModelFactory()).get(BookmarkEditViewModel.class);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.k, container, false);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    // bu only returns to the edit page; c3 opens and closes the panel used to name a new folder.
    v.findViewById(R.id.bu)
        .setOnClickListener(this::onAddClicked);
    addButton = v.findViewById(R.id.c3);
    addButton.setOnClickListener(this::onSearchClicked);
    searchInput = v.findViewById(R.id.at);
    searchInput.setOnKeyListener(this::onSearchKey);
    searchPanel = v.findViewById(R.id.e1);
    v.findViewById(R.id.eq)
        .setOnClickListener(this::onSearchSubmitClicked);
    recyclerView = v.findViewById(android.R.id.list);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setLayoutManager(
        new LinearLayoutManager(requireContext()));
    ViewUtils.setupList(recyclerView);
    ViewUtils.decorateList(recyclerView);
    folderAdapter = new FolderListAdapter(
        Collections.emptyList());
    BookmarkFolderAdapter folderAsyncAdapter = new BookmarkFolderAdapter();
    folderAsyncAdapter.setClickListener(this::onFolderClicked);
    folderAdapter.register(BookmarkFolderNode.class,
        folderAsyncAdapter);
    recyclerView.setAdapter(folderAdapter);
    viewModel.getFoldersLive()
        .observe(getViewLifecycleOwner(), (list) ->
            bindFolders(folderAsyncAdapter, list));
  }

  private void bindFolders(BookmarkFolderAdapter adapter, List<BookmarkFolderNode> list) {
    // Index of the first selected folder, or -1 when none is selected.
    int currentIndex = -1;
    int len = list.size();
    for (int i = 0; i < len; i++) {
      if (list.get(i)
          .getSelected()) {
        currentIndex = i;
        break;
      }
    }
    // The diff must read getItems() before setItems replaces the adapter's list.
    FolderDiffCallback diffCallback = new FolderDiffCallback(
        folderAdapter.getItems(),
        list);
    DiffUtil.DiffResult result = DiffUtil.calculateDiff(
        diffCallback);
    folderAdapter.setItems(list);
    // Item padding shrinks as the folder count grows
    int totalfolder = 14 -
        (len > 6 ? Math.min((len - 6) / 2, 8) : 0);
    adapter.setPaddingDp(totalfolder);
    result.dispatchUpdatesTo(folderAdapter);
    // The scroll to the selected folder is posted so it runs after this update is dispatched.
    if (currentIndex >= 0) {
      int finalCurrentIndex = currentIndex;
      recyclerView.post(() ->
          recyclerView.scrollToPosition(
              finalCurrentIndex));
    }
  }

  private void onFolderClicked(View v, int i, BookmarkFolderNode item) {
    viewModel.selectFolder(item.getFolder()
        .b());
  }

  private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
    // Only Enter is consumed; other keys pass on to the EditText.
    if (keyCode == KeyEvent.KEYCODE_ENTER) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) submitSearch();
      return true;
    }
    return false;
  }

  public final void submitSearch() {
    KeyboardUtils
        .hide(addButton);
    // The name is not trimmed here, unlike the edit form; only a fully empty name is refused.
    String newFolderName = searchInput.getText()
        .toString();
    if (newFolderName.isEmpty()) {
      ActionBarIcons
          .shake(searchInput);
      ToastUtils
          .focusInput(searchInput);
      return;
    }
    // The field is cleared and the panel closed whether or not the folder is later added.
    viewModel.addFolder(newFolderName);
    searchInput.setText("");
    hideSearch();
  }

  public final void hideSearch() {
    // Reverses showSearch. The panel ends GONE through hideSearchPanel, and the list's translation
    // is reset by resetListTranslation.
    ViewCompat.animate(addButton)
        .rotation(0.0f)
        .setDuration(80L)
        .start();
    ViewCompat.animate(searchPanel)
        .alpha(0)
        .setDuration(150L)
        .setInterpolator(TextSizeUtils.getInterpolator())
        .withEndAction(this::hideSearchPanel)
        .start();
    ViewCompat.animate(recyclerView)
        .translationY(
            -DimenUtils.getDimension(requireContext(), R.dimen.ba))
        .setInterpolator(TextSizeUtils.getInterpolator())
        .setDuration(150L)
        .withEndAction(this::resetListTranslation)
        .start();
  }

  private void hideSearchPanel() {
    searchPanel.setVisibility(View.GONE);
  }

  private void resetListTranslation() {
    recyclerView.setTranslationY(0.0f);
  }

  private void onSearchSubmitClicked(View v) {
    submitSearch();
  }

  private void onSearchClicked(View v) {
    toggleSearch();
  }

  private void onAddClicked(View v) {
    // An open panel is closed before switching back to the edit page.
    if (searchPanel.getVisibility() ==
        View.VISIBLE) {
      hideSearch();
    }
    viewModel.setTab(0);
  }

  public final void toggleSearch() {
    // Only GONE counts as hidden; INVISIBLE is treated as shown and gets hidden again.
    boolean show = searchPanel.getVisibility() ==
        View.GONE;
    if (show) {
      showSearch();
    } else {
      hideSearch();
    }
  }

  public final void showSearch() {
    // Alpha is set to 0 before the panel becomes visible so it does not appear at full opacity
    // before the fade-in.
    searchPanel.setAlpha(0.0f);
    searchPanel.setVisibility(View.VISIBLE);
    // The list starts shifted up by dimen ba, and its chain ends at 0.
    recyclerView.setTranslationY(
        -DimenUtils.getDimension(requireContext(), R.dimen.ba));
    ViewCompat.animate(addButton)
        .rotation(45.0f)
        .setDuration(80L)
        .start();
    ViewCompat.animate(searchPanel)
        .alpha(1.0f)
        .setDuration(150L)
        .setInterpolator(TextSizeUtils.getInterpolator())
        .start();
    ViewCompat.animate(recyclerView)
        .translationY(0.0f)
        .setInterpolator(TextSizeUtils.getInterpolator())
        .setDuration(150L)
        .start();
  }
}
