/*
 * Hosts one of two child fragments in a full-size frame, with a pair of action-bar actions that
 * swap between them. At any time only the action leading to the other child is visible. The
 * starting child follows the stored port setting. After recreation, the child manager restores the
 * child that was showing, so only the action visibility is brought back in line. A tab click
 * writes a value to settings first and then replaces the child.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.tuyafeng.support.widget.TYFActionBar;

import app.sync.ui.SyncFragment;
import app.ui.fragment.ActionBarFragment;
import app.script.rules.ActionBarUtils;
import app.settings2.BrowserSettings;
import app.browser.env.AppEnvironment;
import browser.centent.com.R;

public class SwitchContainerFragment extends ActionBarFragment {

    /**
     * Generated once per process so the container and both actions get ids that do not clash with
     * other views.
     */
    public static final int containerId = ViewCompat.generateViewId();
    public static final int proxyTabId = ViewCompat.generateViewId();
    public static final int bypassTabId = ViewCompat.generateViewId();

    public BrowserSettings settings;
    public TYFActionBar actionBar;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        FrameLayout container = new FrameLayout(requireContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(lp);
        // The id is the target for every child replace, so the container must carry it before any
        // transaction runs.
        container.setId(containerId);
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settings = AppEnvironment.getSettings();
        int port = settings.getPort();
        // On recreation the child fragment manager restores the previous child by itself.
        // Replacing it again would discard that state, so only the action visibility is refreshed
        // here. This relies on actionBar having been set by onActionBarCreated already.
        if (savedInstanceState != null) {
            updateTabs(port == 0);
            return;
        }
        // A stored port of 0 starts with AccountFragment; any other value starts with
        // SyncFragment.
        if (port == 0) {
            showProxyTab();
        } else {
            showBypassTab();
        }
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        this.actionBar = actionBar;
        ActionBarUtils.setTitleRes(actionBar, R.string.pn);
        actionBar.addAction(new TYFActionBar.Action(
                proxyTabId, 1, null, getString(R.string.q2)
        ), this::onProxyTabClick);
        actionBar.addAction(new TYFActionBar.Action(
                bypassTabId, 1, null, getString(R.string.oc)
        ), this::onBypassTabClick);
    }

    /**
     * The setting is written before the switch. Here the action visible with AccountFragment
     * stores 1 and then shows SyncFragment.
     */
    private void onProxyTabClick(View v) {
        settings.setHeight(1);
        showBypassTab();
    }

    /**
     * The action visible with SyncFragment stores 0 and then shows AccountFragment.
     */
    private void onBypassTabClick(View v) {
        settings.setHeight(0);
        showProxyTab();
    }

    public final void showProxyTab() {
        // Action visibility is updated before the child is replaced, so the bar already matches
        // the new child.
        updateTabs(true);
        getChildFragmentManager().beginTransaction()
            .replace(containerId, AccountFragment.class, null, null)
            .commit();
    }

    public final void showBypassTab() {
        updateTabs(false);
        getChildFragmentManager().beginTransaction()
            .replace(containerId, SyncFragment.class, null, null)
            .commit();
    }

    /**
     * When proxySelected is true, only proxyTabId stays visible; when it is false, only
     * bypassTabId is visible. This keeps exactly one of the two actions visible.
     */
    public final void updateTabs(boolean proxySelected) {
        actionBar.setActionVisible(bypassTabId, !proxySelected);
        actionBar.setActionVisible(proxyTabId, proxySelected);
    }

}
