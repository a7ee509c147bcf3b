/*
 * Runs each request on IntentService's single worker thread, so reading the file never blocks the
 * main thread and loads are handled one at a time. The result arrives only as a local broadcast.
 */
package clar.celtic.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it with
 * AudioCacheService under that name, then broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
    // The default also covers a missing or empty FILENAME extra.
    String outcome = "FILE_NOT_FOUND";
    if (filename != null && filename.length() > 0) {
      File file = getFileStreamPath(filename);
      if (file.exists()) {
        try {
          AudioCacheMap cache = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
          cache.readFile(file);
          // Reached only after readFile returned without error, so a partly read map is never
          // registered.
          AudioCacheService.registerCache(filename, cache);
          outcome = "LOADED";
        }
        catch (IOException e) {
          outcome = "ERROR";
        }
      }
    }
    // The outcome ends the action, for example clar.celtic.luna.AudioCacheLoader.broadcast.LOADED,
    // so each receiver filters on the outcome it wants.
    Intent result = new Intent("clar.celtic.luna.AudioCacheLoader.broadcast." + outcome);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("clar.celtic.luna.extra.FILENAME", filename);
    result.putExtra("clar.celtic.luna.extra.MERGE_AND_DELETE",
      intent.getBooleanExtra("clar.celtic.luna.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
