/*
 * Runs on the IntentService worker thread, one intent at a time. It turns a cache name into a
 * loaded map and answers with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR, carrying the same two extras.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME and registers the map with AudioCacheService.putCache
 * before broadcasting LOADED, so the receiver finds it with getCache. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
        // An intent without this extra counts as false.
        boolean mergeAndDelete = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.MERGE_AND_DELETE", false);
        String result;
        // The name is resolved in the app's private files directory.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                // A read failure ends as ERROR with nothing registered. This includes a file that
                // is not a cache, since read turns ClassNotFoundException into IOException.
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheLoader.broadcast." + result);
        // Because of this category, a receiver's filter must list CATEGORY_DEFAULT to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME", filename);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
