/*
 * User agent picker. Built-in entries from UserAgentUtils come first, followed by custom entries
 * stored in the database with type 1, and a check mark shows the entry whose id equals selectedId.
 * Tapping an entry selects and stores it, long-pressing a custom entry offers edit or delete, and
 * the add action opens the editor with id 0. The editor reports back under the fragment result key
 * "ua_result", after which the entry is reloaded on an IO thread and replaced or appended.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.item.ItemView;
import lib.common.ui.holder.ItemHolder;
import lib.support.list.SimpleListAdapter;
import lib.support.ui.util.FragmentUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;

import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.browser.base.util.UserAgentUtils;
import app.settings2.BrowserSettings;
import app.settings2.ToggleFlags;
import app.browser.icon.DrawableUtils;
import app.ui.lifecycle.LifecycleBinder;
import app.browser.data.db.BookmarkDatabase;
import app.browser.data.search.engine.SearchEngine;
import app.browser.env.AppEnvironment;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class UserAgentFragment extends PlaceholderFragment {

    public SimpleListAdapter<SearchEngine> adapter;

    public BookmarkDatabase uaRepository;
    public BrowserSettings uaStore;

    /**
     * Placeholder until loadList reads the stored id. While it holds -999, no row is checked
     * unless an entry has that id.
     */
    public int selectedId = -999;

    @Override
    public void onViewCreated(View view,
                   Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new SimpleListAdapter<SearchEngine>(Collections.emptyList()) {

            @Override
            public View createView(Context ctx, ViewGroup parent) {
                ItemView view = new ItemView(ctx);
                view.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return view;
            }

            @Override
            public void bind(
                    ItemHolder holder, SearchEngine item, int pos) {
                // The check state is recomputed from selectedId on every bind, so calling
                // notifyItemChanged on the old and new rows is enough to move the mark.
                holder.setChecked(ItemView.CHECKBOX,
                        item.getId() == selectedId);
                holder.setText(ItemView.TITLE, item.getTitle());
                holder.setVisible(ItemView.SUMMARY, false);
            }

        };

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::onItemLongClick);
        recyclerView.setAdapter(adapter);

        uaStore = AppEnvironment.settings();
        uaRepository = AppEnvironment.database();

        loadList();
    }

    @Override
    public void onActionBarCreated(TYFActionBar bar) {
        ActionBarUtils.setTitle(bar, R.string.b8);

        TYFActionBar.ActionItem addItem = new TYFActionBar.ActionItem(1, 1,
                DrawableUtils.createIcon(
                        requireContext(), R.drawable.b3, R.string.qa),
                getString(R.string.a7));
        bar.addActionItem(addItem, this::onAddClick);
    }

    private boolean onItemLongClick(View view, int pos) {
        int id = adapter.getItem(pos).getId();
        // Built-in entries (not UserAgentUtils.isCustom) get no menu.
        if (!UserAgentUtils.isCustom(id)) {
            // default ua can not be deleted
            return false;
        }

        // Option 0 leads to openEditor; any other option deletes the entry in onUaChosen.
        String[] opts = new String[]{getString(R.string.x),
                getString(R.string.s)};

        AlertDialogBuilder.create(requireContext())
                .setItems(opts, (parent, item, which, position) -> onUaChosen(id, pos, parent, item, which, position))
                .showAsPopup(view);

        // Consumes the long press once the popup is shown, so no tap follows it.
        return true;
    }

    private void onUaChosen(int id, int pos, AdapterView parent, View item, int which, long position) {
        if (which == 0) {
            openEditor(id);
        } else {
            // Deleting the selected entry first moves the selection to row 0, which loadList fills
            // with the first built-in entry when there is one. The stored id then no longer points
            // at the removed entry, and row 0 is refreshed to show its new check mark.
            if (id == selectedId) {
                selectUa(adapter.getItem(0));
                adapter.notifyItemChanged(0);
            }
            uaRepository.userAgents().delete(id);
            adapter.remove(pos);
        }
    }

    public final void openEditor(int id) {
        // The listener is tied to this fragment's lifecycle and registered before the editor
        // opens. onUaResult clears it, so each editor visit handles one result.
        getParentFragmentManager().setFragmentResultListener("ua_result", this, this::onUaResult);

        Bundle args = UaSettingsEditFragment.buildArguments(id);
        FragmentUtils.openWithArgs(this, UaSettingsEditFragment.class, args, null);
    }

    private void onUaResult(String requestKey, Bundle result) {
        // A missing key reads as 0, and only ids above 0 trigger a reload, so an editor that
        // returns without a saved id leaves the list as it is.
        int id = result.getInt(
                "ua_result", 0);

        if (id > 0) {
            updateUa(id);
        }

        getParentFragmentManager().clearFragmentResultListener("ua_result");
    }

    public final void updateUa(int id) {
        Timber.d("update user agent: %d", id);

        if (adapter == null) {
            return;
        }

        // The row position is taken on the main thread before the load; -1 means the id is new,
        // and onUaLoaded appends it.
        int pos = indexOf(id);
        // If find returns null, Maybe.fromCallable completes without a value and onUaLoaded is not
        // called.
        Maybe.fromCallable(() -> loadUa(id))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(LifecycleBinder.forLifecycle(getViewLifecycleOwner()))
                .subscribe(ua -> onUaLoaded(pos, id, ua), Timber::d);
    }

    private SearchEngine loadUa(int id) {
        return uaRepository.userAgents().find(id);
    }

    private void onUaLoaded(int pos, int id, SearchEngine ua) {
        if (pos < 0) {
            adapter.insert(adapter.getItemCount(), ua);
        } else {
            adapter.replace(pos, ua);
            // Re-selecting an edited entry that is in use stores its new value through selectUa.
            if (id == selectedId) {
                selectUa(ua);
            }
        }
    }

    private void onItemClick(View view, int pos) {
        Timber.d("item click: %d", pos);

        // Example: with the selected entry at row 2, tapping row 5 selects row 5's entry and
        // refreshes rows 2 and 5. Tapping row 2 returns early without writing settings.
        int sel = indexOf(selectedId);
        if (sel == pos) {
            return;
        }

        selectUa(adapter.getItem(pos));

        if (sel >= 0) {
            // force to update item
            adapter.notifyItemChanged(sel);
        }
        adapter.notifyItemChanged(pos);
    }

    private void onAddClick(View view) {
        openEditor(0);
    }

    /**
     * A linear scan over the adapter's rows that returns the first row whose id matches, or -1.
     */
    public final int indexOf(int id) {
        for (int i = 0, count = adapter.getItemCount(); i < count; i++) {
            if (adapter.getItem(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public final void loadList() {
        Context ctx = requireContext();
        List<SearchEngine> uaList = UserAgentUtils.getBuiltIn(ctx);

        selectedId = uaStore.getUserAgentId();

        List<SearchEngine> extras = uaRepository.userAgents().listByType(1);

        uaList.addAll(extras);

        adapter.setItems(uaList);
    }

    /**
     * Stores the id for every entry, but setSortKey receives the entry's value only for custom
     * entries. In both cases the shared ToggleFlags changed mark is set.
     */
    public final void selectUa(SearchEngine ua) {
        // save this ua id
        selectedId = ua.getId();
        uaStore.setUserAgentId(selectedId);

        if (UserAgentUtils.isCustom(selectedId)) {
            uaStore.setSortKey(ua.getValue());
        }

        // notify to update ua
        ToggleFlags.getInstance().setChanged(true);
    }

}
