package app.list.view;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import b.k.e.f_2;

import browser.centent.com.R;

import com.tuyafeng.support.widget.TYFActionBar;

import lib.support.view.adapter.FolderListAdapter;
import lib.support.view.item.ItemBinder;
import lib.support.view.item.OnItemClickListener;
import lib.support.view.item.SwitchItem;
import lib.support.view.item.SwitchItemBinder;

import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.di.AppEnvironment;
import app.ui.fragment.PlaceholderFragment;
import app.script.rules.ActionBarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen with a single switch that controls the global permission flag.
 */
public class GlobalPermissionFragment extends PlaceholderFragment {
   public BrowserSettings settings;
   public FolderListAdapter adapter;

   /**
    * Summary text for the switch. Both the initial build and every toggle use it, so the wording
    * always matches the checked state.
    */
   public final String labelFor(boolean enabled) {
      return this.S0(enabled ? R.string.bu : R.string.mn);
   }

   /**
    * The stored flag is phrased as "disabled", so the allowed state is its inverse.
    */
   public final boolean isAllowed() {
      return !this.settings.getExtendedFlags().isGlobalPermissionDisabled();
   }

   /**
    * Changes one field on the flags object and writes the whole object back, so the other extended
    * flags keep their values.
    */
   public final void applyState(boolean enabled) {
      FeatureFlags flags = this.settings.getExtendedFlags();
      flags.setGlobalPermissionDisabled(!enabled);
      this.settings.setExtendedFlags(flags);
   }

   /**
    * Flips the checked state first. The summary and the stored value both read isChecked() after
    * the flip, so they reflect the new state.
    */
   private void toggleItem(View itemView, int position, SwitchItem item) {
      item.setChecked(!item.isChecked());
      item.setSummary(this.labelFor(item.isChecked()));
      this.adapter.notifyItem(position);
      this.applyState(item.isChecked());
   }

   @Override
   public void S1(View view, Bundle savedInstanceState) {
      super.S1(view, savedInstanceState);
      this.settings = AppEnvironment.getSettings();
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.c0()));
      this.recyclerView.setItemAnimator(new f_2());
      List items = new ArrayList();
      boolean allowed = this.isAllowed();
      // Title, summary and checked state all come from the stored flag, so the switch opens in
      // sync with the setting.
      SwitchItem item = new SwitchItem(1, this.S0(R.string.mm), this.labelFor(allowed), allowed);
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
      ActionBarUtils.setTitle(actionBar, this.S0(R.string.mm));
   }
}
