/*
 * Container that shows the credentials and options tabs in a pager and owns the view model they
 * share. It loads the passed-in account into that model and switches tabs when the model asks. On
 * a config result it posts the result to the activity's fragment manager under the key
 * syncingDialogResult, then dismisses itself.
 */
package h.a.webdav.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import androidx.lifecycle.ViewModelProvider;

import lib.common.ui.builder.ViewBuilder;

import h.a.webdav.model.Account;
import app.core.sync.model.AccountBundles;
import app.browser.ui.BaseContainerFragment;

public class SyncTabsFragment extends BaseContainerFragment {

    public WebDavViewModel viewModel;

    public ViewPager2 pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 is MATCH_PARENT for both width and height, so the pager fills the container.
        pager = new ViewBuilder<>(new ViewPager2(requireContext()),
                new FrameLayout.LayoutParams(-1, -1)).build();
        return pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on each view creation, resetting the config, auto-sync flag and remote path to the
        // argument values.
        viewModel.loadConfig(AccountBundles.fromBundle(getArguments()));

        // Swiping is disabled, so tabs change only through selectTab.
        pager.setUserInputEnabled(false);
        pager.setAdapter(new FragmentStateAdapter(getChildFragmentManager(), getLifecycle()) {
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0:
                        return new CredentialsFragment();
                    case 1:
                        return new OptionsFragment();
                    default:
                        return new Fragment();
                }
            }

            @Override
            public int getItemCount() {
                // Two pages: position 0 is credentials and 1 is options. The default branch is
                // never reached with this count.
                return 2;
            }
        });

        // Both observers are tied to the view lifecycle, so they stop when the view is destroyed.
        viewModel.getTabSelection().observe(getViewLifecycleOwner(), this::scrollToTab);
        viewModel.getConfigResult().observe(getViewLifecycleOwner(), this::onSyncResult);
    }

    private void scrollToTab(Integer position) {
        pager.setCurrentItem(position, true);
    }

    /**
     * A null result, as posted by clearConfig, sends an empty bundle, then reaches W2.
     */
    private void onSyncResult(Account result) {
        if (result != null) {
            Bundle result1 = AccountBundles.toBundle(result);
            // If the account cannot be turned into a bundle, no result is posted, yet the dialog
            // is still dismissed.
            if (result1 != null) {
                requireActivity().getSupportFragmentManager().setFragmentResult("syncingDialogResult", result1);
            }
        }
        if (result == null) {
            // Clear: an empty result tells the settings screen to remove the stored account.
            requireActivity().getSupportFragmentManager().setFragmentResult("syncingDialogResult", new Bundle());
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment; the child tabs fetch the same instance through
        // getParentFragment.
        viewModel = new ViewModelProvider(this).get(WebDavViewModel.class);
    }

    public static SyncTabsFragment newInstance(Account config) {
        SyncTabsFragment fragment = new SyncTabsFragment();
        // The config is passed as arguments so it survives re-creation and is reloaded in
        // onViewCreated.
        fragment.setArguments(AccountBundles.toBundle(config));
        return fragment;
    }
}
