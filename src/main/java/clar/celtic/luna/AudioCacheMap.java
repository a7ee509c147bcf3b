/*
 * In-memory index of downloaded audio, keyed by the track's URI, which the cache services load
 * from and save to a private file. Every method that touches the entries holds the map's own lock.
 * Entries are reached either through item(), which creates missing entries and evicts the oldest
 * when the map is full, or through plain lookups that never create one. Both listeners are called
 * on the calling thread while that lock is held.
 */
package clar.celtic.luna;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries: one CacheItem per audio URI, at most capacity of them (the oldest
 * entry, with its file, makes room for a new one). Every change of an entry's state or file flag
 * is told to statusListener, every file it deletes to deleteListener. Downloads go to
 * getDirectory(), the folder audio_cache of the app's own files. writeFile and readFile keep the
 * entries in a file as a JSON array. The methods may be called from any thread.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String uri, String path, boolean success);
  }

  /** A shared map that holds nothing (capacity 0). */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
  /** Appended to a path for the file written before it is complete. */
  static final String TEMP_SUFFIX = ".part";

  /**
   * Volatile so a listener set from another thread is seen without taking the lock. Each use reads
   * it once into a local, so it cannot turn null between the check and the call.
   */
  volatile CacheLoader.Callback statusListener;
  volatile DeleteListener deleteListener;
  private final int capacity;
  /**
   * Insertion order makes the first entry the oldest one added. Lookups do not reorder the
   * entries, so eviction ignores how recently an entry was used.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(int capacity, DeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  /** The entry of uri, created when missing; null when uri is null or nothing fits. */
  private CacheItem item(String uri) {
    CacheItem item = uri != null ? items.get(uri) : null;
    // A capacity of 0 never creates entries, which keeps EMPTY empty and makes every setter on it
    // do nothing.
    if (item == null && uri != null && capacity > 0) {
      Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
      // Evicts until one slot is free. For example, with capacity 2 holding A then B, item("C")
      // removes A, deletes A's file if it has one, tells deleteListener, and adds C after B.
      // Evicted entries cause no status notification.
      while (items.size() >= capacity && eldest.hasNext()) {
        Map.Entry<String, CacheItem> entry = eldest.next();
        eldest.remove();
        String path = entry.getValue().path;
        File file = new File(path);
        if (path.length() > 0 && file.exists()) {
          boolean success = file.delete();
          DeleteListener listener = deleteListener;
          if (listener != null)
            listener.onDeleted(entry.getKey(), path, success);
        }
      }
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  private void changed(String uri, CacheItem item, CacheItem.CacheState oldState, boolean oldFlag) {
    CacheLoader.Callback listener = statusListener;
    // Fires only when the state or the flag really changed, and reports just the new state, so a
    // repeated identical setState is silent.
    if (listener != null && (item.state != oldState || item.flagged != oldFlag))
      listener.onStatusChanged(uri, item.state);
  }

  public synchronized void setSize(String uri, int size) {
    CacheItem item = item(uri);
    if (item != null)
      item.size = size;
  }

  public synchronized void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
    // Both steps run under one hold of the re-entrant lock, so other threads see the size and
    // state change together; only the state change can notify.
    setSize(uri, size);
    setState(uri, state);
  }

  public synchronized void setState(String uri, CacheItem.CacheState state) {
    CacheItem item = item(uri);
    if (item != null) {
      CacheItem.CacheState oldState = item.state;
      item.state = state;
      changed(uri, item, oldState, item.flagged);
    }
  }

  public synchronized void setDownloaded(String uri, boolean downloaded) {
    CacheItem item = item(uri);
    if (item != null) {
      boolean oldFlag = item.flagged;
      item.flagged = downloaded;
      // Passing the current state as the old one means only the flag counts toward a notification.
      changed(uri, item, item.state, oldFlag);
    }
  }

  public synchronized void setPath(String uri, String path) {
    CacheItem item = item(uri);
    if (item != null) {
      // Null is kept as "", so other methods call length() and equals() on path without checks.
      // fileName follows the path's last part.
      item.path = path != null ? path : "";
      item.fileName = new File(item.path).getName();
    }
  }

  public synchronized boolean contains(String uri) {
    return uri != null && items.containsKey(uri);
  }

  public synchronized boolean isDownloaded(String uri) {
    // Lookups use items.get instead of item(), so asking about an unknown URI neither adds an
    // entry nor evicts one.
    CacheItem item = uri != null ? items.get(uri) : null;
    return item != null && item.flagged;
  }

  public synchronized CacheItem.CacheState getState(String uri) {
    CacheItem item = uri != null ? items.get(uri) : null;
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  /** A copy of the entry of uri, or an empty entry. */
  public synchronized CacheItem getItem(String uri) {
    CacheItem item = uri != null ? items.get(uri) : null;
    return item != null ? item.copy() : CacheItem.empty();
  }

  /** The downloaded file's path, "" when none is set. */
  public synchronized String getFilePath(String uri) {
    CacheItem item = uri != null ? items.get(uri) : null;
    return item != null ? item.path : "";
  }

  public synchronized String getTempPath(String uri) {
    String path = getFilePath(uri);
    // For example, ".../audio_cache/song.mp3" gives ".../audio_cache/song.mp3.part"; an entry with
    // no path gives "" rather than a bare suffix.
    return path.length() > 0 ? path + TEMP_SUFFIX : "";
  }

  public String getDirectory() {
    // Returns "" until AudioApplication has handed NetworkUtil its context. Only the path is
    // built; the folder is not created here.
    Context context = NetworkUtil.appContext;
    return context != null ? new File(context.getFilesDir(), "audio_cache").getAbsolutePath() : "";
  }

  /**
   * A path in getDirectory() named after the URI's last segment that no file and no other entry
   * uses yet.
   */
  public synchronized String generatePath(String uri) {
    // Uri decodes the last segment, and anything outside letters, digits, '.', '_' and '-' becomes
    // '_'. For example, "My%20Song!.mp3" becomes "My_Song_.mp3".
    String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
    name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
    // Empty names and names starting with a dot get "audio" in front, for example ".mp3" becomes
    // "audio.mp3", so no hidden or nameless file is made.
    if (name.length() == 0 || name.startsWith("."))
      name = "audio" + name;
    File file = new File(getDirectory(), name);
    // Counts up until a name is free both on disk and among other entries, for example song.mp3,
    // then 1_song.mp3, then 2_song.mp3. The URI's own entry is not counted as taken, but its
    // existing file still is.
    for (int i = 1; file.exists() || isPathTaken(uri, file.getPath()); i++)
      file = new File(getDirectory(), i + "_" + name);
    return file.getPath();
  }

  private boolean isPathTaken(String uri, String path) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet())
      if (!entry.getKey().equals(uri) && entry.getValue().path.equals(path))
        return true;
    return false;
  }

  /**
   * Takes in the entries of other; an entry with its file present is kept against one without.
   */
  public void mergeFrom(AudioCacheMap other) {
    if (other == null || other == this)
      return;
    Map<String, CacheItem> entries = new LinkedHashMap<>();
    // Copies the other map under its lock first and applies the copies under this lock afterwards,
    // so the two locks are never held together and two maps merging into each other at once cannot
    // deadlock.
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        entries.put(entry.getKey(), entry.getValue().copy());
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
        CacheItem theirs = entry.getValue();
        CacheItem mine = items.get(entry.getKey());
        // A downloaded entry here is not replaced by one that is not downloaded. Mine flagged with
        // theirs unflagged keeps mine; the other three combinations take theirs.
        if (mine != null && mine.flagged && !theirs.flagged)
          continue;
        // New URIs come in through item(), so a full map evicts its oldest entries to make room.
        mine = item(entry.getKey());
        if (mine == null)
          continue;
        CacheItem.CacheState oldState = mine.state;
        boolean oldFlag = mine.flagged;
        mine.state = theirs.state;
        mine.flagged = theirs.flagged;
        mine.path = theirs.path;
        mine.fileName = theirs.fileName;
        mine.size = theirs.size;
        changed(entry.getKey(), mine, oldState, oldFlag);
      }
    }
  }

  /**
   * Writes every entry to file (through a temporary file, so a failed write leaves the old one).
   */
  public synchronized void writeFile(File file) throws IOException {
    // fileName is not written; readFile rebuilds it from path.
    JSONArray array = new JSONArray();
    try {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        array.put(new JSONObject()
          .put("uri", entry.getKey())
          .put("state", item.state.name())
          .put("flagged", item.flagged)
          .put("path", item.path)
          .put("size", item.size));
      }
    }
    catch (JSONException e) {
      // Wrapped so callers handle IOException alone.
      throw new IOException(e);
    }
    File temp = new File(file.getPath() + TEMP_SUFFIX);
    try (OutputStream out = new FileOutputStream(temp)) {
      out.write(array.toString().getBytes("UTF-8"));
    }
    // renameTo puts the completed file in place of the old one; when the rename fails, the
    // complete .part file is left beside it.
    if (!temp.renameTo(file))
      throw new IOException("Cannot replace " + file);
  }

  /**
   * Adds the entries that writeFile wrote to file; listeners are not told.
   */
  public synchronized void readFile(File file) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; )
        bytes.write(buffer, 0, n);
    }
    try {
      JSONArray array = new JSONArray(bytes.toString("UTF-8"));
      for (int i = 0; i < array.length(); i++) {
        JSONObject entry = array.getJSONObject(i);
        // Entries go through item(), so an existing URI is overwritten rather than duplicated.
        // Beyond capacity, the earliest entries read are evicted and their files deleted, as in
        // any eviction.
        CacheItem item = item(entry.getString("uri"));
        if (item == null)
          continue;
        item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
        item.flagged = entry.getBoolean("flagged");
        item.path = entry.getString("path");
        item.fileName = new File(item.path).getName();
        item.size = entry.getInt("size");
      }
    }
    catch (JSONException | IllegalArgumentException e) {
      // An unknown state name makes valueOf throw IllegalArgumentException, which is also reported
      // as IOException. Entries read before the bad one stay in the map.
      throw new IOException(e);
    }
  }
}
