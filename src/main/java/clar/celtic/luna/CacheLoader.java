/*
 * Declares only Callback, through which a listener is told the new CacheItem.CacheState of one
 * URI.
 */
package clar.celtic.luna;

/**
 * A holder of cache entries (AudioCacheService) whose entries change state while it runs; the
 * changes are reported through Callback.
 */
public interface CacheLoader {
  interface Callback {
    void onStatusChanged(String uri, CacheItem.CacheState status);
  }
}
