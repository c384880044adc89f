package h.a.v.readaloud;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import browser.centent.com.service.ReadAloudService;

/**
 * Builds intents for ReadAloudService. Its actions and the extras "id" and "index" are the keys
 * the service reads.
 */
public class ReadAloudCommands {

  /**
   * Start or continue playing item.
   * @param context context
   * @param id target item id to be played.
   */
  public static void sendPlay(Context context, String id) {
    // Null or empty ids are dropped, and no intent is sent.
    if (id == null || id.isEmpty()) {
      return;
    }

    Intent playIntent = new Intent(context, ReadAloudService.class);
    playIntent.setAction(
        "browser.centent.com.receiver.ReadAloudReceiver.PLAY");
    playIntent.putExtra("id", id);
    ContextCompat.startForegroundService(context, playIntent);
  }

  /**
   * Start playing item from the given index.
   * @param context context
   * @param id target item id to be played.
   * @param startIndex index to start from.
   */
  public static void sendPlayAt(Context context, String id, int startIndex) {
    if (id == null || id.isEmpty()) {
      return;
    }

    Intent intent = new Intent(context, ReadAloudService.class);
    intent.setAction(
        "browser.centent.com.receiver.ReadAloudReceiver.PLAY");
    intent.putExtra("id", id);
    // Uses the same PLAY action as sendPlay; only the "index" extra differs.
    intent.putExtra("index", startIndex);
    ContextCompat.startForegroundService(context, intent);
  }


  /**
   * Send a stop command to the read-aloud service.
   *
   * @param context context
   */
  public static void sendStop(Context context) {
    Intent stopIntent = new Intent(context, ReadAloudService.class);
    stopIntent.setAction("browser.centent.com.receiver.ReadAloudReceiver.STOP");
    ContextCompat.startForegroundService(context, stopIntent);
  }

  /**
   * Pause playback of ReadAloud item.
   *
   * @param context context
   * @param id target item id to be paused, or null
   */
  public static void sendPause(Context context, String id) {
    Intent pauseIntent = new Intent(context, ReadAloudService.class);
    pauseIntent.setAction(
        "browser.centent.com.receiver.ReadAloudReceiver.PAUSE");
    // Without an id, the intent carries no "id" extra at all.
    if (id != null) {
      pauseIntent.putExtra("id", id);
    }
    ContextCompat.startForegroundService(context, pauseIntent);
  }
}
