/*
 * Splits the repository's site names into two lists by their image setting and holds the global
 * feature flag, exposing both through LiveData. load scans every stored name and keeps only valid
 * records whose answer is the same for both arguments to isImagesEnabled. updateItem and
 * removeItem return while blockList is null, so load must run first; otherwise they change the
 * in-memory lists, write the SiteEntry and re-post the same ItemLists. setEnabled writes the flag
 * to settings and posts it.
 */
package app.list.view;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;

import browser.centent.com.common.rx.AutoDisposeViewModel;

import app.main.list.view.model.ItemLists;
import app.settings2.BrowserSettings;
import app.settings2.ToggleFlags;
import app.settings2.FeatureFlags;
import app.browser.data.site.SiteEntry;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteRepository;

import java.util.ArrayList;
import java.util.List;

public class BlockListViewModel extends AutoDisposeViewModel
{
    public final SiteRepository store;
    public final BrowserSettings appSettings;
    
    /**
     * Null until load runs; until then isAllowed falls back to the global flag.
     */
    public ItemLists blockList = null;
    /**
     * Has no value until load or setEnabled posts one.
     */
    public final MutableLiveData<Boolean> enabledData = new MutableLiveData<>();
    public final MutableLiveData<ItemLists> listData = new MutableLiveData<>(null);
    
    public BlockListViewModel(SiteRepository store, BrowserSettings settings)
    {
        this.store = store;
        this.appSettings = settings;
    }
    
    public void updateItem(String url, boolean allow)
    {
        if (null == blockList || !blockList.canUpdate(url, allow))
            return;
    
        SiteEntry entry = store.getEntry(url);
        entry.setUpdated(true);
        entry.setImagesEnabled(allow);
        store.save(url, entry);
        
        // The same mutated instance is posted again; LiveData notifies active observers on every
        // setValue, so the fragment rebuilds even though the reference is unchanged.
        listData.setValue(blockList);
    }
    
    public LiveData<Boolean> getEnabledData()
    { return enabledData; }
    
    public ItemLists getBlockList()
    { return blockList; }
    
    public LiveData<ItemLists> getListData()
    { return listData; }
    
    public boolean isEnabled()
    {
        return appSettings.getExtendedFlags().isBlockListEnabled();
    }
    
    
    public boolean isAllowed(final String item)
    {
        if (null == blockList)
            return isEnabled();
        return blockList.isAllowed(item, isEnabled());
    }
    
    public void load()
    {
        enabledData.setValue(isEnabled());
        
        final List<String> s1 = new ArrayList<>(), s2 = new ArrayList<>();
        for (String name : store.getSiteNames())
        {
            SiteRecord record = store.getRecord(name);
            if (null == record || !record.isValid())
                continue;
            
            // A record whose answer changes with the argument passed to isImagesEnabled is left
            // out of both lists.
            if (record.isImagesEnabled(true) != record.isImagesEnabled(false))
                continue;
            
            // Names with images enabled go to the second list, the rest to the first.
            if (record.isImagesEnabled(false))
                s2.add(name);
            else s1.add(name);
        }
        blockList = new ItemLists(s1, s2);
        listData.setValue(blockList);
    }
    
    public void removeItem(String itemName)
    {
        if (null == blockList || !blockList.remove(itemName))
            return;
        
        // The UI is updated before the store is written. If clearing images leaves the entry
        // empty, the entry is deleted rather than saved.
        listData.setValue(blockList);
        
        SiteEntry entry = store.getEntry(itemName);
        entry.clearImages();
        
        if (entry.isEmpty())
        {
            store.delete(itemName);
        }
        else store.save(itemName, entry);
    }
    
    public void setEnabled(boolean enabled)
    {
        FeatureFlags flags = appSettings.getExtendedFlags();
        flags.setBlockListEnabled(enabled);
        appSettings.setExtendedFlags(flags);
        // Flags are read, changed and written back as one object so other flags keep their values;
        // the ToggleFlags mark and the enabledData post follow.
        ToggleFlags.getInstance().setChanged(true);
    
        enabledData.setValue(enabled);
    }
}
