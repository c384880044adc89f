/*
 * Hosts the bookmark dialog as a two-page ViewPager2 whose edit and folder pages share this
 * fragment's BookmarkEditViewModel. onCreate reads the arguments stored by the newInstance helpers
 * and passes them to loadBookmark. From then on the view model drives the UI: tabLive moves the
 * pager, heightLive resizes it and closeEvent dismisses. The save and delete events publish an
 * "id"/"position" bundle under bookmarkDialogResult2 on the activity's fragment manager.
 */
package app.bookmark.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import androidx.lifecycle.ViewModelProvider;

import browser.centent.com.R;

import lib.support.ui.util.ToastUtils;
import lib.common.ui.builder.ViewBuilder;

import app.browser.ui.BaseContainerFragment;
import app.browser.data.bookmark.Bookmark;
import app.browser.env.AppEnvironment;

public class BookmarkPagerFragment extends BaseContainerFragment {
  public BookmarkEditViewModel viewModel;
  public ViewPager2 viewPager;

  /**
   * Bookmark edit fragment
   *
   * @param bookmarkId bookmark id
   * @return bookmark edit fragment
   */
  public static BookmarkPagerFragment newInstanceWithId(String bookmarkId) {
    return newInstanceWithIdAndPosition(bookmarkId, -1);
  }

  /**
   * Bookmark edit fragment
   *
   * @param bookmarkId bookmark id
   * @param position   position
   * @return bookmark edit fragment
   */
  public static BookmarkPagerFragment newInstanceWithIdAndPosition(String bookmarkId, int position) {
    return newInstance(bookmarkId, null, null, position);
  }

  /**
   * Bookmark edit fragment
   *
   * @param title title
   * @param url   url
   * @return bookmark edit fragment
   */
  public static BookmarkPagerFragment newInstanceWithUrlAndTitle(String url, String title) {
    return newInstance(null, url, title, -1);
  }

  /**
   * Bookmark edit fragment
   *
   * @param bookmarkId bookmark id
   * @param title      title
   * @param url        url
   * @param position   position
   * @return bookmark edit fragment
   */
  public static BookmarkPagerFragment newInstance(
      String bookmarkId,
      String url,
      String title,
      int position
  ) {
    Bundle args = new Bundle();
    BookmarkPagerFragment fragment = new BookmarkPagerFragment();
    // Only non-null strings are stored, so a missing key reads back as null in onCreate; position
    // is always stored, as -1 from the shorter helpers.
    if (bookmarkId != null)
      args.putString("id", bookmarkId);
    if (title != null)
      args.putString("title", title);
    if (url != null)
      args.putString("url", url);
    args.putInt("position", position);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    // Swiping is disabled, so only tabLive changes the page.
    viewPager.setUserInputEnabled(false);
    viewPager.setAdapter(new PagerAdapter(getChildFragmentManager(), getLifecycle()));
    viewModel.getTabLive()
        .observe(getViewLifecycleOwner(), this::setPagerPosition);
    viewModel.getCloseEvent()
        .observe(getViewLifecycleOwner(), this::onDismissRequested);
    // deleteEvent follows a successful save and refreshEvent a successful delete, hence the
    // handler names paired with them here.
    viewModel.getDeleteEvent()
        .observe(getViewLifecycleOwner(), this::onBookmarkSaved);
    viewModel.getRefreshEvent()
        .observe(getViewLifecycleOwner(), this::onBookmarkDeleted);
    viewModel.getHeightLive()
        .observe(getViewLifecycleOwner(), height -> setPagerHeight((int) height));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Scoped to this fragment. Both pages reach the same instance through requireParentFragment(),
    // because FragmentStateAdapter adds them through getChildFragmentManager().
    viewModel = new ViewModelProvider(this, AppEnvironment.getViewModelFactory()).get(BookmarkEditViewModel.class);
    // With no arguments, position is 0 here, whereas the newInstance helpers store -1 when no
    // position is given.
    int position = getArguments() == null ? 0 : getArguments().getInt("position", 0);
    viewModel.setPosition(position);
    String id = getArguments() == null ? null : getArguments().getString("id");
    String url = getArguments() == null ? null : getArguments().getString("url");
    String title = getArguments() == null ? null : getArguments().getString("title");
    viewModel.loadBookmark(id, url, title);
  }

  public final void setPagerHeight(int height) {
    // Heights of 0 or less are ignored, and an unchanged height returns before setLayoutParams so
    // no extra layout pass is requested.
    if (viewPager != null && height > 0) {
      ViewGroup.LayoutParams params = viewPager.getLayoutParams();
      if (params.height == height) {
        return;
      }
      params.height = height;
      viewPager.setLayoutParams(params);
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    // -1 is MATCH_PARENT for both width and height; onViewCreated configures this pager later.
    viewPager = new ViewBuilder<>(new ViewPager2(requireContext()),
        new FrameLayout.LayoutParams(
            -1,
            -1)).build();
    return viewPager;
  }

  private void setPagerPosition(Integer num) {
    viewPager.setCurrentItem(num.intValue(), true);
  }

  private void onDismissRequested(Void v) {
    dismiss();
  }

  private void onBookmarkSaved(Void v) {
    ToastUtils.show(requireContext(), R.string.jx);
    // The bookmark is read after saveBookmark has updated it, so the bundle carries its post-save
    // c(). Delete uses the same result key, so receivers can tell the two apart only by context.
    Bookmark arg = viewModel.getCurrentBookmark();
    Bundle bundle = new Bundle();
    bundle.putString("id", arg.c());
    bundle.putInt("position", viewModel.getPosition());
    requireActivity().getSupportFragmentManager()
        .setFragmentResult("bookmarkDialogResult2", bundle);
  }

  private void onBookmarkDeleted(Void v) {
    Bookmark arg = viewModel.getCurrentBookmark();
    // R.string.j5 is formatted with the deleted bookmark's e().
    ToastUtils.showText(requireContext(), getString(R.string.j5, arg.e()));
    Bundle bundle = new Bundle();
    bundle.putString("id", arg.c());
    bundle.putInt("position", viewModel.getPosition());
    requireActivity().getSupportFragmentManager()
        .setFragmentResult("bookmarkDialogResult2", bundle);
  }

  public static class PagerAdapter extends FragmentStateAdapter {
    /**
     * Page 0 is the edit form and page 1 the folder list; the values passed to setTab index into
     * this array.
     */
    public final int[] pageTypes = new int[]{
        0,
        1};

    public PagerAdapter(
        FragmentManager fragmentManager,
        Lifecycle lifecycle
    ) {
      super(fragmentManager, lifecycle);
    }

    @Override
    public Fragment createFragment(int position) {
      return pageTypes[position] == 0 ?
          new BookmarkEditFragment() :
          new BookmarkListFragment();
    }

    @Override
    public int getItemCount() {
      return pageTypes.length;
    }
  }
}
