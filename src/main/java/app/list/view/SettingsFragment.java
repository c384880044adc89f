/*
 * Builds the top-level settings screen: a fixed list of SettingItem rows and headers whose
 * subtitles summarize current values from the extended flags of BrowserSettings. Tapping a row
 * opens the detail fragment mapped to its id. loadItems builds the list on the RxJava io
 * scheduler, delivers it on the main thread bound to the view lifecycle, and diffs it into the
 * adapter. It runs when the view is created and whenever onHiddenChanged receives false, so the
 * summaries are rebuilt from settings each time. Row ids 1–13 created in buildItems are the same
 * values onItemClick switches on.
 */
package app.list.view;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.script.rules.ActionBarUtils;
import app.browser.base.util.UserAgentUtils;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.data.search.engine.SearchEngine;
import app.browser.env.AppEnvironment;
import app.settings.UrlListFragment;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import lib.common.ui.adapter.FolderListAdapter;
import kit.support.ui.item.HeaderBinder;
import kit.support.ui.item.HeaderItem;
import kit.support.ui.item.ItemBinder;
import kit.support.ui.item.ListDiffCallback;
import lib.support.ui.list.SettingItem;
import kit.support.ui.item.SettingItemBinder;
import lib.support.ui.util.FragmentUtils;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsFragment extends PlaceholderFragment {
    /**
     * 数据适配器
     */
    public FolderListAdapter adapter;

    /**
     * 浏览器设置
     */
    public BrowserSettings settings;

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // The list is rebuilt only when onHiddenChanged receives false; a true value just passes to the
        // superclass.
        if (!isVisibleToUser) {
            loadItems();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // buildItems reads settings, so it is assigned before loadItems runs below.
        settings = AppEnvironment.getSettings();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts empty; the first rows arrive asynchronously from loadItems.
        adapter = new FolderListAdapter(Collections.emptyList());

        ItemBinder itemBinder;
        itemBinder = new SettingItemBinder();
        itemBinder.setListener((v, i, item) -> onItemClick(v, i, (SettingItem) item));
        adapter.register(SettingItem.class, itemBinder);
        adapter.register(HeaderItem.class, new HeaderBinder());

        recyclerView.setAdapter(adapter);
        loadItems();
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);

        ActionBarUtils.setTitle(bar, getString(R.string.or));
    }

    /**
     * 构造设置项
     */
    public final List<Object> buildItems() {
        // Runs on an io thread via loadItems, so an exception here (for example from
        // requireContext after detach) ends up in Timber::e instead of on the main thread.
        FeatureFlags ext = settings.getExtendedFlags();
        List<Object> list = new ArrayList<>();

        list.add(new SettingItem(1, getString(R.string.bm)));
        list.add(new HeaderItem(getString(R.string.cv)));
        // The current engine's name is found by matching settings.getUserAgentId against the
        // built-in ids; curName stays null when no built-in matches.
        List<SearchEngine> engines = UserAgentUtils.getBuiltIn(requireContext());
        int curEngine = settings.getUserAgentId();
        String curName = null;
        for (SearchEngine engine : engines) {
            if (engine.getId() == curEngine) {
                curName = engine.getName();
                break;
            }
        }
        list.add(new SettingItem(3, getString(R.string.b8),
                curName));
        // Upsilon takes precedence: when it is set, the subtitle is R.string.il whatever Tau is.
        String darkPagesText = getYesNoText(ext.isFeatureTau());
        if (ext.isFeatureUpsilon()) {
            darkPagesText = getString(R.string.il);
        }
        list.add(new SettingItem(2, getString(R.string.ig),
                darkPagesText));
        list.add(new SettingItem(8, getString(R.string.j7),
                getYesNoText(ext.isFeatureChi())));
        String doNotTrackText = getYesNoText(ext.isFeatureMu());
        // Mu on but not applied shows dnt_without_gpc; Mu off falls through to the ce text from
        // getYesNoText.
        if (ext.isFeatureMu() && !ext.isFeatureMuApplied()) {
            doNotTrackText = getString(R.string.dnt_without_gpc);
        }
        list.add(new SettingItem(9, getString(R.string.dm),
                doNotTrackText));
        list.add(new SettingItem(10, getString(R.string.mm),
                ext.isFeatureTheta() ? getString(R.string.mn) : getString(R.string.bu)));

        list.add(new HeaderItem(getString(R.string.cu)));
        list.add(new SettingItem(12, getString(R.string.site_camera),
                ext.isFeatureZeta() ? getString(R.string.la) : getString(R.string.l8)));

        list.add(new HeaderItem(getString(R.string.cw)));
        // Both mode subtitles go through getLabelForValue, so values outside 1–3 show an empty
        // string.
        list.add(new SettingItem(4, getString(R.string.d7), getLabelForValue(ext.getSitePermissionMode())));
        list.add(new SettingItem(11, getString(R.string.ld), getLabelForValue(ext.getMarkerListMode())));
        list.add(new SettingItem(5, getString(R.string.jp), getYesNoText(ext.isFeaturePsi())));
        list.add(new SettingItem(6, getString(R.string.cl), getBoolText(ext.isFeatureKappa())));
        list.add(new SettingItem(7, getString(R.string.kj), getBoolText(ext.isFeatureOmega())));
        // Nu true reuses the on text from getYesNoText(true) (R.string.bu); Nu false shows
        // R.string.me.
        list.add(new SettingItem(13, getString(R.string.m_), ext.isFeatureNu() ? getYesNoText(true) : getString(R.string.me)));
        return list;
    }

    /**
     * 获取布尔值
     */
    public final String getBoolText(boolean bool) {
        // Shares the ce text with getYesNoText for false but uses c1 instead of bu for true.
        return bool ? getString(R.string.c1) : getString(R.string.ce);
    }

    /**
     * 获取开关值
     */
    public final String getYesNoText(boolean on) {
        return on ? getString(R.string.bu) : getString(R.string.ce);
    }

    /**
     * 获取模式对应的文字
     */
    public final String getLabelForValue(int mode) {
        // Example: mode 1 gives bu, 2 gives ce, 3 gives c1; any other value gives "".
        switch (mode) {
            case 1:
                return getYesNoText(true);
            case 2:
                return getYesNoText(false);
            case 3:
                return getString(R.string.c1);
        }
        return "";
    }

    /**
     * 加载列表数据
     */
    public final void loadItems() {
        // fromCallable defers buildItems until subscription; observeOn moves the result to the
        // main thread before updateList touches the adapter, and errors are logged through Timber
        // rather than thrown.
        io.reactivex.rxjava3.core.Single.fromCallable(this::buildItems)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(this::updateList, Timber::e);
    }

    /**
     * 条目点击事件：打开对应的菜单
     */
    public final void onItemClick(View view, int position, SettingItem item) {
        Class<? extends androidx.fragment.app.Fragment> cls;
        // Each case mirrors an id from buildItems; an unknown id returns without opening anything.
        switch (item.getId()) {
            case 1:
                cls = UrlListFragment.class;
                break;
            case 2:
                cls = SiteSettingsFragment.class;
                break;
            case 3:
                cls = ListSelectionFragment.class;
                break;
            case 4:
                cls = SitePermissionFragment.class;
                break;
            case 5:
                cls = PermissionSwitchFragment.class;
                break;
            case 6:
                cls = ChoiceListFragment.class;
                break;
            case 7:
                cls = TriStateFragment.class;
                break;
            case 8:
                cls = BlockListFragment.class;
                break;
            case 9:
                cls = PrivacySettingsFragment.class;
                break;
            case 10:
                cls = GlobalPermissionFragment.class;
                break;
            case 11:
                cls = MarkerListFragment.class;
                break;
            case 12:
                cls = FlagListFragment.class;
                break;
            case 13:
                cls = SwitchListFragment.class;
                break;
            default:
                return;
        }
        FragmentUtils.open(this, cls);
    }

    /**
     * 更新列表
     */
    public final void updateList(List<Object> items) {
        // The diff is taken against the old items before setItems replaces them, so the adapter
        // receives item-level changes.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }
}
