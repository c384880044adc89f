/*
 * Wraps one TextToSpeech instance that may not be ready yet when speak is called. Each speak call
 * gets a fresh utterance id mapped to its callback, and the progress listener looks that id up in
 * finish to run the callback once. Text given before initialisation is kept in pendingText and
 * spoken from onInit under the same id.
 */
package app.core.ui.helper;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Speaks text through Android's TextToSpeech, one utterance at a time, and tells the caller when an utterance is
 * done. stop() interrupts without calling the pending done callback. The rate starts at the read-aloud speed kept in
 * the settings (BrowserSettings.getZoomFactor()).
 */
public class SpeechEngine {
    private final TextToSpeech tts;
    /**
     * Holds at most one entry, since speak clears it before adding its own id.
     */
    private final Map<String, Runnable> callbacks = new HashMap<>();
    private int counter;
    private boolean ready;
    private String pendingText;
    private String pendingId;

    public SpeechEngine(Context context) {
        tts = new TextToSpeech(context, this::onInit);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finish(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                Timber.w("speech error: %s", utteranceId);
                finish(utteranceId);
            }
        });
        // A rate of 1 is used when there is no environment or reading the settings throws.
        float rate = 1f;
        try {
            if (app.browser.env.AppEnvironment.getInstance() != null) {
                rate = app.browser.env.AppEnvironment.getSettings().getZoomFactor();
            }
        } catch (RuntimeException e) {
            Timber.w(e, "no settings for the speech rate");
        }
        setSpeechRate(rate);
    }

    private synchronized void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        // A failed initialisation drops the pending text without running its callback.
        if (ready && pendingText != null) {
            tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, pendingId);
        }
        pendingText = null;
        pendingId = null;
    }

    private void finish(String utteranceId) {
        Runnable onDone;
        synchronized (this) {
            // Removing the id means a second onDone or onError for it runs nothing; the callback
            // itself runs after the lock is released.
            onDone = callbacks.remove(utteranceId);
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Speaks text, replacing whatever is being spoken; onDone runs once it has been spoken.
     *
     * @return whether the engine took the text
     */
    public synchronized boolean speak(String text, Runnable onDone) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Clearing first drops the callback of any text still being spoken, since QUEUE_FLUSH cuts
        // that text off.
        callbacks.clear();
        // Ids run readaloud-1, readaloud-2 and so on, so a late event for an older utterance finds
        // no callback.
        String id = "readaloud-" + (++counter);
        callbacks.put(id, onDone);
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS) {
            return true;
        }
        if (!ready) {
            // The engine is still starting: speak once it is ready.
            pendingText = text;
            pendingId = id;
            return true;
        }
        // The engine is ready but refused the text, so its callback is dropped and false tells the
        // caller.
        callbacks.remove(id);
        return false;
    }

    /** Stops speaking; the done callback of the interrupted text is dropped. */
    public synchronized void stop() {
        callbacks.clear();
        pendingText = null;
        pendingId = null;
        tts.stop();
    }

    public void setSpeechRate(float rate) {
        tts.setSpeechRate(rate);
    }
}
