/*
 * Lists two page settings and edits them in place through the shared BrowserSettings. One row
 * shows the current level picked from a string array and opens a single-choice dialog. The other
 * row is a checkable entry that is copied straight into the page flags. Each change is saved to
 * settings first and then only the touched row is redrawn.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.support.ui.dialog.AlertDialogBuilder;
import lib.support.ui.list.MenuAdapter;
import lib.support.ui.list.SettingItem;
import lib.support.ui.util.ArrayUtils;
import lib.support.ui.util.ToastUtils;

import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import app.settings2.BrowserSettings;
import app.settings2.ViewFlags;
import app.browser.env.AppEnvironment;
import browser.centent.com.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsFragment extends PlaceholderFragment implements MenuAdapter.OnItemClickListener {

    /**
     * The settings object is fetched once when the fragment is created, and every read and write
     * below goes through it.
     */
    public final BrowserSettings settings = AppEnvironment.getSettings();
    public MenuAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<SettingItem> items = new ArrayList<>();
        items.add(new SettingItem(2, getString(R.string.n9),
                ArrayUtils.getItem(requireContext(), R.array.g, settings.getZoomLevel())));
        items.add(new SettingItem(1, getString(R.string.ol), getString(R.string.om),
                settings.getPageFlags().isOptionH()));
        adapter = new MenuAdapter(items);
        adapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // No item animator is set, so changes redraw rows without animation.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        super.onActionBarCreated(actionBar);
        ActionBarUtils.setTitleRes(actionBar, R.string.q9);
    }

    @Override
    public void onItemClick(View view, int position, SettingItem item) {
        int itemId = item.getId();
        // The row's current checked state is written into a copy of the page flags obtained from
        // settings, and the whole flags object is stored again so the change is saved.
        if (itemId == 1) {
            boolean checked = item.isChecked();
            ViewFlags viewFlags = settings.getPageFlags();
            viewFlags.setOptionH(checked);
            settings.setViewFlagsObject(viewFlags);
            adapter.notifyItemChanged(position);
        } else if (itemId == 2) {
            // The dialog opens with the stored level preselected, and that level is used as an
            // index into the same array that supplies the row summary.
            AlertDialogBuilder.create(requireContext())
                    .setTitleRes(R.string.n9)
                    .setSingleChoiceItems(R.array.g, settings.getZoomLevel(), (parent, itemView, which, id) -> onChoiceSelected(item, position, parent, itemView, which, id))
                    .show();
        }
    }

    /**
     * The chosen index is saved and its array label becomes the row summary. For example, picking
     * index 2 stores 2 and shows the array's third label. Any choice other than index 0 also shows
     * a toast.
     */
    private void onChoiceSelected(SettingItem item, int position, AdapterView parent, View view, int which, long id) {
        settings.setTextSizeLevel(which);
        String text = ArrayUtils.getItem(requireContext(), R.array.g, which);
        item.setSummary(text);
        adapter.notifyItemChanged(position);
        if (which != 0) {
            ToastUtils.show(requireContext(), R.string.na);
        }
    }
}
