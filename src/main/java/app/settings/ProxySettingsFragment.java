/*
 * Edits a proxy configuration made up of an on/off switch, a proxy url, a mode switch and a set of
 * rule strings, all held in the injected ProxyConfigStore. onCreate asks the app environment to
 * register the fragment, which is how proxyConfig gets set before any view work. Every dialog
 * callback and switch changes the config object and then calls refreshList. refreshList rebuilds
 * all rows from the config and applies them to the adapter through a diff. When the view is torn
 * down, pending changes are pushed to the store.
 */
package app.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.ui.adapter.FolderListAdapter;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.common.ui.item.ActionItem;
import support.kit.ui.item.ActionItemBinder;
import app.storage.list.ItemClickListener;
import lib.common.ui.item.ItemDiffCallback;
import lib.support.ui.list.SectionHeader;
import lib.support.ui.list.SectionHeaderBinder;
import support.ui.kit.item.SwitchItem;
import support.ui.kit.item.SwitchItemBinder;
import lib.support.ui.list.ValueItem;
import lib.support.ui.list.ValueItemBinder;

import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.browser.common.util.AsyncRunner;
import app.browser.icon.DrawableUtils;
import app.browser.common.proxy.ProxyConfig;
import app.browser.common.proxy.ProxyConfigStore;
import app.browser.env.AppEnvironment;
import browser.centent.com.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ProxySettingsFragment extends PlaceholderFragment {

    /**
     * Set during onCreate by the environment registration. It must be non-null before
     * onViewCreated, because refreshList reads it at once.
     */
    public ProxyConfigStore proxyConfig;
    public FolderListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onViewCreated, since the first refreshList reads proxyConfig.
        AppEnvironment.get(requireContext()).registerProxySettings(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new FolderListAdapter(Collections.emptyList());
        ValueItemBinder valueItemBinder = new ValueItemBinder();
        valueItemBinder.setClickListener((ItemClickListener<ValueItem>) this::onItemClick);
        adapter.register(ValueItem.class, valueItemBinder);

        ActionItemBinder actionItemBinder = new ActionItemBinder();
        actionItemBinder.setClickListener((ItemClickListener<ActionItem>) (view1, position, item) -> onAddClick(view1, position, item));
        adapter.register(ActionItem.class, actionItemBinder);

        adapter.register(SectionHeader.class, new SectionHeaderBinder());

        SwitchItemBinder switchItemBinder = new SwitchItemBinder();
        switchItemBinder.setClickListener((ItemClickListener<SwitchItem>) (view1, position, item) -> onSwitchToggled(view1, position, item));
        adapter.register(SwitchItem.class, switchItemBinder);

        recyclerView.setAdapter(adapter);
        refreshList();
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, "Proxy");
    }

    @Override
    public void onDestroyView() {
        // Nothing happens unless the config reports pending changes. In that case clearProxy is
        // handed to AsyncRunner, and pending changes are applied at once. Change listeners are
        // notified only while the proxy is enabled; a disabled config is applied without
        // notification.
        if (proxyConfig.getConfig().hasPendingChanges()) {
            AsyncRunner.run(this::clearProxy);
            if (proxyConfig.getConfig().isEnabled()) {
                proxyConfig.applyPending();
                proxyConfig.notifyChanged();
            } else {
                proxyConfig.applyPending();
            }
        }
        super.onDestroyView();
    }

    public final void setProxyEnabled(boolean enabled) {
        proxyConfig.getConfig().setEnabled(enabled);
        refreshList();
    }

    public final void setBypassEnabled(boolean enabled) {
        proxyConfig.getConfig().setBypassEnabled(enabled);
        refreshList();
    }

    private void clearProxy() {
        proxyConfig.getConfig().clearRules();
    }

    /**
     * Only the url row uses id 4. Every other value row is a rule row, whose key is passed on to
     * the edit dialog.
     */
    private void onItemClick(View view, int position, ValueItem item) {
        if (item.getId() == 4) {
            showProxyUrlDialog(item.getValue());
        } else {
            showEditRuleDialog(item.getKey());
        }
    }

    private void onAddClick(View view, int position, ActionItem action) {
        showAddRuleDialog();
    }

    /**
     * The row's checked value is its state before the toggle, so the inverse is written as the new
     * state. Id 1 controls enabling and id 2 the mode; other ids are ignored.
     */
    private void onSwitchToggled(View view, int position, SwitchItem item) {
        if (item.getId() == 1) {
            setProxyEnabled(!item.isChecked());
        } else if (item.getId() == 2) {
            setBypassEnabled(!item.isChecked());
        }
    }

    /**
     * The title and the row label both follow isProxyMode, so the same dialog adds to whichever
     * rule list is active.
     */
    public final void showAddRuleDialog() {
        AlertDialogBuilder.create(requireContext())
                .setTitle(proxyConfig.getConfig().isProxyMode() ? "Add proxy rule" : "Add bypass rule")
                .setInput("", "*example.com", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, this::addProxyRule)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void addProxyRule(View view, AlertDialogBuilder.InputResult result) {
        // Surrounding whitespace is trimmed before the rule is added.
        String rule = result.values[0].trim();
        proxyConfig.getConfig().addRule(rule);
        refreshList();
    }

    private void editProxyRule(String oldRule, View view, AlertDialogBuilder.InputResult result) {
        // An edit is a remove of the old text followed by an add of the new text. If the text did
        // not change, the same rule is removed and then added back.
        String newRule = result.values[0].trim();
        proxyConfig.getConfig().removeRule(oldRule);
        proxyConfig.getConfig().addRule(newRule);
        refreshList();
    }

    private void removeRule(String rule, View view) {
        proxyConfig.getConfig().removeRule(rule);
        refreshList();
    }

    public final void showProxyUrlDialog(String currentUrl) {
        AlertDialogBuilder.create(requireContext())
                .setTitle("Proxy url")
                .setInput(currentUrl, "socks://127.0.0.1:1080", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, this::setProxyUrl)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void setProxyUrl(View view, AlertDialogBuilder.InputResult result) {
        // The url is trimmed and stored as typed, and the url row then shows the new value.
        String url = result.values[0].trim();
        proxyConfig.getConfig().setUrl(url);
        refreshList();
    }

    /**
     * The neutral button deletes the rule being edited, and the positive button replaces it with
     * the edited text.
     */
    public final void showEditRuleDialog(String rule) {
        AlertDialogBuilder.create(requireContext())
                .setTitle(proxyConfig.getConfig().isProxyMode() ? "Edit proxy rule" : "Edit bypass rule")
                .setInput(rule, "*example.com", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, (view, result) -> editProxyRule(rule, view, result))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.s, view -> removeRule(rule, view))
                .show();
    }

    /**
     * The whole list is rebuilt from the current config on every change, and a diff then turns
     * that into row-level updates.
     */
    public final void refreshList() {
        List<Object> items = buildItems(proxyConfig.getConfig());
        submitItems(items);
    }

    /**
     * When the store reports no support, a single explanatory row is returned and none of the
     * controls appear. Otherwise the switches, url row and add action come first. A header and the
     * rule rows follow only when the set is non-empty. A null rule set counts as empty.
     */
    public final List<Object> buildItems(ProxyConfig config) {
        List<Object> items = new ArrayList<>();
        if (!proxyConfig.isSupported()) {
            items.add(new ValueItem(0, "Enable Proxy",
                "Proxy is not supported.",
                true));
            return items;
        }
        items.add(new SwitchItem(1, "Enable proxy", null, config.isEnabled()));
        items.add(new ValueItem(4, "Proxy url",
            config.getUrl()));
        // The fifth argument enables the mode switch only while the store does not report it as
        // locked.
        items.add(new SwitchItem(2, "Reverse bypass rules", null, config.isProxyMode(), !proxyConfig.isReverseLocked()));
        items.add(new ActionItem(3, config.isProxyMode() ? "Add proxy rule" : "Add bypass rule", DrawableUtils.createIcon(requireContext(), R.drawable.b3, R.string.qa)));
        Set<String> rules = config.getRules();
        if (rules == null || rules.isEmpty()) {
            return items;
        }
        items.add(config.isProxyMode() ? new SectionHeader("Proxy rules") : new SectionHeader("Bypass rules"));
        // Rules are copied and sorted so the order stays stable between refreshes; for example
        // {"b.com", "a.com"} is shown as a.com, b.com.
        List<String> sorted = new ArrayList<>(rules);
        Collections.sort(sorted);
        for (String rule : sorted) {
            // Each rule row's id comes from the rule text's hash, and its value row is created
            // without a separate value.
            items.add(new ValueItem(rule.hashCode(), rule));
        }
        return items;
    }

    public final void submitItems(List<Object> items) {
        // The diff must be computed against the adapter's old list before setItems replaces it,
        // and it is dispatched only after the swap, so the adapter reports changes against the new
        // data.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(adapter.getItems(), items));
        adapter.setItems(items);
        diffResult.dispatchUpdatesTo(adapter);
    }

}
