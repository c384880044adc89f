package lib.common.ui.model;

/**
 * A list row that shows one line of text.
 */
public class TextItem {
    private final String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
