/*
 * Holds the site-policy screen's state: the default policy from the extended feature flags, and an
 * in-memory SitePolicies snapshot of stored sites. Each is exposed as LiveData. load must run
 * first; until then sitePolicies is null, and setSitePolicy and removeSite do nothing. Each edit
 * consults the snapshot first, writes the SiteEntry through SiteRepository, and re-emits the same
 * snapshot so observers rebuild.
 */
package app.list.view;

import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import app.main.settings.site.model.SiteKeys;
import app.main.settings.site.model.SitePolicies;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.data.site.SiteEntry;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteRepository;

import java.util.ArrayList;
import java.util.List;

public class SitePermissionViewModel extends AutoDisposeViewModel {
    /**
     * Null until load, and getSitePolicies returns it as is.
     */
    public SitePolicies sitePolicies = null;
    public final MutableLiveData<Integer> defaultPolicy = new MutableLiveData<>();
    public final MutableLiveData<SitePolicies> sitePoliciesLiveData = new MutableLiveData<>(null);

    public final SiteRepository siteRepository;
    public final BrowserSettings settings;

    public SitePermissionViewModel(SiteRepository siteRepository, BrowserSettings settings) {
        this.siteRepository = siteRepository;
        this.settings = settings;
    }

    public void setSitePolicy(String site, int policy) {
        String normalized = SiteKeys.normalize(site);
        // A false result from canSetPolicy leaves both storage and LiveData untouched.
        if (sitePolicies == null || !sitePolicies.canSetPolicy(normalized, policy)) {
            return;
        }

        SiteEntry entry = siteRepository.editEntry(normalized);
        // The entry is marked customized before its policy is saved.
        entry.setCustomized(true);
        entry.setPolicy(policy);
        siteRepository.saveEntry(normalized, entry);
        // LiveData.setValue must be called on the main thread. It notifies observers even when it
        // is given the same instance.
        sitePoliciesLiveData.setValue(sitePolicies);
    }

    public int getSitePolicy(String site) {
        return sitePolicies == null ? getDefaultPolicy()
                : sitePolicies.getPolicy(site, getDefaultPolicy());
    }

    public MutableLiveData<Integer> getDefaultPolicyLiveData() {
        return defaultPolicy;
    }

    public int getDefaultPolicy() {
        // Reads the mode from settings on first use. The setValue inside also notifies any
        // observers.
        if (defaultPolicy.getValue() == null) {
            refreshDefaultPolicy();
        }
        return defaultPolicy.getValue();
    }

    public SitePolicies getSitePolicies() {
        return sitePolicies;
    }

    public MutableLiveData<SitePolicies> getSitePoliciesLiveData() {
        return sitePoliciesLiveData;
    }

    // Groups the active stored sites by their policy (1, 2 or 3).
    public void load() {
        refreshDefaultPolicy();
        List<String> requiredSites = new ArrayList<>();
        List<String> deniedSites = new ArrayList<>();
        List<String> downloadSites = new ArrayList<>();
        for (String site : siteRepository.allSites()) {
            SiteRecord record = siteRepository.findSite(site);
            // A missing record counts as policy 0. It is skipped, and so is any inactive record.
            int policy = record == null ? 0 : record.getPolicy();
            boolean hasPolicy = record != null && record.isActive() && policy != 0;
            if (!hasPolicy) {
                continue;
            }
            if (policy == 3) {
                downloadSites.add(site);
            } else if (policy == 2) {
                deniedSites.add(site);
            } else {
                requiredSites.add(site);
            }
        }

        // Each load replaces the field with a fresh snapshot.
        SitePolicies policies = sitePolicies = new SitePolicies();
        policies.addSites(requiredSites, 1);
        policies.addSites(deniedSites, 2);
        policies.addSites(downloadSites, 3);
        sitePoliciesLiveData.setValue(policies);
    }

    public void removeSite(String site) {
        String normalized = SiteKeys.normalize(site);
        if (sitePolicies == null || !sitePolicies.remove(normalized)) {
            return;
        }

        // The snapshot is re-emitted before storage changes. The stored policy is then reset to 0,
        // and the entry is deleted if that leaves it empty.
        sitePoliciesLiveData.setValue(sitePolicies);
        SiteEntry entry = siteRepository.editEntry(normalized);
        entry.setPolicy(0);
        if (entry.isEmpty()) {
            siteRepository.deleteSite(normalized);
        } else {
            siteRepository.saveEntry(normalized, entry);
        }
    }

    public void setDefaultPolicy(int policy) {
        FeatureFlags featureFlags = settings.getExtendedFlags();
        featureFlags.setSitePermissionMode(policy);
        settings.setExtendedFlags(featureFlags);
        // Reading the mode back after the write emits it, and the fragment's default observer
        // redraws from that value.
        refreshDefaultPolicy();
    }

    public final void refreshDefaultPolicy() {
        FeatureFlags featureFlags = settings.getExtendedFlags();
        defaultPolicy.setValue(featureFlags.getSitePermissionMode());
    }
}
