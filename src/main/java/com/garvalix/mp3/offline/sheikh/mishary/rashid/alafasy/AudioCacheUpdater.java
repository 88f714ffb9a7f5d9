/*
 * Marks one key as downloaded in a named cache file, on IntentService's worker thread, and reports
 * the outcome. onStartCommand first puts the service in the foreground through AudioCacheSaver.
 * onHandleIntent then edits the map and writes it back. The map it edits is the one
 * AudioCacheService has registered for that filename, so the in-memory map gets the change too;
 * otherwise the map comes from the file, or is new. A local broadcast ends in SAVED or ERROR and
 * returns the request's extras.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished for a cache file other than the current one:
 * the map of AUDIO_CACHE_FILENAME (registered, else read from its file, else new) gets KEY as
 * downloaded to PATH and is written back. Replies SAVED or ERROR with KEY, PATH and the autoplay
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the superclass queues the intent, so the notification is up before any work
        // starts.
        AudioCacheSaver.goForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.KEY");
        String path = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PATH");
        // Stays ERROR unless every step through the write succeeds; an IOException from read or
        // write leaves it so.
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // Path, flag and DOWNLOADED state are all set in memory before the single write to the
            // file.
            map.setFilePath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The action is the broadcast prefix plus the result, e.g.
        // "...AudioCacheUpdater.broadcast.SAVED", so receivers register for each outcome by its
        // full string.
        Intent broadcast = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.KEY", key);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PATH", path);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY", intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY", false));
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
