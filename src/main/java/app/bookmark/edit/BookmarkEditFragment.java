/*
 * Shows the editing form of the bookmark dialog: title and URL fields, the chosen folder's name
 * and a pin checkbox, all filled from the view model it shares with its parent fragment. Edits
 * stay in the fields until submit() checks that both are non-empty. It then passes the URL through
 * Crypto.toUrl with the search URL preference and hands everything to saveBookmarkAsync. Tapping
 * the folder name moves the parent's pager to page 1, and the view's measured height is posted
 * back so the parent can size its pager.
 */
package app.bookmark.edit;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import browser.centent.com.R;

import lib.common.model.text.Crypto;
import lib.support.ui.util.ActionBarIcons;
import lib.support.util.TextUtils2;
import lib.support.ui.util.ToastUtils;

import app.ui.fragment.BaseTransactionFragment;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.env.AppEnvironment;

public class BookmarkEditFragment extends BaseTransactionFragment {

  public BookmarkEditViewModel viewModel;

  public EditText titleInput;
  public EditText urlInput;
  public TextView folderNameView;
  public CheckBox pinCheckBox;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requireParentFragment() gives this page the same BookmarkEditViewModel the pager fragment
    // created, so loaded data, tab and height are shared across pages; it throws if there is no
    // parent fragment.
    viewModel = new ViewModelProvider(requireParentFragment(), AppEnvironment.getViewModelFactory()).get(BookmarkEditViewModel.class);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    return inflater.inflate(R.layout.g, container, false);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    // Posting defers the read until after layout, so getHeight() gives the measured height instead
    // of the 0 an unlaid view reports.
    v.post(() -> {
      reportHeight(v);
    });
    titleInput = v.findViewById(R.id.ay);
    urlInput = v.findViewById(R.id.az);
    // setFilters replaces any filters declared in the layout, leaving only an Integer.MAX_VALUE
    // length cap, so long URLs are not cut off.
    urlInput.setFilters(new InputFilter[]{
        new InputFilter.LengthFilter(Integer.MAX_VALUE)
    });
    folderNameView = v.findViewById(R.id.ek);
    pinCheckBox = v.findViewById(R.id.aj);
    folderNameView.setOnClickListener(this::openFolderPage);
    v.findViewById(R.id.ed).setOnClickListener(this::submitOnClick);
    v.findViewById(R.id.e9).setOnClickListener(this::dismissOnClick);
    v.findViewById(R.id.ea).setOnClickListener(this::deleteOnClick);
    viewModel.getBookmarkLive()
        .observe(getViewLifecycleOwner(), this::showBookmark);
    viewModel.getFolderLive()
        .observe(getViewLifecycleOwner(), this::showFolder);
  }

  private void deleteOnClick(View v) {
    viewModel.deleteBookmark();
  }

  private void showFolder(BookmarkFolder folder) {
    folderNameView.setText(TextUtils2.isEmpty(folder.b()) ?
        getString(R.string.nc) : folder.e());
  }

  private void reportHeight(View v) {
    viewModel.setHeight(v.getHeight());
  }

  private void dismissOnClick(View v) {
    viewModel.requestClose();
  }

  public final void submit() {
    String title = titleInput.getText()
        .toString().trim();
    String url = urlInput.getText()
        .toString().trim();
    // The title is checked first, so with both fields blank only the title field shakes and takes
    // focus.
    if (title.isEmpty()) {
      ActionBarIcons.shake(titleInput);
      ToastUtils
          .focusInput(titleInput);
      return;
    }
    if (url.isEmpty()) {
      ActionBarIcons.shake(urlInput);
      ToastUtils
          .focusInput(urlInput);
      return;
    }
    String urlTrimmed = Crypto.toUrl(url, AppEnvironment.getPreferences()
        .getSearchUrl());
    boolean isShortcut = pinCheckBox.isChecked();
    // A second tap within 300 ms still reaches this call; the debounce inside saveBookmarkAsync is
    // what drops it.
    viewModel.saveBookmarkAsync(urlTrimmed, title, isShortcut);
  }

  private void submitOnClick(View v) {
    submit();
  }

  private void openFolderPage(View v) {
    viewModel.setTab(1);
  }

  private void showBookmark(Bookmark item) {
    View view = getView();
    // When getView() is null only the delete button and heading updates are skipped; the fields are
    // still filled.
    if (view != null) {
      // A non-empty item.c() shows the delete button with heading R.string.sg; an empty one hides
      // delete and uses R.string.a.
      boolean hasId = !TextUtils2.isEmpty(item.c());
      view.findViewById(R.id.ea)
          .setVisibility(hasId ? View.VISIBLE : View.GONE);
      ((TextView) view.findViewById(R.id.f1))
          .setText(hasId ? R.string.sg : R.string.a);
    }
    titleInput.setText(item.e());
    urlInput.setText(item.g());
  }
}
