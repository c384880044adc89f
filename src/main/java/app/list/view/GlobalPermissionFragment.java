/*
 * Shows a one-row screen whose switch turns the global permission flag in the extended feature
 * flags on and off. onViewCreated reads the current state through isAllowed, builds the single
 * SwitchItem with id 1 and wires its binder's click listener to toggleItem. toggleItem flips the
 * item, refreshes its summary and row, then writes the new state back through applyState.
 */
package app.list.view;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DefaultItemAnimator;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.common.ui.adapter.FolderListAdapter;
import kit.support.ui.item.ItemBinder;
import support.kit.ui.item.OnItemClickListener;
import support.ui.kit.item.SwitchItem;
import support.ui.kit.item.SwitchItemBinder;

import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.env.AppEnvironment;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;

import java.util.ArrayList;
import java.util.List;

public class GlobalPermissionFragment extends PlaceholderFragment {
   /**
    * Set in onViewCreated; isAllowed and applyState read it, so they depend on the view having
    * been created first.
    */
   public BrowserSettings settings;
   public FolderListAdapter adapter;

   public final String labelFor(boolean enabled) {
      return this.getString(enabled ? R.string.bu : R.string.mn);
   }

   /**
    * The stored flag is a disable flag, so this returns true when that flag is off.
    */
   public final boolean isAllowed() {
      return !this.settings.getExtendedFlags().isGlobalPermissionDisabled();
   }

   /**
    * Reads the FeatureFlags object, sets the disable flag to the inverse of enabled and hands the
    * object back through setExtendedFlags.
    */
   public final void applyState(boolean enabled) {
      FeatureFlags flags = this.settings.getExtendedFlags();
      flags.setGlobalPermissionDisabled(!enabled);
      this.settings.setExtendedFlags(flags);
   }

   private void toggleItem(View itemView, int position, SwitchItem item) {
      // The item is flipped first, so the summary, the row update and the saved state below all
      // use the new value; e.g. a checked row becomes unchecked and the flag is stored as
      // disabled.
      item.setChecked(!item.isChecked());
      item.setSummary(this.labelFor(item.isChecked()));
      this.adapter.notifyItem(position);
      this.applyState(item.isChecked());
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.settings = AppEnvironment.getSettings();
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
      this.recyclerView.setItemAnimator(new DefaultItemAnimator());
      List items = new ArrayList();
      boolean allowed = this.isAllowed();
      SwitchItem item = new SwitchItem(1, this.getString(R.string.mm), this.labelFor(allowed), allowed);
      items.add(item);
      this.adapter = new FolderListAdapter(items);
      ItemBinder toggleRenderer = new SwitchItemBinder();
      toggleRenderer.setOnItemClickListener((OnItemClickListener<SwitchItem>) (itemView, position, clickedItem) -> {
         this.toggleItem(itemView, position, clickedItem);
      });
      this.adapter.register(SwitchItem.class, toggleRenderer);
      this.recyclerView.setAdapter(this.adapter);
   }

   @Override
   public void onActionBarCreated(TYFActionBar actionBar) {
      super.onActionBarCreated(actionBar);
      ActionBarUtils.setTitle(actionBar, this.getString(R.string.mm));
   }
}
