/*
 * Hosts the two record pages in a ViewPager2 with swiping turned off, so pages change only through
 * the view model's tab index. It owns the RecordsViewModel, scoped to itself, which both children
 * get through their parent. It sets the path from its "url" argument and handles every action the
 * children post: a group choice goes to the ActionListener, add and edit open the script editor,
 * enable toggles the selected record, and manage opens the script list. Callers create it with
 * newInstance and may set a listener or pass group JSON to loadJson.
 */
package app.records.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import androidx.lifecycle.ViewModelProvider;

import app.browser.ui.BaseContainerFragment;
import app.script.ScriptEditFragment;
import app.script.ScriptListFragment;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.util.FragmentUtils;
import kit.ui.builder.LayoutBuilder;

/**
 * 片段容器
 *
 */
public class RecordsPagerFragment extends BaseContainerFragment {
    public ViewPager2 pager;
    public PagerAdapter pagerAdapter;
    public RecordsViewModel viewModel;
    public ActionListener listener;

    /**
     * Scrolls with animation; 0 is the list page and 1 is the options page.
     */
    private void onTabSelected(Integer index) {
        pager.setCurrentItem(index, true);
    }

    private void onMenuAction(AlertDialogBuilder.Option action) {
        switch (action.getId()) {
            // Id -1 marks a group row. The action needs a listener, a repository key for the
            // selected record and a title; if any is missing, it is dropped and the menu stays
            // open.
            case -1: {
                String key = viewModel.getSelectedKey();
                String group = action.getTitle();
                if (listener == null || key == null || group == null) return;
                hideMenu();
                listener.onAction(key, group);
                break;
            }
            case RecordsViewModel.ACTION_EDIT:
            case RecordsViewModel.ACTION_ADD: {
                // The editor opens on the host found from the parent fragment; if there is no
                // host, the action is ignored.
                Fragment parent = FragmentUtils.findHost(getParentFragment());
                if (parent == null) return;
                hideMenu();
                Bundle args;
                // Add passes the current path, while edit passes the selected id, which is 0 when
                // nothing is selected.
                if (action.getId() == RecordsViewModel.ACTION_ADD) {
                    args = ScriptEditFragment.createArgsWithUrl(viewModel.getPath());
                } else {
                    args = ScriptEditFragment.createArgsWithId(viewModel.getSelectedId());
                }
                FragmentUtils.openWithArgs(parent, ScriptEditFragment.class, args);
                break;
            }
            case RecordsViewModel.ACTION_ENABLE: {
                // Toggling leaves the menu open; the options page updates its first row from
                // checkedState.
                viewModel.toggleSelected();
                break;
            }
            case RecordsViewModel.ACTION_MANAGE: {
                Fragment parent = FragmentUtils.findHost(getParentFragment());
                if (parent == null) return;
                hideMenu();
                FragmentUtils.open(parent, ScriptListFragment.class);
            }
        }
    }

    public static RecordsPagerFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        RecordsPagerFragment fragment = new RecordsPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With swiping off, only tabIndex moves between the list at 0 and the options at 1.
        pager.setUserInputEnabled(false);
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), getLifecycle());
        pager.setAdapter(pagerAdapter);

        Bundle args = getArguments();
        // Missing or empty arguments give a null path, which is still passed to setPath and so
        // still starts a load.
        String url = args == null || args.isEmpty() ? null : args.getString("url");
        viewModel.setPath(url);

        viewModel.tabIndexLive.observe(getViewLifecycleOwner(), i -> onTabSelected(i));
        viewModel.actions.observe(getViewLifecycleOwner(), a -> onMenuAction(a));
    }

    public void setListener(ActionListener callback) {
        listener = callback;
    }

    /**
     * viewModel is set in onCreate, so this must be called after it; the parsed groups reach the
     * options page through getGroupedItems.
     */
    public void loadJson(String json) {
        viewModel.loadGroups(json);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment; the child pages get the same instance through
        // requireParentFragment.
        viewModel = new ViewModelProvider(this).get(RecordsViewModel.class);
    }

    public static class PagerAdapter extends FragmentStateAdapter {
        public PagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // getItemCount is 2, so only positions 0 and 1 are ever requested.
            switch (position) {
                case 0:
                    return new RecordListFragment();

                case 1:
                    return new OptionsFragment();

                default:
                    return new Fragment();
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new LayoutBuilder<>(new ViewPager2(requireContext()))
                .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .build();
        return pager;
    }

    public interface ActionListener {
        void onAction(String key, String group);
    }
}
