/*
 * Lists the urls held by an injected UrlStore and hands each one to a detail screen. onAttach asks
 * the app environment to register the fragment, which sets urlStore before the first reloadUrls.
 * Tapping a row, or confirming a new url in the add dialog, opens SiteDetailFragment with that
 * url. A "changed" flag in the returned result triggers a reload from the store. A long press
 * offers delete, which removes the url from both the store and the adapter.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.model.text.Crypto;
import lib.support.ui.dialog.AlertDialogBuilder;
import kit.support.ui.item.ListDiffCallback;
import lib.common.ui.recycler.RecyclerAdapter;
import lib.support.ui.recycler.RowHolder;
import lib.support.ui.recycler.ViewTypes;
import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.FragmentUtils;

import app.list.view.SiteDetailFragment;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.browser.icon.DrawableUtils;
import app.browser.data.store.url.UrlStore;
import app.browser.env.AppEnvironment;
import browser.centent.com.R;

import java.util.Collections;
import java.util.List;

public class UrlListFragment extends PlaceholderFragment {

    public UrlStore urlStore;
    public RecyclerAdapter<String> urlAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Each row shows only the url text, using the default row layout.
        urlAdapter = new RecyclerAdapter<String>(ViewTypes.defaultLayout(),
                Collections.emptyList()) {
            @Override
            public void bindItem(RowHolder holder, String item, int position) {
                holder.setText(ViewTypes.TEXT, item);
            }
        };
        urlAdapter.setOnItemClickListener(this::onUrlItemClick);
        urlAdapter.setOnItemLongClickListener(this::onUrlItemLongClick);
        recyclerView.setAdapter(urlAdapter);
        reloadUrls();
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitleRes(actionBar, R.string.bm);
        actionBar.addAction(new TYFActionBar.Action(
                Menu.NONE, Menu.NONE, DrawableUtils.createIcon(requireContext(), R.drawable.b3, R.string.qa), getString(R.string.a7)
        ), this::onAddClick);
    }

    /**
     * Registration happens at attach time so urlStore is in place before onViewCreated calls
     * reloadUrls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppEnvironment.get(context).registerUrlList(this);
    }

    private void onAddClick(View view) {
        showAddUrlDialog();
    }

    public final void showAddUrlDialog() {
        AlertDialogBuilder.create(requireContext())
                .setTitleRes(R.string.a7)
                .setCancelable(false)
                .setInput("", "www.google.com", InputType.TYPE_CLASS_TEXT)
                .setPositiveButton(android.R.string.ok, this::onUrlEntered)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void onUrlEntered(View view, AlertDialogBuilder.InputResult result) {
        // Returns without action when the dialog produced fewer than one value.
        if (ArrayUtils.isTooShort(result.values, 1)) {
            return;
        }
        String url = result.values[0].trim();
        // Only input containing "://" is passed through Crypto.transform first; other text is used
        // as typed after trimming.
        if (url.contains("://")) {
            url = Crypto.transform(url);
        }
        addUrl(url);
    }

    private void onUrlItemClick(View view, int position) {
        openUrlResult(urlAdapter.getItem(position));
    }

    /**
     * Returning true marks the long press as handled.
     */
    private boolean onUrlItemLongClick(View view, int position) {
        showItemMenu(position, view);
        return true;
    }

    /**
     * A new url is not written to the store here. It goes to the detail screen, and the list picks
     * it up only when that screen reports a change.
     */
    public final void addUrl(String url) {
        openUrlResult(url);
    }

    /**
     * The url is read from the adapter before its row is removed, because removeAt changes which
     * url a position points to. The placeholder is shown once the last row is gone.
     */
    public final void removeUrl(int position) {
        String url = urlAdapter.getItem(position);
        urlStore.remove(url);
        urlAdapter.removeAt(position);
        setShowingPlaceholder(urlAdapter.getItemCount() == 0);
    }

    public final void reloadUrls() {
        List<String> urls = urlStore.getUrls();
        // The diff compares the adapter's current list with the fresh store list, so only the rows
        // that differ are updated. An empty store shows the placeholder.
        urlAdapter.submitList(urls, new ListDiffCallback(urlAdapter.getItems(), urls));
        setShowingPlaceholder(urls.isEmpty());
    }

    public final void openUrlResult(String url) {
        // The listener is registered before navigating so the result from the detail screen is not
        // missed. Using this fragment as the lifecycle owner means delivery waits until it is
        // started again.
        getParentFragmentManager().setFragmentResultListener("result", this, this::onResultReceived);
        FragmentUtils.openWithArgs(this, SiteDetailFragment.class,
                SiteDetailFragment.createArgs(url));
    }

    private void onResultReceived(String requestKey, Bundle result) {
        // Reloading only when "changed" is true avoids a full refresh after a visit that edited
        // nothing. The listener is then cleared so each open handles one result.
        if (result.getBoolean("changed", false)) {
            reloadUrls();
        }
        getParentFragmentManager().clearFragmentResultListener("result");
    }

    /**
     * The popup has a single delete entry, so any choice from it removes the row at the given
     * position.
     */
    public final void showItemMenu(int position, View anchor) {
        AlertDialogBuilder.create(requireContext())
                .setItems(new String[]{
                        getString(R.string.s),
                }, (parent, itemView, which, id) -> onDeleteChoice(position, parent, itemView, which, id))
                .showAsPopup(anchor);
    }

    private void onDeleteChoice(int position, AdapterView parent, View view, int which, long id) {
        removeUrl(position);
    }

}
