package h.a.v.readaloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.core.ui.helper.SpeechEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide playlist. getCurrent and the dialog treat item 0 as the active item. Listener
 * callbacks are posted to the main looper.
 */
public class ReadAloudManagerImpl implements ReadAloudManager {

  /**
   * The field is volatile so the double-checked lock in getInstance publishes a fully built
   * instance.
   */
  public static volatile ReadAloudManagerImpl instance;

  public final List<ReadAloudItem> items = new ArrayList<>();

  public List<ReadAloudListener> listeners = null;

  public final Handler handler = new Handler(Looper.getMainLooper());

  public final SpeechEngine speechEngine;

  public ReadAloudManagerImpl(Context context) {
    speechEngine = new SpeechEngine(context);
  }

  public static ReadAloudManagerImpl getInstance(Context context) {
    if (instance == null) {
      synchronized (ReadAloudManagerImpl.class) {
        if (instance == null) {
          // The application context is kept, so the singleton holds no activity.
          instance = new ReadAloudManagerImpl
              (context.getApplicationContext());
        }
      }
    }
    return instance;
  }


  /**
   * Returns -1 for a null, empty or absent id.
   */
  public final int indexOfId(String id) {
    if (id == null || id.isEmpty()) {
      return -1;
    }

    int size = items.size();
    for(int i = 0; i < size; i++) {
      ReadAloudItem item = items.get(i);
      if (id.equals(item.getId())) {
        return i;
      }
    }

    return -1;
  }

  // Speak the current chunk; when it is done, move on to the next one.
  public final void startPlaying(final ReadAloudItem item) {
    // Playing is set only when the current chunk has text and speak accepts it. A null chunk, such
    // as an index past the end, leaves the item stopped.
    String speechId = item.getText(item.getIndex());
    boolean started = speechId != null && speechEngine.speak
        (speechId, () -> retryWithNextChunk(item));
    item.setPlaying(started);

    notifyListenersAsync(item);
  }

  /**
   * Moves one chunk ahead and speaks again. The chain ends once getText yields null.
   */
  private void retryWithNextChunk(ReadAloudItem item) {
    item.setIndex(item.getIndex() + 1);
    startPlaying(item);
  }


  // Notify state listeners on the main thread.
  public final void notifyListenersAsync(final ReadAloudItem item) {
    // Skip posting when no listener is registered.
    if (listeners == null) {
      return;
    }

    handler.post(() -> notifyListeners(item));
  }

  private void notifyListeners(ReadAloudItem item) {
    for (ReadAloudListener listener : listeners == null ? new ArrayList<ReadAloudListener>() : new ArrayList<>(listeners)) {
      listener.onChanged(item);
    }
  }


  @Override
  public List<ReadAloudItem> getPlaylist() {
    // A copy is returned, so callers cannot change the playlist through it.
    return new ArrayList<>(items);
  }

  @Override
  public boolean clearPlaylist() {
    // No playlist.
    if (items.isEmpty()) {
      return true;
    }

    // Remove all
    speechEngine.stop();
    items.clear();

    return true;
  }

  @Override
  public String putItem(ReadAloudItem item) {
    if (item == null || item.getId() == null ||
        item.getId().isEmpty()) {
      return null;
    }

    // Replace an existing entry with the same id, otherwise restart the playlist with this item.
    int index = indexOfId(item.getId());
    if (index > 0) {
      items.set(index, item);
    } else {
      items.clear();
      items.add(item);
    }

    return item.getId();
  }

  @Override
  public void removeListener(ReadAloudListener listener) {
    if (listeners == null) {
      return;
    }

    // A null listener removes all of them.
    boolean empty = true;
    if (listener != null) {
      boolean removed = listeners.remove(listener);
      empty = removed && listeners.isEmpty();
    }

    // Drop the list once no listener is left.
    if (empty) {
      listeners.clear();
      listeners = null;
    }
  }

  @Override
  public SpeechEngine getSpeechEngine() {
    return speechEngine;
  }

  @Override
  public ReadAloudItem getCurrent() {
    // No playlist.
    if (items.isEmpty()) {
      return null;
    }

    return items.get(0);
  }

  @Override
  public boolean stopOthers(String exceptId) {
    if (exceptId != null) {
      ReadAloudItem exceptItem = findById(exceptId);

      // An existing item that is not playing means nothing is stopped and no notification is sent.
      if (exceptItem != null && !exceptItem.isPlaying()) {
        return false;
      }
    }

    speechEngine.stop();

    boolean notified = false;
    for(int i = 0, size = items.size(); i < size; i++) {
      ReadAloudItem item = items.get(i);
      if (item.isPlaying()) {
        item.setPlaying(false);
        // Stopping the playback of more than one item
        // will have the same effect.
        // So here we just need to notify once.
        if (!notified) {
          notifyListenersAsync(item);
          notified = true;
        }
      }
    }

    return notified;
  }

  @Override
  public ReadAloudItem findById(String id) {
    int index = indexOfId(id);
    if (index >= 0) {
      return items.get(index);
    }
    return null;
  }

  @Override
  public void addListener(ReadAloudListener listener) {
    if (listener == null) {
      return;
    }

    // Initialize listener list once there is value to be added.
    if (listeners == null) {
      listeners = new ArrayList<>();
    }

    // Duplicates are not checked.
    listeners.add(listener);
  }

  @Override
  public boolean playById(String id) {
    ReadAloudItem item = findById(id);
    // A missing or finished id stops every item and reports false.
    if (item == null || item.isFinished()) {
      stopOthers(null);
      return false;
    }

    // Stop the rest from playing.
    for(int i = 0, size = items.size(); i < size; i++) {
      items.get(i).setPlaying(false);
    }

    startPlaying(item);
    return true;
  }

}
