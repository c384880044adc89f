/*
 * Holds the data behind ChoiceListFragment: a Selection of site names grouped by mode 1–3, loaded
 * from SiteStore records, plus a screen mode of 2 or 3 derived from the Kappa flag in
 * BrowserSettings. Both are published through MutableLiveData. setChoice and remove do nothing
 * while selection is null, which holds until load runs. Each change is made on the in-memory
 * Selection first and written to the store only when the Selection reports that the change took
 * effect.
 */
package app.list.view;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.data.site.SiteEntry;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteStore;
import app.core.settings.detail.model.Selection;
import app.main.settings.site.model.SiteKeys;

import java.util.ArrayList;
import java.util.List;

public class SettingsViewModel extends AutoDisposeViewModel {
    public final SiteStore store;
    public final BrowserSettings settings;
    /**
     * Null until load builds it; setChoice and remove check for this.
     */
    public Selection selection = null;
    public final MutableLiveData<Integer> modeData = new MutableLiveData<>();
    public final MutableLiveData<Selection> selectionData = new MutableLiveData<>();

    public SettingsViewModel(SiteStore store, BrowserSettings settings) {
        this.store = store;
        this.settings = settings;
    }

    public void setChoice(String name, int mode) {
        String normalized = SiteKeys.normalize(name);
        // When assign reports no change, neither the store nor the LiveData is touched.
        if (selection == null || !selection.assign(normalized, mode)) {
            return;
        }
        // Enabling the record and setting its ads mode is what load later reads to regroup the
        // name.
        SiteEntry record = store.getOrCreate(normalized);
        record.setEnabled(true);
        record.setAdsMode(mode);
        store.save(normalized, record);
        selectionData.setValue(selection);
    }

    public int getModeFor(String value) {
        // A null value falls back to the screen mode; otherwise the Selection is asked for the
        // name's mode with the screen mode as default.
        if (value == null) {
            return getMode();
        }
        return selection.modeOf(value, getMode());
    }

    public int getMode() {
        // Fills the LiveData from settings on first use, so the unboxing below has a value.
        if (modeData.getValue() == null) {
            refreshMode();
        }
        return modeData.getValue();
    }

    public LiveData<Integer> getModeLiveData() {
        return modeData;
    }

    public Selection getSelection() {
        return selection;
    }

    public MutableLiveData<Selection> getSelectionLiveData() {
        return selectionData;
    }

    public void load() {
        refreshMode();
        List<String> defaultList = new ArrayList<>();
        List<String> settingList = new ArrayList<>();
        List<String> detailList = new ArrayList<>();
        // Missing, disabled or mode-0 records are skipped. Mode 3 and mode 2 keep their own lists,
        // and any other nonzero mode is regrouped as 1. Example: a record with ads mode 5 ends up
        // assigned mode 1.
        for (String value : store.getKeys()) {
            SiteRecord record = store.get(value);
            int mode = record == null ? 0 : record.getAdsMode();
            if (record == null || !record.isEnabled() || mode == 0) {
                continue;
            }
            if (mode == 3) {
                detailList.add(value);
            } else if (mode == 2) {
                settingList.add(value);
            } else {
                defaultList.add(value);
            }
        }
        // A fresh Selection replaces any earlier one, so reloading drops unsaved in-memory state.
        selection = new Selection();
        selection.assignAll(defaultList, 1);
        selection.assignAll(settingList, 2);
        selection.assignAll(detailList, 3);
        selectionData.setValue(selection);
    }

    public void remove(String string) {
        String value = SiteKeys.normalize(string);
        if (selection == null || !selection.remove(value)) {
            return;
        }
        // Observers see the removal before the store is updated.
        selectionData.setValue(selection);
        SiteEntry record = store.getOrCreate(value);
        // The state is cleared; the record is deleted only when isEmpty reports nothing else
        // remains, otherwise it is saved.
        record.setState(0);
        if (record.isEmpty()) {
            store.delete(value);
        } else {
            store.save(value, record);
        }
    }

    public void setMode(int mode) {
        // Only mode 3 sets Kappa; any other value clears it. Example: setMode(1) stores false and
        // refreshMode then publishes 2.
        FeatureFlags ext = settings.getExtendedFlags();
        ext.setFeatureKappa(mode == 3);
        settings.setExtendedFlags(ext);
        refreshMode();
    }

    public final void refreshMode() {
        boolean on = settings.getExtendedFlags().isFeatureKappa();
        // The published mode is always 3 or 2, derived from the flag rather than from the argument
        // given to setMode.
        modeData.setValue(on ? 3 : 2);
    }
}
