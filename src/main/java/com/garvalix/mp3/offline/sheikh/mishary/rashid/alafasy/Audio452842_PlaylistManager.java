/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from string-array resources, and saving it. Each step writes a
 * PlaylistStatus to shared preferences, so other components can poll it through the static
 * getters, and results go out as local broadcasts. The static currentPlaylist is both the input to
 * expand and save and the output of load and expand. CANCEL is handled in onStartCommand on the
 * main thread, where it flags the running loader or expander that the worker thread keeps
 * checking.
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

public class Audio452842_PlaylistManager extends IntentService {
	
	/**
	 * Also used as the shared preferences file name for the status and returned by getPrefix.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX =
		"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio452842.PlaylistManager.";
	// Extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX =
		"com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.";
	private static final String
		LOAD = PLAYLIST_MANAGER_PREFIX+"action.LOAD",
		EXPAND = PLAYLIST_MANAGER_PREFIX+"action.EXPAND",
		SAVE = PLAYLIST_MANAGER_PREFIX+"action.SAVE",
		CANCEL = PLAYLIST_MANAGER_PREFIX+"action.CANCEL",
		PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_SAVED",
		PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_EXPANDED",
		ERROR = PLAYLIST_MANAGER_PREFIX+"broadcast.ERROR",
		FILENAME = EXTRA_PREFIX+"FILENAME",
		MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS",
		PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID",
		SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING",
		FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID",
		TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID",
		DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID",
		TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID",
		STATUS = EXTRA_PREFIX+"STATUS";
	// Key of the status in the shared preferences
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives any one service instance; broadcastLoaded and setCurrentPlaylist
	 * replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Read by broadcastNotLoaded and broadcastError for the STATUS extra, so setStatus must run
	 * before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile like loader and expander.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio452842_PlaylistManager() {
		super("Audio452842_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// Without the extra the limit is one day; a value of zero or less turns the age
				// check off.
				long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Any cancellation reports CANCELLED_LOADING, even when loadPlaylist already
					// returned a playlist and told AudioService about it.
					if ((!cancelled) && ((loader == null) || (loader.isCancelled() == false)) 
							&& ((expander == null) || (expander.isCancelled() == false))) {
						if (loadedPlaylist != null) {
							broadcastLoaded(loadedPlaylist, filename, PLAYLIST_LOADED);
						} else {
							// A null result covers STALE, NOT_FOUND and ERROR_LOADING; the status
							// set by loadPlaylist goes out with the broadcast.
							broadcastNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes one reference, so a later setCurrentPlaylist does not change the playlist
				// being expanded.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String originalPlaylistId = originalPlaylist.playlistId;
					// All four ids are needed; a missing extra defaults to 0, and
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.playlistId);
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(
									originalPlaylist.playlistId,
									originalPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the original folder, owner, source and play modes so only
								// the track list differs in the new playlist.
								expander.path = originalPlaylist.folder;
								expander.ownerClass = originalPlaylist.ownerClass;
								expander.source = originalPlaylist.source;
								expander.shuffleMode = originalPlaylist.shuffleMode;
								expander.repeatMode = originalPlaylist.repeatMode;
								newPlaylist = expander
									.withTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					if ((expander != null) && (expander.isCancelled() == true)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (newPlaylist != null) {
							// Order matters: status first, then AudioService, then the broadcast,
							// which also makes newPlaylist the current playlist before the
							// optional save.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							broadcastLoaded(newPlaylist, null, PLAYLIST_EXPANDED);
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);						
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING with an ERROR
				// broadcast.
				savePlaylist(currentPlaylist, filename);
				
			} else if (CANCEL.equals(action)) {
				// Nothing to do here.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can reach a job that
			// is still running on the worker thread.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && ((loader.isLoading() == true) || (loader.isSaving() == true))) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isWaiting() == true) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(LOAD, null, context, Audio452842_PlaylistManager.class);
		loadIntent.putExtra(FILENAME, playlistFilename);
		// Zero max age means the file is read however old it is.
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// Taken before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load returns null and leaves the status at LOADING; a file that is no
				// playlist is ERROR_LOADING.
				if (loader.hasError()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
				if ((loader.isCancelled() == false) && (loader.hasError() == false)) {
					long loadedPlaylistAge = now-loader.timestamp;
					// Reads as maxAge <= 0 OR (age in 0..maxAge). Example: maxAge 86400000 and a
					// file stamped 172800000 ms ago gives STALE; a timestamp in the future gives a
					// negative age and is STALE unless maxAge is zero or less.
					if ((maxAge <= 0) || (loadedPlaylistAge >= 0) && (loadedPlaylistAge <= maxAge)) {
						playlist = loader.readPlaylist(Audio452842_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Applied last so it overrides any status set in the try block.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		};
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && ((filename != null) && (!"".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy and CANCEL act on this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio452842_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					// Success leaves here; every failure falls through to the ERROR_SAVING
					// broadcast.
					return;
				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = null;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFIX,
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
			// PlaylistStatus.valueOf throws IllegalArgumentException if the stored name is not a
			// constant of the enum.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		} else {
			result = PlaylistStatus.UNKNOWN;
		}
		return result;
	}
	
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio452842_PlaylistManager.currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	private void broadcastLoaded(Playlist loadedPlaylist, String filename, String action) {
		if (loadedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(action);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get the new playlist;
			// a null playlist sends nothing and keeps the old one.
			currentPlaylist = loadedPlaylist;
			if (filename != null) {
				broadcast.putExtra(FILENAME, filename);
			}
			broadcast.putExtra(PLAYLIST_ID, loadedPlaylist.playlistId);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		broadcast.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers which error or cancellation caused the broadcast.
		broadcast.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
};
