/*
 * Runs on IntentService's worker thread, takes the map already registered with AudioCacheService,
 * persists it and reports through a local broadcast. Each request is wrapped in startForeground
 * and stopForeground, so the write is shown as foreground work.
 */
package clar.celtic.luna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) holds into the app's private file of
 * that name and broadcasts SAVED, or ERROR when there is no such map or the write fails. Started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
  /**
   * Differs from AudioCacheUpdater's id, so the two services' notifications do not replace each
   * other.
   */
  private static final int NOTIFICATION_ID = 0x5a7e;

  public AudioCacheSaver() {
    super(AudioCacheSaver.class.getSimpleName());
  }

  /**
   * The quiet notification that the cache's file services show while in the foreground, on the
   * "audio_cache" channel that AudioCacheService, which starts them, creates.
   */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
      .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setOngoing(true)
      .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Called on the main thread for every start, before the request is queued for onHandleIntent.
    startForeground(NOTIFICATION_ID, notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    String outcome = "SAVED";
    try {
      // A missing map leads to the same ERROR outcome as a failed write.
      if (cache == null)
        throw new IOException("No cache " + filename);
      // getFileStreamPath puts the file in the app's private files folder, which is where
      // AudioCacheLoader looks for it.
      cache.writeFile(getFileStreamPath(filename));
    }
    catch (IOException e) {
      outcome = "ERROR";
    }
    Intent result = new Intent("clar.celtic.luna.AudioCacheSaver.broadcast." + outcome);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("clar.celtic.luna.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    // Passing true also removes the notification.
    stopForeground(true);
  }
}
