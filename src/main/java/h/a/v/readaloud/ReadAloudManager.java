package h.a.v.readaloud;

import app.core.ui.helper.SpeechEngine;

import java.util.List;

/**
 * ReadAloudManagerImpl ignores null or empty ids in lookups and in putItem. getCurrent is null
 * when the playlist is empty. A listener added twice is called twice for each change.
 */
public interface ReadAloudManager {

  /**
   * Get a copy of the playlist.
   *
   * @return a list of {@link ReadAloudItem} to be read.
   */
  List<ReadAloudItem> getPlaylist();

  /**
   * Clear playlist.
   */
  boolean clearPlaylist();

  /**
   * Add or update item to playlist.
   */
  String putItem(ReadAloudItem item);

  /**
   * Remove existing state change listener, or all of them for null.
   */
  void removeListener(ReadAloudListener listener);

  /**
   * Get interface of speech engine.
   */
  SpeechEngine getSpeechEngine();

  /**
   * Get the first item of the playlist.
   */
  ReadAloudItem getCurrent();

  /**
   * Stop all playing items. Nothing is stopped when the item with the
   * given id exists and is not playing.
   *
   * @return <code>true</code> only if a playing item was stopped.
   */
  boolean stopOthers(String exceptItemId);

  /**
   * Find item from playlist.
   *
   * @return the item if found, or <code>null</code> if not present.
   */
  ReadAloudItem findById(String id);

  /**
   * Add a listener of state change for {@link ReadAloudItem}.
   *
   * No de-duplication is performed, users of this method should avoid
   * adding repeated listeners.
   */
  void addListener(ReadAloudListener listener);

  /**
   * Start playing the item with the given id and stop the others.
   * If the item is missing or finished, all playing items are stopped instead.
   *
   * @param id target id.
   *
   * @return {@code true} if the item was found and not finished.
   */
  boolean playById(String id);

}
