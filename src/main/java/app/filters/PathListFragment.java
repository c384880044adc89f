package app.filters;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderFragment;
import app.main.ui.lifecycle.LifecycleBinder;
import app.script.rules.ActionBarUtils;
import app.script.rules.PathUtils;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import f.a.a.b.p;

import java.util.ArrayList;
import java.util.List;

import l.a.a_2;

import lib.common.ui.recycler.ItemLayouts;
import lib.common.ui.recycler.ItemViewHolder;
import lib.common.ui.recycler.RecyclerAdapter;
import lib.common.ui.util.ToastUtils;

public class PathListFragment extends PlaceholderFragment {
    public String path;
    public List<String> entries;
    public RecyclerAdapter < String > adapter;
    /**
     * The title is stored only when non-empty, so a blank title leaves the key absent and the
     * action bar keeps its default string.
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
    public void S1(View view, Bundle savedInstanceState) {
        super.S1(view, savedInstanceState);
        entries = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(c0()));
        recyclerView.setItemAnimator(new b.k.e.f_2());
        // The adapter is built over the same entries list, so showEntries must change that list in
        // place rather than assign a new one.
        adapter = new RecyclerAdapter < String > (ItemLayouts.textItem(), entries) {
            @Override
            public void onBindItem(ItemViewHolder holder, String obj, int position) {
                holder.setText(ItemLayouts.text, obj);
            }
        };
        adapter.setOnItemClickListener(this::onItemClicked);
        recyclerView.setAdapter(adapter);
        // Entries are read off the main thread and delivered while the view is alive
        p.g(path)
            .h(PathUtils::listEntries)
            .k(f.a.a.i.a_2.b())
            .i(f.a.a.a.d.b_2.b())
            .l(LifecycleBinder.bind(W0()))
            .b(this::showEntries, a_2::i);
    }
    private void showEntries(List < String > entries) {
        // Clear and refill instead of reassigning, because the adapter keeps its reference to this
        // list.
        this.entries.clear();
        this.entries.addAll(entries);
        adapter.m();
        a_2.a("count: %d", entries.size());
        showEmptyView(entries.isEmpty());
    }
    private void onItemClicked(View v, int position) {
        // The position indexes entries, which always holds exactly what the adapter shows.
        ToastUtils.show(c0(), R.string.af, entries.get(position));
    }
    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        String title = S0(R.string.af);
        Bundle args = r0();
        // Without arguments, path stays as it was and the default title is used.
        if (args != null) {
            if (args.containsKey("path")) {
                path = args.getString("path");
            }
            // Only a non-empty title is ever stored by createArgs, so this overrides the default
            // only with real text.
            if (args.containsKey("title")) {
                title = args.getString("title");
            }
        }
        ActionBarUtils.setTitle(actionBar, title);
    }
}
