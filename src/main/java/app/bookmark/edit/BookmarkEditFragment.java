package app.bookmark.edit;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import b.i.v;

import browser.centent.com.R;

import lib.common.core.crypto.Crypto;
import lib.common.kit.util.ActionBarIcons;
import lib.common.kit.util.TextUtils2;
import lib.common.kit.util.ToastUtils;

import app.ui.fragment.BaseTransactionFragment;
import app.browser.data.bookmark.Bookmark;
import app.browser.data.bookmark.BookmarkFolder;
import app.browser.env.AppEnvironment;

/**
 * First page of BookmarkPagerFragment's pager. It edits the title, URL, folder and pin flag, then
 * passes the save to the view model.
 */
public class BookmarkEditFragment extends BaseTransactionFragment {

  public BookmarkEditViewModel viewModel;

  public EditText titleInput;
  public EditText urlInput;
  public TextView folderNameView;
  public CheckBox pinCheckBox;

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
    return inflater.inflate(R.layout.g, container, false);
  }

  @Override
  public void S1(View v, Bundle savedInstanceState) {
    super.S1(v, savedInstanceState);
    // getHeight() is 0 until the view is laid out, so the read is posted. setPagerHeight ignores
    // heights of 0 or less.
    v.post(() -> {
      reportHeight(v);
    });
    titleInput = v.findViewById(R.id.ay);
    urlInput = v.findViewById(R.id.az);
    // setFilters replaces any filters from the layout, leaving only a length filter with no
    // practical limit.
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
        .h(W0(), this::showBookmark);
    viewModel.getFolderLive()
        .h(W0(), this::showFolder);
  }

  private void deleteOnClick(View v) {
    viewModel.deleteBookmark();
  }

  private void showFolder(BookmarkFolder folder) {
    // When b() is empty the label falls back to string nc instead of e().
    folderNameView.setText(TextUtils2.b(folder.b()) ?
        S0(R.string.nc) : folder.e());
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
    // An empty title or URL after trimming marks that field and returns; nothing is saved.
    if (title.isEmpty()) {
      ActionBarIcons.U(titleInput);
      ToastUtils
          .j(titleInput);
      return;
    }
    if (url.isEmpty()) {
      ActionBarIcons.U(urlInput);
      ToastUtils
          .j(urlInput);
      return;
    }
    // The URL given to the model is Crypto.y's result on the trimmed text, not the raw input.
    String urlTrimmed = Crypto.y(url, AppEnvironment.f()
        .j());
    boolean isShortcut = pinCheckBox.isChecked();
    viewModel.saveBookmarkAsync(urlTrimmed, title, isShortcut);
  }

  private void submitOnClick(View v) {
    submit();
  }

  private void openFolderPage(View v) {
    viewModel.setTab(1);
  }

  private void showBookmark(Bookmark item) {
    View view = V0();
    // When V0() is null only the delete button and heading updates are skipped; the fields are
    // still filled.
    if (view != null) {
      // An empty c() marks a bookmark not yet stored: delete is hidden and the heading uses string
      // a.
      boolean hasId = !TextUtils2.b(item.c());
      view.findViewById(R.id.ea)
          .setVisibility(hasId ? View.VISIBLE : View.GONE);
      ((TextView) view.findViewById(R.id.f1))
          .setText(hasId ? R.string.sg : R.string.a);
    }
    titleInput.setText(item.e());
    urlInput.setText(item.g());
  }
}
