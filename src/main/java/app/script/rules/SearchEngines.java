/*
 * Supplies the search engine list shown in the settings, with the user's custom URL in front, and
 * finds the typed query in a results URL by matching it against each engine's template. Templates
 * whose %s sits in the query string are matched by host, path and parameter. All other templates
 * are matched by the text around %s. Engines are tried in list order, and the first match wins.
 */
package app.script.rules;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.browser.data.search.engine.SearchEngine;
import lib.common.model.text.Crypto;

/**
 * The built-in search engines (value = search URL with %s for the query) and reading the query back from a
 * search results URL.
 */
public final class SearchEngines {
    private SearchEngines() {
    }

    public static List<SearchEngine> getEngines(Context context) {
        List<SearchEngine> list = new ArrayList<>();
        list.add(SearchEngine.create(0, "Google", "https://www.google.com/search?q=%s"));
        list.add(SearchEngine.create(1, "Bing", "https://www.bing.com/search?q=%s"));
        list.add(SearchEngine.create(2, "DuckDuckGo", "https://duckduckgo.com/?q=%s"));
        list.add(SearchEngine.create(3, "Yahoo", "https://search.yahoo.com/search?p=%s"));
        list.add(SearchEngine.create(4, "Baidu", "https://www.baidu.com/s?wd=%s"));
        return list;
    }

    /** The engines to choose from: the custom entry first (id -999, the typed URL; the settings screen marks it
     * chosen as index 0), then the built-in ones. */
    public static List<SearchEngine> load(Context context) {
        List<SearchEngine> list = getEngines(context);
        app.browser.env.AppEnvironment env = app.browser.env.AppEnvironment.getInstance();
        String customUrl = env == null ? null : app.browser.env.AppEnvironment.getSettings().getSearchUrl();
        // Inserting at 0 shifts the built-in engines to list positions 1 to 5 while their ids stay
        // 0 to 4. When the environment is not ready, the custom URL is null.
        list.add(0, SearchEngine.create(-999, context.getString(browser.centent.com.R.string.dz), customUrl));
        return list;
    }

    /** The query of a search results URL of one of the engines, or null. */
    public static String extractQuery(String url, List<SearchEngine> engines) {
        if (url == null || engines == null) {
            return null;
        }
        Uri page = Uri.parse(url);
        for (SearchEngine engine : engines) {
            String template = engine.getValue();
            if (template == null || template.isEmpty()) {
                continue;
            }
            int at = template.indexOf("%s");
            // A template takes this text-match path when it has no %s, or when its %s comes before
            // any '?'.
            if (at < 0 || template.lastIndexOf('?', at) < 0) {
                // the words stand in the path or are appended (Crypto.toUrl): between the text before and after %s
                String before = at < 0 ? template : template.substring(0, at);
                String after = at < 0 ? "" : template.substring(at + 2);
                if (url.length() > before.length() + after.length() && url.startsWith(before) && url.endsWith(after)) {
                    return Crypto.decode(url.substring(before.length(), url.length() - after.length()));
                }
                continue;
            }
            // The marker turns %s into a plain parameter value, so the template parses as a normal
            // Uri.
            Uri pattern = Uri.parse(template.replace("%s", "QUERY"));
            // Host matching ignores case; a page with no host never matches. The paths must be
            // equal, with two null paths counting as equal.
            if (pattern.getHost() == null || !pattern.getHost().equalsIgnoreCase(page.getHost())
                    || !String.valueOf(pattern.getPath()).equals(String.valueOf(page.getPath()))) {
                continue;
            }
            for (String name : pattern.getQueryParameterNames()) {
                // The parameter whose template value is the marker names where the query sits, for
                // example q in "?q=%s". An empty value moves on to the next engine.
                if ("QUERY".equals(pattern.getQueryParameter(name))) {
                    String query = page.getQueryParameter(name);
                    if (query != null && !query.isEmpty()) {
                        return query;
                    }
                }
            }
        }
        return null;
    }
}
