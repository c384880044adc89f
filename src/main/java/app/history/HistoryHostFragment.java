package app.history;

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

import app.bookmarks.ui.BookmarksHostFragment;
import app.browser.env.AppEnvironment;
import app.browser.main.HistoryViewModel;
import app.offline.OfflineCacheFragment;
import browser.centent.com.R;

/**
 * The screen that hosts the history list (page {@link #PAGE_HISTORY}) or the offline pages (page
 * {@link #PAGE_OFFLINE}) as its child. It gives them their activity-wide view models, turns their back handling on
 * while it shows (history: selectionMode 2; offline: toolbarMode 3), and delivers the pages they open to the main
 * screen the way the bookmarks screen does: the fragment result {@link BookmarksHostFragment#RESULT_OPEN_URL}
 * (String "url", int "mode": 0 current tab, 1 background tab, 2 new tab) on the FragmentManager it is shown in;
 * a page for the current tab also closes this screen.
 */
public class HistoryHostFragment extends Fragment {
    public static final String ARG_PAGE = "page";
    public static final int PAGE_HISTORY = 0;
    public static final int PAGE_OFFLINE = 1;

    private app.main.history.HistoryViewModel historyViewModel;
    private HistoryViewModel mainViewModel;

    public static Bundle createArgs(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        return args;
    }

    private int page() {
        return getArguments() == null ? PAGE_HISTORY : getArguments().getInt(ARG_PAGE, PAGE_HISTORY);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewModelProvider provider = new ViewModelProvider(requireActivity(), AppEnvironment.getViewModelFactory());
        historyViewModel = provider.get(app.main.history.HistoryViewModel.class);
        mainViewModel = provider.get(HistoryViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(requireContext());
        root.setId(R.id.history_host);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setClickable(true);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.history_host) == null) {
            Fragment child = page() == PAGE_OFFLINE ? new OfflineCacheFragment() : new HistoryFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.history_host, child).commitNow();
        }
        historyViewModel.getOpenRequests().observe(getViewLifecycleOwner(), request -> {
            if (request != null) {
                historyViewModel.consumeOpenRequest();
                deliver(request);
            }
        });
        mainViewModel.getOpenRequests().observe(getViewLifecycleOwner(), request -> {
            if (request != null) {
                mainViewModel.consumeOpenRequest();
                deliver(request);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (page() == PAGE_OFFLINE) {
            mainViewModel.toolbarMode.setValue(3);
        } else {
            historyViewModel.selectionMode.setValue(2);
        }
    }

    @Override
    public void onPause() {
        // A screen opened above this one (the PDF viewer) handles back itself.
        if (page() == PAGE_OFFLINE) {
            mainViewModel.toolbarMode.setValue(0);
        } else {
            historyViewModel.selectionMode.setValue(0);
        }
        super.onPause();
    }

    private void deliver(HistoryViewModel.OpenRequest request) {
        Bundle result = new Bundle();
        result.putString(BookmarksHostFragment.KEY_URL, request.url);
        result.putInt(BookmarksHostFragment.KEY_MODE, request.mode);
        FragmentManager fm = getParentFragmentManager();
        fm.setFragmentResult(BookmarksHostFragment.RESULT_OPEN_URL, result);
        if (request.mode == HistoryViewModel.MODE_CURRENT_TAB && fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }
}
