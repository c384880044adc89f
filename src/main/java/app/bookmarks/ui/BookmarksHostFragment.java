package app.bookmarks.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import app.browser.env.AppEnvironment;
import app.browser.main.HistoryViewModel;

import browser.centent.com.R;

/**
 * The bookmarks screen: hosts BookmarkFragment as its child and owns the HistoryViewModel it shares with it.
 * A bookmark opened from the list is delivered to the main screen as the fragment result RESULT_OPEN_URL
 * (String "url", int "mode": 0 = current tab, 1 = background tab, 2 = new tab) on this screen's
 * FragmentManager (the activity's, when opened in the main container); a url for the current tab also closes
 * this screen, so the page shows.
 */
public class BookmarksHostFragment extends Fragment {
    public static final String RESULT_OPEN_URL = "bookmarks_open_url";
    public static final String KEY_URL = "url";
    public static final String KEY_MODE = "mode";

    public HistoryViewModel mainViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainViewModel = new ViewModelProvider(this, AppEnvironment.getViewModelFactory()).get(HistoryViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setId(R.id.bookmarks_host);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The list draws over whatever screen lies below in the container.
        root.setBackgroundColor(0xFFFFFFFF);
        root.setClickable(true);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.bookmarks_host) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.bookmarks_host, new BookmarkFragment())
                    .commitNow();
        }
        mainViewModel.getOpenRequests().observe(getViewLifecycleOwner(), this::deliver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // BookmarkFragment turns its back handling off before passing a back press at the root on.
        mainViewModel.setBackEnabled(true);
    }

    private void deliver(HistoryViewModel.OpenRequest request) {
        if (request == null) {
            return;
        }
        mainViewModel.consumeOpenRequest();
        Bundle result = new Bundle();
        result.putString(KEY_URL, request.url);
        result.putInt(KEY_MODE, request.mode);
        FragmentManager fm = getParentFragmentManager();
        fm.setFragmentResult(RESULT_OPEN_URL, result);
        if (request.mode == HistoryViewModel.MODE_CURRENT_TAB && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }
}
