/*
 * Holds the site-access screen's state: the extended FeatureFlags as LiveData, and a
 * SiteAccessSnapshot of stored sites that carry their own allow or deny setting. load reads both.
 * Until it runs, sitePolicies is null, and setSiteAllowed and removeSite return without effect.
 * Edits update the snapshot first, write the SiteEntry through SiteRepository and re-emit the same
 * snapshot. saveSettings writes the flags, raises the ToggleFlags settings-changed marker and
 * emits the flags.
 */
package app.list.view;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import app.main.settings.site.model.SiteAccessSnapshot;
import app.main.settings.site.model.SiteKeys;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.settings2.ToggleFlags;
import app.browser.data.site.SiteEntry;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteRepository;

import java.util.ArrayList;
import java.util.List;

public class SiteSettingsViewModel extends AutoDisposeViewModel {
    public SiteAccessSnapshot sitePolicies = null;
    public final MutableLiveData<FeatureFlags> settingsLiveData = new MutableLiveData<>();
    public final MutableLiveData<SiteAccessSnapshot> sitePoliciesLiveData = new MutableLiveData<>(null);

    public final SiteRepository siteRepository;
    public final BrowserSettings settings;

    public SiteSettingsViewModel(SiteRepository siteRepository, BrowserSettings settings) {
        this.siteRepository = siteRepository;
        this.settings = settings;
    }

    public void setSiteAllowed(String site, boolean allowed) {
        String normalized = SiteKeys.normalize(site);
        // A false result from updateSite stops here, so storage is written only after the snapshot
        // accepts the change.
        if (sitePolicies == null || !sitePolicies.updateSite(normalized, allowed)) {
            return;
        }

        SiteEntry entry = siteRepository.editEntry(normalized);
        entry.setCustomized(true);
        // The allowed value is stored through setLocationEnabled, on an entry marked customized.
        entry.setLocationEnabled(allowed);
        siteRepository.saveEntry(normalized, entry);
        // The same snapshot instance is emitted again; LiveData still notifies observers, so they
        // rebuild.
        sitePoliciesLiveData.setValue(sitePolicies);
    }

    public SiteAccessSnapshot getSitePolicies() {
        return sitePolicies;
    }

    public LiveData<SiteAccessSnapshot> getSitePoliciesLiveData() {
        return sitePoliciesLiveData;
    }

    public FeatureFlags getSettings() {
        return settingsLiveData.getValue();
    }

    public LiveData<FeatureFlags> getSettingsLiveData() {
        return settingsLiveData;
    }

    /**
     * Only isAllowedByDefault is read here, not isAllowedEverywhere. If no flags are held yet,
     * they are loaded and emitted first.
     */
    public boolean isDefaultAllowed() {
        FeatureFlags featureFlags = getSettings();
        if (featureFlags == null) {
            featureFlags = settings.getExtendedFlags();
            settingsLiveData.setValue(featureFlags);
        }
        return featureFlags.isAllowedByDefault();
    }

    /**
     * Before load, every site reports the default.
     */
    public boolean isSiteAllowed(String site) {
        return sitePolicies == null ? isDefaultAllowed()
                : sitePolicies.isAllowed(site, isDefaultAllowed());
    }

    // Splits the stored sites that carry their own setting into allowed and denied ones.
    public void load() {
        FeatureFlags featureFlags = settings.getExtendedFlags();
        settingsLiveData.setValue(featureFlags);

        List<String> allowedSites = new ArrayList<>();
        List<String> deniedSites = new ArrayList<>();
        for (String site : siteRepository.allSites()) {
            SiteRecord record = siteRepository.findSite(site);
            // Null, inactive or policy-less records are left out of both lists.
            boolean hasPolicy = record != null && record.isActive() && record.hasPolicy();
            if (!hasPolicy) {
                continue;
            }
            // isAllowed(false) decides the side. Every record it does not report as allowed lands
            // in the denied list.
            if (record.isAllowed(false)) {
                allowedSites.add(site);
            } else {
                deniedSites.add(site);
            }
        }

        // The constructor takes the denied list first, then the allowed one.
        SiteAccessSnapshot policies = sitePolicies = new SiteAccessSnapshot(deniedSites, allowedSites);
        sitePoliciesLiveData.setValue(policies);
    }

    public void removeSite(String site) {
        String normalized = SiteKeys.normalize(site);
        if (sitePolicies == null || !sitePolicies.remove(normalized)) {
            return;
        }

        // The snapshot is re-emitted before storage changes. The entry's override is cleared, and
        // the entry is deleted if nothing else is left in it.
        sitePoliciesLiveData.setValue(sitePolicies);
        SiteEntry entry = siteRepository.editEntry(normalized);
        entry.clearOverride();
        if (entry.isEmpty()) {
            siteRepository.deleteSite(normalized);
        } else {
            siteRepository.saveEntry(normalized, entry);
        }
    }

    public void saveSettings(boolean allowedEverywhere, boolean allowedByDefault) {
        FeatureFlags featureFlags = settings.getExtendedFlags();
        featureFlags.setAllowedEverywhere(allowedEverywhere);
        featureFlags.setAllowedByDefault(allowedByDefault);
        settings.setExtendedFlags(featureFlags);
        // The marker is raised before the flags object is emitted, so getSettings and the
        // observers then see the new mode.
        ToggleFlags.getInstance().setSettingsChanged(true);
        settingsLiveData.setValue(featureFlags);
    }
}
