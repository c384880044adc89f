/*
 * Shows a list of names grouped by mode, with a toggle that switches the overall mode between 2
 * and 3, an add button, and a dialog for each name. onCreate obtains SettingsViewModel.
 * onViewCreated registers one binder per item class, subscribes to the mode and selection
 * LiveData, then calls load. After that, any change on either stream rebuilds the whole item list
 * with buildOptionItems and diffs it into the adapter. User actions (toggle, add, single-choice
 * pick, delete) only call into the view model, and the list refreshes through the observers rather
 * than directly. mapIndexToMode and mapModeToIndex translate between dialog positions 0–2 and
 * modes 1–3.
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
import app.browser.icon.DrawableUtils;
import app.browser.env.AppEnvironment;
import app.core.settings.detail.model.Selection;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.ui.adapter.FolderListAdapter;
import lib.support.ui.dialog.AlertDialogBuilder;
import kit.support.ui.item.ActionButtonBinder;
import kit.support.ui.item.ActionButtonItem;
import kit.support.ui.item.CheckableItem;
import kit.support.ui.item.HeaderBinder;
import kit.support.ui.item.HeaderItem;
import kit.support.ui.item.ItemBinder;
import kit.support.ui.item.ListDiffCallback;
import lib.support.ui.list.SettingItem;
import kit.support.ui.item.SettingItemBinder;
import kit.support.ui.item.ToggleItem;
import kit.support.ui.item.ToggleItemBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Both public fields are filled in lifecycle order: viewModel in onCreate, adapter in
 * onViewCreated, so neither may be used before those callbacks run.
 */
public class ChoiceListFragment extends PlaceholderFragment {
    /**
     * 数据适配器
     */
    public FolderListAdapter adapter;

    /**
     * 视图 Model
     */
    public SettingsViewModel viewModel;

    /**
     * 选项单击事件处理：打开菜单
     *
     * @param v    单击的视图
     * @param i    选项位置
     * @param item 选项实体
     */
    public final void onOptionClicked(View v, int i, SettingItem item) {
        // Named rows built in buildOptionItems carry the name itself as their title, so the title
        // is the key the view model is asked about.
        String value = item.getTitle();
        showOptionsDialog(value);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts empty; rows only appear once an observer registered in observeData
        // delivers a value and updateAdapter diffs against this empty list.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new FolderListAdapter(Collections.emptyList());

        ItemBinder itemBinder;
        itemBinder = new ToggleItemBinder();
        // The cast is valid because the adapter picks a binder by the item's registered class, so
        // this listener only sees ToggleItem rows.
        itemBinder.setListener((v, i, item) -> onItemToggled(v, i, (ToggleItem) item));
        adapter.register(ToggleItem.class, itemBinder);

        itemBinder = new SettingItemBinder();
        itemBinder.setListener((v, i, item) -> onOptionClicked(v, i, (SettingItem) item));
        adapter.register(SettingItem.class, itemBinder);

        itemBinder = new ActionButtonBinder();
        itemBinder.setListener((view1, i, item) -> onActionItemClicked(view1, i, (ActionButtonItem) item));
        adapter.register(ActionButtonItem.class, itemBinder);

        // Headers get no listener, so clicks on them do nothing.
        adapter.register(HeaderItem.class, new HeaderBinder());

        recyclerView.setAdapter(adapter);
        // Observers are attached before load so that the mode published by refreshMode and the
        // selection published at the end of load both reach onModeChanged and onSelectionChanged.
        observeData();
        viewModel.load();
    }

    /**
     * 单击添加按钮事件处理：显示名称输入框
     */
    private void onActionItemClicked(View view, int position, ActionButtonItem item) {
        showAddDialog();
    }

    /**
     * 选项切换事件处理：设置模式
     *
     * @param v      切换视图
     * @param i      切换视图位置
     * @param toggle Toggle 选项
     */
    private void onItemToggled(View v, int i, ToggleItem toggle) {
        // Checked maps to mode 3 and unchecked to mode 2; setMode stores the flag and republishes
        // the mode, which rebuilds the list through onModeChanged.
        viewModel.setMode(toggle.isChecked() ? 2 : 3);
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        super.onActionBarCreated(bar);

        ActionBarUtils.setTitle(bar, getString(R.string.cl));
    }

    /**
     * 显示添加对话框
     */
    public final void showAddDialog() {
        // The message depends on the current mode: mode 2 uses R.string.cm, any other mode
        // R.string.cn.
        AlertDialogBuilder builder = AlertDialogBuilder.create(requireContext())
                .setTitle(getString(R.string.b3))
                .setMessage(getString(viewModel.getMode() != 2 ?
                        R.string.cn : R.string.cm))
                .addInput("",
                        "www.example.com", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, this::onChoiceConfirmed)
                .setNegativeButton(android.R.string.cancel, null);
        // The checkbox is only offered in mode 2; onChoiceConfirmed turns a checked box into mode
        // 3 for the new name.
        if (viewModel.getMode() == 2) {
            builder.setCheckbox(R.string.c1, false);
        }
        builder.show();
    }

    /**
     * 构造选项条目
     */
    public final List<Object> buildOptionItems(int mode, Selection lists) {
        List<Object> list = new ArrayList<>();
        // The fixed first row is marked checked only in mode 3, and its subtitle follows the same
        // test (co in mode 3, f9 otherwise).
        String s = getString(mode == 3 ? R.string.co : R.string.f9);
        list.add(new CheckableItem(1, getString(R.string.cl), s, mode == 3));
        list.add(new ActionButtonItem(2, getString(R.string.b3),
                DrawableUtils.loadIcon(requireContext(), R.drawable.b3, R.string.qa)));
        // Until load has run the selection is null, so only the two fixed rows (ids 1 and 2) are
        // shown.
        if (lists == null) {
            return list;
        }
        // Names in mode 2 get their own section under the ce header.
        List<String> defaultList = lists.namesFor(2);
        if (!defaultList.isEmpty()) {
            list.add(new HeaderItem(getString(R.string.ce)));
            for (String option : defaultList) {
                list.add(new SettingItem(option.hashCode(), option));
            }
        }
        List<String> settingList = lists.namesFor(3);
        List<String> detailList = lists.namesFor(1);
        // Modes 3 and 1 share one section, and its header reads the view model's current mode
        // rather than the mode parameter. Example: selection {a:1, b:2, c:3} in mode 2 gives rows
        // checkable, add, header ce, b, header gl, c (subtitle c1), a.
        if (!settingList.isEmpty() || !detailList.isEmpty()) {
            list.add(new HeaderItem(getString(viewModel.getMode() != 2 ?
                    R.string.bu : R.string.gl)));
            for (String option : settingList) {
                list.add(new SettingItem(option.hashCode(), option, getString(R.string.c1)));
            }
            for (String option : detailList) {
                list.add(new SettingItem(option.hashCode(), option));
            }
        }
        return list;
    }

    /**
     * 对话框选项点击事件处理
     *
     * @param name     选项名
     * @param parent   Adapter 视图
     * @param view     选项视图
     * @param position 选项位置
     * @param id       选项 ID
     */
    private void onDialogItemSelected(String name, AdapterView<?> parent, View view, int position, long id) {
        // The dialog position becomes a stored mode: 0→1, 1→2, 2→3; the choice is applied as soon
        // as the item is tapped.
        viewModel.setChoice(name, mapIndexToMode(position));
    }

    /**
     * 保存点击事件处理
     * 将对话框中输入的名称按所选模式保存
     *
     * @param v 单击的视图
     * @param r 对话框结果
     */
    private void onChoiceConfirmed(View v, AlertDialogBuilder.DialogResult r) {
        String name = r.values[0];
        // A checked box means mode 3; otherwise the new name gets the mode opposite the screen's.
        // Example: in mode 2 it is saved as 1, in mode 3 as 2.
        int mode = r.checked ? 3 :
                (viewModel.getMode() == 2 ? 1 : 2);
        // setChoice normalizes the name and does nothing if the selection is not loaded or reports
        // no change.
        viewModel.setChoice(name, mode);
    }

    /**
     * 删除点击事件
     * 将该选项移除
     *
     * @param name 要删除的选项名
     * @param view 单击的视图
     */
    private void onDeleteClicked(String name, View view) {
        // The list updates through the selection observer, since remove republishes the selection
        // when something was removed.
        viewModel.remove(name);
    }

    /**
     * 选择列表选项变化事件处理
     *
     * @param selection lists 对象
     */
    private void onSelectionChanged(Selection selection) {
        // A new selection is combined with the view model's current mode so both inputs of
        // buildOptionItems stay in step.
        updateAdapter(buildOptionItems(viewModel.getMode(), selection));
    }

    /**
     * 显示选项对话框
     */
    public final void showOptionsDialog(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        // The three labels are ordered to match mapIndexToMode, and the preselected position comes
        // from the name's own mode via mapModeToIndex; OK only closes, and the neutral button
        // deletes the name.
        AlertDialogBuilder.create(requireContext())
                .setTitle(name)
                .setSingleChoiceItems(
                        new String[]{
                                getString(R.string.bo),
                                getString(R.string.c9),
                                getString(R.string.c1)
                        }, mapModeToIndex(viewModel.getModeFor(name)),
                        (parent, view, position, id) -> onDialogItemSelected(name, parent, view, position, id))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.s, v -> onDeleteClicked(name, v))
                .show();
    }

    /**
     * 更新列表
     *
     * @param items 列表条目
     */
    public final void updateAdapter(List<Object> items) {
        // The diff must be computed before setItems replaces the list, because afterwards
        // adapter.getItems would return the new list and the diff would be empty.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }

    /**
     * 绑定视图 Model
     */
    public final void observeData() {
        // Observers are bound to the view lifecycle, so they are dropped with the view and
        // re-added by the next onViewCreated without piling up.
        viewModel.getModeLiveData().observe(getViewLifecycleOwner(), this::onModeChanged);
        viewModel.getSelectionLiveData().observe(getViewLifecycleOwner(), this::onSelectionChanged);
    }

    /**
     * 模式变化事件处理
     *
     * @param mode 模式
     */
    private void onModeChanged(Integer mode) {
        // The selection may still be null here, in which case only the two fixed rows are built.
        updateAdapter(buildOptionItems(mode, viewModel.getSelection()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to the fragment, not its view, so it keeps its selection across
        // view recreation; it must exist before onViewCreated calls observeData and load.
        viewModel = new ViewModelProvider(this, AppEnvironment.getViewModelFactory()).get(SettingsViewModel.class);

    }

    /**
     * Maps dialog position to mode: 2→3, 1→2, and 0 or any other position → 1.
     */
    public final int mapIndexToMode(int position) {
        int mode;
        switch (position) {
            case 2:
                mode = 3;
                break;
            case 1:
                mode = 2;
                break;
            default:
                mode = 1;
        }
        return mode;
    }

    /**
     * Inverse of mapIndexToMode for modes 1–3: 2→1, 3→2, and 1 or any unknown mode → 0, so every
     * mode round-trips through the dialog.
     */
    public final int mapModeToIndex(int mode) {
        int position;
        switch (mode) {
            case 2:
                position = 1;
                break;
            case 3:
                position = 2;
                break;
            default:
                position = 0;
        }
        return position;
    }
}
