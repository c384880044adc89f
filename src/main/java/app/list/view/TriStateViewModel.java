/*
 * Keeps the per-site third-party cookie modes from SiteRepository in a SiteGroupMap and holds the
 * global mode taken from the extended settings flags. Both are exposed through LiveData. load
 * sorts the stored names by their saved mode. setItemMode and removeItem first normalize the name
 * with KeyNormalizer and return unless the map's canSetMode or remove accepts the key. Because
 * they also return while groups is null, load must run first. On success they write the SiteEntry
 * and re-post the same map.
 */
package app.list.view;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import app.main.list.view.model.KeyNormalizer;
import app.main.list.view.model.SiteGroupMap;
import app.settings2.BrowserSettings;
import app.settings2.FeatureFlags;
import app.browser.data.site.SiteEntry;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteRepository;

import java.util.ArrayList;
import java.util.List;

public class TriStateViewModel extends AutoDisposeViewModel
{
    public final SiteRepository store;
    public final BrowserSettings appSettings;
    
    /**
     * Null until load runs; getModeFor dereferences it for any non-null name, so load must come
     * first there as well.
     */
    public SiteGroupMap groups = null;
    public final MutableLiveData<Integer> modeData = new MutableLiveData<>();
    public final MutableLiveData<SiteGroupMap> groupsData = new MutableLiveData<>();
    
    public TriStateViewModel(SiteRepository store, BrowserSettings settings)
    {
        this.store = store;
        this.appSettings = settings;
    }
    
    public void setItemMode(String url, int mode)
    {
        final String key = KeyNormalizer.normalize(url);
        if (null == groups || !groups.canSetMode(key, mode))
            return;
        
        SiteEntry entry = store.getEntry(key);
        entry.setUpdated(true);
        entry.setThirdPartyCookieMode(mode);
        store.save(key, entry);
        
        groupsData.setValue(groups);
    }
    
    public int getMode()
    {
        if (null == modeData.getValue())
            refreshMode();
        // Refreshing fills modeData when nothing has been posted yet, so the unboxing on return
        // sees a value.
        return modeData.getValue();
    }
    
    public LiveData<Integer> getModeData()
    { return modeData; }
    
    public int getModeFor(String item)
    {
        if (null == item)
            return getMode();
        return groups.getMode(item, getMode());
    }
    
    public SiteGroupMap getGroups()
    { return groups; }
    
    public MutableLiveData<SiteGroupMap> getGroupsData()
    { return groupsData; }
    
    
    public void load()
    {
        refreshMode();
        
        List<String> s1 = new ArrayList<>(),
            s2 = new ArrayList<>(),
            s3 = new ArrayList<>();
        for (String name : store.getSiteNames())
        {
            SiteRecord record = store.getRecord(name);
            // A missing record counts as mode 0, and the validity check below skips it.
            int mode = record == null ? 0 : record.getThirdPartyCookieMode();
            // Invalid records and mode 0 are skipped. Modes 3 and 2 get their own lists, and any
            // other non-zero value is grouped with mode 1.
            if (null == record || !record.isValid())
                continue;
            else if (mode == 0)
                continue;
            else if (mode == 3)
                s3.add(name);
            else if (mode == 2)
                s2.add(name);
            else s1.add(name);
        }
    
        groups = new SiteGroupMap();
        groups.addAll(s1, 1);
        groups.addAll(s2, 2);
        groups.addAll(s3, 3);
        groupsData.setValue(groups);
    }
    
    public void removeItem(String itemName)
    {
        final String key = KeyNormalizer.normalize(itemName);
        if (null == groups || !groups.remove(key))
            return;
    
        // Observers are notified before the store is written.
        groupsData.setValue(groups);
        
        SiteEntry entry = store.getEntry(key);
        // Resetting the stored mode to 0 drops the site; the entry is deleted if nothing else
        // remains in it.
        entry.setStoredMode(0);
        
        if (entry.isEmpty())
            store.delete(key);
        else store.save(key, entry);
    }
    
    public void setMode(int mode)
    {
        FeatureFlags flags = appSettings.getExtendedFlags();
        // Only mode 3 stores true and any other value stores false, so setMode(1) ends with a
        // global mode of 2 after refreshMode.
        flags.setTriStateEnabled(mode == 3);
        appSettings.setExtendedFlags(flags);
        refreshMode();
    }
    
    public final void refreshMode()
    {
        // The global mode posted here is therefore only ever 3 or 2.
        final int mode = appSettings.getExtendedFlags().isTriStateEnabled() ?
                         3 : 2;
        modeData.setValue(mode);
    }
}
