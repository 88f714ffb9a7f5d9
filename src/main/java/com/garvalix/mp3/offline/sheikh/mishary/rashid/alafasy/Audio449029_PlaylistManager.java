/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports outcomes as local broadcasts. onHandleIntent dispatches each queued intent by its
 * action, and an expansion can chain into savePlaylist. setStatus keeps the status both in a field
 * and in SharedPreferences, so the static readStatus helpers can query it without a service
 * instance. The static currentPlaylist is the shared result: loading and expanding replace it, and
 * saving writes it out. Cancel requests arrive on the main thread and act through the volatile
 * cancelled, loader and expander fields.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio449029_PlaylistManager extends IntentService {
    /**
     * Public so other components can send it; onStartCommand acts on it at once instead of
     * queueing it behind running work.
     */
    public static final String ACTION_CANCEL_EXPAND_OR_SAVE = getActionPrefix() + "action.CANCEL";

    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    /**
     * Broadcasts go through LocalBroadcastManager, so they reach only receivers registered in this
     * app's process.
     */
    private static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_EXPANDING_LOADING_OR_SAVING_ACTION = getActionPrefix() + "broadcast.ERROR";

    /**
     * Separate preferences file whose single STATUS key holds the name of the last PlaylistStatus
     * passed to setStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";

    private static final String EXTRA_FILENAME = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.PLAYLIST_ID";
    //Only when expanding a playlist
    private static final String EXTRA_FILES_RES_ID = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; see the save test in the expand branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //Only when loading a playlist
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives any one service instance; it stays null until a load or expand
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread and read on the worker thread, hence volatile; once set it is
     * never cleared for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the latest load or save, kept so cancel and onDestroy can mark it CANCELLED; each
     * load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest expansion, kept for the same cancel and onDestroy paths; stays null
     * until an expansion creates one.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Falls back to UNKNOWN when nothing is stored; a stored value must be a PlaylistStatus
     * constant name, which setStatus ensures by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expansion replaces the current
     * playlist and may save it afterwards.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    public static String getActionPrefix() {
        return "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio449029_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio449029_PlaylistManager() {
        super("Audio449029_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work already
     * running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL_EXPAND_OR_SAVE.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // Every intent, the cancel one included, still goes to super, which queues it for
        // onHandleIntent; there the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For load, expand and save, status is first set to the in-progress value, then to an outcome
     * value before the matching broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; 0 or a negative value disables
                // the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading so a cancel that arrived mid-load wins over any result;
                // the loaded playlist is then dropped without becoming current.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_LOADED_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast is sent, so receivers can read it
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The status says why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Rebuilds the current playlist with track lists taken from resource arrays named
                // by the intent; with no current playlist it fails with ERROR_EXPANDING and no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String currentPlaylistId = null;

                if (null != playlist) {
                    currentPlaylistId = playlist.playlistId;
                    // Each of the four IDs must name a string array resource; the four arrays go
                    // together to withTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded;
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in expander before withTracks and build run, so a cancel can
                            // reach it during the build; it keeps the playlist's id and title.
                            expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] typesString = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = expander;
                                builder.path = playlist.folder;
                                builder.ownerClass = playlist.ownerClass;
                                builder.source = playlist.source;
                                builder.shuffleMode = playlist.shuffleMode;
                                builder.repeatMode = playlist.repeatMode;
                                expanded = builder
                                        .withTracks(files, titles, descriptions, typesString)
                                        .build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist switches to it just below.
                        AudioService.onPlaylistExpanded(
                                expanded
                        );
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving follows the broadcast, so status moves on from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever is current when this request is handled; a null current playlist
                // or missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_EXPAND_OR_SAVE.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on every failure and leaves the reason in status, except that a plain cancel
     * leaves status at LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist ret = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return ret;
                }

                long age = now - loader.timestamp;
                // Example with the one-day default of 86,400,000 ms: a timestamp two days old
                // gives age 172,800,000, over the limit, so STALE; a timestamp ahead of the clock
                // gives a negative age and is also STALE.
                if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                    //File is too old or is from the future
                    setStatus(PlaylistStatus.STALE);
                    return ret;
                }

                // AudioService hears of the playlist here, before onHandleIntent checks for a
                // cancel, makes it current and broadcasts it.
                ret = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(
                        ret
                );
            } catch (FileNotFoundException fnf) {
                // Caught before IOException, of which it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Writes src to filename through a fresh PlaylistLoader, which replaces any load loader in the
     * field; a null source or a null or empty filename fails before anything is written.
     */
    private void savePlaylist(Playlist src, String filename) {
        if (src == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(src);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(PLAYLIST_SAVED_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked CANCELLED, whatever its own state.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != expander && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The field is updated first, then the name is persisted; commit writes synchronously, so
     * readStatus sees the new value before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_NAME, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_EXPANDING_LOADING_OR_SAVING_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
