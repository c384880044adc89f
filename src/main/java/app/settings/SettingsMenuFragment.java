/*
 * Serves as the settings entry menu: a fixed list of numbered rows, each of which opens another
 * settings screen. The rows appear in display order, not id order. A click maps the row id to a
 * fragment class and opens it through FragmentUtils. Ids that have no mapping do nothing.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.support.ui.list.MenuAdapter;
import lib.support.ui.list.SettingItem;
import lib.support.ui.util.FragmentUtils;

import app.design.HomeFragment;
import app.script.ScriptListFragment;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;
import browser.centent.com.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsMenuFragment extends PlaceholderFragment implements MenuAdapter.OnItemClickListener {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each row's number is the id that onItemClick switches on, so adding a row here also
        // needs a matching branch there.
        List<SettingItem> items = new ArrayList<>();
        items.add(new SettingItem(1, getString(R.string.od)));
        items.add(new SettingItem(8, getString(R.string.oh)));
        items.add(new SettingItem(2, getString(R.string.of)));
        items.add(new SettingItem(3, getString(R.string.ob)));
        items.add(new SettingItem(9, getString(R.string.og)));
        items.add(new SettingItem(10, getString(R.string.or)));
        items.add(new SettingItem(11, getString(R.string.proxy_settings)));
        items.add(new SettingItem(5, getString(R.string.oa)));

        MenuAdapter adapter = new MenuAdapter(items);
        adapter.setOnItemClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActionBarCreated(TYFActionBar actionBar) {
        // Only the title is set on the action bar; no actions are added.
        ActionBarUtils.setTitleRes(actionBar, R.string.o_);
    }

    @Override
    public void onItemClick(View view, int position, SettingItem item) {
        // The id decides the screen, not the row's position, so the rows can be reordered freely.
        // For example, the row with id 11 opens ProxySettingsFragment wherever it appears in the
        // list.
        int id = item.getId();
        Class targetFragment;
        if (id == 1) {
            targetFragment = SettingsFragment2.class;
        } else if (id == 2) {
            targetFragment = LocationFragment.class;
        } else if (id == 3) {
            targetFragment = SettingsFragment.class;
        } else if (id == 5) {
            targetFragment = AboutFragment.class;
        } else if (id == 11) {
            targetFragment = ProxySettingsFragment.class;
        } else if (id == 8) {
            targetFragment = HomeFragment.class;
        } else if (id == 9) {
            targetFragment = ScriptListFragment.class;
        } else if (id == 10) {
            // A fully qualified name is needed here, since SettingsFragment in this package is a
            // different class, used for id 3.
            targetFragment = app.list.view.SettingsFragment.class;
        } else {
            // Unknown ids return before any navigation happens.
            return;
        }
        FragmentUtils.open(this, targetFragment);
    }
}
