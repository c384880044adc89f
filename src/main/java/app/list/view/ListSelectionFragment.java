/*
 * Lists names that are each tied to a SearchEngine, beneath a fixed row showing the current
 * selection and an add button. onCreate obtains ListSelectionViewModel. onViewCreated registers
 * binders, observes the selected-engine and options LiveData, and pushes the built-in engines via
 * saveSelection; every observed change rebuilds the full item list and diffs it into the adapter.
 * Clicking row 1 opens UserAgentFragment. Clicking any other row, or confirming a name in the add
 * dialog, opens a single-choice dialog of built-in engines, custom engines and a final
 * custom-entry row with id -999. Picking that last row opens an edit dialog whose keyword is
 * stored as a custom engine.
 */
package app.list.view;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.browser.base.util.UserAgentUtils;
import app.browser.data.search.engine.SearchEngine;
import app.browser.icon.DrawableUtils;
import app.browser.env.AppEnvironment;
import app.settings.UserAgentFragment;
import app.core.settings.detail.model.Option;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.ui.adapter.FolderListAdapter;
import lib.support.ui.dialog.AlertDialogBuilder;
import kit.support.ui.item.ActionButtonBinder;
import kit.support.ui.item.ActionButtonItem;
import kit.support.ui.item.HeaderBinder;
import kit.support.ui.item.HeaderItem;
import kit.support.ui.item.ItemBinder;
import kit.support.ui.item.ListDiffCallback;
import lib.support.ui.list.SettingItem;
import kit.support.ui.item.SettingItemBinder;
import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.FragmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListSelectionFragment extends PlaceholderFragment {
    /**
     * 数据适配器
     */
    public FolderListAdapter adapter;

    /**
     * 视图 Model
     */
    public ListSelectionViewModel viewModel;

    /**
     * 选项单击事件处理：打开菜单
     *
     * @param view     单击的视图
     * @param position 选项位置
     * @param item     选项实体
     */
    public final void onItemClick(View view, int position, SettingItem item) {
        // Id 1 is the fixed top row from buildItems; named rows use option.hashCode() as their id.
        if (item.getId() != 1) {
            String value = item.getTitle();
            showSelectDialog(value);
        } else {
            FragmentUtils.open(this, UserAgentFragment.class);
        }
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // Default engines are pushed into the view model when onHiddenChanged receives false, and once more in
        // onViewCreated.
        if (!isVisibleToUser) {
            saveSelection();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts empty and is filled by the first observer callback through
        // updateAdapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new FolderListAdapter(Collections.emptyList());

        ItemBinder itemBinder;
        itemBinder = new SettingItemBinder();
        itemBinder.setListener((v, i, item) -> onItemClick(v, i, (SettingItem) item));
        adapter.register(SettingItem.class, itemBinder);

        itemBinder = new ActionButtonBinder();
        itemBinder.setListener((view1, position, item) -> onActionItemClicked(view1, position, (ActionButtonItem) item));
        adapter.register(ActionButtonItem.class, itemBinder);

        adapter.register(HeaderItem.class, new HeaderBinder());

        recyclerView.setAdapter(adapter);
        observeData();
        // Called after observers are attached and on every view creation, so the view model always
        // receives the built-in engines read from the current context.
        saveSelection();
    }

    /**
     * 单击添加按钮事件处理：显示名称输入框
     */
    private void onActionItemClicked(View view, int position, ActionButtonItem item) {
        showAddDialog();
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);

        ActionBarUtils.setTitle(bar, getString(R.string.b8));
    }

    /**
     * 显示添加对话框
     */
    public final void showAddDialog() {
        // Confirming only passes the typed name to showSelectDialog; nothing is stored until an
        // engine is picked there.
        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.b3)
                .setMessage(R.string.b9)
                .addInput("",
                        "www.example.com", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, this::onNameConfirmed)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * 构造选项选择的列表
     *
     * @param options lists List
     */
    public final List<Object> buildItems(SearchEngine selected, List<Option> options) {
        List<Object> items = new ArrayList<>();
        // The top row's subtitle is the selected engine's name, or null when nothing is selected.
        items.add(new SettingItem(1, getString(R.string.b8),
                selected == null ? null : selected.getName()));
        items.add(new ActionButtonItem(2, getString(R.string.b3),
                DrawableUtils.loadIcon(requireContext(), R.drawable.b3, R.string.qa)));
        // With no options only the two fixed rows are shown, and no header is added.
        if (options == null || options.isEmpty()) {
            return items;
        }
        items.add(new HeaderItem(getString(R.string.gl)));
        for (Option option : options) {
            items.add(new SettingItem(option.hashCode(), option.getTitle(), option.getSubtitle()));
        }
        return items;
    }

    /**
     * 显示自定义输入对话框
     */
    public final void showEditDialog(String name) {
        // findEngine is given null as fallback, so the input starts with the existing engine's
        // keyword or stays empty for a new one.
        SearchEngine engine = viewModel.findEngine(name, null);
        String keyword = engine == null ? null : engine.getKeyword();
        // The dialog is not cancelable, so it only closes through its OK or Cancel buttons.
        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.bc)
                .setCancelable(false)
                .addInput(keyword, getString(R.string.b8),
                        3)
                .setPositiveButton(android.R.string.ok,
                        (v, r) -> onEditConfirmed(name, v, r))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * 对话框选项点击事件处理
     *
     * @param lists    lists List
     * @param name     选项名
     * @param parent   Adapter 视图
     * @param view     选项视图
     * @param position 选项位置
     * @param id       选项 ID
     */
    private void onListItemSelected(List<SearchEngine> lists, String name, AdapterView<?> parent, View view, int position, long id) {
        // The -999 row is the custom-entry row appended last in showSelectDialog; choosing it
        // opens the edit dialog instead of assigning anything.
        if (lists.get(position).getId() == -999) {
            showEditDialog(name);
            return;
        }

        // Any other row assigns that engine immediately; the dialog stays open until OK.
        viewModel.updateEngine(name, lists.get(position));
    }

    /**
     * 显示选项对话框
     */
    public final void showSelectDialog(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        SearchEngine selected = viewModel.getEngine(name);
        // Order is built-in, then custom, then the -999 row, and array indices mirror list indices
        // so a tapped position indexes lists directly.
        List<SearchEngine> lists = new ArrayList<>();
        lists.addAll(UserAgentUtils.getBuiltIn(requireContext()));
        lists.addAll(viewModel.getCustomEngines());
        lists.add(SearchEngine.create(-999, getString(R.string.bc), null));
        final int size = lists.size();
        String[] array = new String[size];
        // Stays -1 when no id matches, so no row is preselected. The loop does not break, so the
        // last match wins: an engine saved by onEditConfirmed has id -999 and preselects the final
        // custom-entry row.
        int position = -1;
        for (int i = 0; i < size; i++) {
            array[i] = lists.get(i).getName();
            if (selected.getId() == lists.get(i).getId()) {
                position = i;
            }
        }
        // The lambda captures this exact lists snapshot, so positions reported later still refer
        // to the same order.
        AlertDialogBuilder.create(requireContext())
                .setTitle(R.string.b8)
                .setSingleChoiceItems(array, position,
                        (parent, view, pos, id) -> onListItemSelected(lists, name, parent, view, pos, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.s, v -> onDeleteClicked(name, v))
                .show();
    }

    /**
     * 绑定视图 Model
     */
    public final void observeData() {
        // Each observer rebuilds with its own new value plus the other value read back from the
        // view model.
        viewModel.getSelectedLiveData().observe(getViewLifecycleOwner(), this::onSelectionChanged);
        viewModel.getOptionsLiveData().observe(getViewLifecycleOwner(), this::onListChanged);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the fragment, so the view model outlives view recreation and exists before
        // onViewCreated uses it.
        viewModel = new ViewModelProvider(this, AppEnvironment.getViewModelFactory()).get(ListSelectionViewModel.class);

    }

    /**
     * 列表选择事件处理：更新列表
     *
     * @param selected lists Option
     */
    private void onSelectionChanged(SearchEngine selected) {
        updateAdapter(buildItems(selected, viewModel.getOptions()));
    }

    /**
     * 列表变化事件处理：更新列表
     *
     * @param options lists List
     */
    private void onListChanged(List<Option> options) {
        updateAdapter(buildItems(viewModel.getSelected(), options));
    }

    /**
     * 列表变化事件处理：更新列表
     *
     * @param items List
     */
    public final void updateAdapter(List<Object> items) {
        // The diff is taken before setItems, because afterwards adapter.getItems would already be
        // the new list.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }

    /**
     * 删除点击事件处理
     *
     * @param name 要删除的选项名
     * @param view 单击的视图
     */
    private void onDeleteClicked(String name, View view) {
        // The list refreshes through the view model's LiveData, not here.
        viewModel.deleteEngine(name);
    }

    /**
     * 保存点击事件处理
     *
     * @param v 单击的视图
     * @param r 对话框结果
     */
    private void onEditConfirmed(String name, View v, AlertDialogBuilder.DialogResult r) {
        String[] vs = r.values;
        // Nothing is saved when ArrayUtils.isBlankAt reports index 1 of the values blank.
        if (ArrayUtils.isBlankAt(vs, 1)) {
            return;
        }
        String keyword = r.values[0];
        // The keyword becomes both name and keyword, and id -999 ties the engine back to the
        // custom-entry row when the dialog is reopened.
        viewModel.updateEngine(name, SearchEngine.create(-999, keyword, keyword));
    }

    /**
     * 名称确认事件处理
     * 以输入的名称打开选项对话框
     *
     * @param v 单击的视图
     * @param r 对话框结果
     */
    private void onNameConfirmed(View v, AlertDialogBuilder.DialogResult r) {
        // An empty input reaches showSelectDialog, which returns early on null or empty names.
        showSelectDialog(r.values[0]);
    }

    /**
     * 刷新默认搜索引擎列表
     */
    public final void saveSelection() {
        // The built-in list is read fresh from the context on each call, both on view creation and
        // when the fragment is hidden.
        viewModel.setDefaultEngines(UserAgentUtils.getBuiltIn(requireContext()));
    }
}
