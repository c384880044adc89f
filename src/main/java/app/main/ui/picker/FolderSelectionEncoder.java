/*
 * Turns a list of FolderSelection into a Bundle and back, with urls and modes in two parallel
 * collections. encode also writes the first entry under single-value keys for callers that read
 * only one pick. decode reads only the list keys.
 */
package app.main.ui.picker;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Packs picked entries into a fragment-result Bundle: "urls" (String list) and "modes" (int array), plus
 * "url"/"mode" of the first entry.
 */
public final class FolderSelectionEncoder {
    private FolderSelectionEncoder() {
    }

    public static Bundle encode(List<FolderSelection> selections) {
        Bundle bundle = new Bundle();
        ArrayList<String> urls = new ArrayList<>();
        // The array has one slot per selection, so modes[i] always belongs to urls.get(i).
        int[] modes = new int[selections.size()];
        for (int i = 0; i < selections.size(); i++) {
            urls.add(selections.get(i).getUrl());
            modes[i] = selections.get(i).getMode();
        }
        bundle.putStringArrayList("urls", urls);
        bundle.putIntArray("modes", modes);
        // For an empty list, "urls" and "modes" are written empty and "url"/"mode" are left out
        // entirely.
        if (!selections.isEmpty()) {
            bundle.putString("url", urls.get(0));
            bundle.putInt("mode", modes[0]);
        }
        return bundle;
    }

    public static List<FolderSelection> decode(Bundle bundle) {
        List<FolderSelection> result = new ArrayList<>();
        ArrayList<String> urls = bundle.getStringArrayList("urls");
        int[] modes = bundle.getIntArray("modes");
        if (urls != null) {
            for (int i = 0; i < urls.size(); i++) {
                // A missing or shorter modes array gives mode 0 for the unmatched urls; missing
                // "urls" gives an empty list.
                result.add(new FolderSelection(urls.get(i), modes != null && i < modes.length ? modes[i] : 0));
            }
        }
        return result;
    }
}
