/*
 * Base for DataSets whose file is a UTF-8 JSON array of objects with url and title. Subclasses
 * supply the local list and an add call; export writes the list in its order, and merge only
 * appends urls not yet present, never changing existing entries.
 */
package h.a.webdav.task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.browser.data.request.BookmarkRequest;

/**
 * A list of pages (url and title) as a JSON array file; a download adds the pages whose url is not listed
 * locally. Used for the home shortcuts and the history.
 */
public abstract class UrlListDataSet implements DataSet {
    public final String name;
    public final String fileName;

    protected UrlListDataSet(String name, String fileName) {
        this.name = name;
        this.fileName = fileName;
    }

    protected abstract List<BookmarkRequest> list();

    protected abstract void add(String url, String title);

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public byte[] export() throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (BookmarkRequest entry : list()) {
                // org.json drops a key whose value is null, so a null field is left out; merge
                // later reads a missing title as empty and skips a missing url.
                array.put(new JSONObject().put("url", entry.getUrl()).put("title", entry.getTitle()));
            }
        } catch (JSONException e) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(e);
        }
        return array.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int merge(byte[] data) throws IOException {
        // Local urls are gathered once; every url merged below is added to the same set.
        Set<String> known = new HashSet<>();
        for (BookmarkRequest entry : list()) {
            known.add(entry.getUrl());
        }
        int added = 0;
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                String url = entry.optString("url", "");
                // Empty urls are skipped, and Set.add returns false for a url already local or
                // earlier in the file. Example: local a, file [a, b, b, empty] adds b once and
                // returns 1.
                if (!url.isEmpty() && known.add(url)) {
                    add(url, entry.optString("title", ""));
                    added++;
                }
            }
        } catch (JSONException e) {
            // Malformed text or a non-object element ends the merge; entries added before it stay
            // added.
            throw new IOException("not a page list: " + fileName, e);
        }
        return added;
    }
}
