/*
 * Holds the state shared by the pager and its two pages: the records for one path, the selected
 * record, that record's checked state, the current tab, menu actions, and a map from record key to
 * group names. Records and groups load on an IO thread and are set on the main thread, with
 * subscriptions tied to this view model through LifecycleBinder. Each mutable source is exposed
 * through a LiveData field that refers to the same object. Enabled changes are written to
 * ScriptRepository by record id.
 */
package app.records.ui;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import kit.data.script.ScriptRepository;
import kit.data.script.model.ScriptInfo;
import lib.support.ui.dialog.AlertDialogBuilder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import app.player.AppServices;
import app.ui.SingleLiveEvent;
import app.ui.lifecycle.LifecycleBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * the ViewModel of the records fragment
 *
 */
public class RecordsViewModel extends AutoDisposeViewModel {
    public final MutableLiveData<Integer> tabIndex;
    public final MutableLiveData<Boolean> checkedSource;
    public final MutableLiveData<List<ScriptInfo>> itemsSource;
    public final MutableLiveData<ScriptInfo> selectedSource;
    public final MutableLiveData<Map<String, List<String>>> groupSource;
    /**
     * Source for menu actions; postAction sets it with setValue, which LiveData allows only on the
     * main thread.
     */
    public final SingleLiveEvent<AlertDialogBuilder.Option> actionSource;
    public final ScriptRepository repository;
    public String path;
    public LiveData<Integer> tabIndexLive;
    public LiveData<List<ScriptInfo>> items;
    public LiveData<ScriptInfo> selectedItem;
    public LiveData<Boolean> checkedState;
    public LiveData<AlertDialogBuilder.Option> actions;

    /**
     * A null repository result becomes an empty list, so observers can call isEmpty without a null
     * check.
     */
    private List<ScriptInfo> queryRecords(String path) {
        List<ScriptInfo> scripts = repository.findByUrl(path);
        return scripts == null ? new ArrayList<>() : scripts;
    }

    private void postGroups(HashMap<String, List<String>> map) {
        // Runs on the main thread because of observeOn, where setValue is allowed.
        groupSource.setValue(map);
    }

    public void setTabIndex(int index) {
        tabIndex.setValue(index);
    }

    /**
     * Each key maps to its array's strings, sorted, and keys with empty arrays are skipped; for
     * example, {"k":["b","a"],"e":[]} gives {k=[a, b]}. Bad JSON or a value that is not an array
     * throws inside the callable and is logged by Timber::e, leaving the groups unchanged.
     */
    public void loadGroups(String data) {
        Single.fromCallable(
                        () -> {
                            HashMap<String, List<String>> map = new HashMap<>();
                            JSONObject self = new JSONObject(data);
                            Iterator<String> iterator = self.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                List<String> list = new ArrayList<>();
                                JSONArray source = self.getJSONArray(key);
                                int count = source.length();
                                for (int i = 0; i < count; i++) {
                                    String value = source.getString(i);
                                    list.add(value);
                                }
                                if (list.isEmpty()) continue;
                                Collections.sort(list);
                                map.put(key, list);
                            }
                            return map;
                        })
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(this))
                .subscribe(
                        m -> postGroups(m),
                        Timber::e);
    }

    public void setItemChecked(ScriptInfo script, boolean checked) {
        // A null record is ignored; otherwise the flag is set on the object and then stored from
        // its value.
        if (script == null) return;
        script.setEnabled(checked);
        repository.setEnabled(script.getId(), script.isEnabled());
    }

    public RecordsViewModel() {
        path = null;
        tabIndex = new MutableLiveData<>();
        tabIndexLive = tabIndex;
        itemsSource = new MutableLiveData<>();
        items = itemsSource;
        selectedSource = new MutableLiveData<>();
        selectedItem = selectedSource;
        actionSource = new SingleLiveEvent<>();
        actions = actionSource;
        checkedSource = new MutableLiveData<>();
        checkedState = checkedSource;
        groupSource = new MutableLiveData<>();
        // The repository comes from the AppServices instance when the view model is built.
        repository = AppServices.getInstance().getScriptRepository();
    }

    /**
     * Stores the path for later add actions and the summary, then starts a new load for it.
     */
    public void setPath(String url) {
        path = url;
        loadItems(url);
    }

    /**
     * Does nothing when nothing is selected. The flipped flag is posted to checkedSource before it
     * is saved, so both pages update from the same ScriptInfo object.
     */
    public void toggleSelected() {
        ScriptInfo script = selectedItem.getValue();
        if (script == null) return;
        script.setEnabled(!script.isEnabled());
        checkedSource.setValue(script.isEnabled());
        repository.setEnabled(script.getId(), script.isEnabled());
    }

    // 添加或编辑脚本
    public static final int ACTION_ADD = 0;

    public static final int ACTION_EDIT = 1;

    // 启用或禁用脚本
    public static final int ACTION_ENABLE = 2;

    public static final int ACTION_MANAGE = 3;
    
    public LiveData<Map<String, List<String>>> getGroupedItems() {
        return groupSource;
    }

    public int getSelectedId() {
        // Returns 0 when nothing is selected.
        return selectedItem.getValue() == null ? 0 : selectedItem.getValue().getId();
    }

    public String getSelectedKey() {
        return repository.getKey(getSelectedId());
    }

    /**
     * Returns null when the repository has no key, the groups have not loaded, or the key is not
     * in the map.
     */
    public List<String> getSelectedGroup() {
        String key = repository.getKey(getSelectedId());
        if (key == null) return null;
        Map<String, List<String>> data = groupSource.getValue();
        if (data == null) return null;
        return data.get(key);
    }

    public ScriptInfo getSelectedItem() {
        return selectedItem.getValue();
    }

    public String getPath() {
        return path;
    }

    public void loadItems(String path) {
        // A failed query is logged at debug level and leaves items unchanged.
        Single.fromCallable(() -> queryRecords(path))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(this))
                .subscribe(
                        records -> itemsSource.setValue(records),
                        Timber::d);
    }

    public void postAction(AlertDialogBuilder.Option action) {
        actionSource.setValue(action);
    }

    public void setSelectedItem(ScriptInfo script) {
        selectedSource.setValue(script);
    }
}
