/*
 * Shows a single-choice list of numbered actions, grouped under section headers, and reports the
 * chosen action id back to the parent fragment manager. The caller passes the current id and a
 * disposable flag through newArguments. onViewCreated wires the adapter and then calls
 * buildActions, which builds the rows, marks the row matching the passed id and, in non-disposable
 * mode, adds a confirm button to the action bar. Both a tap in disposable mode and that button end
 * in finishWithSelection, which posts the result under TAG and then goes back.
 */
package app.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.support.ui.common.BundleBuilder;
import lib.common.ui.adapter.FolderListAdapter;
import app.storage.list.ItemClickListener;
import lib.support.ui.list.RadioItem;
import lib.support.ui.list.RadioItemBinder;
import lib.support.ui.list.SectionHeader;
import lib.support.ui.list.SectionHeaderBinder;

import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import browser.centent.com.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActionPickerFragment extends PlaceholderFragment {

    /**
     * The class name doubles as the fragment-result key that launchSelected posts under, so a
     * caller must listen on this same key.
     */
    public static final String TAG = ActionPickerFragment.class.getName();

    public FolderListAdapter adapter;
    public TYFActionBar actionBar;
    /**
     * When true, one tap both selects and closes the picker; when false, the user must confirm
     * through the action-bar button added in buildActions.
     */
    public boolean disposable = false;
    /**
     * Adapter position of the marked row, or -1 while no row is marked; selectItem keeps it in
     * step with the RadioItem selected flags.
     */
    public int selectedIndex = -1;

    /**
     * Keys are only written when meaningful: a negative id or a false flag leaves its key out, so
     * buildActions falls back to id 0 and non-disposable mode.
     */
    public static Bundle newArguments(int id, boolean disposable) {
        Bundle args = new Bundle();
        if (id >= 0) {
            args.putInt("id", id);
        }
        if (disposable) {
            args.putBoolean("disposable", true);
        }
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new FolderListAdapter(Collections.emptyList());
        RadioItemBinder radioItemBinder = new RadioItemBinder();
        // The binder reports the clicked row's adapter position, which is the same index used by
        // selectedIndex and selectItem.
        radioItemBinder.setClickListener((ItemClickListener<RadioItem>) (view1, position, item) -> onActionClick(view1, position, item));
        adapter.register(RadioItem.class, radioItemBinder);
        adapter.register(SectionHeader.class, new SectionHeaderBinder());
        recyclerView.setAdapter(adapter);

        buildActions();
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitle(actionBar, getString(R.string.o2));
        this.actionBar = actionBar;
    }

    /**
     * Rows are an id-0 entry followed by four header-led groups; the ids inside each group keep
     * the order given in their arrays rather than numeric order. Every row starts unselected, and
     * the one to mark is chosen afterwards from the arguments. This needs actionBar to be already
     * set by onActionBarCreated, because the confirm button is added to it here.
     */
    public final void buildActions() {
        List<Object> items = new ArrayList<>();
        items.add(new RadioItem(0, getString(R.string.lv), false));

        items.add(new SectionHeader(getString(R.string.q7)));
        final int[] mouseActions = {
                5, 10, 11, 12, 13, 9, 16
        };
        for (final int action: mouseActions) {
            items.add(new RadioItem(action, ActionTitles.titleFor(requireContext(), action), false));
        }

        items.add(new SectionHeader(getString(R.string.h6)));
        final int[] scrollActions = {
                7, 8, 14, 15
        };
        for (final int action: scrollActions) {
            items.add(new RadioItem(action, ActionTitles.titleFor(requireContext(), action), false));
        }

        items.add(new SectionHeader(getString(R.string.b7)));
        final int[] keyboardActions = {
                4
        };
        for (final int action: keyboardActions) {
            items.add(new RadioItem(action, ActionTitles.titleFor(requireContext(), action), false));
        }

        items.add(new SectionHeader(getString(R.string.ug)));
        final int[] pageActions = {
                19, 1, 20, 6, 18, 17, 2, 3
        };
        for (final int action: pageActions) {
            items.add(new RadioItem(action, ActionTitles.titleFor(requireContext(), action), false));
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();

        // A missing id key or missing arguments both resolve to 0, which matches the first row.
        int id = getArguments() == null ? 0 : getArguments().getInt("id", 0);
        disposable = getArguments() != null && getArguments().getBoolean("disposable", false);
        int selectedPosition = 0;
        // The first RadioItem with the requested id wins; headers are skipped by the type check.
        // For example, id 12 is found at position 5 (row 0, header, then 5, 10, 11, 12). An id
        // that matches no row leaves position 0 selected.
        for (int i = 0; i < items.size(); i++) {
            Object value = items.get(i);
            if (value instanceof RadioItem && ((RadioItem) value).getId() == id) {
                selectedPosition = i;
                break;
            }
        }
        // The rows are new and none is marked yet, so an index kept from an earlier view is dropped.
        selectedIndex = -1;
        selectItem(selectedPosition);
        recyclerView.scrollToPosition(selectedPosition);
        // Disposable pickers close on tap, so only the non-disposable mode needs an explicit
        // confirm button.
        if (!disposable) {
            actionBar.addAction(new TYFActionBar.Action(
                    Menu.NONE, Menu.NONE, null, getString(R.string.ai)
            ), this::onBackClick);
        }
    }

    /**
     * Returns false without posting anything when no row is marked, when the index is outside the
     * current list, or when it points at a header. Otherwise the parent fragment manager receives
     * a bundle with the row's id under the "id" key.
     */
    public final boolean launchSelected() {
        if (selectedIndex < 0 || selectedIndex >= adapter.getItemCount()) {
            return false;
        }
        Object item = adapter.getItems().get(selectedIndex);
        if (!(item instanceof RadioItem)) {
            return false;
        }
        int id = ((RadioItem) item).getId();
        Bundle args = BundleBuilder.builder()
                .put("id", id)
                .build();
        getParentFragmentManager().setFragmentResult(TAG, args);
        return true;
    }

    /**
     * Navigation back happens only after a result was actually posted, so an empty selection
     * leaves the picker open.
     */
    public final void finishWithSelection() {
        if (launchSelected()) {
            requireActivity().onBackPressed();
        }
    }

    /**
     * Re-selecting the marked row and out-of-range positions are ignored. Otherwise the old row is
     * unmarked before the new one is marked, and each changed row is redrawn on its own. Header
     * rows never get the selected flag, but their position is still stored.
     */
    public final void selectItem(int position) {
        if (selectedIndex == position || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        int oldIndex = selectedIndex;
        selectedIndex = position;
        if (oldIndex >= 0) {
            Object oldValue = adapter.getItems().get(oldIndex);
            if (oldValue instanceof RadioItem) {
                ((RadioItem) oldValue).setSelected(false);
                adapter.notifyItemChanged(oldIndex);
            }
        }
        Object newValue = adapter.getItems().get(position);
        if (newValue instanceof RadioItem) {
            ((RadioItem) newValue).setSelected(true);
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * A tap always moves the mark. In disposable mode the same tap also posts the result and
     * leaves.
     */
    private void onActionClick(View view, int position, RadioItem item) {
        selectItem(position);
        if (disposable) {
            finishWithSelection();
        }
    }

    private void onBackClick(View view) {
        finishWithSelection();
    }

}
