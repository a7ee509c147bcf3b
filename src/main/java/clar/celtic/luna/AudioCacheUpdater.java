/*
 * Runs on IntentService's worker thread. It updates the registered map when there is one, or
 * otherwise a map rebuilt from the file, and writes the result back, under the foreground
 * notification it shares with AudioCacheSaver.
 */
package clar.celtic.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Stores a finished download (KEY, PATH) as downloaded into the cache file AUDIO_CACHE_FILENAME
 * (and into its map, when AudioCacheService has one registered), then broadcasts SAVED, or ERROR,
 * with every extra it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
  private static final int NOTIFICATION_ID = 0x5a7f;

  public AudioCacheUpdater() {
    super(AudioCacheUpdater.class.getSimpleName());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String filename = intent.getStringExtra("clar.celtic.luna.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("clar.celtic.luna.extra.KEY");
    String path = intent.getStringExtra("clar.celtic.luna.extra.PATH");
    String outcome = "SAVED";
    try {
      // Missing extras end in ERROR without touching any file.
      if (filename == null || filename.length() == 0 || key == null || path == null)
        throw new IOException("Nothing to store");
      File file = getFileStreamPath(filename);
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      // Without a registered map the file is read first, so writing back keeps its other entries;
      // the cache capacity still applies while reading.
      if (cache == null) {
        cache = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
        if (file.exists())
          cache.readFile(file);
      }
      // The path is set before the flag and the state, so a listener told by setDownloaded or
      // setState already sees it.
      cache.setPath(key, path);
      cache.setDownloaded(key, true);
      cache.setState(key, CacheItem.CacheState.DOWNLOADED);
      cache.writeFile(file);
    }
    catch (IOException e) {
      // A registered map has already been changed even when the write fails.
      outcome = "ERROR";
    }
    Intent result = new Intent("clar.celtic.luna.AudioCacheUpdater.broadcast." + outcome);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Every extra of the request, KEY and PATH among them, comes back on the broadcast, so the
    // receiver knows which download it concerns.
    result.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    stopForeground(true);
  }
}
