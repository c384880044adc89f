/*
 * Keeps each normalized site with a single level in an insertion-ordered map, so a site belongs to
 * exactly one group. Loaders fill it with addNames once per level; the page edits it with
 * canSetLevel and remove and reads the groups back with getNames.
 */
package app.browser.settings.sites.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sites of a list page grouped by their mode (1, 2 or 3), as loaded from the site store.
 * Changes made on the page are applied here too, so the page shows them without a reload. Sites
 * are kept in the KeyUtils.normalize form; a text that is not a host is refused.
 */
public class MarkerFilter {
    public final Map<String, Integer> levels = new LinkedHashMap<>();

    public void addNames(List<String> names, int level) {
        if (names == null) {
            return;
        }
        for (String n : names) {
            String key = KeyUtils.normalize(n);
            // Loaded names are only normalized, not checked with isValidHost. An empty key is
            // skipped, and a name seen twice keeps its first position but takes the later level.
            if (!key.isEmpty()) {
                levels.put(key, level);
            }
        }
    }

    /**
     * Gives the site the level. False (nothing to save) when the text is not a host, the level is
     * not 1 to 3, or the site already has it.
     */
    public boolean canSetLevel(String site, int level) {
        if (level < 1 || level > 3 || !KeyUtils.isValidHost(site)) {
            return false;
        }
        String key = KeyUtils.normalize(site);
        Integer old = levels.get(key);
        if (old != null && old == level) {
            return false;
        }
        // Removing before put moves the site to the end of the order, because put on an existing
        // key keeps its old place; getNames then lists a changed site last.
        levels.remove(key);
        levels.put(key, level);
        return true;
    }

    /** The level of the site, or def when it has none. */
    public int getLevel(String site, int def) {
        Integer v = levels.get(KeyUtils.normalize(site));
        return v == null ? def : v;
    }

    public boolean contains(String site) {
        return levels.containsKey(KeyUtils.normalize(site));
    }

    /** Takes the site out of its group; false when it was in none. */
    public boolean remove(String site) {
        return levels.remove(KeyUtils.normalize(site)) != null;
    }

    /** The sites with the level, in the order they were added; never null. */
    public List<String> getNames(int level) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : levels.entrySet()) {
            // The Integer value is unboxed, so this compares numbers, not object identity.
            if (e.getValue() == level) {
                list.add(e.getKey());
            }
        }
        return list;
    }
}
