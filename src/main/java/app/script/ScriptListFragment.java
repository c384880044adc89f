/*
 * Shows the user's scripts below a global enable switch, an update-interval picker and a header,
 * and handles adding, editing, updating and deleting scripts. The picker appears only when some
 * script has an update URL. mScripts is the in-memory copy of the list; every change to it or to
 * the settings is followed by buildItems and submitItems, which diff the new entries against the
 * adapter's current ones. Repository work runs on the io scheduler, and results return on the main
 * thread bound to the view lifecycle. Text, file and URL imports all pass through buildImportTask
 * and showUpdateDialog before startUpdate saves the script.
 */
package app.script;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.model.text.Crypto;
import kit.data.script.ScriptRepository;
import kit.data.script.model.ScriptRequest;
import kit.data.script.model.UserScript;
import lib.base.script.net.UrlFetcher;
import lib.common.ui.adapter.FolderListAdapter;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.item.HeaderDelegate;
import kit.support.ui.item.HeaderItem;
import app.storage.list.ItemClickListener;
import lib.common.ui.item.ItemDelegate;
import lib.base.ui.list.SpinnerDelegate;
import lib.base.ui.list.SpinnerItem;
import lib.common.ui.item.SwitchItemDelegate;
import support.ui.kit.item.SwitchItem;
import lib.base.ui.contract.OpenDocumentContract;
import lib.base.ui.result.OperationResult;
import lib.support.ui.util.FragmentUtils;
import lib.base.ui.util.IOUtils;
import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.ToastUtils;

import io.reactivex.rxjava3.core.Maybe;

import app.browser.env.AppEnvironment;
import app.browser.icon.DrawableUtils;
import app.player.AppServices;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.ui.helper.DelayedTasks;
import app.script.rules.FileUtils;
import app.script.rules.IntentUtils;
import app.ui.lifecycle.LifecycleBinder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScriptListFragment extends PlaceholderFragment {
    /**
     * onScriptResult reads the saved script's id from the result bundle under the key "id".
     */
    private static final String SCRIPT_RESULT_KEY = "script_result_v2";
    /**
     * Both launchers are field initializers so they are registered before the fragment starts, as
     * the Activity Result API requires. pickScriptFile tries mFilePicker first and falls back to
     * mTextFilePicker.
     */
    public final ActivityResultLauncher<String[]> mFilePicker = registerForActivityResult(new OpenDocumentContract(), uri -> onFilePicked(uri));
    public final ActivityResultLauncher<String> mTextFilePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> onTextFilePicked(uri));
    public ScriptRepository mScriptManager;
    /**
     * Ordered source for the script rows. It is created in onViewCreated, so any method that
     * touches it must run after the view exists.
     */
    public List<UserScript> mScripts;
    public FolderListAdapter mAdapter;
    public BrowserSettings mSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mScriptManager = AppServices.getPreferences().getScriptRepository();
        this.mSettings = AppEnvironment.getSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.mScripts = new ArrayList<>();
        // The adapter starts with no entries; loadScripts fills it asynchronously.
        this.mAdapter = new FolderListAdapter(Collections.emptyList());
        // FolderListAdapter picks a delegate by the entry's class, so SwitchItem, SpinnerItem,
        // HeaderItem and ScriptItem each need their own registration here.
        ItemDelegate switchDelegate = new SwitchItemDelegate();
        switchDelegate.setListener((ItemClickListener<SwitchItem>) (view1, i, switchItem) -> onScriptsToggled(view1, i, switchItem));
        this.mAdapter.registerDelegate(SwitchItem.class, switchDelegate);
        ItemDelegate spinnerDelegate = new SpinnerDelegate();
        spinnerDelegate.setListener((ItemClickListener<SpinnerItem>) (view1, i, spinnerItem) -> onUpdateIntervalClicked(view1, i, spinnerItem));
        this.mAdapter.registerDelegate(SpinnerItem.class, spinnerDelegate);
        this.mAdapter.registerDelegate(HeaderItem.class, new HeaderDelegate());
        ScriptAdapter scriptAdapter = new ScriptAdapter();
        scriptAdapter.setCheckListener((view1, i, z, scriptItem) -> onScriptEnabledChanged(view1, i, z, scriptItem));
        scriptAdapter.setClickListener((view1, i, scriptItem) -> onScriptItemClicked(view1, i, scriptItem));
        scriptAdapter.setLongClickListener((view1, i, scriptItem) -> onScriptItemLongClicked(view1, i, scriptItem));
        this.mAdapter.registerDelegate(ScriptItem.class, scriptAdapter);
        this.recyclerView.setAdapter(this.mAdapter);
        // Loading starts here rather than in onCreate because the subscription is bound to
        // getViewLifecycleOwner, which is only available once the view is created.
        loadScripts();
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, getString(R.string.og));
        actionBar.addAction(TYFActionBar.ActionItem.create(DrawableUtils.createIcon(requireContext(), R.drawable.b3, R.string.qa), getString(R.string.b1)), view -> onAddButtonClicked(view));
    }

    /**
     * Used for stream imports. When the content could not be parsed, the pair holds a null
     * request, and showUpdateDialog reports that with a toast.
     */
    private void onUrlImportDone(Pair<ScriptRequest, UserScript> result) {
        showUpdateDialog(result.first, result.second);
    }

    /**
     * Used for URL installs and updates. The scriptId given to loadScriptForImport decides which
     * existing script, if any, the pair carries.
     */
    private void onUpdateImportDone(Pair<ScriptRequest, UserScript> result) {
        showUpdateDialog(result.first, result.second);
    }

    public final void loadScripts() {
        // Load errors are only logged, and the list stays as it was.
        io.reactivex.rxjava3.core.Single.fromCallable(() -> loadScriptList())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(data -> onScriptsLoaded(data), timber.log.Timber::d);
    }

    private List<UserScript> loadScriptList() {
        return this.mScriptManager.getAll();
    }

    private void onScriptsLoaded(List<UserScript> scripts) {
        // Each script's stored status is attached before mScripts is replaced, so the first build
        // already reflects it.
        for (UserScript script : scripts) {
            script.setStatus(this.mScriptManager.loadStatus(script.getId()));
        }
        this.mScripts.clear();
        this.mScripts.addAll(scripts);
        submitItems(buildItems());
    }

    private void onFilePicked(Uri uri) {
        if (uri != null) {
            // FileUtils.openInputStream may give null. readStreamContent then completes empty, so
            // nothing follows the progress message.
            importFromStream(FileUtils.openInputStream(requireContext(), uri));
        }
    }

    private void onTextFilePicked(Uri uri) {
        if (uri != null) {
            importFromStream(FileUtils.openInputStream(requireContext(), uri));
        }
    }

    private void onUrlEntered(View view, AlertDialogBuilder.DialogResult result) {
        String[] inputs = result.inputs;
        // Only the first input field is used. It is trimmed before Crypto.isUrl checks it, and an
        // invalid value only shows a toast.
        if (inputs != null && inputs.length >= 1) {
            String url = inputs[0].trim();
            if (!Crypto.isUrl(url)) {
                ToastUtils.showToast(requireContext(), R.string.u4);
            } else {
                updateScript(url);
            }
        }
    }

    public final void updateScript(String url) {
        // A scriptId of 0 targets no particular script, so loadScriptForImport matches by the
        // request key instead.
        updateScriptFromUrl(url, 0);
    }

    private void onUpdateConfirmed(ScriptItem item, View view, AlertDialogBuilder.DialogResult result) {
        // Reuses the script's own update URL and id, so the download replaces that script instead
        // of adding a new one.
        updateScriptFromUrl(item.getScript().getUpdateUrl(), item.getScript().getId());
    }

    public final void importFromStream(InputStream stream) {
        ToastUtils.showMessage(requireContext(), getString(R.string.tc));
        // A stream without a userscript header yields an empty string, which still goes to
        // buildImportTask. If ScriptRequest.create returns null for it, the pair's null request
        // makes showUpdateDialog show the error toast.
        readStreamContent(stream).flatMap(content -> buildImportTask(content, null, 0)).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).to(LifecycleBinder.bind(getViewLifecycleOwner())).subscribe(result -> onUrlImportDone(result), timber.log.Timber::e);
    }

    /**
     * url is passed on to ScriptRequest.create and is null for stream imports.
     */
    public final Maybe<Pair<ScriptRequest, UserScript>> buildImportTask(String content, String url, int scriptId) {
        return Maybe.fromCallable(() -> loadScriptForImport(content, url, scriptId));
    }

    private Pair<ScriptRequest, UserScript> loadScriptForImport(String content, String url, int scriptId) {
        ScriptRequest request = ScriptRequest.create(content, url);
        // A pair of nulls is returned instead of null so the Maybe still emits and the failure
        // reaches showUpdateDialog's toast. A null from fromCallable would complete the Maybe
        // silently.
        if (request == null) {
            return new Pair<>(null, null);
        }
        // A positive scriptId looks up that exact script. Otherwise findByKey looks for an
        // installed script with the same key, so re-importing a script that is already installed
        // is offered as an update, and a null result means a fresh install.
        UserScript script = scriptId > 0 ? this.mScriptManager.getById(scriptId) : this.mScriptManager.findByKey(request.getKey());
        return new Pair<>(request, script);
    }

    public final void updateScriptFromUrl(String url, int scriptId) {
        ToastUtils.showMessage(requireContext(), getString(R.string.tc));
        readUrlContent(url).flatMap(content -> buildImportTask(content, url, scriptId)).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).to(LifecycleBinder.bind(getViewLifecycleOwner())).subscribe(result -> onUpdateImportDone(result), timber.log.Timber::e);
    }

    public final void onScriptUpdateClicked(UserScript script) {
        String url = script.getUpdateUrl();
        if (url != null && !url.isEmpty()) {
            updateScriptFromUrl(url, script.getId());
        }
    }

    private void onScriptsToggled(View view, int i, SwitchItem switchItem) {
        // Id 1 is the global switch entry created in buildItems; any other id is ignored.
        switch (switchItem.getId()) {
            case 1:
                FeatureFlags flags = this.mSettings.getExtendedFlags();
                // The stored flag is the negation of switchItem.isChecked(). The list is then
                // rebuilt so the switch and every ScriptItem's row flag pick up the stored value.
                flags.setScriptsEnabled(!switchItem.isChecked());
                this.mSettings.setExtendedFlags(flags);
                submitItems(buildItems());
                return;
            default:
                return;
        }
    }

    private void onUpdateIntervalClicked(View view, int i, SpinnerItem spinnerItem) {
        switch (spinnerItem.getId()) {
            // Id 2 is the update-interval entry, which exists only when some script has an update
            // URL.
            case 2:
                showIntervalDialog(spinnerItem, i);
                return;
            default:
                return;
        }
    }

    private void onScriptEnabledChanged(View view, int i, boolean isChecked, ScriptItem scriptItem) {
        // The in-memory script is changed as well as the repository, so a later rebuild binds the
        // checkbox with the new state without reloading.
        scriptItem.getScript().setEnabled(isChecked);
        this.mScriptManager.setEnabled(scriptItem.getScript().getId(), isChecked);
    }

    public final List<Object> buildItems() {
        // With no scripts, no entries are built at all, so submitItems shows the placeholder
        // instead of a lone switch.
        if (this.mScripts.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> items = new ArrayList<>();
        boolean hasUpdateUrls = false;
        for (UserScript script : this.mScripts) {
            // Only a null update URL is excluded here; an empty string still makes the interval
            // picker appear.
            if (script.getUpdateUrl() != null) {
                hasUpdateUrls = true;
            }
        }
        boolean scriptsEnabled = this.mSettings.getExtendedFlags().isScriptsEnabled();
        items.add(new SwitchItem(1, getString(R.string.gb), scriptsEnabled));
        if (hasUpdateUrls) {
            items.add(new SpinnerItem(2, getString(R.string.tw), ArrayUtils.getItem(requireContext(), R.array.j, getUpdateIntervalIndex())));
        }
        items.add(new HeaderItem(getString(R.string.og)));
        for (UserScript script2 : this.mScripts) {
            // Every row gets the same global flag, so turning scripts off disables and dims all
            // rows together.
            items.add(new ScriptItem(script2, scriptsEnabled));
        }
        return items;
    }

    public final int getUpdateIntervalIndex() {
        // The stored interval is in milliseconds. The result is the index of the last day step (0,
        // 1, 3, 7, 15) that the interval reaches. For example, 5 days is 432000000 ms; it passes
        // the 0, 1 and 3 day steps and yields index 2.
        long intervalMillis = this.mSettings.getCheckInterval("scripts");
        int[] intervalsDays = {0, 1, 3, 7, 15};
        int index = 0;
        for (int i = 0; i < intervalsDays.length; i++) {
            // The product is computed in int. The largest step, 15 days, is 1296000000 ms and
            // still fits.
            if (intervalMillis >= ((long) ((((intervalsDays[i] * 24) * 60) * 60) * 1000))) {
                index = i;
            }
        }
        return index;
    }

    public final void showIntervalDialog(SpinnerItem spinnerItem, int position) {
        AlertDialogBuilder.from(requireContext()).setTitleRes(R.string.tw).setSingleChoice(R.array.j, getUpdateIntervalIndex(), (adapterView, view, i, j) -> onIntervalSelected(adapterView, view, i, j)).show();
    }

    private void onIntervalSelected(AdapterView<?> adapterView, View view, int which, long id) {
        int[] intervalsDays = {0, 1, 3, 7, 15};
        // which indexes the same day steps as getUpdateIntervalIndex, so both arrays must stay
        // aligned with each other and with R.array.j. For example, choosing index 3 stores
        // 604800000 ms, which is 7 days.
        this.mSettings.setCheckInterval("scripts", intervalsDays[which] * 24 * 60 * 60 * 1000);
        submitItems(buildItems());
    }

    private void onAddButtonClicked(View view) {
        showAddMenu(view);
    }

    public final void showAddMenu(View view) {
        AlertDialogBuilder.from(requireContext()).setItems(new String[]{getString(R.string.b1), getString(R.string.iu), getString(R.string.it)}, (adapterView, view2, i, j) -> onAddMenuSelected(adapterView, view2, i, j)).showAt(view);
    }

    private void onAddMenuSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // Positions follow the order of the three strings built in showAddMenu.
        switch (i) {
            case 0:
                // The editor is opened with id -1 here, unlike the script ids passed for existing
                // scripts.
                openScriptEditor(-1);
                return;
            case 1:
                showUrlInputDialog();
                return;
            case 2:
                pickScriptFile();
                return;
            default:
                return;
        }
    }

    public final void showUrlInputDialog() {
        AlertDialogBuilder.from(requireContext()).setTitleRes(R.string.iu).setInput("", getString(R.string.i6), 1)
                .setPositiveButton(android.R.string.ok, (view, dialogResult) -> onUrlEntered(view, dialogResult)).show();
    }

    public final void pickScriptFile() {
        boolean picked = false;
        // The document picker needs API 19 or later. If it is unavailable or has no handler, the
        // GET_CONTENT picker is tried, and a second failure is only logged.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                this.mFilePicker.launch(new String[]{"text/plain", "application/javascript"});
                picked = true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (!picked) {
            try {
                this.mTextFilePicker.launch("text/plain");
            } catch (ActivityNotFoundException e2) {
                e2.printStackTrace();
            }
        }
    }

    private void onDependenciesFetched(String title, OperationResult result) {
        // getValue is read only when isSuccess is true. The saved id then goes through
        // onScriptSaved to refresh the list.
        if (result.isSuccess()) {
            ToastUtils.showMessage(requireContext(), getString(R.string.t_, title));
            onScriptSaved(((UserScript) result.getValue()).getId());
        } else {
            ToastUtils.showMessage(requireContext(), getString(R.string.t9, title));
        }
    }

    private void onScriptItemClicked(View view, int i, ScriptItem scriptItem) {
        // A script flagged as having an update opens an update prompt instead of the editor.
        if (scriptItem.getScript().isUpdateAvailable()) {
            AlertDialogBuilder.from(requireContext()).setTitle(scriptItem.getScript().getName()).setMessage(getString(R.string.n2))
                    .setPositiveButton(android.R.string.ok, (view1, dialogResult) -> onUpdateConfirmed(scriptItem, view1, dialogResult))
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else {
            openScriptEditor(scriptItem.getScript().getId());
        }
    }

    private boolean onScriptItemLongClicked(View view, int i, ScriptItem scriptItem) {
        UserScript script = scriptItem.getScript();
        AlertDialogBuilder builder = AlertDialogBuilder.from(view.getContext());
        List items = new ArrayList<>();
        // Menu ids 1 to 5 are what onScriptMenuItemClicked dispatches on. Entries 2 and 3 are
        // added only when the matching URL is non-empty.
        items.add(new AlertDialogBuilder.ListItem(1, getString(R.string.x)));
        if (!(script.getUpdateUrl() == null || script.getUpdateUrl().isEmpty())) {
            items.add(new AlertDialogBuilder.ListItem(2, getString(R.string.tu)));
        }
        if (!(script.getHomepageUrl() == null || script.getHomepageUrl().isEmpty())) {
            items.add(new AlertDialogBuilder.ListItem(3, getString(R.string.ia)));
        }
        items.add(new AlertDialogBuilder.ListItem(4, getString(R.string.n)));
        items.add(new AlertDialogBuilder.ListItem(5, getString(R.string.s)));
        // The row position i is captured for showDeleteDialog. The menu row i2 is not used for
        // dispatch because the optional entries shift rows; the list item id is used instead.
        builder.setListItems(items, (adapterView, view2, i2, j) -> onScriptMenuItemClicked(script, i, adapterView, view2, i2, j));
        builder.showAt(view);
        return true;
    }

    private void onScriptMenuItemClicked(UserScript script, int position, AdapterView<?> adapterView, View view, int i, long id) {
        if (id == 1) {
            openScriptEditor(script.getId());
        } else if (id == 2) {
            onScriptUpdateClicked(script);
        } else if (id == 3) {
            openScriptHome(script);
        } else if (id == 4) {
            ToastUtils.copyWithToast(requireContext(), script.getUpdateUrl(), R.string.t5);
        } else if (id == 5) {
            showDeleteDialog(position, script);
        }
    }

    public final void openScriptEditor(int id) {
        // The listener is registered before the editor is shown so no result is missed, and
        // onScriptResult clears it after the first result.
        getParentFragmentManager().setFragmentResultListener(SCRIPT_RESULT_KEY, this, (requestKey, bundle) -> onScriptResult(requestKey, bundle));
        FragmentUtils.show(this, ScriptEditFragment.class, ScriptEditFragment.createArgsWithId(id));
    }

    private void onScriptResult(String requestKey, Bundle bundle) {
        // A result without an id leaves the list unchanged, but the listener is still cleared.
        if (bundle != null && bundle.containsKey("id")) {
            onScriptSaved(bundle.getInt("id"));
        }
        getParentFragmentManager().clearFragmentResultListener(SCRIPT_RESULT_KEY);
    }

    public final void showUpdateDialog(ScriptRequest request, UserScript script) {
        String oldVersion;
        // A null request means the content could not be parsed as a script.
        if (request == null) {
            ToastUtils.showToast(requireContext(), R.string.nn);
            return;
        }
        if (script == null) {
            oldVersion = null;
        } else {
            oldVersion = script.getVersion();
        }
        String newVersion = request.getInfo().getVersion();
        // A missing new version falls back to the installed version, or else to "0.1". For
        // example, with 1.2 installed and no version in the download, newVersion becomes 1.2, so
        // the dialog reports the script as unchanged rather than updated.
        if (newVersion == null) {
            if (oldVersion != null) {
                newVersion = oldVersion;
            } else {
                newVersion = "0.1";
            }
        }
        AlertDialogBuilder dialogBuilder = AlertDialogBuilder.from(requireContext());
        String dialogMessage = null;
        boolean enable = false;
        if (script == null) {
            dialogBuilder.setTitle(getString(R.string.sp));
            dialogMessage = getString(R.string.k9, request.getInfo().getName(), newVersion);
        } else {
            // Versions are compared only as text. For example, 1.0 installed and 1.1 downloaded
            // gives the updated title and message, while equal strings give the unchanged ones.
            boolean isUpdated = !newVersion.equals(oldVersion);
            dialogBuilder.setTitle(getString(isUpdated ? R.string.t0 : R.string.st));
            dialogMessage = isUpdated ? getString(R.string.ki, request.getInfo().getName(), oldVersion != null ? oldVersion : "0.1", newVersion) : getString(R.string.kd, request.getInfo().getName(), newVersion);
        }
        dialogBuilder.setMessage(dialogMessage);
        if (script != null) {
            enable = true;
        }
        if (script != null) {
            // Before saving, the existing script's enabled state is copied onto the request.
            request.setUpdateEnabled(script.isEnabled());
        }
        boolean finalEnable = enable;
        dialogBuilder.setPositiveButton(android.R.string.ok, (view, dialogResult) -> onUpdateDialogConfirmed(request, finalEnable, script, view, dialogResult));
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.show();
    }

    private void onUpdateDialogConfirmed(ScriptRequest request, boolean enable, UserScript script, View view, AlertDialogBuilder.DialogResult result) {
        // With enable false, 0 makes startUpdate insert a new script; otherwise the existing id
        // makes it update that script.
        startUpdate(request, enable ? script.getId() : 0);
    }

    public final void startUpdate(ScriptRequest request, int scriptId) {
        String title = request.getInfo().getName();
        io.reactivex.rxjava3.core.Single.fromCallable(() -> fetchDependencies(request, scriptId))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .to(LifecycleBinder.bind(getViewLifecycleOwner()))
                .subscribe(result -> onDependenciesFetched(title, result), timber.log.Timber::d);
    }

    private OperationResult fetchDependencies(ScriptRequest request, int scriptId) {
        // Required resources are downloaded before anything is saved. If the download fails,
        // nothing is written and the result carries null.
        boolean downloaded = this.mScriptManager.downloadDependencies(request.getRequires());
        timber.log.Timber.d("download dependencies: %s", downloaded);
        UserScript result = null;
        if (!downloaded) {
            return OperationResult.of(null);
        }
        int sucessId = 0;
        if (scriptId > 0) {
            // An id that is not positive, whether from a failed update or a failed insert, leaves
            // result null.
            if (this.mScriptManager.update(scriptId, request)) {
                sucessId = scriptId;
            }
        } else {
            sucessId = this.mScriptManager.insert(request);
        }
        if (sucessId > 0) {
            result = this.mScriptManager.getById(sucessId);
        }
        return OperationResult.of(result);
    }

    public final void showDeleteDialog(int position, UserScript script) {
        AlertDialogBuilder.from(requireContext()).setTitleRes(R.string.s).setMessage(getString(R.string.el, script.getName())).setPositiveButton(android.R.string.ok, (view, dialogResult) -> onDeleteConfirmed(script, view, dialogResult)).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void onDeleteConfirmed(UserScript script, View view, AlertDialogBuilder.DialogResult result) {
        this.mScriptManager.delete(script.getId());
        // A script missing from mScripts is removed from storage only, and the list is not
        // rebuilt.
        int pos = indexOfScript(script.getId());
        if (pos >= 0) {
            this.mScripts.remove(pos);
            submitItems(buildItems());
        }
    }

    public final int indexOfScript(int scriptId) {
        int count = this.mScripts.size();
        for (int i = 0; i < count; i++) {
            if (this.mScripts.get(i).getId() == scriptId) {
                return i;
            }
        }
        return -1;
    }

    public final void onScriptSaved(int scriptId) {
        // The saved script is reloaded from the repository, with its status, so the row shows its
        // stored state.
        UserScript script = this.mScriptManager.getById(scriptId);
        if (script != null) {
            script.setStatus(this.mScriptManager.loadStatus(scriptId));
            int pos = indexOfScript(scriptId);
            // A new script is put first and the list is scrolled to the top. An existing script is
            // replaced at its index, so DiffUtil sees a change in place.
            if (pos < 0) {
                this.mScripts.add(0, script);
                submitItems(buildItems());
                if (this.recyclerView.getLayoutManager() != null) {
                    this.recyclerView.getLayoutManager().scrollToPosition(0);
                }
            } else {
                this.mScripts.set(pos, script);
                submitItems(buildItems());
            }
            // markScriptUpdated runs later through DelayedTasks, after the list has been
            // refreshed.
            DelayedTasks.post(() -> markScriptUpdated(scriptId));
        }
    }

    private void markScriptUpdated(int scriptId) {
        this.mScriptManager.apply(this.mScriptManager.prepare(scriptId));
    }

    public final void openScriptHome(UserScript script) {
        String url = script.getHomepageUrl();
        if (url != null && !url.isEmpty()) {
            IntentUtils.openUrl(requireContext(), url);
        }
    }

    public final Maybe<String> readUrlContent(String url) {
        // If UrlFetcher.fetch returns null, the Maybe ends empty so no dialog follows; a thrown
        // error reaches the Timber::e handler instead.
        return Maybe.fromCallable(() -> UrlFetcher.fetch(url));
    }

    public final Maybe<String> readStreamContent(InputStream stream) {
        return Maybe.fromCallable(() -> {
            if (stream == null) {
                return null;
            }
            int lineCount = 0;
            StringBuilder script = new StringBuilder();
            boolean containsHeader = false;
            // The reader is closed by try-with-resources and the stream again in finally. Read
            // errors are printed, and any text read before the error is kept.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                String line = reader.readLine();
                while (line != null) {
                    lineCount++;
                    if (!containsHeader) {
                        containsHeader = line.startsWith("// ==UserScript==");
                        // Give up when no userscript header shows up within the first 32 lines
                        if (!containsHeader && lineCount > 32) {
                            break;
                        }
                    }
                    script.append(line);
                    script.append("\n");
                    line = reader.readLine();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.close(stream);
            }
            // Content without a header becomes an empty string rather than null, so the import
            // still goes on to ScriptRequest.create.
            return containsHeader ? script.toString() : "";
        });
    }

    public final void submitItems(List<Object> items) {
        // The diff is computed against the adapter's current entries before they are replaced and
        // is then dispatched. The placeholder shows only when no entries remain.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ScriptDiffCallback(this.mAdapter.getItems(), items));
        this.mAdapter.setItems(items);
        diffResult.dispatchUpdatesTo(this.mAdapter);
        setShowingPlaceholder(items.isEmpty());
    }
}
