package h.a.webdav.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import b.i.v;

import d.h.ui.view.ViewBuilder;

import h.a.webdav.model.Account;
import h.a.webdav.model.AccountBundles;
import h.a.common.BaseContainerFragment;

public class SyncTabsFragment extends BaseContainerFragment {

    public WebDavViewModel viewModel;

    public ViewPager2 pager;

    @Override
    public View x1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewBuilder<>(new ViewPager2(c0()),
                new FrameLayout.LayoutParams(-1, -1)).build();
        return pager;
    }

    @Override
    public void S1(View view, Bundle savedInstanceState) {
        super.S1(view, savedInstanceState);
        // This runs on every view creation, so autoSync and remotePath in the model are reset to
        // the argument values each time.
        viewModel.loadConfig(AccountBundles.fromBundle(r0()));

        // Swiping is disabled, so pages change only through selectTab.
        pager.setUserInputEnabled(false);
        pager.setAdapter(new FragmentStateAdapter(s0(), f()) {
            @Override
            public Fragment L(int position) {
                switch (position) {
                    case 0:
                        return new CredentialsFragment();
                    case 1:
                        return new OptionsFragment();
                    default:
                        // Not reached while g() returns 2.
                        return new Fragment();
                }
            }

            @Override
            public int g() {
                return 2;
            }
        });

        viewModel.getTabSelection().h(this, this::scrollToTab);
        viewModel.getConfigResult().h(this, this::onSyncResult);
    }

    private void scrollToTab(Integer position) {
        pager.j(position, true);
    }

    /**
     * A null result, as posted by clearConfig, sets no bundle but still reaches W2.
     */
    private void onSyncResult(Account result) {
        if (result != null) {
            Bundle result1 = AccountBundles.toBundle(result);
            if (result1 != null) {
                e0().m().q1("syncingDialogResult", result1);
            }
        }
        W2();
    }

    @Override
    public void t1(Bundle savedInstanceState) {
        super.t1(savedInstanceState);
        viewModel = new v(this).a(WebDavViewModel.class);
    }

    /**
     * The config is stored as arguments and read back in S1 through loadConfig.
     */
    public static SyncTabsFragment newInstance(Account config) {
        SyncTabsFragment fragment = new SyncTabsFragment();
        fragment.E2(AccountBundles.toBundle(config));
        return fragment;
    }
}
