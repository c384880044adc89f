/*
 * Shows and edits one sync account's settings as a RecyclerView list. buildItems reads the account
 * from the injected SyncSource and turns it into action, header, toggle and row items; submitItems
 * diffs them against the adapter's current list. Click handlers open dialogs that write an updated
 * account back to the store and rebuild the list, or fetch item lists on an IO thread and show
 * their names. The store must be injected in onAttach before onViewCreated first calls
 * refreshItems. Account selection returns as a fragment result under SYNC_RESULT_KEY.
 */
package app.sync.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.icon.DrawableUtils;
import app.settings2.BrowserSettings;
import app.browser.env.AppEnvironment;
import h.a.webdav.sync.SyncSource;
import h.a.webdav.ui.SyncTabsFragment;
import h.a.webdav.model.Account;
import app.core.sync.model.AccountBundles;
import h.a.webdav.model.SyncAccount;
import app.core.sync.model.SyncPayload;
import h.a.webdav.task.SyncItem;
import app.ui.lifecycle.LifecycleBinder;
import app.script.rules.TimeFormatter;
import app.script.rules.ViewUtils;

import lib.common.lang.ObjectUtils;
import lib.common.ui.adapter.FolderListAdapter;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.item.ActionItem;
import lib.common.ui.item.ActionItemDelegate;
import kit.support.ui.item.HeaderItem;
import lib.common.ui.list.HeaderItemDelegate;
import app.storage.list.ItemClickListener;
import lib.common.ui.item.ItemDelegate;
import lib.common.ui.item.ItemDiffCallback;
import lib.common.ui.list.RowItem;
import lib.common.ui.list.RowItemDelegate;
import kit.support.ui.item.ToggleItem;
import lib.common.ui.list.ToggleItemDelegate;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.ToastUtils;
import lib.common.ui.builder.ViewBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class SyncFragment extends Fragment {
    /**
     * Key under which showSyncDialog registers the account result listener and onSyncResult clears
     * it.
     */
    private static final String SYNC_RESULT_KEY = "syncingDialogResult";

    public FolderListAdapter adapter;
    /**
     * Time in milliseconds of the last accepted performAction call, used to drop repeats within
     * one second.
     */
    public long lastActionTime = 0;
    public RecyclerView recyclerView;
    public BrowserSettings settings;
    /**
     * Source of the account and of the change, upload and download lists; every method that reads
     * it needs onAttach to have run first.
     */
    public SyncSource store;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Injection runs here because onViewCreated immediately builds items from store.
        AppEnvironment.from(context).inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // recyclerView was created in onCreateView, which runs before this method.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // The adapter starts empty, so the first diff in submitItems treats every built item as an
        // insertion.
        this.adapter = new FolderListAdapter(Collections.emptyList());
        ActionItemDelegate actionDelegate = new ActionItemDelegate();
        // On the account item, a plain click opens the account dialog, a secondary click runs
        // performAction(1) and a long click opens the action menu.
        actionDelegate.setOnClick((view2, position, item) -> onSyncClicked(view2, position, item));
        actionDelegate.setOnSecondaryClick((view2, position, item) -> onOptionOneChosen(view2, position, item));
        actionDelegate.setOnLongClick((view2, position, item) -> onClearClicked(view2, position, item));
        this.adapter.register(ActionItem.class, actionDelegate);
        ItemDelegate toggleDelegate = new ToggleItemDelegate();
        // Only the toggle with id 3 reacts; see onToggleClicked.
        toggleDelegate.setOnClick((ItemClickListener<ToggleItem>) (view2, position, item) -> onToggleClicked(view2, position, item));
        this.adapter.register(ToggleItem.class, toggleDelegate);
        ItemDelegate rowDelegate = new RowItemDelegate();
        rowDelegate.setOnClick((ItemClickListener<RowItem>) (view2, position, item) -> onRowClicked(view2, position, item));
        this.adapter.register(RowItem.class, rowDelegate);
        this.adapter.register(HeaderItem.class, new HeaderItemDelegate());
        this.recyclerView.setAdapter(this.adapter);
        refreshItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 is MATCH_PARENT, so the list fills its container in both directions.
        this.recyclerView = (RecyclerView) new ViewBuilder<>(new RecyclerView(requireContext()), new FrameLayout.LayoutParams(-1, -1)).build();
        ViewUtils.applyStyle(this.recyclerView);
        return this.recyclerView;
    }

    public final void refreshItems() {
        submitItems(buildItems());
    }

    /**
     * Items always come in this order: account action item (id 2), header, auto-sync toggle (id
     * 3), types row (id 4), actions row (id 5). The disabled flag is passed to the dependent rows.
     */
    public final List<Object> buildItems() {
        SyncPayload payload;
        SyncAccount account = this.store.getAccount();
        Account syncAccount = null;
        // Only an Account payload is used; a missing account or any other payload type leaves
        // syncAccount null, which disables the controls.
        if (!(account == null || (payload = account.getPayload()) == null)) {
            if (payload instanceof Account) {
                syncAccount = (Account) payload;
            }
        }
        List<Object> items = new ArrayList<>();
        boolean disabled = syncAccount == null || syncAccount.isEmpty();
        if (!disabled) {
            long timestamp = this.store.getLastModified();
            String accountText;
            String accountSecondary;
            if (syncAccount.getUsername() == null || syncAccount.getUsername().isEmpty()) {
                accountText = getString(browser.centent.com.R.string.q2);
            } else {
                // Show only the first three characters, mask the rest
                String remaining = syncAccount.getUsername();
                // Keeps the first three characters and stars the rest. Example: "alice" has length
                // 5, so masked is 2; the builder takes "ali" and appends "**", giving "ali**".
                // Names of three characters or fewer are shown as they are.
                int masked = Math.max(0, remaining.length() - 3);
                if (masked > 0) {
                    StringBuilder maskedBuilder = new StringBuilder();
                    maskedBuilder.append(remaining.substring(0, remaining.length() - masked));
                    while (masked > 0) {
                        maskedBuilder.append('*');
                        masked--;
                    }
                    accountText = getString(browser.centent.com.R.string.q3, maskedBuilder.toString());
                } else {
                    accountText = getString(browser.centent.com.R.string.q3, syncAccount.getUsername());
                }
            }
            // A timestamp of 0 selects a separate string instead of a formatted time.
            if (timestamp == 0) {
                accountSecondary = getString(browser.centent.com.R.string.hw);
            } else {
                accountSecondary = getString(browser.centent.com.R.string.q4, TimeFormatter.format(requireContext(), timestamp));
            }
            items.add(new ActionItem(2, accountText, accountSecondary, DrawableUtils.create(requireContext(), browser.centent.com.R.drawable.cv, browser.centent.com.R.string.rs), getString(browser.centent.com.R.string.pn), true));
        } else {
            items.add(new ActionItem(2, getString(browser.centent.com.R.string.q2), getString(browser.centent.com.R.string.l1), DimenUtils.getDrawable(requireContext(), browser.centent.com.R.drawable.cv), getString(browser.centent.com.R.string.pn), false, false));
        }
        items.add(new HeaderItem(getString(browser.centent.com.R.string.c3)));
        // Auto-sync and the type flags come from the SyncAccount itself, so they show even when
        // its payload disables the rows.
        boolean autoSyncEnabled = account != null && account.isAutoSync();
        items.add(new ToggleItem(3, getString(browser.centent.com.R.string.c3), null, autoSyncEnabled, disabled));
        int flags = account == null ? 0 : account.getSyncTypes();
        // One label per enabled type flag
        String[] labels = new String[5];
        int labelCount = 0;
        // Bits 64, 16 and 32 are checked in that order and their labels are packed from index 0.
        // Example: flags 48 (16 and 32) give labels[0] from pp, labels[1] from ps, and labelCount
        // 2.
        if (flags > 0) {
            int index = 0;
            if ((flags & 64) == 64) {
                labels[0] = getString(browser.centent.com.R.string.pq);
                index = 0 + 1;
            }
            if ((flags & 16) == 16) {
                labels[index] = getString(browser.centent.com.R.string.pp);
                index++;
            }
            if ((flags & 32) == 32) {
                labels[index] = getString(browser.centent.com.R.string.ps);
                labelCount = index + 1;
            } else {
                labelCount = index;
            }
        }
        // With no label the row shows the pr string; otherwise the labels are joined with the en
        // string as separator.
        items.add(new RowItem(4, getString(browser.centent.com.R.string.po), labelCount == 0 ? getString(browser.centent.com.R.string.pr) : TextUtils.join(getString(browser.centent.com.R.string.en), Arrays.copyOf(labels, labelCount)), disabled));
        items.add(new RowItem(5, getString(browser.centent.com.R.string.pv), null, disabled));
        return items;
    }

    public final void submitItems(List<Object> items) {
        // The diff must read the old list before setItems replaces it; the updates are dispatched
        // after, so the adapter already holds the new items.
        androidx.recyclerview.widget.DiffUtil.DiffResult result = androidx.recyclerview.widget.DiffUtil.calculateDiff(new ItemDiffCallback(this.adapter.getItems(), items));
        this.adapter.setItems(items);
        result.dispatchUpdatesTo(this.adapter);
    }

    public final void onToggleClicked(View view, int position, ToggleItem item) {
        if (item.getId() == 3) {
            SyncAccount account = this.store.getAccount();
            // Without a stored account the tap is ignored and the toggle does not change.
            if (account != null) {
                // The item is flipped in place and only its position is refreshed, with no
                // rebuild. The account object is changed directly and then saved back.
                item.setChecked(!item.isChecked());
                account.setAutoSync(item.isChecked());
                this.store.setAccount(account);
                this.adapter.notifyItemChanged(position);
            }
        }
    }

    public final void onRowClicked(View view, int position, RowItem item) {
        if (item.getId() == 4) {
            // Passing 1 makes a confirmed type choice go on to run performAction(1).
            showChoiceDialog(1);
        } else if (item.getId() == 5) {
            showActionDialog();
        }
    }

    /**
     * Returns true so the long click is consumed.
     */
    private boolean onClearClicked(View view, int position, ActionItem item) {
        showActionDialog();
        return true;
    }

    private void onSyncClicked(View view, int position, ActionItem item) {
        showSyncDialog();
    }

    private void onOptionOneChosen(View view, int position, ActionItem item) {
        performAction(1);
    }

    /**
     * mode selects the list loadItems fetches. When the account has no sync types, the type
     * chooser opens instead, carrying mode so onFlagsChosen can rerun the action once types are
     * chosen.
     */
    public final void performAction(int mode) {
        // Ignore repeated requests within one second
        if (!(this.store.getAccount() == null || System.currentTimeMillis() - this.lastActionTime < 1000)) {
            this.lastActionTime = System.currentTimeMillis();
            if (this.store.getAccount().getSyncTypes() == 0) {
                showChoiceDialog(mode);
            } else {
                // Loads on the IO scheduler and delivers on the main thread, bound to the view
                // lifecycle so the result is dropped once the view goes. Errors are only logged
                // through Timber.
                io.reactivex.rxjava3.core.Single.fromCallable(() -> loadItems(mode)).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).to(LifecycleBinder.<List>bind(getViewLifecycleOwner())).subscribe(items -> {
                    showItemNames(items);
                }, timber.log.Timber::e);
            }
        }
    }

    /**
     * Maps the checked option indexes back to bits, the reverse of showChoiceDialog: 0 to 64, 1 to
     * 16, 2 to 32. An empty selection gives 0. The account is saved as a copy, and the action
     * reruns only if autoStart is positive and at least one type was chosen; with no types,
     * performAction would just reopen this chooser.
     */
    private void onFlagsChosen(SyncAccount existing, int autoStart, View view, AlertDialogBuilder.Selection selection) {
        int[] selected = selection.checked;
        int flags = 0;
        if (selected != null && selected.length > 0) {
            for (int option : selected) {
                if (option == 0) {
                    flags |= 64;
                } else if (option == 1) {
                    flags |= 16;
                } else if (option == 2) {
                    flags |= 32;
                }
            }
        }
        SyncAccount updated = new SyncAccount(existing);
        updated.setSyncTypes(flags);
        this.store.setAccount(updated);
        refreshItems();
        if (autoStart > 0 && flags > 0) {
            performAction(autoStart);
        }
    }

    private void onOptionTwoChosen(View view, AlertDialogBuilder.Selection which) {
        performAction(2);
    }

    private void onOptionFourChosen(View view, AlertDialogBuilder.Selection which) {
        performAction(4);
    }

    /**
     * Runs off the main thread. Modes 1 and 3 fetch changes, 2 uploads and 4 downloads; any other
     * value yields an empty list.
     */
    private List loadItems(int category) {
        if (category == 1) {
            return this.store.getChanges(true);
        }
        if (category == 2) {
            return this.store.getUploads(true);
        }
        if (category == 3) {
            return this.store.getChanges(true);
        }
        if (category != 4) {
            return new ArrayList();
        }
        return this.store.getDownloads(true);
    }

    private void showItemNames(List items) {
        // An empty result shows a toast and rebuilds the list instead of an empty message.
        if (items.isEmpty()) {
            ToastUtils.showToast(requireContext(), getString(browser.centent.com.R.string.pt));
            refreshItems();
            return;
        }
        StringBuilder builder = new StringBuilder();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            // Each element is cast to SyncItem. Names are joined with newlines, and trim removes
            // the trailing one.
            builder.append(((SyncItem) it.next()).getName());
            builder.append("\n");
        }
        ToastUtils.showMessage(requireContext(), getString(browser.centent.com.R.string.pu), builder.toString().trim());
    }

    /**
     * autoStart is passed through to onFlagsChosen; the types row passes 1, and performAction
     * passes its own mode.
     */
    public final void showChoiceDialog(int autoStart) {
        SyncAccount existing = this.store.getAccount();
        if (existing == null) {
            return;
        }
        // Pre-check the options whose flag bits are set
        int flags = existing.getSyncTypes();
        // Example: flags 96 (64 and 32) give selected [0, 2] with selectedCount 2, so options 0
        // and 2 start checked.
        int[] selected = new int[3];
        int selectedCount = 0;
        if ((flags & 64) == 64) {
            selected[0] = 0;
            selectedCount = 0 + 1;
        }
        if ((flags & 16) == 16) {
            selected[selectedCount] = 1;
            selectedCount++;
        }
        if ((flags & 32) == 32) {
            selected[selectedCount] = 2;
            selectedCount++;
        }
        // Option order matches the bit mapping in onFlagsChosen; cancel only dismisses and stores
        // nothing.
        AlertDialogBuilder.with(requireContext()).title(getString(browser.centent.com.R.string.po)).multiChoiceItems(new String[]{getString(browser.centent.com.R.string.pq), getString(browser.centent.com.R.string.pp), getString(browser.centent.com.R.string.ps)}, Arrays.copyOf(selected, selectedCount)).positiveButton(android.R.string.ok, (view, which) -> onFlagsChosen(existing, autoStart, view, which)).negativeButton(android.R.string.cancel, null).show();
    }

    public final void showSyncDialog() {
        SyncAccount stored = this.store.getAccount();
        // The account and its payload are captured now, so onSyncResult compares against the state
        // at the moment the dialog opened.
        SyncPayload payload = stored == null ? null : stored.getPayload();
        Account account = payload instanceof Account ? (Account) payload : null;
        // The listener sits on the activity's fragment manager with this fragment as lifecycle
        // owner, while the dialog is shown on the child manager.
        requireActivity().getSupportFragmentManager().setFragmentResultListener(SYNC_RESULT_KEY, this, (requestKey, result) -> onSyncResult(account, stored, requestKey, result));
        SyncTabsFragment.newInstance(account).show(getChildFragmentManager(), SyncTabsFragment.class.getSimpleName());
    }

    public final void showActionDialog() {
        AlertDialogBuilder.with(requireContext()).titleRes(browser.centent.com.R.string.pv).items(new String[]{getString(browser.centent.com.R.string.q1), getString(browser.centent.com.R.string.pz), getString(browser.centent.com.R.string.pw)}, (parent, view, which, id) -> onMenuItemSelected(parent, view, which, id)).show();
    }

    /**
     * Index 0 asks for confirmation and then runs performAction(2); index 1 confirms and then runs
     * performAction(4); index 2 runs performAction(1) without confirmation; any other index is
     * ignored.
     */
    private void onMenuItemSelected(AdapterView parent, View view, int which, long id) {
        android.content.Context context;
        int titleResId;
        AlertDialogBuilder.ButtonListener listener;
        if (which == 0) {
            context = requireContext();
            titleResId = browser.centent.com.R.string.q0;
            listener = (dialogView, clicked) -> onOptionTwoChosen(dialogView, clicked);
        } else if (which == 1) {
            context = requireContext();
            titleResId = browser.centent.com.R.string.py;
            listener = (dialogView, clicked) -> onOptionFourChosen(dialogView, clicked);
        } else if (which == 2) {
            performAction(1);
            return;
        } else {
            return;
        }
        ToastUtils.showConfirm(context, browser.centent.com.R.string.t1, titleResId, listener);
    }

    /**
     * Three outcomes: an account in the bundle is stored; a non-null empty bundle removes the
     * stored account; anything else stores nothing. The listener is cleared in every case.
     */
    private void onSyncResult(Account existingAccount, SyncAccount existing, String requestKey, Bundle result) {
        Account selected = AccountBundles.fromBundle(result);
        if (selected != null) {
            boolean changedAccount;
            // The same server and username keep the existing id; any other account, or no earlier
            // one, gets a new random id.
            if (existingAccount != null && ObjectUtils.equal(existingAccount.getServer(), selected.getServer()) && ObjectUtils.equal(existingAccount.getUsername(), selected.getUsername())) {
                changedAccount = false;
            } else {
                changedAccount = true;
            }
            String name = (existing == null || changedAccount) ? randomSuffix() : existing.getId();
            if (changedAccount && existing != null) {
                // A different account must not reuse the previous id
                while (existing.getId().equals(name)) {
                    name = randomSuffix();
                }
            }
            // Supported types carry over from the previous account, or default to 113 when there
            // was none.
            SyncAccount account = new SyncAccount(name, 1, existing == null ? 113 : existing.getSupportedTypes(), selected);
            this.store.setAccount(account);
            submitItems(buildItems());
        }
        if (selected == null && result != null && result.isEmpty()) {
            // Clear in the account dialog removes the stored account.
            this.store.setAccount(null);
            submitItems(buildItems());
        }
        requireActivity().getSupportFragmentManager().clearFragmentResultListener(SYNC_RESULT_KEY);
    }

    /**
     * Returns four random lowercase letters, one of 26^4 = 456,976 possible values, using a new
     * Random each call.
     */
    public final String randomSuffix() {
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 4; i++) {
            builder.append("abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(26)));
        }
        return builder.toString();
    }
}
