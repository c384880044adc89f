package app.list.view;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.browser.data.search.engine.SearchEngine;
import app.browser.data.site.SiteEditor;
import app.browser.data.site.SiteRecord;
import app.browser.data.site.store.SiteStore;
import app.browser.settings.sites.model.KeyUtils;
import app.core.settings.detail.model.Option;
import app.settings2.BrowserSettings;

/**
 * The per-site user agent page (b8): the global choice (BrowserSettings.getUserAgentId(), the selected
 * user agent id) and the sites that have their own, kept in the site store as the site's engine id
 * (-999 with the typed string as the site's search URL).
 */
public class ListSelectionViewModel extends ViewModel {
    public final SiteStore store;
    public final BrowserSettings settings;
    /** Where the user's own user agents come from; null when there are none to offer. */
    public Callable<List<SearchEngine>> customEngineSource;
    public List<SearchEngine> defaultEngines = Collections.emptyList();
    public final MutableLiveData<SearchEngine> selected = new MutableLiveData<>(null);
    public final MutableLiveData<List<Option>> options = new MutableLiveData<>(null);

    public ListSelectionViewModel(SiteStore store, BrowserSettings settings) {
        this.store = store;
        this.settings = settings;
    }

    public LiveData<SearchEngine> getSelectedLiveData() {
        return selected;
    }

    public SearchEngine getSelected() {
        return selected.getValue();
    }

    public LiveData<List<Option>> getOptionsLiveData() {
        return options;
    }

    public List<Option> getOptions() {
        return options.getValue();
    }

    public Collection<SearchEngine> getCustomEngines() {
        if (customEngineSource == null) {
            return Collections.emptyList();
        }
        try {
            List<SearchEngine> list = customEngineSource.call();
            return list == null ? Collections.emptyList() : list;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    private SearchEngine byId(int id) {
        for (SearchEngine e : defaultEngines) {
            if (e.getId() == id) return e;
        }
        for (SearchEngine e : getCustomEngines()) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    /** The site's own user agent, or def when it follows the global choice. */
    public SearchEngine findEngine(String name, SearchEngine def) {
        SiteRecord r = store.get(name);
        if (r == null || r.getSearchEngineId() == SiteRecord.ENGINE_DEFAULT) {
            return def;
        }
        if (r.getSearchEngineId() == SiteRecord.ENGINE_CUSTOM) {
            String ua = r.getSearchUrl(null);
            return SearchEngine.create(SiteRecord.ENGINE_CUSTOM, ua, ua);
        }
        SearchEngine e = byId(r.getSearchEngineId());
        return e == null ? def : e;
    }

    /** The user agent the site uses: its own, else the global one (id -1000 when none is known). */
    public SearchEngine getEngine(String name) {
        SearchEngine global = getSelected();
        return findEngine(name, SearchEngine.create(SiteRecord.ENGINE_DEFAULT,
                global == null ? null : global.getName(), null));
    }

    /** Gives the site its own user agent. A text that is not a host is refused. */
    public void updateEngine(String name, SearchEngine engine) {
        if (engine == null || !KeyUtils.isValidHost(name)) {
            return;
        }
        SiteEditor editor = store.edit(name);
        editor.setEnabled(true);
        editor.setSearchEngineId(engine.getId());
        editor.setSearchUrl(engine.getId() == SiteRecord.ENGINE_CUSTOM ? engine.getKeyword() : null);
        store.put(name, editor);
        load();
    }

    /** The site follows the global user agent again; it is dropped when nothing else is set. */
    public void deleteEngine(String name) {
        SiteRecord stored = store.get(name);
        if (stored == null) {
            return;
        }
        SiteEditor editor = store.edit(name);
        editor.setSearchEngineId(SiteRecord.ENGINE_DEFAULT);
        editor.setSearchUrl(null);
        if (editor.isEmpty()) {
            store.remove(name);
        } else {
            store.put(name, editor);
        }
        load();
    }

    public void setDefaultEngines(List<SearchEngine> engines) {
        defaultEngines = engines == null ? Collections.emptyList() : new ArrayList<>(engines);
        load();
    }

    /** Reads the global choice and the sites with their own user agent. */
    public void load() {
        selected.setValue(byId(settings.getUserAgentId()));
        List<Option> list = new ArrayList<>();
        for (String site : store.getDomains()) {
            SearchEngine e = findEngine(site, null);
            if (e != null) {
                list.add(new Option(site, e.getName()));
            }
        }
        options.setValue(list);
    }
}
