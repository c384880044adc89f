package app.bookmark.edit;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.d.l.q;
import b.i.v;
import b.k.e.f_2;
import b.k.e.g_2;

import browser.centent.com.R;

import lib.common.kit.adapter.FolderListAdapter;
import lib.common.kit.util.ActionBarIcons;
import lib.common.kit.util.DimenUtils;
import lib.common.kit.util.ToastUtils;

import app.bookmarks.BookmarkFolderAdapter;
import app.bookmarks.BookmarkFolderNode;
import app.bookmarks.FolderDiffCallback;
import app.script.rules.KeyboardUtils;
import app.script.rules.ViewUtils;
import app.ui.fragment.BaseTransactionFragment;
import app.browser.base.util.TextSizeUtils;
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
  public void t1(Bundle savedInstanceState) {
    super.t1(savedInstanceState);
    viewModel = new v(w2(), AppEnvironment.j())
        .a(BookmarkEditViewModel.class);
  }

  @Override
  public View x1(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.k, container, false);
  }

  @Override
  public void S1(View v, Bundle savedInstanceState) {
    super.S1(v, savedInstanceState);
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
    recyclerView.setItemAnimator(new f_2());
    recyclerView.setLayoutManager(
        new LinearLayoutManager(c0()));
    ViewUtils.c(recyclerView);
    ViewUtils.a(recyclerView);
    folderAdapter = new FolderListAdapter(
        Collections.emptyList());
    BookmarkFolderAdapter folderAsyncAdapter = new BookmarkFolderAdapter();
    folderAsyncAdapter.j(this::onFolderClicked);
    folderAdapter.N(BookmarkFolderNode.class,
        folderAsyncAdapter);
    recyclerView.setAdapter(folderAdapter);
    viewModel.getFoldersLive()
        .h(W0(), (list) ->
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
    // The diff must read J() before O replaces the adapter's list.
    FolderDiffCallback diffCallback = new FolderDiffCallback(
        folderAdapter.J(),
        list);
    g_2.e_2 result = g_2.b(
        diffCallback);
    folderAdapter.O(list);
    // Item padding shrinks as the folder count grows
    int totalfolder = 14 -
        (len > 6 ? Math.min((len - 6) / 2, 8) : 0);
    adapter.setPaddingDp(totalfolder);
    result.c(folderAdapter);
    // The scroll to the selected folder is posted so it runs after this update is dispatched.
    if (currentIndex >= 0) {
      int finalCurrentIndex = currentIndex;
      recyclerView.post(() ->
          recyclerView.m1(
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
      submitSearch();
      return true;
    }
    return false;
  }

  public final void submitSearch() {
    KeyboardUtils
        .d(addButton);
    // The name is not trimmed here, unlike the edit form; only a fully empty name is refused.
    String newFolderName = searchInput.getText()
        .toString();
    if (newFolderName.isEmpty()) {
      ActionBarIcons
          .U(searchInput);
      ToastUtils
          .j(searchInput);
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
    q.c(addButton)
        .b(0.0f)
        .c(80L)
        .f();
    q.c(searchPanel)
        .a(0)
        .c(150L)
        .d(TextSizeUtils.a())
        .i(this::hideSearchPanel)
        .f();
    q.c(recyclerView)
        .h(
            -DimenUtils.d(c0(), R.dimen.ba))
        .d(TextSizeUtils.a())
        .c(150L)
        .i(this::resetListTranslation)
        .f();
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
        -DimenUtils.d(c0(), R.dimen.ba));
    q.c(addButton)
        .b(45.0f)
        .c(80L)
        .f();
    q.c(searchPanel)
        .a(1.0f)
        .c(150L)
        .d(TextSizeUtils.a())
        .f();
    q.c(recyclerView)
        .h(0.0f)
        .d(TextSizeUtils.a())
        .c(150L)
        .f();
  }
}
