/*
 * Built once from a title and text, after which only the reading position and the playing flag
 * change; fromText splits the text with splitSentences and gives the item a random id.
 */
package h.a.v.readaloud;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * One entry of the read-aloud playlist: a page's title and its text split into sentences, the sentence being read
 * (index) and whether it is playing. The item is finished once the index has passed the last sentence.
 * The service (which imported it as app.browser.ui.readaloud.ReadAloudItem) and the manager share this class.
 */
public class ReadAloudItem {
    private final String id;
    private final String title;
    private final List<String> texts;
    /**
     * volatile, so a write on one thread is seen at once by readers on another; a read-then-write
     * such as index + 1 is still not atomic.
     */
    private volatile int index;
    private volatile boolean playing;

    public ReadAloudItem(String id, String title, List<String> texts) {
        this.id = id;
        this.title = title;
        // Copied and wrapped read-only, so later changes to the caller's list do not reach the
        // item; a null list stays null.
        this.texts = texts == null ? null : Collections.unmodifiableList(new ArrayList<>(texts));
    }

    /** An item with a new id whose sentences are the given page text split by sentence. */
    public static ReadAloudItem fromText(String title, String text) {
        return new ReadAloudItem(UUID.randomUUID().toString(), title, splitSentences(text));
    }

    /** The non-blank sentences of text, trimmed, in order. */
    public static List<String> splitSentences(String text) {
        List<String> sentences = new ArrayList<>();
        if (text == null) {
            return sentences;
        }
        BreakIterator iterator = BreakIterator.getSentenceInstance(Locale.getDefault());
        iterator.setText(text);
        int start = iterator.first();
        // Walks consecutive boundaries, each pass covering the text from start to end; DONE ends
        // the walk after the last segment.
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            // Each segment is also split at line breaks: "Menu\n\nGood day. " yields "Menu" and
            // "Good day.".
            for (String line : text.substring(start, end).split("\\n+")) {
                String sentence = line.trim();
                if (!sentence.isEmpty()) {
                    sentences.add(sentence);
                }
            }
        }
        return sentences;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The sentences, or null when the item has none set. */
    public List<String> getTexts() {
        return texts;
    }

    /** The sentence at index, or null past either end. */
    public String getText(int index) {
        if (texts == null || index < 0 || index >= texts.size()) {
            return null;
        }
        return texts.get(index);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isFinished() {
        // An empty sentence list is already finished at index 0, which is why ReadAloudLauncher
        // sends no play command for it.
        return texts == null || index >= texts.size();
    }
}
