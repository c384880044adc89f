/*
 * An immutable pair of a url and an open mode, carried from a picker to its caller by
 * FolderSelectionEncoder.
 */
package app.main.ui.picker;

/**
 * A picked entry: its url and a mode (0 = open in the current tab).
 */
public class FolderSelection {
    private final String url;
    private final int mode;

    public FolderSelection(String url, int mode) {
        this.url = url;
        this.mode = mode;
    }

    public String getUrl() {
        return url;
    }

    public int getMode() {
        return mode;
    }
}
