/*
 * Holds the tab list, the current index and each tab's WebView, and acts as the tabs sheet's
 * listener, so sheet clicks, closes, moves and popup actions all end up in open, select, close and
 * onMoveTab. Each change is made first, and the listeners are told afterwards through a copy of
 * their list. Closing the last tab always opens a home page tab, so the list is never left empty
 * after a close.
 */
package app.ui.home;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import browser.ui.sheets.TabsFragment;
import lib.common.model.tab.TabEventListener;
import lib.common.model.tab.TabItem;

/**
 * The open tabs of the program: one list, the index of the current tab, and the listeners told after every change
 * (the tabs sheet, the main screen). New tabs open the home page given by the supplier.
 */
public class TabsModel implements TabsFragment.Listener {

    /** Gives the address a new tab opens. */
    public interface HomePage {
        String get();
    }

    private final List<TabItem> tabs = new ArrayList<>();
    private final List<TabEventListener> listeners = new ArrayList<>();
    private final HomePage homePage;
    private final Map<TabItem, WebView> pages = new HashMap<>();
    /**
     * -1 means no current tab.
     */
    private int current = -1;

    public TabsModel(HomePage homePage) {
        this.homePage = homePage;
    }

    /** The live list (the tabs sheet shows this very list). */
    public List<TabItem> getTabs() {
        return tabs;
    }

    public int getCurrentIndex() {
        return current;
    }

    public TabItem getCurrent() {
        return current >= 0 && current < tabs.size() ? tabs.get(current) : null;
    }

    public int size() {
        return tabs.size();
    }

    public TabItem findById(int id) {
        for (TabItem tab : tabs) {
            if (tab.getId() == id) {
                return tab;
            }
        }
        return null;
    }

    /** Adds a tab after the current one (or at the end) and selects it when asked. */
    public TabItem open(String url, boolean select) {
        TabItem tab = new TabItem(url, "");
        // Example: tabs A, B, C with current 0; opening D puts it at 1, giving A, D, B, C.
        int pos = current < 0 ? tabs.size() : current + 1;
        tabs.add(pos, tab);
        if (current >= pos) {
            current++;
        }
        // Listeners get a copy, so one may add or remove a listener inside its callback without
        // breaking the loop.
        for (TabEventListener listener : copy()) {
            listener.onTabAdded(tab, pos);
        }
        // With no current tab the new one is selected even when not asked, so a current tab exists
        // whenever a tab does.
        if (select || current < 0) {
            select(pos);
        }
        return tab;
    }

    public void select(int pos) {
        if (pos < 0 || pos >= tabs.size()) {
            return;
        }
        int old = current;
        if (old >= 0 && old < tabs.size()) {
            tabs.get(old).setActive(false);
        }
        current = pos;
        tabs.get(pos).setActive(true);
        for (TabEventListener listener : copy()) {
            // The old tab is reported too, so the sheet redraws both the tab losing the active
            // mark and the one gaining it.
            if (old >= 0 && old < tabs.size() && old != pos) {
                listener.onTabChanged(tabs.get(old), old);
            }
            listener.onTabChanged(tabs.get(pos), pos);
            listener.onCurrentTabChanged(pos, pos - old, pos);
        }
    }

    /** Closes a tab; closing the last one leaves a new tab on the home page. */
    public void close(int pos) {
        if (pos < 0 || pos >= tabs.size()) {
            return;
        }
        boolean wasCurrent = pos == current;
        // The tab's WebView is destroyed and dropped with it, so getPage never returns a destroyed
        // page.
        WebView page = pages.remove(tabs.remove(pos));
        if (page != null) {
            page.destroy();
        }
        // Closing a tab before the current one shifts the current tab down one index, so it stays
        // selected.
        if (pos < current) {
            current--;
        }
        for (TabEventListener listener : copy()) {
            listener.onTabRemoved(pos);
        }
        if (tabs.isEmpty()) {
            current = -1;
            open(homePage.get(), true);
        } else if (wasCurrent) {
            // Reset before select, so select does not unmark whatever tab now sits at the removed
            // index. Example: A, B, C with current 2 closed leaves B, at 1, current.
            current = -1;
            select(Math.min(pos, tabs.size() - 1));
        }
    }

    /** The page shown for a tab, kept while the tab is open (null until the main screen made one). */
    public WebView getPage(TabItem tab) {
        return pages.get(tab);
    }

    public void putPage(TabItem tab, WebView page) {
        pages.put(tab, page);
    }

    /** Tells the listeners that a tab's address or title changed. */
    public void changed(TabItem tab) {
        int pos = tabs.indexOf(tab);
        if (pos < 0) {
            return;
        }
        for (TabEventListener listener : copy()) {
            listener.onTabChanged(tab, pos);
        }
    }

    private List<TabEventListener> copy() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void onAddClick() {
        open(homePage.get(), true);
    }

    /** Long press on add: a new tab behind the current one. */
    @Override
    public void onAddLongClick() {
        open(homePage.get(), false);
    }

    @Override
    public void addTabEventListener(TabEventListener tabs) {
        if (!listeners.contains(tabs)) {
            listeners.add(tabs);
        }
    }

    @Override
    public void removeTabEventListener(TabEventListener tabs) {
        listeners.remove(tabs);
    }

    @Override
    public void onCloseTab(int pos) {
        close(pos);
    }

    @Override
    public boolean onMoveTab(int fromPos, int toPos) {
        if (fromPos < 0 || toPos < 0 || fromPos >= tabs.size() || toPos >= tabs.size() || fromPos == toPos) {
            return false;
        }
        TabItem moved = tabs.remove(fromPos);
        tabs.add(toPos, moved);
        if (current == fromPos) {
            current = toPos;
        } else if (fromPos < current && toPos >= current) {
            current--;
        } else if (fromPos > current && toPos <= current) {
            current++;
        }
        for (TabEventListener listener : copy()) {
            listener.onTabMoved(toPos, toPos - fromPos);
        }
        return true;
    }

    /**
     * Actions of the tab popup: 1 closes all tabs, 2 the tabs after it, 3 the tabs before it, 4 all other tabs.
     */
    @Override
    public void onTabAction(int pos, int action) {
        if (pos < 0 || pos >= tabs.size()) {
            return;
        }
        TabItem keep = tabs.get(pos);
        switch (action) {
            case 1:
                // Closing from the end keeps the lower indices still to visit valid; closing the
                // last tab leaves a home page tab.
                for (int i = tabs.size() - 1; i >= 0; i--) {
                    close(i);
                }
                break;
            case 2:
                for (int i = tabs.size() - 1; i > pos; i--) {
                    close(i);
                }
                break;
            case 3:
                for (int i = pos - 1; i >= 0; i--) {
                    close(i);
                }
                break;
            case 4:
                for (int i = tabs.size() - 1; i >= 0; i--) {
                    // Identity comparison keeps exactly the pressed tab.
                    if (tabs.get(i) != keep) {
                        close(i);
                    }
                }
                break;
            default:
                return;
        }
        // Closing the current tab may have selected another, so the kept tab is made current
        // again; after action 1 it no longer exists.
        if (action != 1 && tabs.indexOf(keep) >= 0) {
            select(tabs.indexOf(keep));
        }
    }

    @Override
    public void onSelectTab(int pos) {
        select(pos);
    }
}
