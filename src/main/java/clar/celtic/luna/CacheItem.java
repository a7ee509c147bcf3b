/*
 * A mutable record of public fields; copy duplicates all five so a copy can be changed or handed
 * out without altering the entry it came from.
 */
package clar.celtic.luna;

/**
 * One entry of an AudioCacheMap: what the cache knows of one audio URI. flagged tells that the
 * downloaded file is present at path (fileName is its last path component).
 */
public class CacheItem {
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
  }

  /**
   * These defaults are exactly what empty() returns: NONE, not flagged, empty name and path, size
   * 0.
   */
  public CacheState state = CacheState.NONE;
  public boolean flagged;
  public String fileName = "";
  public String path = "";
  public int size;

  /**
   * A new entry that knows nothing: state NONE, not flagged, no file.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem result = new CacheItem();
    result.state = state;
    result.flagged = flagged;
    result.fileName = fileName;
    result.path = path;
    result.size = size;
    return result;
  }
}
