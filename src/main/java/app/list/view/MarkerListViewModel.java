/*
 * Keeps the per-site level list and the global mode for MarkerListFragment. loadList reads every
 * site in SiteRepository, sorts the active ones with a nonzero level into buckets 1, 2 and 3 of a
 * fresh MarkerFilter, and publishes it. The mode lives in the settings' FeatureFlags and is
 * mirrored in the sortMode LiveData. Edits check and update the in-memory filter, write the
 * repository, and republish the same filter object. filter is null until loadList runs, and
 * setMarkerLevel and removeMarker do nothing while it is null.
 */
package app.list.view;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import app.browser.settings.sites.model.KeyUtils;
import app.browser.settings.sites.model.MarkerFilter;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.data.site.SiteEntry;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteRepository;

import java.util.ArrayList;
import java.util.List;

public class MarkerListViewModel extends AutoDisposeViewModel {
    public final SiteRepository repository;
    public final BrowserSettings settings;
    public final MutableLiveData<Integer> sortMode = new MutableLiveData<>();
    public final MutableLiveData<MarkerFilter> listLive = new MutableLiveData<>();
    public MarkerFilter filter = null;

    public MarkerListViewModel(SiteRepository repository, BrowserSettings browserSettings) {
        this.repository = repository;
        this.settings = browserSettings;
    }

    public void setMarkerLevel(String key, int sortMode) {
        // Normalizing first keeps the filter and the repository addressed by the same key form.
        String normalized = KeyUtils.normalize(key);
        if (this.filter != null && this.filter.canSetLevel(normalized, sortMode)) {
            // The repository is only written when the filter accepts the change. The entry is
            // marked overridden, then given the new level.
            SiteEntry entry = this.repository.getOrCreate(normalized);
            entry.setOverridden(true);
            entry.setLevel(sortMode);
            this.repository.save(normalized, entry);
            // The same filter instance is republished. LiveData.setValue dispatches even when the
            // object is unchanged, so observers still rebuild.
            this.listLive.setValue(this.filter);
        }
    }

    public int getSortMode() {
        // The mode is loaded lazily from the settings on first use.
        if (this.sortMode.getValue() == null) {
            refreshSortMode();
        }
        Integer value = this.sortMode.getValue();
        return value;
    }

    public LiveData<Integer> getSortModeLiveData() {
        return this.sortMode;
    }

    public int getPosition(String key) {
        // A null key returns the global mode. Otherwise the filter supplies the site's level, with
        // the global mode as its fallback.
        return key == null ? getSortMode() : this.filter.getLevel(key, getSortMode());
    }

    public MarkerFilter getFilter() {
        return this.filter;
    }

    public MutableLiveData<MarkerFilter> getListLiveData() {
        return this.listLive;
    }

    public void loadList() {
        refreshSortMode();
        List<String> lowLevel = new ArrayList<>();
        List<String> perSiteLevel = new ArrayList<>();
        List<String> highLevel = new ArrayList<>();
        // Group active sites by their level
        for (String key : this.repository.getSites()) {
            SiteRecord record = this.repository.getRecord(key);
            // A site with no record counts as level 0 and is skipped.
            int level = record == null ? 0 : record.getLevel();
            if (record != null && record.isActive() && level != 0) {
                // Level 3 goes to bucket 3 and level 2 to bucket 2. Every other nonzero level, for
                // example 1 or 5, goes to bucket 1.
                if (level == 3) {
                    highLevel.add(key);
                } else if (level == 2) {
                    perSiteLevel.add(key);
                } else {
                    lowLevel.add(key);
                }
            }
        }
        // A new filter replaces the old one, so later edits act on the freshly loaded lists.
        this.filter = new MarkerFilter();
        this.filter.addNames(lowLevel, 1);
        this.filter.addNames(perSiteLevel, 2);
        this.filter.addNames(highLevel, 3);
        this.listLive.setValue(this.filter);
    }

    public void removeMarker(String key) {
        String normalized = KeyUtils.normalize(key);
        // The filter is updated and republished before the repository write. The entry's level is
        // reset to 0, and the entry is deleted if nothing else is left non-default, otherwise it
        // is saved.
        if (this.filter != null && this.filter.remove(normalized)) {
            this.listLive.setValue(this.filter);
            SiteEntry entry = this.repository.getOrCreate(normalized);
            entry.resetLevel(0);
            if (entry.isDefault()) {
                this.repository.delete(normalized);
            } else {
                this.repository.save(normalized, entry);
            }
        }
    }

    public void setSortMode(int sortMode) {
        FeatureFlags flags = this.settings.getExtendedFlags();
        // The flags object is modified and written back whole, and refreshSortMode then re-reads
        // it, so the LiveData always shows what the settings hold.
        flags.setMarkerMode(sortMode);
        this.settings.setExtendedFlags(flags);
        refreshSortMode();
    }

    public final void refreshSortMode() {
        FeatureFlags flags = this.settings.getExtendedFlags();
        this.sortMode.setValue(Integer.valueOf(flags.getMarkerMode()));
    }
}
