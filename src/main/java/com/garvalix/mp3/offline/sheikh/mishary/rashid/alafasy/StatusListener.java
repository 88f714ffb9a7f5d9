package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * Told of every status change of a cache entry, keyed by the entry's URI.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheState status);
}
