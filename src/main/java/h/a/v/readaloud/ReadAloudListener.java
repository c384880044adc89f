package h.a.v.readaloud;

/**
 * Listener for ReadAloud playlist state change.
 */
public interface ReadAloudListener {

  /**
   * Invoked on the main thread when the state of an item changes.
   */
  void onChanged(ReadAloudItem item);

}
