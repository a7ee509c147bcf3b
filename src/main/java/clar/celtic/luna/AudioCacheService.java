/*
 * Keeps one current AudioCacheMap of audio items keyed by URI, chosen by a cache filename, and
 * drives background loader, saver, downloader and updater services whose local broadcasts it turns
 * into its own AudioCache broadcasts. A static registry maps filenames to maps so the background
 * services and later selections can find a map by name. savingFilename and loadingFilename hold
 * the save and load in flight, so a repeat request for the same file is skipped until its result
 * arrives. Each download started here raises activeDownloads and posts the foreground
 * notification; each finished, cancelled or failed one lowers it, and reaching zero saves unsaved
 * changes and leaves the foreground. onCreate must register the receivers before any command's
 * results can be handled.
 */
package clar.celtic.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
  /**
   * Shared by every instance and kept after the service is destroyed; created on the first
   * registration. ConcurrentHashMap rejects null keys and values, which is why registerCache
   * removes the entry instead of storing a null map.
   */
  static private Map<String, AudioCacheMap> caches;
  /**
   * Fixed capacity handed to every AudioCacheMap this service creates.
   */
  static int cacheCapacity() {
    return 1024;
  }
  LocalBroadcastManager localBroadcastManager;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Empty until a cache is selected; selectCache treats an empty name as the first selection and
   * merges the existing entries into the chosen file's map.
   */
  private String currentFilename = "";
  /**
   * Name of the file whose save is in flight; startSaver skips a second save of the same name, and
   * the saver receiver clears it on SAVED, CANCELLED or ERROR for that name.
   */
  private String savingFilename;
  /**
   * Name of the file whose load is in flight; loadCache skips a repeat load of the same name, and
   * the loader receiver clears it when the load ends for that name.
   */
  private String loadingFilename;
  /**
   * File to load once the running save reports back; each saver outcome loads it and resets it to
   * empty, and loadCache also clears it when it starts that same load.
   */
  private String pendingFilename = "";
  /**
   * Number of foreground notification starts not yet matched by a finished, cancelled or failed
   * download. Decrements are clamped at zero, and the zero case saves and stops the foreground
   * state.
   */
  private int activeDownloads;
  /**
   * URIs with a download in flight, or null when there are none; every removal of the last URI
   * sets it back to null, so all readers check for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * When set, gets every status change after the STATUS_CHANGE broadcast has gone out.
   */
  private CacheLoader.Callback listener;

  /**
   * Set when the saver reports SAVED for the file being saved. Example: a change at 1000 and a
   * save at 1200 leave nothing unsaved; a change at 1500 makes hasUnsavedChanges true again.
   */
  private long lastSaveTime;
  /**
   * Raised by every status change and by each completed load or merge, so any of these makes the
   * map count as unsaved.
   */
  private long lastChangeTime;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * An empty or null filename is ignored; a null cache unregisters the name instead of storing
   * null.
   */
  static public void registerCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (caches == null)
        caches = new ConcurrentHashMap<>();
      if (caches != null) {
        if (cache != null)
          caches.put(filename, cache);
        else
          caches.remove(filename);
      }
    }
  }

  /**
   * Returns null for an empty name, before any registration, or when nothing is registered under
   * the name.
   */
  static public AudioCacheMap getCache(String filename) {
    AudioCacheMap result = null;
    if (filename != null && filename.length() > 0)
      if (caches != null)
        result = caches.get(filename);
    return result;
  }

  /**
   * Sets "notfound_" plus the filename in the private "AudioCacheService" preferences; isNotFound
   * reads the same key, and mergeAndDelete skips files flagged this way. apply() writes in the
   * background.
   */
  static private void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Every call raises activeDownloads, even though all calls reuse one notification id, so the
   * receivers must lower it exactly once per started download.
   */
  private void startForegroundNotification(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * The saver gets only the filename, so the map is registered under that name first for the saver
   * to find it. A second save of the name already being saved is dropped; the saver runs as a
   * foreground service.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, cache);
      intent.putExtra("clar.celtic.luna.extra.FILENAME", filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Makes the map registered for filename current. With no registered map, an empty map (with
   * isMergedInto, the current map) is current and registered right away, and the file is loaded in
   * the background. When isMergedInto is set, the map being left is merged into the registered one
   * first. Listeners are reattached either way so its events reach this service.
   */
  private void switchCache(String filename, boolean isMergedInto) {
    AudioCacheMap cache = getCache(filename);
    if (cache == null) {
      // Without merging, or with no current map, a fresh map is used; with merging, the current
      // map itself becomes the placeholder under the new name, so entries gathered before the
      // selection are kept.
      if (!isMergedInto || currentCache == null)
        currentCache = new AudioCacheMap(cacheCapacity(), deleteListener);
      currentCache.statusListener = statusListener;
      registerCache(filename, currentCache);
      // When the loader reports LOADED for this name, switchCache runs again with merging, so
      // whatever map is then registered under the name absorbs this placeholder's entries if it is
      // a different map.
      loadCache(filename);
    }
    else {
      cache.deleteListener = deleteListener;
      cache.statusListener = statusListener;
      // The identity check keeps a map from being merged into itself when the registered map is
      // already current.
      if (isMergedInto && currentCache != null && cache != currentCache)
        cache.mergeFrom(currentCache);
      currentCache = cache;
    }
    currentFilename = filename;
  }

  /**
   * False for an empty name or when the flag was never written.
   */
  private static boolean isNotFound(Context context, String filename) {
    boolean result = false;
    if (filename != null && filename.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sp != null)
        result = sp.getBoolean("notfound_" + filename, false);
    }
    return result;
  }

  /**
   * Starts a save of the current map under the current filename only when a change is newer than
   * the last confirmed save.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      System.currentTimeMillis();
      startSaver(currentFilename, currentCache);
    }
  }

  /**
   * Declared above currentCache because field initializers run in textual order; a map built
   * before this field was set would receive a null delete listener.
   */
  private AudioCacheMap.DeleteListener deleteListener = 
    new AudioCacheMap.DeleteListener() {
      @Override
      public final void onDeleted(String uri, String path, boolean success) {
        if (success)
          broadcastDeleted(uri, path);
        else
          broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
      }
    };
  /**
   * statusListener is declared after this field and so is still null here; onCreate attaches it to
   * this map.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(cacheCapacity(), deleteListener);
  private CacheLoader.Callback statusListener = 
    new CacheLoader.Callback() {
      @Override
      public final void onStatusChanged(String uri, CacheItem.CacheState status) {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("clar.celtic.luna.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("clar.celtic.luna.extra.STATUS", status.name());
        intent.putExtra("clar.celtic.luna.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
        if (listener != null)
          listener.onStatusChanged(uri, status);
      }
    };

  /**
   * True only when the newest change is strictly later than the newest confirmed save; both start
   * at zero, so a new service has nothing unsaved.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Built once on the "audio_cache" channel created in onCreate and reused, so progress updates
   * edit the same builder; setOnlyAlertOnce keeps repeated notify calls silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Cuts after the last '/' and tries '\\' only when there is no '/'. Example: "/a/b/song.mp3"
   * gives "song.mp3", "c:\\x\\y.mp3" gives "y.mp3", a name with no separator comes back unchanged,
   * and null gives "".
   */
  static String baseName(String filepath) {
    String result = "";
    if (filepath != null) {
      int slash = filepath.lastIndexOf('/');
      if (slash < 0)
        slash = filepath.lastIndexOf('\\');
      result = slash >= 0 ? filepath.substring(slash + 1) : filepath;
    }
    return result;
  }

  /**
   * Always saves the current map, even when the filename given is not the current one.
   */
  private void enqueueSave(String filename) {
    startSaver(filename, currentCache);
  }

  /**
   * The set is created on first use because it is reset to null whenever it empties.
   */
  private void addPendingDownload(String uri) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uri);
  }

  /**
   * A load of the name already loading is dropped. Clearing pendingFilename here keeps the saver
   * receiver from loading the same file a second time.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("clar.celtic.luna.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(pendingFilename))
        pendingFilename = "";
    }
  }

  /**
   * The item setters below all write to the current map and do nothing when there is none.
   */
  public final void setItemSize(String uri, int size) {
    if (currentCache != null)
      currentCache.setSize(uri, size);
  }
  public final void setItemSizeAndState(String uri, int size, CacheItem.CacheState status) {
    if (currentCache != null)
      currentCache.setSizeAndState(uri, size, status);
  }
  public final void setItemState(String uri, CacheItem.CacheState status) {
    if (currentCache != null)
      currentCache.setState(uri, status);
  }
  /**
   * Sent both for downloads into the current map and for downloads the updater stored in another
   * cache file.
   */
  final void broadcastDownloaded(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("clar.celtic.luna.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("clar.celtic.luna.extra.FROM_URI", uri);
    intent.putExtra("clar.celtic.luna.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }
  public final void setItemFlag(String uri, boolean hasFile) {
    if (currentCache != null)
      currentCache.setDownloaded(uri, hasFile);
  }
  /**
   * Returns true if the URI is already pending, already cached with its file present, or queued.
   * Returns false for a null or empty URI, no current map, or no network. The notification is
   * started only when a download is started.
   */
  public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A URI already in flight counts as success without queueing it again, which also keeps
    // activeDownloads from being raised twice for one download.
    if (isPendingDownload(uri)) return true;
    if (currentCache != null && uri != null && uri.length() > 0) {
      if (!overwrite && currentCache.isDownloaded(uri)) {
        String path = currentCache.getFilePath(uri);
        // A URI flagged downloaded whose file has gone falls through and is downloaded again.
        if (new File(path).exists()) {
          currentCache.setState(uri, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(uri, path);
          return true;
        }
      }
      if (NetworkUtil.isAvailable()) {
        // The state is set to QUEUED before the downloader starts, which cancelDownload relies on
        // to allow cancelling at once.
        currentCache.setState(uri, CacheItem.CacheState.QUEUED);
        new File(currentCache.getDirectory()).mkdirs();
        // The generated path is stored in the map first and then read back through getFilePath for
        // TO_PATH, so the map and the downloader agree on the target file.
        String path = currentCache.generatePath(uri);
        currentCache.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("clar.celtic.luna.extra.FROM_URI", uri);
        intent.putExtra("clar.celtic.luna.extra.TO_PATH", currentCache.getFilePath(uri));
        intent.putExtra("clar.celtic.luna.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("clar.celtic.luna.extra.AUTOPLAY", autoplay);
        // Carries the cache filename so the downloader's broadcasts can be matched to this map
        // even after another cache has been selected.
        intent.putExtra("clar.celtic.luna.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("clar.celtic.luna.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          intent.putExtra("clar.celtic.luna.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("clar.celtic.luna.extra.OVERWRITE", false);
        ArrayList<String> invalidMimeTypes = new ArrayList<>();
        // A text/html response is rejected as not audio.
        invalidMimeTypes.add("text/html");
        intent.putStringArrayListExtra("clar.celtic.luna.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
        // The foreground notification and counter go up before the downloader starts, so a fast
        // result cannot lower the counter first.
        startForegroundNotification(
          getNotificationBuilder()
          .setContentText("")
          .build()
        );
        startService(intent);
        addPendingDownload(uri);
        return true;
      }
    }
    return false;
  }
  public final String getCacheDirectory() {
    String result = "";
    if (currentCache != null)
      result = currentCache.getDirectory();
    return result;
  }
  final void broadcastDeleted(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("clar.celtic.luna.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("clar.celtic.luna.extra.FROM_URI", uri);
    intent.putExtra("clar.celtic.luna.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("clar.celtic.luna.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("clar.celtic.luna.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * Skips the current file and any file already flagged not found. The loader's result is handled
   * in AudioCacheLoaderReceiver, which merges the current map into the loaded one, deletes the
   * file and flags it.
   */
  public final void mergeAndDelete(String filename) {
    if (filename.length() > 0 && 
        !isNotFound(this, filename) && 
        !filename.equals(currentFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("clar.celtic.luna.extra.FILENAME", filename);
      intent.putExtra("clar.celtic.luna.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }
  final void broadcastErrorMessage(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("clar.celtic.luna.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("clar.celtic.luna.extra.ERROR_MESSAGE", message);
    intent.putExtra("clar.celtic.luna.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }
  private void broadcastAlreadyInCache(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("clar.celtic.luna.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("clar.celtic.luna.extra.FROM_URI", uri);
    intent.putExtra("clar.celtic.luna.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * Selecting the current name does nothing. The first selection (current name empty) merges the
   * current entries into the chosen file; any other change first saves the current map under its
   * old name and switches without merging. With no current map it switches without merging.
   */
  public final void selectCache(String filename) {
    if (filename.length() > 0) {
      if (currentCache != null) {
        if (filename.equals(currentFilename)) return;
        if (currentFilename == null || currentFilename.length() <= 0) {
          switchCache(filename, true);
          return;
        }
        saveCurrent();
      }
      switchCache(filename, false);
    }
  }
  /**
   * False for a null URI or when nothing is in flight.
   */
  final boolean isPendingDownload(String uri) {
    return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
  }
  public final boolean download(String uri) {
    return downloadFile(uri, false, false, null);
  }
  /**
   * Only QUEUED or DOWNLOADING items are cancelled; the state changes later, when the downloader's
   * CANCELLED broadcast arrives.
   */
  public final void cancelDownload(String uri) {
    if (currentCache != null && uri != null && uri.length() > 0) {
      CacheItem.CacheState status = currentCache.getState(uri);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("clar.celtic.luna.FileDownloader.action.CANCEL", null, 
          getApplicationContext(), FileDownloader.class);
        intent.putExtra("clar.celtic.luna.extra.FROM_URI", uri);
        intent.putExtra("clar.celtic.luna.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("clar.celtic.luna.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }
  /**
   * Returns true when the URI is flagged downloaded, even if no path
   * is stored. A missing file is unflagged at once without a broadcast. An existing file is
   * deleted in the background and reported through DELETED or an error.
   */
  public final boolean deleteItem(final String uri) {
    boolean ok = false;
    if (currentCache != null && uri != null && uri.length() > 0) {
      ok = currentCache.isDownloaded(uri);
      if (ok) {
        final String path = currentCache.getFilePath(uri);
        // With no stored path the method still returns true but leaves the downloaded flag set.
        if (path != null && path.length() > 0) {
          if (new File(path).exists()) {
            // The deletion runs in the background, and the callback changes whichever map is
            // current when it completes.
            new AsyncDeleter(new AsyncDeleter.Callback(){
              @Override
              public void onComplete(boolean success) {
                if (success) {
                  currentCache.setDownloaded(uri, false);
                  currentCache.setState(uri, CacheItem.CacheState.READY);
                  broadcastDeleted(uri, path);
                }
                else
                  broadcastErrorMessage(uri, 
                    getString(R.string.unable_to_delete_file, path));
              }
            }).execute(path);
          }
          else {
            currentCache.setDownloaded(uri, false);
            currentCache.setState(uri, CacheItem.CacheState.READY);
          }
        }
      }
    }
    return ok;
  }
  /**
   * The getters below fall back to an empty item, false or "" when there is no current map.
   */
  public final CacheItem getItem(String uri) {
    if (currentCache != null)
      return currentCache.getItem(uri);
    return CacheItem.empty();
  }
  public final boolean hasItem(String uri) {
    if (currentCache != null)
      return currentCache.contains(uri);
    return false;
  }
  public final boolean isDownloaded(String uri) {
    if (currentCache != null)
      return currentCache.isDownloaded(uri);
    return false;
  }
  public final String getFilePath(String uri) {
    if (currentCache != null)
      return currentCache.getFilePath(uri);
    return "";
  }
  public final String getTempPath(String uri) {
    if (currentCache != null)
      return currentCache.getTempPath(uri);
    return "";
  }
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("clar.celtic.luna.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("clar.celtic.luna.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("clar.celtic.luna.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("clar.celtic.luna.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }
  /**
   * Registering under the current name lets the saver find the map and lets a later selectCache of
   * this name reuse it from the registry.
   */
  private void saveCurrent() {
    registerCache(currentFilename, currentCache);
    enqueueSave(currentFilename);
  }
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder wrapping this service.
    return new LocalBinder<>(this);
  }
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; the channel is low importance, hidden on
    // the lock screen, with no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        "audio_cache", 
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The map is replaced when it is missing or the EMPTY sentinel; the status listener is
    // attached here because its field was null when currentCache was first built.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
      currentCache = new AudioCacheMap(cacheCapacity(), deleteListener);
    currentCache.statusListener = statusListener;
    // Each receiver is registered once; the null checks keep a second onCreate call on the same
    // instance from registering it twice.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("clar.celtic.luna.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("clar.celtic.luna.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("clar.celtic.luna.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("clar.celtic.luna.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("clar.celtic.luna.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }
    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("clar.celtic.luna.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("clar.celtic.luna.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("clar.celtic.luna.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Cleared only after registration so that no save is considered in flight until its result
        // can be received.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("clar.celtic.luna.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("clar.celtic.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("clar.celtic.luna.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("clar.celtic.luna.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("clar.celtic.luna.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("clar.celtic.luna.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("clar.celtic.luna.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
    }
  }
  @Override
  public void onDestroy() {
    // Receivers are removed first so no callback runs against the service after it is torn down.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The save may outlive this instance, since startSaver leaves the map in the static registry;
    // the listeners are detached so the kept map no longer calls back into the destroyed service.
    saveIfChanged();
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action; START and SET_ITEM do no work. An empty or missing FILENAME falls
    // back to the current file, and ONLY_IF_CHANGED skips a save when nothing changed.
    // START_NOT_STICKY means the system does not restart the service after killing it.
    String action = intent.getAction();
    if (action.equals("clar.celtic.luna.AudioCache.action.START")) {
    }
    else if (action.equals("clar.celtic.luna.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      boolean onlyIfChanged = intent.getBooleanExtra("clar.celtic.luna.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges()) {
        enqueueSave(filename);
      }
    }
    else if (action.equals("clar.celtic.luna.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;
      loadCache(filename);
    }
    else if (action.equals("clar.celtic.luna.AudioCache.action.SET_ITEM")) {
    }
    else if (action.equals("clar.celtic.luna.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("clar.celtic.luna.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("clar.celtic.luna.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("clar.celtic.luna.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("clar.celtic.luna.extra.AUTOPLAY_INTENT");
      downloadFile(uri, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals("clar.celtic.luna.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("clar.celtic.luna.extra.FROM_URI");
      deleteItem(uri);
    }
    return Service.START_NOT_STICKY;
  }
  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }
  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind on later binds instead of onBind.
    return true;
  }

  /**
   * Results for any file other than savingFilename are ignored. Every outcome for it clears
   * savingFilename so a new save can start and then loads pendingFilename; only SAVED moves
   * lastSaveTime, so changes after it count as unsaved again.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("clar.celtic.luna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("clar.celtic.luna.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("clar.celtic.luna.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadCache(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("clar.celtic.luna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadCache(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if ("clar.celtic.luna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadCache(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Results from loads started by loadCache and by mergeAndDelete arrive here; MERGE_AND_DELETE
   * tells them apart.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("clar.celtic.luna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("clar.celtic.luna.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean delete = false;
            // The merge goes the other way from a plain load: the loaded map absorbs the current
            // entries, becomes current and is registered under the current name. The old file in
            // the app's files directory is then deleted, flagged not found so it is never merged
            // again, and dropped from the registry under its own name.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
              final AudioCacheMap cache = getCache(filename);
              if (cache != null) {
                if (cache != null) {
                  cache.deleteListener = deleteListener;
                  cache.statusListener = statusListener;
                  if (cache != currentCache && currentCache != null)
                    cache.mergeFrom(currentCache);
                  currentCache = cache;
                  registerCache(currentFilename, currentCache);
                }
                final File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  new AsyncDeleter(new AsyncDeleter.Callback(){
                    @Override
                    public void onComplete(boolean success) {
                    }
                  }).execute(path);
                }
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0)
                  if (caches != null)
                    caches.remove(filename);
                delete = true;
              }
            }
            if (delete) {
              // Marking a change makes the merged result get saved later; nothing is broadcast
              // when no registered map was found.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if (filename.equals(currentFilename)) {
            switchCache(filename, true);
            if (filename.equals(pendingFilename))
              pendingFilename = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      }
      else if ("clar.celtic.luna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("clar.celtic.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("clar.celtic.luna.extra.MERGE_AND_DELETE", false);
        // A missing file in a merge is flagged so mergeAndDelete never asks for it again; for a
        // plain load it is reported as an error only when it is the load in flight.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        }
        else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if ("clar.celtic.luna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("clar.celtic.luna.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("clar.celtic.luna.extra.MERGE_AND_DELETE", false);
        // An error during a merge is dropped with no broadcast.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * current tells whether the broadcast's cache filename is the current one; a broadcast for
   * another file is still handled when the current map holds its URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("clar.celtic.luna.extra.AUDIO_CACHE_FILENAME");
      boolean current = filename != null && filename.equals(currentFilename);
      if ("clar.celtic.luna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("clar.celtic.luna.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (current || currentCache.contains(uri))) { // only process this if it belongs to the current cache
          String path = intent.getStringExtra("clar.celtic.luna.extra.TO_PATH");
          currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
          // Added here too, so a download started elsewhere counts as in flight while it runs.
          addPendingDownload(uri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("clar.celtic.luna.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("clar.celtic.luna.extra.FROM_URI", uri);
          downloadingIntent.putExtra("clar.celtic.luna.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if ("clar.celtic.luna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("clar.celtic.luna.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (current || currentCache.contains(uri)) { // only process this if it belongs to the current cache
            String path = intent.getStringExtra("clar.celtic.luna.extra.TO_PATH");
            currentCache.setDownloaded(uri, true);
            currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("clar.celtic.luna.extra.AUTOPLAY", false);
            // A cancelled PendingIntent is ignored; the download still counts as finished.
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("clar.celtic.luna.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException sendException) {
                }
              }
            }
            // Read before the URI is removed from pendingDownloads below; read after, a
            // non-current download would never lower the counter.
            boolean remove = current || isPendingDownload(uri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(uri, path);
            if (remove) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                // true removes the notification along with the foreground state.
                stopForeground(true);
              }
            }
          }
          // Runs whether or not the current map also holds the URI, so the other cache file gets
          // updated too.
          if (!current) {
            // the download belongs to another cache file, so let the updater store it there
            String path = intent.getStringExtra("clar.celtic.luna.extra.TO_PATH");
            if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
              Intent updaterIntent = new Intent("clar.celtic.luna.AudioCacheUpdater.action.SET_DOWNLOADED", null, 
                  getApplicationContext(), AudioCacheUpdater.class);
              // All downloader extras are copied, AUTOPLAY and AUTOPLAY_INTENT included, so the
              // updater's SAVED broadcast can still trigger playback for a download the current
              // map does not hold. One it holds has started playback above.
              if (intent != null) {
                Bundle extras = intent.getExtras();
                updaterIntent.putExtras(extras);
              }
              if (currentCache.contains(uri))
                updaterIntent.removeExtra("clar.celtic.luna.extra.AUTOPLAY");
              // The updater receiver reads the URI from KEY and the file from PATH.
              updaterIntent.putExtra("clar.celtic.luna.extra.AUDIO_CACHE_FILENAME", filename);
              updaterIntent.putExtra("clar.celtic.luna.extra.KEY", uri);
              updaterIntent.putExtra("clar.celtic.luna.extra.PATH", path);  
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      else if ("clar.celtic.luna.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("clar.celtic.luna.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (current || currentCache.contains(uri))) {
          // Example: TO_PATH "/files/cache/abc.mp3" shows "abc.mp3" as the notification text, with
          // the byte counts as the progress bar.
          long progress = intent.getLongExtra("clar.celtic.luna.extra.PROGRESS_BYTES", 0L);
          long total = intent.getLongExtra("clar.celtic.luna.extra.TOTAL_BYTES", 0L);
          String displayName = intent.getStringExtra("clar.celtic.luna.extra.TO_PATH");
          displayName = baseName(displayName);
          NotificationCompat.Builder notificationBuilder = 
            getNotificationBuilder()
            .setContentText(displayName)
            .setProgress((int)total, (int)progress, false);
          Notification notification = notificationBuilder.build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("clar.celtic.luna.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("clar.celtic.luna.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (current || currentCache.contains(uri))) {
          // The counter is lowered only for downloads from the current file or ones still in
          // flight, matching the DOWNLOADED case.
          currentCache.setState(uri, CacheItem.CacheState.CANCELLED);
          if (current || isPendingDownload(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("clar.celtic.luna.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("clar.celtic.luna.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && (current || currentCache.contains(uri))) {
          currentCache.setState(uri, CacheItem.CacheState.ERROR);
          String errorMessage = intent.getStringExtra("clar.celtic.luna.extra.ERROR_MESSAGE");
          // The downloader's message is forwarded as is; without one, the generic error with an
          // empty FILE is sent.
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("clar.celtic.luna.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("clar.celtic.luna.extra.ERROR_MESSAGE", errorMessage);
            errorIntent.putExtra("clar.celtic.luna.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(errorIntent);
          }
          else
            broadcastError();
          boolean remove = current || isPendingDownload(uri);
          if (remove) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Results of storing a download into another cache file. SAVED may start playback and always
   * broadcasts DOWNLOADED; all three outcomes lower the counter only for URIs still in flight, and
   * CANCELLED and ERROR broadcast nothing.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("clar.celtic.luna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String uri = intent.getStringExtra("clar.celtic.luna.extra.KEY");
        if (uri != null && uri.length() > 0) {
          String path = intent.getStringExtra("clar.celtic.luna.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("clar.celtic.luna.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("clar.celtic.luna.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException sendException) {
              }
            }
          }
          // A URI no longer in flight was already counted down by FileDownloaderReceiver, so only
          // the broadcast is sent for it.
          if (isPendingDownload(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(uri, path);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else
            broadcastDownloaded(uri, path);
        }
      }
      else if ("clar.celtic.luna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("clar.celtic.luna.extra.KEY");
        if (uri != null && uri.length() > 0) {
          if (isPendingDownload(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("clar.celtic.luna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("clar.celtic.luna.extra.KEY");
        if (uri != null && uri.length() > 0) {
          if (isPendingDownload(uri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

}
