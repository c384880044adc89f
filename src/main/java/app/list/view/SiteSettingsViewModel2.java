/*
 * Holds the state of a camera permission list: the global camera flag in enabled and a
 * SiteFilterImpl of per-site allow and block lists in filterState. refresh fills both from the
 * settings and the site store. setSiteAllowed and clearSite change the filter, write the matching
 * site record and republish the filter, while setGlobalEnabled writes the global flag. The
 * per-site methods do nothing until refresh has set filter.
 */
package app.list.view;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.settings2.ToggleFlags;
import app.browser.data.site.SiteEditor;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteStore;
import app.browser.list.view.filter.SiteFilterImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SiteSettingsViewModel2 extends AutoDisposeViewModel {
   public final BrowserSettings settings;
   public final SiteStore store;
   /**
    * Null until refresh runs; isSiteAllowed then falls back to the global value.
    */
   public SiteFilterImpl filter = null;
   public final MutableLiveData<Boolean> enabled = new MutableLiveData<>();
   public final MutableLiveData<SiteFilterImpl> filterState = new MutableLiveData<>(null);

   public SiteSettingsViewModel2(SiteStore store, BrowserSettings settings) {
      this.store = store;
      this.settings = settings;
   }

   /**
    * The store is written only when the filter reports a change; the record is also marked
    * enabled, which refresh requires before it lists a site.
    */
   public void setSiteAllowed(String domain, boolean allow) {
      if (this.filter != null) {
         if (this.filter.setAllowed(domain, allow)) {
            SiteEditor editor = this.store.edit(domain);
            editor.setEnabled(true);
            editor.setCameraAllowed(allow);
            this.store.put(domain, editor);
            this.filterState.setValue(this.filter);
         }
      }
   }

   public LiveData<Boolean> getEnabled() {
      return this.enabled;
   }

   public SiteFilterImpl getFilter() {
      return this.filter;
   }

   public LiveData<SiteFilterImpl> getFilterState() {
      return this.filterState;
   }

   public boolean isEnabled() {
      // A missing value counts as false.
      return this.enabled.getValue() != null && this.enabled.getValue();
   }

   public boolean isSiteAllowed(String domain) {
      return this.filter == null ? this.isEnabled() : this.filter.isAllowed(domain, this.isEnabled());
   }

   /**
    * Rebuilds both lists from scratch on each call, and SiteFilterImpl receives the block list
    * first, then the allow list. LiveData.setValue must be called on the main thread, so this
    * method must be too.
    */
   public void refresh() {
      FeatureFlags flags = this.settings.getExtendedFlags();
      this.enabled.setValue(flags.isCameraAllowed());
      List allowSites = new ArrayList();
      List blockSites = new ArrayList();
      Iterator domainIterator = this.store.getDomains().iterator();

      while(domainIterator.hasNext()) {
         String domain = (String)domainIterator.next();
         SiteRecord record = this.store.getRecord(domain);
         // only sites whose choice does not depend on the default are listed
         if (record != null && record.isEnabled() && record.isCameraAllowed(true) == record.isCameraAllowed(false)) {
            if (record.isCameraAllowed(false)) {
               allowSites.add(domain);
            } else {
               blockSites.add(domain);
            }
         }
      }

      SiteFilterImpl filterToRender = new SiteFilterImpl(blockSites, allowSites);
      this.filter = filterToRender;
      this.filterState.setValue(filterToRender);
   }

   /**
    * Drops only the camera value, then deletes the record if nothing else is left in it, so the
    * site's other settings are kept.
    */
   public void clearSite(String domain) {
      if (this.filter != null) {
         if (this.filter.remove(domain)) {
            this.filterState.setValue(this.filter);
            SiteEditor editor = this.store.edit(domain);
            editor.clearCamera();
            if (editor.isEmpty()) {
               this.store.remove(domain);
            } else {
               this.store.put(domain, editor);
            }
         }
      }
   }

   /**
    * After storing the new global camera value, also raises the permissions-changed flag in
    * ToggleFlags before publishing the value.
    */
   public void setGlobalEnabled(boolean enable) {
      FeatureFlags flags = this.settings.getExtendedFlags();
      flags.setCameraAllowed(enable);
      this.settings.setExtendedFlags(flags);
      ToggleFlags.getInstance().setPermissionsChanged(true);
      this.enabled.setValue(enable);
   }
}
