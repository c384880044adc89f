/*
 * Lists the entries PathUtils.listEntries returns for a path given in the arguments, one text row
 * each, and shows a toast naming an entry when it is tapped. createArgs builds the arguments,
 * onActionBarCreated reads path and title from them, and onViewCreated starts the load that
 * showEntries delivers. showEntries refills the same list object the adapter was built with, so
 * entries and the adapter must keep sharing it.
 */
package app.filters;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderFragment;
import app.ui.lifecycle.LifecycleBinder;
import app.script.rules.ActionBarUtils;
import app.script.rules.PathUtils;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import lib.common.ui.recycler.ItemLayouts;
import lib.common.ui.recycler.ItemViewHolder;
import lib.common.ui.recycler.RecyclerAdapter;
import lib.support.ui.util.ToastUtils;

public class PathListFragment extends PlaceholderFragment {
    /**
     * Read in onViewCreated by Single.just, which takes its value at that moment and rejects null,
     * so onActionBarCreated must have set it from the arguments before then.
     */
    public String path;
    public List<String> entries;
    public RecyclerAdapter < String > adapter;
    /**
     * The title is stored only when non-empty; otherwise onActionBarCreated keeps its default
     * string.
     */
    public static Bundle createArgs(String path, String title) {
        Bundle args = new Bundle();
        args.putString("path", path);
        if (!TextUtils.isEmpty(title)) {
            args.putString("title", title);
        }
        return args;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        entries = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        adapter = new RecyclerAdapter < String > (ItemLayouts.textItem(), entries) {
            @Override
            public void onBindItem(ItemViewHolder holder, String obj, int position) {
                holder.setText(ItemLayouts.text, obj);
            }
        };
        adapter.setOnItemClickListener(this::onItemClicked);
        recyclerView.setAdapter(adapter);
        // Entries are read off the main thread and delivered while the view is alive
        Single.just(path)
            .map(PathUtils::listEntries)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .to(LifecycleBinder.bind(getViewLifecycleOwner()))
            .subscribe(this::showEntries, Timber::e);
    }
    private void showEntries(List < String > entries) {
        // The parameter shadows the field; the field is the list the adapter holds, so it is
        // cleared and refilled rather than replaced.
        this.entries.clear();
        this.entries.addAll(entries);
        adapter.notifyDataSetChanged();
        Timber.d("count: %d", entries.size());
        // An empty result shows the placeholder instead of the list.
        setShowingPlaceholder(entries.isEmpty());
    }
    private void onItemClicked(View v, int position) {
        // The same string resource formats this toast and serves as the default title in
        // onActionBarCreated.
        ToastUtils.show(requireContext(), R.string.af, entries.get(position));
    }
    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        String title = getString(R.string.af);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("path")) {
                path = args.getString("path");
            }
            if (args.containsKey("title")) {
                title = args.getString("title");
            }
        }
        ActionBarUtils.setTitle(actionBar, title);
    }
}
