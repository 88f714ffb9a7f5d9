package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.PendingIntent;

/**
 * The audio cache as the screens and the player see it; AudioCacheService implements it.
 */
public interface AudioCacheManager {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    boolean isCached(String fromUri);

    boolean hasEntry(String fromUri);

    CacheItem getItem(String fromUri);

    String getFilePath(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemFlag(String fromUri, boolean flag);

    void updateProgress(String fromUri, int progress);

    void switchCache(String filename);

    void scheduleMerge(String filename);
}
