/*
 * Shows a checkable list of six options whose check states are the bits of one integer mask, read
 * from and written back to the injected settings store. The mask is loaded when the view is
 * created, and each row's check mark is taken from the bit at that row's position. A tap flips
 * that bit, saves the whole mask at once and redraws only that row. A help action in the action
 * bar opens a message dialog.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import browser.centent.com.R;

import lib.common.ui.recycler.ItemViewHolder;
import lib.support.list.SimpleListAdapter;
import lib.support.ui.dialog.AlertDialogBuilder;
import lib.toolkit.ui.item.CheckableItemLayout;

import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.settings2.BrowserSettings;
import app.browser.env.AppEnvironment;

import java.util.ArrayList;
import java.util.List;

public class FlagSelectFragment extends PlaceholderFragment {

    /**
     * Injected in onAttach, which runs before onViewCreated reads the mask from it, so it is set
     * by the time the list is built.
     */
    public BrowserSettings flagStore;

    public SimpleListAdapter<String> flagAdapter;
    /**
     * Bit n mirrors the check state of list row n; the value is held in memory and written to
     * flagStore on every toggle.
     */
    public int flags = 0;

    /**
     * These static accessors let the anonymous adapter and click listener below reach fragment
     * members through FlagSelectFragment.this.
     */
    public static int getFlags(FlagSelectFragment fragment) {
        return fragment.flags;
    }

    public static void toggleFlagFor(FlagSelectFragment fragment, int flag) {
        fragment.toggleFlag(flag);
    }

    public static SimpleListAdapter getFlagAdapter(FlagSelectFragment fragment) {
        return fragment.flagAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The persisted mask is the starting state. Bits above the six rows are never shown but
        // are kept, because a toggle touches only one bit.
        this.flags = flagStore.getFlagMask();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // Order matters: the index of each title is the bit it controls, so reordering or
        // inserting titles remaps flags that are already stored.
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.pb));
        titles.add(getString(R.string.p7));
        titles.add(getString(R.string.p9));
        titles.add(getString(R.string.p8));
        titles.add(getString(R.string.pa));
        titles.add(getString(R.string.p_));

        this.flagAdapter = new SimpleListAdapter<String>(titles) {
            @Override
            public View createItemView(Context context, ViewGroup parent) {
                RelativeLayout layout = new CheckableItemLayout(context);
                layout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                return layout;
            }

            @Override
            public void bindItem(ItemViewHolder holder, String item, int positon) {
                // A row is checked when its bit is set; for example, mask 5 (binary 101) checks
                // rows 0 and 2.
                holder.setChecked(CheckableItemLayout.CHECK_ID, ((1 << positon) & FlagSelectFragment.getFlags(FlagSelectFragment.this)) != 0);
                holder.setText(CheckableItemLayout.TITLE_ID, item);
                holder.setVisible(CheckableItemLayout.SUMMARY_ID, false);
            }
        };
        flagAdapter.setOnItemClickListener(new SimpleListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 3 gives flag 8. Only that row is rebound afterwards, because no other
                // bit changed.
                FlagSelectFragment.toggleFlagFor(FlagSelectFragment.this, 1 << position);
                FlagSelectFragment.getFlagAdapter(FlagSelectFragment.this).refreshItem(position);
            }
        });
        recyclerView.setAdapter(flagAdapter);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);

        ActionBarUtils.setTitleText(actionBar, getString(R.string.sm));
        final TYFActionBar.ActionItem action = new TYFActionBar.ActionItem(0, 0, null, getString(R.string.hz));
        actionBar.addAction(action, this::onHelpClicked);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Field injection happens here, so flagStore is ready before any view callback uses it.
        AppEnvironment.getComponent(context).inject(this);
    }

    private void onHelpClicked(View view) {
        AlertDialogBuilder.create(requireContext())
            .setTitle(R.string.sm)
            .setMessage(R.string.k8)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    public final void toggleFlag(int flag) {
        // If the bit is set it is cleared, otherwise it is set: flags 5 with flag 4 becomes 1, and
        // 1 with flag 4 becomes 5. For a single-bit flag this behaves like XOR.
        this.flags = (this.flags & flag) == flag ? (this.flags & ~flag) : (this.flags | flag);
        // Each toggle writes the full mask straight away, so there is no separate save step.
        flagStore.setFlagMask(this.flags);
    }
}
