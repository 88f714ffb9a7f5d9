/*
 * Keeps the record of downloaded audio for one named cache file at a time and drives the worker
 * services that load, save, download and update it, talking to them only through Intents and local
 * broadcasts. Public calls such as download, cancelDownload, deleteCachedFile, switchCache and
 * scheduleMerge, and the action Intents handled in onStartCommand, start those workers. Four inner
 * receivers registered in onCreate take their result broadcasts, update audioCacheMap and
 * re-broadcast AudioCache events to the rest of the app. A static registry maps cache file names
 * to maps, and startSave registers a map there before starting the saver with only the name.
 * Status changes stamp lastChangeTime, and a save runs when the last download finishes or the
 * service is destroyed if that stamp is newer than lastSaveTime, while activeDownloads keeps the
 * service in the foreground until it drops to zero.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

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

public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Set in onCreate; every incoming result and outgoing event goes through it, so it must be set
     * before any broadcast helper or receiver runs.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file that audioCacheMap stands for, empty until a switch or load sets it.
     * Download and cancel Intents carry it so the receivers can tell whether a result belongs to
     * the live map.
     */
    private String currentFilename = "";
    /**
     * A name whose load waits for the running save to end; the saver receiver loads it on SAVED,
     * CANCELLED or ERROR, and loadCache clears it when it starts that load itself.
     */
    private String nextFilename = "";
    /**
     * Name of the load in flight; loadCache ignores a second request for the same name until the
     * loader receiver resets this to an empty string.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight; startSave refuses the same name again, and the saver receiver
     * acts only on results whose FILENAME equals it.
     */
    private String savingFilename;
    /**
     * Wall-clock milliseconds of the last status change or completed load or merge, compared with
     * lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set when a SAVED result for savingFilename arrives. Example: a change at 1000 and a save at
     * 900 leave unsaved changes; a SAVED at 1200 clears them.
     */
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of download calls still holding the foreground notification; each non-pending download
     * call adds one and each finishDownload takes one away, never below zero.
     */
    private int activeDownloads;

    /**
     * Process-wide map from cache file name to map, created lazily by putCache as a
     * ConcurrentHashMap; it outlives any one service instance because it is static.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * URIs whose download was handed to FileDownloader or reported as DOWNLOADING; kept null while
     * empty, so isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra receiver of status changes, called after the status broadcast only when it is
     * non-null.
     */
    private StatusListener listener;

    /**
     * Attached to every map this service adopts; a completed delete becomes a DELETED broadcast, a
     * failed one an ERROR broadcast carrying a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String file, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(file, filePath);
            } else {
                String message = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(file, message);
            }
        }
    };
    /**
     * The live map. This initial one has no status listener until onCreate attaches it;
     * setCurrentFile and mergeCache replace it and onDestroy sets it to null.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(deleteListener);

    /**
     * Stamping lastChangeTime before broadcasting is what makes hasUnsavedChanges see the change,
     * so a later saveIfChanged writes it out.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(file, status);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Null or empty names are ignored; a null map removes the name's entry instead of storing it.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before the first putCache has created the
     * registry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Called when the last download finishes and from onDestroy, so edits made while downloading
     * are saved once rather than per item.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename,audioCacheMap);
        }
    }

    /**
     * Sets the private preference "notfound_" plus the name to true; scheduleMerge reads this flag
     * and skips any name that has it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    String key = "notfound_" + filename;
                    edit.putBoolean(key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The saver Intent carries only the name, so the map is registered under that name first. A
     * save of the name already in savingFilename is dropped until its result resets
     * savingFilename; ContextCompat uses startForegroundService on API 26 and later.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, map);
            saveIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * With no map registered under the name, a fresh empty map is made, registered and a load
     * requested. Otherwise the registered map is rewired to this service's listeners and, when the
     * flag is true and it differs from the live map, the live map is merged into it before it
     * becomes live; the flag never triggers a load.
     */
    private void setCurrentFile(String filename, boolean loadIfNotPresent) {
        final AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            audioCacheMap = new AudioCacheMap(deleteListener);
            audioCacheMap.statusListener = statusListener;
            putCache(filename, audioCacheMap);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (loadIfNotPresent && audioCacheMap != null && cache != audioCacheMap) {
                cache.merge(audioCacheMap);
            }
            audioCacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 4000 give true; both equal give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Null, empty and already-loading names are ignored. AudioCacheLoader starts with plain
     * startService, and the result arrives at AudioCacheLoaderReceiver, which resets
     * loadingFilename.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                // Clearing nextFilename here keeps the saver receiver from loading the same name a
                // second time once its save ends.
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Saves the live map under the given name whatever name it is; switchCache calls it before the
     * live map is replaced, so the outgoing map is written under its own name.
     */
    private void saveCache(String filename) {
        startSave(filename,audioCacheMap);
    }

    // Adopts a cache that was loaded for merging, then deletes its file and forgets it.
    private static boolean mergeCache(AudioCacheService service, String filename) {
        if (filename != null && filename.length() > 0) {
            // The current name is skipped because the steps below delete that name's file and
            // registry entry.
            if ( !filename.equals(service.currentFilename)) {
                AudioCacheMap cache = getCache(filename);
                if (cache != null) {
                    if (cache != null) {
                        cache.deleteListener = service.deleteListener;
                        cache.statusListener = service.statusListener;
                        // The loaded map takes over: the old live map's entries are merged into
                        // it, then it is registered under currentFilename, so the loaded content
                        // now stands for the current file.
                        if (cache != service.audioCacheMap) {
                            if (service.audioCacheMap != null) {
                                cache.merge(service.audioCacheMap);
                            }
                        }
                        service.audioCacheMap = cache;
                        putCache(service.currentFilename, service.audioCacheMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; the file is deleted in the background and the outcome is ignored.
                    File file = service.getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean deleted) {
                            }
                        }).execute(path);
                    }
                    // Flagging the name keeps scheduleMerge from requesting the same merge again.
                    markNotFound(service, filename);
                    if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                        audioCacheMaps.remove(filename);
                    }
                    // A true result makes the loader receiver stamp lastChangeTime, so the merged
                    // map is saved under the current name later.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain download: cached copies are reused, no playback is started and no PendingIntent is
     * passed.
     */
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so each progress update only swaps text and bar. Channel
     * "audio_cache" is created in onCreate on API 26 and later, before any notification uses it.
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
     * Returns true when the URI is already pending, served from cache, or handed to
     * FileDownloader, and false with no live map, an empty URI or no network. A pending URI
     * returns before anything is counted; every other call adds one to activeDownloads, so each
     * path must end in exactly one finishDownload: at once for a cache hit or failure, later
     * through a receiver for a started download.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        // Entered before any check so the service is in the foreground while worker services
        // start.
        startForeground(R.id.audio_download_notification,notification);
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cache hit also needs the file still on disk; a missing file falls through to a new
            // download.
            if (!overwrite && audioCacheMap.isCached(fromUri)) {
                String toPath = audioCacheMap.getFilePath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    // The item is marked READY and ALREADY_IN_CACHE tells listeners where the file
                    // is, with no download started.
                    audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH",toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                    finishDownload(this);
                    return true;
                }
            }
            // No live map, an empty URI or no connection all reach the finishDownload below and
            // return false.
            if (NetworkState.isConnected()) {
                audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                File dir = new File(audioCacheMap.getDirectory());
                // The directory may not exist yet; mkdirs creates it and any missing parents.
                dir.mkdirs();
                // The new path is stored in the map first so the TO_PATH extra reads the same
                // value back with getFilePath.
                String path = audioCacheMap.createFilePath(fromUri);
                audioCacheMap.setFilePath(fromUri, path);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
                download.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH", audioCacheMap.getFilePath(fromUri));
                download.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver compare the result against currentFilename, which
                // may have changed by the time the download ends.
                download.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // FileDownloader always receives false here; the overwrite parameter only decides
                // whether the cache check above runs.
                download.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                download.putStringArrayListExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(download);
                // Recorded after the service starts; isPending now makes repeat calls for this URI
                // return true without counting.
                addPendingDownload(fromUri);
                return true;
            }
        }
        finishDownload(this);
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The map is not changed here;
     * FileDownloader's CANCELLED broadcast sets the status and finishes the download.
     */
    public void cancelDownload(String fromUri) {
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState status = audioCacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
                intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUDIO_CACHE_FILENAME",currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached entry, even when its path is empty, and false otherwise. When
     * the file exists, true is returned before the background delete ends, and success or failure
     * is reported later by broadcast.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0 && audioCacheMap.isCached(fromUri)) {
            final String path = audioCacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // After a delete, the flag is cleared and the status reset to
                                // READY, so the entry stays known but no longer counts as
                                // downloaded.
                                audioCacheMap.setItemFlag(fromUri, false);
                                audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri,path);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(fromUri, message);
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // A file already gone is treated as deleted at once, without a DELETED
                    // broadcast.
                    audioCacheMap.setItemFlag(fromUri, false);
                    audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * filename must not be null. Names flagged not found and the current name are skipped;
     * loadingFilename is not set, so a merge load never blocks loadCache. The result is handled by
     * AudioCacheLoaderReceiver through mergeCache.
     */
    public void scheduleMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME", filename);
                loadIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    public void updateProgress(String fromUri, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.updateProgress(fromUri, progress);
        }
    }

    /**
     * The set is created on first use and holds each URI once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The set is dropped once it is empty, matching the null-means-empty rule that isPending
     * relies on.
     */
    private static void removePendingDownload(AudioCacheService service, String fromUri) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(fromUri);
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads started give 2; the first result gives 1 and the notification stays;
     * the second gives 0, starts a save if changes are pending and removes the notification.
     */
    private static void finishDownload(AudioCacheService service) {
        service.activeDownloads--;
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (audioCacheMap != null) {
            audioCacheMap.setItemStatus(fromUri,status);
        }
    }

    public void setItemFlag(String fromUri, boolean flag) {
        if (audioCacheMap != null) {
            audioCacheMap.setItemFlag(fromUri,flag);
        }
    }

    /**
     * After onDestroy has set the live map to null, callers get CacheItem.empty() rather than
     * null.
     */
    public CacheItem getItem(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean hasEntry(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.hasEntry(fromUri);
        }
        return false;
    }

    public boolean isCached(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * An empty string, not null, when there is no live map.
     */
    public String getFilePath(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getFilePath(fromUri);
        }
        return "";
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME",filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra, for failures not tied to a named
     * item.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers get the enum constant's name as a string, not the enum value.
     */
    final void broadcastStatusChanged(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.STATUS", status.name());
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the current cache. Switching to the file that is already current does nothing.
     * Otherwise the outgoing map is registered and saved under its own name, so switching back
     * finds it in the registry. With no current name yet, the unnamed map's entries are merged
     * into the new file's map instead of being saved. filename must not be null.
     */
    public void switchCache(String filename) {
        if (filename.length() > 0) {
            // With no live map (after onDestroy), execution goes straight to setCurrentFile with
            // false.
            if (audioCacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, audioCacheMap);
                    saveCache(currentFilename);
                } else {
                    // The first switch from an unnamed map returns here so setCurrentFile is not
                    // called a second time with false.
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename,false);
        }
    }

    /**
     * Handles FileDownloader results. A result applies to the live map when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the live map already has an entry for the
     * URI. audioCacheMap is used without a null check; onDestroy unregisters this receiver before
     * setting it to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUDIO_CACHE_FILENAME");
            // False for a download started under another cache file or one with no cache name.
            boolean currentFile = filename != null && filename.equals(currentFilename);
            if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || audioCacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH");
                        audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Records the URI as pending so the later DOWNLOADED, CANCELLED or ERROR
                        // result passes the isPending test and calls finishDownload.
                        addPendingDownload(fromUri);
                        broadcastDownloading(AudioCacheService.this, fromUri, toPath);
                    }
                }
            }
            if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || audioCacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH");
                        // The flag is set before the status so a listener reacting to DOWNLOADED
                        // already sees the item as downloaded.
                        audioCacheMap.setItemFlag(fromUri, true);
                        audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY", false)) {
                            // The PendingIntent comes from download() or the DOWNLOAD action; a
                            // cancelled one is ignored and the download still counts as finished.
                            PendingIntent autoplay = intent.getParcelableExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, because removal would make isPending
                        // false.
                        boolean wasPending = currentFile || isPending(fromUri);
                        removePendingDownload(AudioCacheService.this, fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            finishDownload(AudioCacheService.this);
                        }
                    }
                    // A download started under another cache file is also handed to
                    // AudioCacheUpdater to record it in that file. Example: started under "a"
                    // while "b" is current; b's map is updated here only if it has the URI, and
                    // the updater is asked to update "a" either way.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH");
                        AudioCacheService.startSetDownloaded(AudioCacheService.this, filename, fromUri, toPath,intent);
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || audioCacheMap.hasEntry(fromUri)) {
                        long downloadedBytes = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String toPath = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH");
                        if (toPath != null) {
                            // Only the last path segment is shown as the notification text.
                            fileName = fileNameOf(toPath);
                        }

                        // The shared builder is reused, so this text and bar stay until the next
                        // update or a new download resets the text.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || audioCacheMap.hasEntry(fromUri)) {
                        // Only a pending URI or a result for the current file takes back its
                        // activeDownloads count, matching the rule in download().
                        audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (currentFile || isPending(fromUri)) {
                            removePendingDownload(AudioCacheService.this, fromUri);
                            finishDownload(AudioCacheService.this);
                        }
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || audioCacheMap.hasEntry(fromUri)) {
                        audioCacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty message is passed on in an ERROR broadcast without a FILE
                        // extra; otherwise broadcastError sends the generic form.
                        String errorMessage = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        if (currentFile || isPending(fromUri)) {
                            removePendingDownload(AudioCacheService.this, fromUri);
                            finishDownload(AudioCacheService.this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, keyed by the KEY extra. A pending key is removed and
     * its download finished; SAVED is re-broadcast as DOWNLOADED whether or not the key was
     * pending, and a non-pending CANCELLED or ERROR is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PATH");
                    // Autoplay is fired before the DOWNLOADED broadcast; a cancelled PendingIntent
                    // is ignored.
                    if (intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY",false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePendingDownload(AudioCacheService.this, key);
                        broadcastDownloaded(key, toPath);
                        finishDownload(AudioCacheService.this);
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(AudioCacheService.this, key);
                        finishDownload(AudioCacheService.this);
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(AudioCacheService.this, key);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, acting only on the name in savingFilename so results for an
     * older save are dropped. Each outcome clears savingFilename and then starts any deferred load
     * of nextFilename; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives, so changes made before this moment count as
                    // saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(AudioCacheService.this, filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load goes through mergeCache; a plain
     * load is adopted only if its name is still current, so a load that ends after a switch
     * changes nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.MERGE_AND_DELETE", false)) {
                        // mergeCache returns false for the current name or when no map is
                        // registered under the name, and then nothing is broadcast.
                        if (mergeCache(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered under the name and merges the live map
                            // into it when they differ; with nothing registered, a fresh map is
                            // made and another load is requested.
                            setCurrentFile(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            // Counts the load as a change so the merged result is written back by
                            // the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge is flagged so scheduleMerge stops asking for it;
                // nothing is broadcast, and loadingFilename is left alone because merge loads
                // never set it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; only a plain load of
                // loadingFilename reports one.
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
     * Each bind returns a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * On API 26 and later, the low-importance channel must exist before startForeground posts to
     * it; it is hidden on the lock screen, with no badge, lights or vibration. Each receiver is
     * registered only if its field is null, and registering resets the matching in-flight name to
     * an empty string.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The live map is replaced only when it is null or the shared EMPTY_MAP, and in every case
        // gets the status listener, so changes stamp lastChangeTime from now on.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY_MAP) {
            audioCacheMap = new AudioCacheMap(deleteListener);
        }
        audioCacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late result touches the map after it is set to null.
     * Pending changes are saved while the map is still set, since startSave needs it. The
     * listeners are detached because the map can stay in the static registry after this instance
     * is gone.
     */
    @Override
    public void onDestroy() {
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
        if(updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind on later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the Intent action, which must be non-null. START and SET_ITEM do nothing
     * beyond starting the service; SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
     * name is given, and an empty name is then ignored by startSave or loadCache.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.START")) {
        } else if (action.equals("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED true the save runs only when lastChangeTime is newer than
            // lastSaveTime; otherwise it always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY",false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay,autoplayIntent);
        } else if (action.equals("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: after the process is killed, the service is not restarted until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    private static void broadcastSaved(AudioCacheService service, String filename) {
        Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FILENAME", filename);
        service.localBroadcastManager.sendBroadcast(intent);
    }

    // Hands a download that finished for another cache file over to AudioCacheUpdater.
    private static void startSetDownloaded(AudioCacheService service, String filename, String key, String path, Intent source) {
        if (filename != null) {
            if (filename.isEmpty()) {
                return;
            }
            if (key != null) {
                if (key.isEmpty()) {
                    return;
                }
                if (path != null) {
                    if (path.isEmpty()) {
                        return;
                    }
                    final Intent update = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCacheUpdater.action.SET_DOWNLOADED", null, service.getApplicationContext(), AudioCacheUpdater.class);
                    if (source != null) {
                        update.putExtras(source.getExtras());
                    }
                    update.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUDIO_CACHE_FILENAME", filename);
                    update.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.KEY", key);
                    update.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PATH", path);
                    // Started as a foreground service; its results come back to
                    // AudioCacheUpdaterReceiver keyed by KEY.
                    ContextCompat.startForegroundService(service, update);
                }
            }
        }
    }

    private static void broadcastDownloading(AudioCacheService service, String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TO_PATH", toPath);
        service.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the text after the last '/' or, only when there is no '/', after the last backslash.
     * Example: "/data/files/a.mp3" gives "a.mp3"; a string with neither separator comes back
     * unchanged, and null gives an empty string.
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int start = filePath.lastIndexOf('/');
        if (start < 0) {
            start = filePath.lastIndexOf('\\');
        }
        if (start >= 0) {
            filePath = filePath.substring(start + 1);
        }
        return filePath;
    }

}
