package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cached file's path, the item's status, whether the file is
 * saved (downloaded) and the saved playback position.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public volatile String fileName = "";
    public volatile CacheState state = CacheState.NONE;
    public volatile boolean saved;
    public volatile int progress;

    /**
     * A new entry each time, so a caller can never change a shared one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
