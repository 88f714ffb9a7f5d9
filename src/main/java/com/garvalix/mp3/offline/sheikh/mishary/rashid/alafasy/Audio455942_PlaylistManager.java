/*
 * Runs playlist load, expand and save requests as an IntentService, handling queued intents one at
 * a time on a worker thread and reporting each outcome through local broadcasts. Loading reads a
 * saved playlist through Playlist.PlaylistLoader and keeps it only if it is recent enough.
 * Expanding rebuilds the current playlist with tracks taken from four string-array resources.
 * Saving writes the current playlist to a file. The playlist that was loaded or expanded is held
 * in a static field that other code reads and replaces, and each status change is also persisted
 * to shared preferences so readStatus and the is... helpers can check progress from any context.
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

public class Audio455942_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file that keeps the last status under the key "STATUS"; setStatus writes
	 * it and readStatus reads it.
	 */
	private static final String PREFS_NAME = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager";
	
	private static final String ACTION_PREFIX = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.";
	public static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so the playlist outlives a single intent and a single service instance; the worker
	 * replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Nothing resets it, so once set it affects every later intent handled by
	 * this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus and is sent as EXTRA_STATUS in the not-loaded and
	 * error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so the main thread, in onStartCommand and onDestroy, can reach the work in
	 * progress and cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	
	public Audio455942_PlaylistManager() {
		super("Audio455942_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running its loader is left untouched, so shutting the service down does
		// not flag the write as cancelled; an active load is flagged instead.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isWaiting() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	// Cancellation is handled here because onHandleIntent processes intents one at a time.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled before the intent is queued, so a cancel takes effect even while
			// onHandleIntent is busy with a long load or expand. The cancel intent is still passed
			// to super and queued, but onHandleIntent matches no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stops the service, which runs onDestroy and its cancellation checks once more.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxOldnessMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename fails at once, before any loader is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING), so the
				// not-loaded broadcast below can report why nothing was loaded.
				Playlist loadedPlaylist = loadPlaylist(filename, maxOldnessMS);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A loader flagged by onDestroy, or a builder left cancelled by an earlier expand,
				// also discards the result, and currentPlaylist keeps its old value.
				if (((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = loadedPlaylist;
						
						loadedIntent.
							putExtra(EXTRA_FILENAME, filename).
							putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
						
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
				else {
					// A null result here carries STALE, NOT_FOUND or ERROR_LOADING in
					// EXTRA_STATUS.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					notLoadedIntent.
						putExtra(EXTRA_STATUS, status.name()).
						putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(notLoadedIntent);
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String resultPlaylistID = null;
				// Reads the static field once, so the rest of the expand works on the same
				// playlist even if setCurrentPlaylist is called meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				
				if (playlistToExpand != null) {
					resultPlaylistID = playlistToExpand.playlistId;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist playlistToSave = null;
				
    			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			
    			// A null filename passes this check; in that case savePlaylist later reports
    			// ERROR_SAVING.
    			boolean savePlaylistAfterExpanding = !"".equals(filename) 
    					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistToExpand.playlistId);
    				return;
    			}
    			else if (playlistToExpand != null) {
        			Resources resources = getResources();
        			if (resources != null) {
        				// Stored in the field before building, so a cancel that arrives during
        				// build can reach this builder. Folder, owner class, source, shuffle mode
        				// and repeat mode are copied from the current playlist.
        				expander = new Playlist.PlaylistBuilder(playlistToExpand.playlistId, playlistToExpand.title);
        				if (expander != null) {
        					String[] files = resources.getStringArray(filesResID);
        					String[] titles = resources.getStringArray(titlesResID);
        					String[] descriptions = resources.getStringArray(descriptionsResID);
        					String[] trackTypes = resources.getStringArray(trackTypesResID);
							
							expander.path = playlistToExpand.folder;
							expander.ownerClass = playlistToExpand.ownerClass;
							expander.source = playlistToExpand.source;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							playlistToSave = expander.
								withTracks(files, titles, descriptions, trackTypes).
								build();
    					}
        			}
    			}
    			
				// Checked after building because the cancel can arrive while withTracks or build
				// is running.
				if ((expander != null) && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, resultPlaylistID);
				} 
				else if (playlistToSave != null) {
	   				setStatus(PlaylistStatus.EXPANDED);
	   				// Receives the expanded playlist. currentPlaylist is replaced only afterwards.
	   				AudioService.onPlaylistExpanded(playlistToSave);
					
	   				if (playlistToSave != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlistToSave;
						
						expandedIntent.
							putExtra(EXTRA_PLAYLIST_ID, playlistToSave.playlistId);
						
						broadcaster.sendBroadcast(expandedIntent);
					}
	   				
	   				// Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
	   				if (savePlaylistAfterExpanding) {
	   					savePlaylist(playlistToSave, filename);
	   				}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, resultPlaylistID);
    			}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist sets ERROR_SAVING and sends an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Opens the file and accepts its content only if the stored timestamp is recent enough.
	 * Example: with a maximum age of 86,400,000 ms (one day) and a timestamp 7,200,000 ms old, the
	 * playlist is read and marked FRESH; at 90,000,000 ms old it is marked STALE and null is
	 * returned. A maximum of zero or less accepts any age. A timestamp in the future gives a
	 * negative age, which counts as STALE unless the maximum is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxOldnessMS) {
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
	        try {
	        	// The time is taken before open, so time spent opening the file does not count
	        	// toward the playlist's age.
	        	long currentDateTime = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancelled loader without an error returns null and leaves the status at
				// LOADING; the caller then sees loader.isCancelled and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				long start = loader.timestamp;
				long oldness = currentDateTime - start;
				if ((maxOldnessMS <= 0) || ((oldness >= 0) && (oldness <= maxOldnessMS))) {
					loadedPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before the caller stores it in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(loadedPlaylist);
    			} 
    			else {
					setStatus(PlaylistStatus.STALE);
    			}
	        } catch (FileNotFoundException fnfe) {
   				setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ie) {
	        	ie.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return loadedPlaylist;
	}

	/**
	 * Every failure, whether a null playlist, a null or empty filename or an IOException from
	 * save, ends in ERROR_SAVING and an error broadcast. The new loader replaces the field, so a
	 * cancel during the save marks this loader.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					savedIntent.
						putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(savedIntent);
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Status is always included; the filename and the playlist ID are added only when they are
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so other components reading the
	 * preferences see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		
		SharedPreferences playlistManagerPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			SharedPreferences.Editor editor = playlistManagerPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored. The value persists after the service
	 * stops, so a status such as EXPANDING stays recorded if the process ends mid-expand.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistManagerPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((playlistManagerPreferences != null) && playlistManagerPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so a saved playlist loads
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio455942_PlaylistManager.ACTION_LOAD, null, context, Audio455942_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the shared static playlist, which the worker thread may replace at any time after a
	 * successful load or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
