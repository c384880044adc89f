/*
 * Reads url, title and a flag word from the arguments and builds a list: a page header followed by
 * menu entries that depend on navigation state, URL kind and ad-block settings. Taps on entries
 * and on the header's two actions each become an integer code for dispatchAction, which calls the
 * matching Listener method. loadItems needs adapter and recyclerView, which exist only after the
 * view has been created.
 */
package browser.ui.sheets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import browser.centent.com.R;

import lib.common.model.text.Crypto;
import lib.common.ui.adapter.FolderListAdapter;
import lib.common.ui.menu.MenuItem;
import lib.support.ui.util.ActionBarIcons;
import lib.common.ui.builder.ViewBuilder;

import app.player.AppServices;
import app.script.rules.ViewUtils;
import app.storage.list.ClickableDelegate;
import app.storage.list.ItemClickListener;
import app.browser.ui.sheets.menu.PageItem;
import h.a.v.translate.list.ResultHolder;
import h.a.v.translate.list.TextHolder;
import app.browser.web.adblock.AdBlockManager;
import app.browser.data.url.UrlChecker;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sheet menu with a page header and quick actions.
 */
public class MenuFragment extends BaseSheetFragment {

    public interface Listener {
        void onPagePrimary();

        void onBack();

        void onBlock();

        void onUrlAction();

        void onPageSecondary();

        void onToggle();
    }

    /**
     * Optional; dispatchAction drops every action while it is null.
     */
    public Listener listener;
    public FolderListAdapter adapter;
    public RecyclerView recyclerView;

    private void setupRecycler(RecyclerView rv) {
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        ViewUtils.applyStyle(rv);
    }

    /**
     * The MenuItem ids used in loadItems equal the dispatchAction codes 1 to 4, so the id is
     * passed straight through.
     */
    private void onItemClick(View v, int pos, MenuItem item) {
        dispatchAction(item.getId());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts empty and is filled by loadItems. A delegate is registered for each item class,
        // so PageItem rows and MenuItem rows are rendered differently.
        adapter = new FolderListAdapter(Collections.emptyList());
        ResultHolder pageHolder = new ResultHolder();
        // The header's two actions use codes 5 and 6, which follow the codes used by menu entries.
        pageHolder.setListener(new ResultHolder.ActionListener() {
            @Override
            public void onSpeak() {
                dispatchAction(5);
            }

            @Override
            public void onCopy() {
                dispatchAction(6);
            }
        });

        adapter.register(PageItem.class, pageHolder);
        ClickableDelegate clickableDelegate = new TextHolder();
        clickableDelegate.setClickListener((ItemClickListener<MenuItem>) this::onItemClick);
        adapter.register(MenuItem.class, clickableDelegate);

        recyclerView.setAdapter(adapter);
        // Runs on every view creation, so a rebuilt view reads the arguments again.
        loadItems();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        recyclerView = new ViewBuilder<>(new RecyclerView(requireContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .apply(this::setupRecycler)
                .build();
        return recyclerView;
    }

    public final void loadItems() {
        // Missing arguments act like an empty bundle: url and title are null and flag is 0, which
        // allows neither back nor forward.
        Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        String url = arguments.getString("url");
        String title = arguments.getString("title");
        int flag = arguments.getInt("flag");
        // Bit 0x1 means back is possible and bit 0x2 means forward; for example, flag 3 sets both
        // and flag 2 sets only forward.
        boolean canGoBack = (flag & 0x1) != 0;
        boolean canGoForward = (flag & 0x2) != 0;
        boolean webUrl = Crypto.isWebUrl(url);
        // Evaluated only for URLs that are not web URLs, so internal is always false when webUrl
        // is true.
        boolean internal = !webUrl && UrlChecker.isInternalUrl(requireContext(), url);

        // A raw list, because it mixes PageItem and MenuItem; the adapter chooses the delegate
        // from each element's class.
        List items = new ArrayList<>();
        items.add(new PageItem(url, title, canGoBack));
        if (canGoBack) {
            items.add(new MenuItem(1, getString(R.string.u9)));
        }
        if (webUrl) {
            items.add(new MenuItem(2, getString(R.string.as)));
        }
        // Always added; only its label depends on canGoForward.
        items.add(new MenuItem(3, getString(canGoForward ? R.string.os : R.string.or)));

        boolean blockingAvailable = AppEnvironment.current().getSettings().isBlockingEnabled();
        if (blockingAvailable) {
            // Entry 4 requires blocking to be enabled, plus a non-empty web URL that is not
            // internal, not whitelisted and allowed by the site rules. The checks short-circuit in
            // this order, so the site rules only see URLs that passed all the earlier checks.
            boolean blockAdsAllowed = !internal
                    && url != null
                    && !url.isEmpty()
                    && webUrl
                    && !AdBlockManager.getInstance().isWhitelisted(url)
                    && AppServices.get().getSiteRules().canBlock(url);
            if (blockAdsAllowed) {
                items.add(new MenuItem(4, getString(R.string.og)));
            }
        }

        // A full replace followed by a full refresh, since the number of items can differ between
        // loads.
        adapter.replaceAll(items);
        adapter.notifyDataSetChanged();
        ActionBarIcons.refresh(recyclerView);
    }

    /**
     * Codes outside 1 to 6, and any call made while there is no listener, are ignored.
     */
    public final void dispatchAction(int action) {
        if (listener == null) {
            return;
        }
        switch (action) {
            case 1:
                listener.onBack();
                break;
            case 2:
                listener.onUrlAction();
                break;
            case 3:
                listener.onToggle();
                break;
            case 4:
                listener.onBlock();
                break;
            case 5:
                listener.onPagePrimary();
                break;
            case 6:
                listener.onPageSecondary();
                break;
            default:
                break;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
