/*
 * Keeps a global boolean from FeatureFlags and a SwitchFilter of sites split into on and off
 * lists, for SwitchListFragment. loadList publishes the global value and rebuilds the filter from
 * every active repository record. Per-site edits go to the in-memory filter first and are
 * persisted only when it reports a change. The same filter object is then republished. filter is
 * null until loadList runs, and edits are ignored before that.
 */
package app.list.view;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import app.browser.settings.sites.model.SwitchFilter;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.data.site.SiteEntry;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteRepository;

import java.util.ArrayList;
import java.util.List;

public class SwitchListViewModel extends AutoDisposeViewModel {
    public final SiteRepository repository;
    public final BrowserSettings settings;
    public final MutableLiveData<Boolean> switchLive = new MutableLiveData<>();
    public final MutableLiveData<SwitchFilter> listLive = new MutableLiveData<>(null);
    public SwitchFilter filter = null;

    public SwitchListViewModel(SiteRepository repository, BrowserSettings browserSettings) {
        this.repository = repository;
        this.settings = browserSettings;
    }

    public void setSwitchState(String key, boolean newValue) {
        // setSite must report a change before anything is written. The entry is then marked
        // overridden and its autoplay flag is set to the new value.
        if (this.filter != null && this.filter.setSite(key, newValue)) {
            SiteEntry entry = this.repository.getOrCreate(key);
            entry.setOverridden(true);
            entry.setAutoplayAllowed(newValue);
            this.repository.save(key, entry);
            this.listLive.setValue(this.filter);
        }
    }

    public LiveData<Boolean> getSwitchLiveData() {
        return this.switchLive;
    }

    public SwitchFilter getFilter() {
        return this.filter;
    }

    public LiveData<SwitchFilter> getListLiveData() {
        return this.listLive;
    }

    public boolean getSwitchState() {
        // Read fresh from the settings on each call rather than cached.
        FeatureFlags flags = this.settings.getExtendedFlags();
        return flags.isSwitchEnabled();
    }

    public boolean getPosition(String key) {
        // Before loadList there is no filter, so every site reports the global value.
        if (this.filter == null) {
            return getSwitchState();
        }
        return this.filter.getSiteState(key, getSwitchState());
    }

    public void loadList() {
        Boolean current = getSwitchState();
        // Published so the switch row appears even before any site changes.
        this.switchLive.setValue(Boolean.valueOf(current.booleanValue()));
        List<String> onSites = new ArrayList<>();
        List<String> offSites = new ArrayList<>();
        // Only sites whose state is the same for both variants are listed
        for (String key : this.repository.getSites()) {
            SiteRecord record = this.repository.getRecord(key);
            if (record != null && record.isActive() && record.isAutoplayAllowed(true) == record.isAutoplayAllowed(false)) {
                // Records that reach here give the same answer for both arguments. For example,
                // true and true puts the site in onSites, false and false puts it in offSites, and
                // a mixed pair never gets this far.
                if (record.isAutoplayAllowed(false)) {
                    onSites.add(key);
                } else {
                    offSites.add(key);
                }
            }
        }
        // The constructor takes the off list first, then the on list.
        SwitchFilter newFilter = new SwitchFilter(offSites, onSites);
        this.filter = newFilter;
        this.listLive.setValue(newFilter);
    }

    public void removeItem(String key) {
        if (this.filter != null && this.filter.remove(key)) {
            // The filter, now without the key, is republished; the repository is updated afterwards.
            this.listLive.setValue(this.filter);
            // The entry's allowed state is cleared, and the entry is deleted when nothing else
            // distinguishes it from the default, otherwise it is saved.
            SiteEntry entry = this.repository.getOrCreate(key);
            entry.clearAllowed();
            if (entry.isDefault()) {
                this.repository.delete(key);
            } else {
                this.repository.save(key, entry);
            }
        }
    }

    public void setSwitchAll(boolean newValue) {
        FeatureFlags flags = this.settings.getExtendedFlags();
        // The flags object is written back whole. switchLive takes newValue directly rather than
        // re-reading the settings.
        flags.setSwitchEnabled(newValue);
        this.settings.setExtendedFlags(flags);
        this.switchLive.setValue(Boolean.valueOf(newValue));
    }
}
