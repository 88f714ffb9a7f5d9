/*
 * Shows a list of audio tracks with a player bar (play and pause, previous and next, seek bar,
 * shuffle and repeat) and drives playback through a bound audio service, while a second bound
 * service tracks which tracks are cached or downloaded. onStart binds both services and registers
 * local broadcast receivers, and onStop undoes each of these steps. The playlist is either built
 * straight from resource arrays or, when expandable, obtained from a playlist manager service that
 * answers with broadcasts. Row context menus start track info lookups, ringtone saving behind
 * permission prompts, sharing and cache actions. The playlist field is the shared state, and it is
 * handed to the audio service whenever playback starts from here.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio455942 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener
{
	private static boolean flagEnabled = true;


	//region Parent activity references and related functions

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		// Passes this activity and the fixed string "material" to the shared static checker; the
		// answer comes entirely from that checker.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent class names come from a string-array resource, so the list can change
		// without touching this code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//endregion


	//region Private member variables

	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs: 2 shows the fetched track details, and 3 is the spinner shown
	 * while they are fetched. onCreateDialog builds each one once, and onPrepareDialog refreshes
	 * it before every showDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Colour last offered by onToolbarSwatchReady and used as the background of the music controls
	 * bar; it stays 0 until a value other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Copy of whatever setTrackTitle last showed, kept even when the title view is missing. It is
	 * saved and restored across recreation, and it is compared with the no_track text to decide
	 * whether a stop blanks the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy;
	 * onServiceDisconnected leaves it set. Every use checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Bound cache service. While it is null, the delete, download and play-and-download row
	 * actions send an intent with startService instead of calling it.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced by a fresh task each time the cache service connects; onStop cancels the current
	 * one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Body of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset, and both skip that work while it is null.
	 */
	private View trackInfoView;

	// This is the integer ID of the application's label resource:
	int appLabelResId = -1;

	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog, so a rotation keeps the reader's place; showTrackInfo resets it to 0 for
	 * new content.
	 */
	int trackInfoScrollY;

	/**
	 * Texts for the info dialog, filled by setTrackInfo and kept in the saved state. In
	 * onPrepareDialog a null or empty value hides that section's heading, divider and text; only a
	 * missing title gets the track_has_no_title text instead.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose details are being fetched. It must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog starts the request from it.
	 * It is cleared when the result arrives or the spinner is cancelled, and it is saved as a
	 * parcelable so a recreated screen can start the lookup again.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running lookup. It is cancelled with interruption allowed when the spinner is cancelled
	 * and in onDestroy.
	 */
	AudioInfoTask trackInfoTask;

	/**
	 * Read by isNewBadHtml: a stream whose uri equals this value skips the remote lookup, and its
	 * details are shown with no metadata. The field is volatile and is kept in the saved state
	 * under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True from the moment showTrackInfo posts the info dialog until its OK button is pressed or
	 * it is cancelled; onPrepareDialog does not fill the dialog unless this is true.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown in the recycler view. A playlist manager broadcast can replace it, and
	 * onServiceConnected can swap in the service's matching instance. It is handed to the audio
	 * service whenever playback starts from this screen.
	 */
	private Playlist playlist;
	private AudioCacheManager cacheServiceLink;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager. It switches
	 * onCreate, onRestart and onStop to the load, expand and save path instead of building the
	 * list in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready. onCreate sets it
	 * to false, and whichever consumer acts first clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainedForConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu. It is null before the menu is built, and it stays
	 * null when the playlist is not expandable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested while refreshMenuItem is still null;
	 * onCreateOptionsMenu starts the spinner once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	// Variables for permission requests
	private int permissionRequestCode = -1;
	/**
	 * Pending ringtone save: permissionRequestCode holds the kind (1 ringtone, 2 notification, 3
	 * alarm) and pendingTrackIndex holds the row. Both use -1 for none and are reset on every
	 * outcome of the permission flow, including cancel.
	 */
	private int pendingTrackIndex = -1;

	private PlayerType streamingMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls and text; applyToolbarColors replaces this starting value during
	 * onCreate.
	 */
	private int controlColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when they are off, derived from controlColor in
	 * applyToolbarColors.
	 */
	private int indicatorOffColor = 0xdfffffff;
	/**
	 * serviceBound becomes true in onServiceConnected, and serviceBinding is true from bindService
	 * until onStop. Together they stop onStart from binding a second time while a connection is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gates for the ringtone, notification, alarm and share row items and for the share action;
	 * all start true and no code in this class changes them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Next visibility that the blink runnable applies to the current time text; it flips on every
	 * run.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity and used to post dialog changes so they run after the current
	 * callback has returned.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistView first sees both a playlist and the service
	 * handles it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the audio service. onStart binds it, and playTrack also binds it when it is
	 * not yet bound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service whose get() may return null, so the
			// steps below test audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused playback of this screen's list starts the blinking time again on reconnect.
			if (audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}
			if (playlist != null && audioService != null)
			{
				// There are three cases. If the service has a non-empty list matching ours, this
				// screen adopts the service's instance so both share one current index. If the
				// service has no tracks, it receives our list. If it plays some other list, that
				// list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Playback started from here begins at position 0, and the service is told
						// not to auto-resume.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track from the intent wins over the request for the first track.
				// Both are cleared so that a later reconnect does not play the track again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed once the service is known, because getShuffleMode and
			// getRepeatMode can fall back on it.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service, bound on every onStart and unbound on every onStop.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			// The two cache file names are passed as given, one to switch to and one to merge
			// later; the row check then runs against the result.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.scheduleMerge("Audio455942_cache.dat");
			// Check the rows' cached files and playing states against the cache:
			cacheSyncTask = new CacheSyncTask();
			// owner must be set before execute, because doInBackground and onPostExecute reach
			// every activity field through it.
			cacheSyncTask.owner = Audio455942.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheServiceLink = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run applies timeVisible and then inverts it, so successive runs alternate
			// between shown and hidden; stopTimeBlink makes the text visible again.
			if (currentTimeView != null)
			{
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. Because it reposts itself only while
	 * isPlaying is true, a pause ends the loop, and updatePlayerUi posts it again later.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means the service has none, and the time shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//endregion


	//region Inner classes

	final class CacheSyncTask extends AsyncTask<Object, String, Object>
	{
		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs off the main thread and reconciles each row's cache entry with the files on disk
		 * and with the service's playback. With the service bound it also starts queued downloads
		 * and marks stale playing rows as stopped; without the service only the saved and
		 * downloaded flags are corrected. It returns whether anything changed, so onPostExecute
		 * knows whether to redraw.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = owner.playlist;
			boolean changed = false;
			if (currentPlaylist != null && owner.audioCacheService != null)
			{
				// Both conditions are sampled once per run, not once per row.
				boolean cacheReadable = NetworkState.canReadFiles();
				boolean downloadAllowed = NetworkState.isConnected();
				if (owner.audioService != null) // When the playlist is being used for playback
				{
					// When the service plays another list, an empty item is used as the current
					// item, so no row matches it.
					boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = (sameList ? owner.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = owner.playlist.getTrackCount();
					// Cancellation is checked on every row, so onStop can end a long pass early.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getTrack(i);
						if (item == null)
						{
							continue;
						}
						String itemPath = item.uri;
						boolean currentItemFlag = item.matches(currentItem);
						if (owner.audioCacheService.hasEntry(itemPath))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);
							// A saved entry loses its saved flag when its file is gone, and also
							// when cache files cannot be read at all.
							if (cacheItem.saved)
							{
								boolean exists = cacheReadable && owner.cachedFileExists(cacheItem.fileName);
								if (!exists)
								{
									owner.audioCacheService.setItemFlag(itemPath, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = cacheReadable && owner.cachedFileExists(cacheItem.fileName);
								if (exists)
								{
									owner.audioCacheService.setItemFlag(itemPath, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState itemState = cacheItem.state;
							// Queued entries are downloaded only with a network connection, and
							// only for downloadable items that are not streams.
							if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isStream())
								{
									owner.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!sameList || !currentItemFlag))
							{
								// A row still marked as playing or streaming is set to STOPPED
								// unless it is the service's current item in this same list.
								owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current item takes its state from the player: STREAMING or
						// PLAYING while it plays, and PAUSED when it is paused. A stopped player
						// leaves the entry untouched.
						if (sameList && currentItemFlag)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
								{
									owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
								}
								else
								{
									owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else // Playlist is not being used, refresh cache options always
				{
					// Without the service only the saved and downloaded flags are corrected, and
					// rows that need no change continue without setting changed.
					int itemCount = owner.playlist.getTrackCount();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getTrack(i);
						if (item == null)
						{
							continue;
						}
						String itemPath = item.uri;
						if (owner.audioCacheService.hasEntry(itemPath))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);
							if (cacheItem.saved)
							{
								boolean exists = cacheReadable && owner.cachedFileExists(cacheItem.fileName);
								if (exists)
								{
									continue;
								}
								owner.audioCacheService.setItemFlag(itemPath, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = cacheReadable && owner.cachedFileExists(cacheItem.fileName);
								if (exists)
								{
									owner.audioCacheService.setItemFlag(itemPath, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
								}
							}
							else
							{
								continue;
							}
							changed = true;
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}
			// The flag is boxed because the task's result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the main thread. A cancelled task, or a pass that changed nothing, leaves
			// the list alone.
			Boolean changed = (Boolean) result;
			if (!isCancelled())
			{
				if (changed && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		Audio455942 owner;
	}

	// Receives the broadcasts of the playlist manager service:
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to the playlist manager. A load or an expansion replaces the playlist, a failed
		 * load triggers an expansion, and an expand error stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service is bound
				// and either holds no list or holds one matching the old playlist, in which case
				// the new list goes to the service as well.
				boolean playingSameList = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Shuffle and repeat are read from the stored preferences and put on the new list,
				// so a reload never overrides the user's choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio455942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// syncServicePlaylist tries to keep the service's current track in the new
					// list. refreshPlaylistView then rebinds the adapter and may run a pending
					// autoplay.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Only a plain load is saved here; an expansion already asks the manager to
					// save once it has expanded.
					savePlaylist();
					if (playingSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist())
					{
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Paused)
						{
							startTimeBlink();
						}
					}
				}
			}
			else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A PLAYLIST_NOT_LOADED broadcast leads straight to an expansion, which also
				// starts the spinner.
				expandPlaylist();
			}
			else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playingSameList = (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio455942_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (playingSameList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum valueOf throws on a name the enum does not define. Of the three
					// statuses, only an expand error needs any change on screen.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both ringtone results arrive here, but neither changes the screen.
			if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays a list matching this screen's, so
			// playback started elsewhere does not disturb this player bar.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.STATE");
				int playerType = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState)
				{
				// Preparing shows the pause button and rewinds the bar and the time before
				// playback begins.
				case Preparing: // player is preparing to play
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped: // playback has been stopped
					// onStop clears seekBar, so it is looked up again here.
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					// A real title is blanked on stop, while the no_track text stays.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				}
				// Every state change redraws all rows, so the play indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					// Update play indicators
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			}
			else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text. While the player is stopped and the title
				// is not that text, new text is shown as blank, which matches what the Stopped
				// case does.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a null message keeps the current
				// title.
				String errorMessage = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Receives the result of a remote stream info request
	private class RemoteInfoCallback implements AudioInfoTask.MetadataHandler
	{
		/**
		 * Item captured when the lookup started. handleMetadata shows the details for this item
		 * and ignores the item passed back to it.
		 */
		private final AudioItem item;

		RemoteInfoCallback(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void handleMetadata(AudioItem trackItem, DownloadItem metadata)
		{
			showTrackInfo(item, metadata);
		}
	}

	// Receives the result of a local file or url info request
	private class LocalInfoCallback implements AudioInfoTask.MetadataHandler
	{
		/**
		 * Same capture as in the remote callback, used for asset and plain-url lookups.
		 */
		private final AudioItem item;

		LocalInfoCallback(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void handleMetadata(AudioItem trackItem, DownloadItem metadata)
		{
			showTrackInfo(item, metadata);
		}
	}

	//endregion


	//region Public override functions

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Each menu item's id carries the row position, because onCreateRowContextMenu adds every
		// item with the position as its id; the group id selects the action. An id of -1 goes to
		// the superclass.
		int id = menuItem.getItemId();
		if (id != -1)
		{
			// This class adds groups 1, 2, 3, 4 and 6 itself. The other group cases act on any
			// item with those group ids that reaches this method.
			int group = menuItem.getGroupId();
			switch (group)
			{
			case 6: // Track information
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getTrack(id);
						if (item != null)
						{
							item.type.isStream();
							pendingTrackInfoItem = item;
							// pendingTrackInfoItem must be set before showDialog(DIALOG_GETTING_TRACK_INFO), because
							// onPrepareDialog() reads it to start the request.
							showDialog(DIALOG_GETTING_TRACK_INFO);
							// Actual request is made in onPrepareDialog().
						}
					}
					return true;
				}
			case 1: // Set as ringtone
				{
					if (ringtoneMenuEnabled)
					{
						// On API 23 and above, the write-settings grant comes first. The chain is:
						// requestWriteSettingsPermission, the system settings screen,
						// onActivityResult with code 50, requestStorageAndSave, then
						// onRequestPermissionsResult and setAsRingtone. Each step stores or resets
						// the pending kind and row.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							if (!canWriteSettings())
							{
								requestWriteSettingsPermission(1, id);
								return true;
							}
						}
						requestStorageAndSave(1, id);
					}
					return true;
				}
			case 2: // Set as notification sound
				{
					if (notificationMenuEnabled)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							if (!canWriteSettings())
							{
								requestWriteSettingsPermission(2, id);
								return true;
							}
						}
						requestStorageAndSave(2, id);
					}
					return true;
				}
			case 3: // Set as alarm sound
				{
					if (alarmMenuEnabled)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							if (!canWriteSettings())
							{
								requestWriteSettingsPermission(3, id);
								return true;
							}
						}
						requestStorageAndSave(3, id);
					}
					return true;
				}
			case 4: // Share
				{
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getTrack(id);
							if (item != null)
							{
								// describeTrack returns empty text for an item with neither a
								// title nor a uri, and the share text then falls back to the app's
								// name.
								String shareText = describeTrack(item);
								if (shareText.length() == 0)
								{
									String appName = ActivityTitleHelper.getTitle(this, appLabelResId);
									shareText = getString(R.string.listening_to, appName);
								}
								sendIntent = new Intent(android.content.Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						// Every share path returns true, whether or not an intent was sent.
						if (sendIntent != null)
						{
							startActivity(sendIntent);
							return true;
						}
					}
					return true;
				}
			case 19: // Delete from cache
				{
					if (playlist != null)
					{
						Intent serviceIntent;
						AudioItem item = playlist.getTrack(id);
						if (item != null)
						{
							String track = item.uri;
							// The cache service is called directly when bound; otherwise a DELETE
							// intent carrying the uri is sent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(track);
							}
							else
							{
								serviceIntent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", track);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
			// Groups 14 and 15 both play the row.
			case 15:
			case 14: // Play
				{
					playTrack(id);
					String eventName = getAnalyticsEventName();
					String activityName = getActivityTitleForAnalytics();
					break;
				}
			case 11: // Play & download
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getTrack(id);
						if (item != null)
						{
							// Only downloadable items that are not streams take this path. A PLAY
							// intent for this row is wrapped in a PendingIntent and passed to the
							// cache download with the autoplay flag, together with a second
							// PendingIntent that loads this screen's playlist file.
							if (item.isDownloadable() && !item.type.isStream())
							{
								// Each PendingIntent gets its own request code from
								// RequestCodes.next().
								int playRequestCode = RequestCodes.next();
								Intent playIntent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.audio.action.PLAY", null,
									this, AudioService.class);
								playIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYER_TYPE", 0);
								if (playlist != null)
								{
									playIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYLIST_ID", playlist.playlistId);
								}
								String playlistPrefix = Audio455942_PlaylistManager.getActionPrefix();
								playIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
								String trackTitle = item.title;
								if (trackTitle != null && !trackTitle.isEmpty())
								{
									playIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TITLE", trackTitle);
								}
								Intent foregroundIntent = Audio455942_PlaylistManager.createLoadIntent(this, "Audio455942_playlist.json");
								playIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), foregroundIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this,
									playRequestCode, playIntent, 0);
								if (playPendingIntent != null)
								{
									// Same split between bound service and intent as the other
									// cache actions; the intent path sets AUTOPLAY and passes the
									// play PendingIntent.
									if (audioCacheService != null)
									{
										audioCacheService.download(item.uri, false, true,
											playPendingIntent);
									}
									else
									{
										Intent cacheIntent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI",
											item.uri);
										cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY",
											true);
										cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY_INTENT",
											playPendingIntent);
										startService(cacheIntent);
									}
									String eventName = getAnalyticsEventName();
									String activityName = getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
					break;
				}
			// Only downloads the file; on the intent path AUTOPLAY is false.
			case 12: // Download
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getTrack(id);
						if (item != null)
						{
							if (item.isDownloadable() && !item.type.isStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(item.uri);
								}
								else
								{
									Intent cacheIntent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI",
										item.uri);
									cacheIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY",
										false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}
			case 13: // Abort download
				{
					// Aborting needs the bound cache service; there is no intent path for it.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getTrack(id);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				}
			case 16: // Pause
				{
					if (audioService != null && playlist != null)
					{
						boolean sameList = (playlist.matches(audioService.getPlaylist()));
						// Pause and stop act only when the row is the current track of the list
						// the service is playing. The command is sent to the service as an intent
						// carrying the service's own action string.
						if (sameList && playlist.isCurrentIndex(id))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(serviceIntent);
							break;
						}
					}
					break;
				}
			case 17: // Stop
				{
					if (audioService != null && playlist != null)
					{
						boolean sameList = (playlist.matches(audioService.getPlaylist()));
						if (sameList && playlist.isCurrentIndex(id))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(serviceIntent);
							break;
						}
					}
					break;
				}
			case 18: // Clear position
				{
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						boolean sameList = (playlist.matches(audioService.getPlaylist()));
						// Clearing resets the stored progress for the track's key, and when the
						// row is the one playing the player also seeks to 0. Without a bound cache
						// service, only the playing row is affected.
						if (sameList && playlist.isCurrentIndex(id))
						{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getTrackKey(id), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getTrackKey(id), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				}
			default:
				return super.onContextItemSelected(menuItem);
			}
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}
		// Handled groups that break out of the switch end here and count as consumed.
		return true;
	}

	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int position)
	{
		// An invalid position gets no menu at all. A missing item still gets the ringtone,
		// notification, alarm and share entries, with a generic header and no info entry.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getTrack(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info); // Track information
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled)
			{
				// Set-as-ringtone is offered only when hasPhoneService reports a phone.
				if (hasPhoneService())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // Set as ringtone
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // Set notification sound
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // Set as alarm
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share); // Share
			}
		}
	}

	@Override
	public void onRowClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);
			String eventName = getAnalyticsEventName();
			String activityName = getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view)
	{
		// The play button hands this screen's playlist to the service and plays its current index,
		// or 0 when there is no playlist. Next and previous drive the service only when it plays
		// this list; otherwise they just move the local cursor and redraw the rows.
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					String eventName = getAnalyticsEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				Playlist.ShuffleMode oldShuffle = getShuffleMode();
				if (oldShuffle == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF; for
				// example, a press while in ONE_TRACK selects ALL_TRACKS.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	//endregion


	//region Protected override functions

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio455942_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdConsent.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int recommendedColor, int selectedTextColor)
	{
		// A value of -1 means no colour was recommended. The bar's background then stays as it is,
		// but the text colour is applied either way.
		if (recommendedColor != -1)
		{
			toolbarColor = recommendedColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null)
			{
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(selectedTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	//endregion


	//region Public override functions

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is pinned to the action bar with its icon; otherwise it is removed
		// from the inflated menu.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. startProgressWhenReady means a spinner
		// was requested before the menu existed, so it is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// handled stays false for items the superclass must also see. The shuffle items change the
		// mode yet still fall through, and the repeat items do so when there is no playlist.
		boolean handled = true;
		switch (menuItem.getItemId())
		{
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		// There is no jump to the current track here; this item always shows no_current_track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(serviceIntent);
			}
			break;
		case R.id.share:
			{
				String shareText = "";
				// Share text prefers the service's now-playing text and appends the item's uri for
				// web links. For example, text T and a web link U give listening_to(T), a space,
				// then U. Without an active service the current playlist track is described, and
				// an empty result falls back to the app name.
				if (audioService != null && audioService.isActive())
				{
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, track);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					int itemIndex = playlist.getCurrentIndex();
					if (itemIndex != -1)
					{
						AudioItem item = playlist.getCurrentTrack();
						shareText = describeTrack(item);
					}
				}
				if (shareText.length() == 0)
				{
					String appName = ActivityTitleHelper.getTitle(this, appLabelResId);
					shareText = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
			}
			break;
		case R.id.refresh:
			{
				// The scroll position is saved before expanding, so the rebuilt list can return to
				// it.
				savePlaylistState();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String activityName = getActivityTitleForAnalytics();
			}
			break;
		default:
			handled = false;
			break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(menuItem))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The info dialog's view is kept in trackInfoView for onPrepareDialog, and both its OK
		// button and cancel clear showingTrackInfo.
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
		// The progress dialog shown while track info is fetched. Cancelling stops the task and
		// removes the dialog, so the next showDialog(DIALOG_GETTING_TRACK_INFO) builds a fresh one.
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every showDialog. For the info dialog it copies the trackInfo fields into
		// the view; for the spinner it starts the lookup for pendingTrackInfoItem.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				// The dialog is filled only while showingTrackInfo is true and its view exists.
				if (!showingTrackInfo || trackInfoView == null)
				{
					return;
				}
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(trackInfoTitle != null
						&& trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				{
					// Each section below follows one pattern: the heading, divider and text are
					// shown together for a non-empty value and all hidden otherwise.
					View artistLabel = (View) trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistLabel != null)
							artistLabel.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistView != null)
						{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabel != null)
							artistLabel.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistView != null)
						{
							artistView.setVisibility(View.GONE);
						}
					}
				}
				{
					View albumLabel = (View) trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumLabel != null)
							albumLabel.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumView != null)
						{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabel != null)
							albumLabel.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumView != null)
						{
							albumView.setVisibility(View.GONE);
						}
					}
				}
				{
					View yearLabel = (View) trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearLabel != null)
							yearLabel.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearView != null)
						{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabel != null)
							yearLabel.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearView != null)
						{
							yearView.setVisibility(View.GONE);
						}
					}
				}
				{
					View shoutcastLabel = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastLabel != null)
							shoutcastLabel.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null)
						{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabel != null)
							shoutcastLabel.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null)
						{
							shoutcastView.setVisibility(View.GONE);
						}
					}
				}
				{
					View descriptionLabel = (View) trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionLabel != null)
							descriptionLabel.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// The scroll restore is posted, so it runs after this setup has
							// finished and puts the reader back at trackInfoScrollY.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionLabel != null)
							descriptionLabel.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null)
						{
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				// There are three routes. A stream uri goes to the remote task unless it equals
				// lastBadHtml, in which case the details are shown at once without metadata. An
				// asset is opened as a file descriptor for the local task, and anything else goes
				// to the url task. Each task reports through a callback that ends in
				// showTrackInfo.
				AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isStream())
					{
						// Remote stream
						if (isNewBadHtml(item.uri))
						{
							pendingTrackInfoItem = item;
							RemoteInfoCallback callback = new RemoteInfoCallback(item);
							RemoteStreamInfoTask remoteTask = new RemoteStreamInfoTask(callback);
							trackInfoTask = remoteTask;
							remoteTask.item = item;
							remoteTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, DownloadItem.none());
						}
					}
					else
					{
						pendingTrackInfoItem = item;
						LocalInfoCallback callback = new LocalInfoCallback(item);
						if (item.isAsset())
						{
							LocalFileInfoTask localTask = new LocalFileInfoTask(callback);
							trackInfoTask = localTask;
							localTask.item = item;
							try
							{
								String assetPath = item.uri;
								String audioFolder;
								String fileName;
								AssetFileDescriptor afd;
								// Assets are looked up under the playlist folder when one is set:
								// folder audio and uri a.mp3 open audio/a.mp3, while a null or
								// empty folder opens the uri as it is.
								if ((audioFolder = playlist.folder) == null || "".equals(audioFolder))
								{
									fileName = assetPath;
								}
								else
								{
									fileName = audioFolder + "/" + assetPath;
								}
								afd = getAssets().openFd(fileName);
								localTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the request is dropped and the
								// spinner's removal is posted, because this code runs while that
								// dialog is being prepared.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							UrlStreamInfoTask urlTask = new UrlStreamInfoTask(callback);
							trackInfoTask = urlTask;
							urlTask.item = item;
							urlTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item the spinner has nothing to wait for, so it is removed
					// by a posted call.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
		default:
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the radio entries matching the stored shuffle and repeat modes
		// are checked.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		{
			MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
			if (repeatModeItem != null)
			{
				SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
				if (repeatSubMenu != null)
				{
					int repeatModeID = R.id.repeat_mode_off;
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
					case OFF:
						break;
					case ONE_TRACK:
						repeatModeID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeID = R.id.repeat_mode_all;
						break;
					}
					MenuItem repeatItem = repeatSubMenu.findItem(repeatModeID);
					if (repeatItem != null)
						repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes back from the write-settings screen. The result code is not used;
		// canWriteSettings is asked again, and a grant continues with the storage step for the
		// stored kind and row.
		if (requestCode == 50) // request made in requestWriteSettingsPermission()
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStorageAndSave(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Asks the user for permission to proceed with saving a ringtone.
	// The function returns immediately after asking for permission, and the
	// operation continues in onRequestPermissionsResult() which has the result.
	private void requestStorageAndSave(int type, int pos)
	{
		// The kind and row are stored first, because the permission callbacks receive only the
		// request code.
		permissionRequestCode = type;
		pendingTrackIndex = pos;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is NOT granted.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the stored kind, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(Audio455942.this, new
										String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new
					String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission has already been granted
			switch (type)
			{
			// Kinds 1, 2 and 3 map to ringtone, notification and alarm, and the pending state is
			// cleared afterwards.
			case 1:
				setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Explains the need for the write settings permission and opens the system settings for it
	private void requestWriteSettingsPermission(int type, int pos)
	{
		permissionRequestCode = type;
		pendingTrackIndex = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is opened for this app's package and reports
							// back through onActivityResult with code 50.
							intent.setData(Uri.parse("package:com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy"));
							startActivityForResult(intent, 50);
						}
						break;
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the kinds from requestStorageAndSave, and a grant saves the
		// stored row as that type. The pending state is cleared afterwards for every code,
		// including those passed to the superclass.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
				permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The key names here must match the ones read in onCreate.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is stored only while the dialog is showing; otherwise no
		// offset is stored and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	//endregion


	//region Protected override functions

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio455942_activity_title);
		boolean restoringTrackInfo;
		// Inflate the music controls layout from music_controls.xml
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id given in its own layout file.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If inflation yields nothing, the stub is hidden.
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Setup button listeners
		if (playButton == null)
		{
			// The play and pause buttons are kept in fields for updatePlayPauseButtons; the other
			// controls only need their click listener.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the recycler view skip relayout of itself when only row contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelResId == -1) // if it hasn't already been set
		{
			appLabelResId = ActivityTitleHelper.getLabelResId(this);
		}
		if (savedInstanceState != null)
		{
			// restoringTrackInfo becomes true when the info dialog was showing or an info request
			// was pending at save time. It selects the 0 max age below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// The restored title is shown before the services reconnect.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is consumed once the playlist and the service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, no second request is started and the
		// list is left to the playlist receiver registered in onStart. Otherwise an expandable
		// list is loaded through the manager, and a plain one is built straight from the resource
		// arrays.
		if (!Audio455942_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio455942_track_types, R.array.Audio455942_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally one day. When restoring with the info dialog shown or an
				// info request pending, 0 is passed instead.
				startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L));
			}
			else
			{
				// Built in place from the file, title, description and type arrays, with the modes
				// taken from the stored preferences.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio455942/playlist_875067_391844_455942";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
					R.array.Audio455942_track_files,
					R.array.Audio455942_track_titles,
					R.array.Audio455942_track_descriptions,
					R.array.Audio455942_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes expandability; a restore keeps the saved flags.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio455942_track_types, R.array.Audio455942_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio455942_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdConsent.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// Passing -1 asks for the toolbar theme's colour.
		applyToolbarColors(-1);
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled and the service reference dropped before the activity is
		// destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list's scroll position, playback state and current index are stored each time the
		// screen pauses.
		savePlaylistState();
		retainedForConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When the screen comes back, an expandable list is refreshed according to the manager's
		// stored status: EXPANDED runs the expansion again, SAVED reloads with a one-day max age,
		// and any other status does nothing.
		if (playlistExpandable)
		{
			AdConsent.refresh();
			PlaylistStatus status = Audio455942_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		streamingMode = PodcastPreferences.getPlayerType(this);
		// Binding happens once, and serviceBinding covers the gap until onServiceConnected. The
		// START action and the player type travel on the bind intent.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to AudioCacheService, for the row actions and the cache check; onStop unbinds:
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when onStop has left its field null, which keeps
		// registration and unregistration paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.STATE_CHANGED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// The bar is redrawn now, and again once the service connects.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is saved when the screen stops, unless the manager is already saving
		// or expanding.
		if (playlistExpandable && !Audio455942_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is unbound without a flag check, matching the unconditional bind in
		// onStart.
		unbindService(cacheServiceConnection);
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title and seek bar views are dropped, so later updates look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	//endregion


	//region Private functions

	private String describeTrack(AudioItem item)
	{
		// Builds share text. A title gets details in brackets from whichever of artist, album and
		// year are present: T with artist A and year Y gives T (A, Y), with album B only gives T
		// (B), and with year Y only gives T (Y). A web link appends its uri, and an item with no
		// title uses its uri alone. Non-empty text is wrapped in the listening_to string; empty
		// text is returned as it is.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	private void startPlaylistLoad(long maxAgeMillis)
	{
		// Asks the manager to load this screen's playlist file, passing maxAgeMillis as the
		// allowed age.
		Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.action.LOAD",
			null, this, Audio455942_PlaylistManager.class);
		intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILENAME",
			"Audio455942_playlist.json");
		intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	// Fills the track info fields from an item and its stream metadata
	private void setTrackInfo(AudioItem item, DownloadItem metadata)
	{
		String shoutcastText;
		// With real metadata, the title gets two line breaks followed by the stream's own title
		// when that is non-empty, and the status, listener, peak, maximum and bitrate lines form
		// the shoutcast section. Artist, album and year are always cleared, so onPrepareDialog
		// hides those sections, and the description comes from the item.
		if (metadata != null && metadata != DownloadItem.none())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getTitle().length() > 0
				? item.title + newline + newline + metadata.getTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(metadata.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final DownloadItem metadata)
	{
		// The request is marked finished at once. The dialog swap is posted to the handler: the
		// spinner is removed, the fields are filled, and the info dialog is shown scrolled to the
		// top.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			// SHUFFLE keeps the current icon and uses the active tint; SEQUENTIAL and any other
			// value use the off tint.
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorOffColor;
				break;
			case SHUFFLE:
				color = controlColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The local list is reshuffled when shuffle is chosen. The service's list is reshuffled as
		// well unless it has the same tracks as ours, and it is always reshuffled when we have no
		// list. The mode is stored under PLAYLIST_MODE with a synchronous commit, so
		// getShuffleMode reads it back immediately.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			// ONE_TRACK swaps in its own icon. ONE_TRACK and ALL_TRACKS end with the active tint,
			// and OFF ends with the off tint.
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorOffColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = controlColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = controlColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The repeat mode goes to the service, the local list and the REPEAT_MODE preference, in
		// that order.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause replaces play only while this screen's list is playing; otherwise play is shown,
		// so at most one of the two is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// False when the cache service is unbound or the name is null or empty; otherwise the
		// service resolves the path and the file system is checked.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewBadHtml(String url)
	{
		// True for any non-null url other than lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	/** the info load is over (track info helpers) */
	static void clearTrackInfo(Audio455942 activity)
	{
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	/** fields set anew are shown from the top */
	static void updateTrackInfoFields(Audio455942 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/** the next showDialog builds the track info dialog afresh */
	static void prepareTrackInfoDialog(Audio455942 activity)
	{
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	// Hands the new playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The new list goes to the service when the service has no list or its list matches the
		// new one; a service list that does not match is left untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldServicePlaylist = audioService.getPlaylist();
			if (oldServicePlaylist != null)
			{
				Playlist.sync();
				// At both call sites playlist already equals newPlaylist, so this compares the
				// service's list with the new one. When they differ, the service's current
				// position is carried over: its index if that still points at the service's
				// current item, else the item's index in the new list found with indexOf and then
				// indexOfUri.
				if (!oldServicePlaylist.isSame(playlist))
				{
					if (!oldServicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int newPosition = oldServicePlaylist.getCurrentIndex();
					if (newPosition == -1 || !AudioItem.areSame(oldServicePlaylist.getTrack(newPosition), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newPosition = newPlaylist.indexOf(currentItem);
							if (newPosition == -1)
							{
								newPosition = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(newPosition))
					{
						newPlaylist.setCurrentIndex(newPosition);
					}
				}
				// The new list takes on the player's current state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message)
	{
		// One toast is reused, so a quick series of mode changes replaces its text instead of
		// stacking new toasts.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// Passing -1 asks for the active colour of the toolbar theme; with no such theme,
		// controlColor keeps its value. The off colour is then derived from controlColor when a
		// theme exists, and otherwise equals it. Controls, times and the title get controlColor,
		// while shuffle and repeat get the off colour until their own update methods run.
		if (color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, themeResId));
				controlColor = color;
			}
		}
		else
		{
			controlColor = color;
		}
		indicatorOffColor = controlColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			indicatorOffColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(controlColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(controlColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(indicatorOffColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(controlColor);
		}
	}

	private void setAsRingtone(int position, int type)
	{
		// Checks run in this order: storage mounted, a playlist, a valid row, not a live stream,
		// and a phone for the ringtone type; each failure shows its own toast. An item that passes
		// is sent to SetRingtoneService with its folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getTrack(position);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The index moves even when nothing ends up playing. Playback needs an adapter row at
			// the position and a service.
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TRACK_INDEX", position);
			startService(intent);
			// The title view is looked up again on the next title update.
			trackTitleView = null;
			// When the service is not yet bound, the same play intent is used to bind, and
			// onServiceConnected then redraws the bar.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEventName()
	{
		// Yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		// Alarm is tested first. Ringtone and notification are mapped in the switch, and any other
		// type throws.
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is set even when the view is absent, so the title is kept until the view can
		// be found.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist()
	{
		// The manager is given a playlist built with no tracks that carries this screen's path,
		// modes and owner, plus the resource array ids to expand from; SAVE_AFTER_EXPANDING asks
		// it to store the result. The spinner starts now, or as soon as the menu exists.
		Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio455942_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio455942/playlist_875067_391844_455942";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio455942_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio455942_track_files);
		intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio455942_track_titles);
		intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio455942_track_descriptions);
		intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio455942_track_types);
		intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILENAME",
			"Audio455942_playlist.json");
		intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		showRefreshProgress();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once and afterwards only receives the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio455942));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// The list returns to the row saved by savePlaylistState, or to row 0 by default.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			// Autoplay happens only when the service is stopped, or paused on some other list. For
			// example, when it is paused on this same list nothing starts and the request is
			// dropped. An explicit track wins over autoPlayPending, and both end up cleared.
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getModePreferences()
	{
		// Shuffle and repeat are kept in a named preference file, separate from the per-activity
		// file used for scroll state.
		return getSharedPreferences("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode mode;
		if (preferences != null)
		{
			// The stored name defaults to OFF. The playlist, and then the service, are consulted
			// only when no preferences object is available.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, and it is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					// The playback state and the current index are stored as well when a playlist
					// exists.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True when the service is bound and its list matches this screen's; most player updates
		// are gated on this.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install time, so the answer is
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress()
	{
		boolean startWhenReady;
		// Until the menu item exists, the request is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else
		{
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlayerUi()
	{
		// The seek bar is fetched on every call. For this screen's list the bar is enabled and its
		// max set to the duration, the title is refreshed only when it is unset or shows the
		// no_track text, the times are set, the poller starts while playing, and a seek listener
		// is installed. Otherwise the bar is disabled and everything is reset to the no-track
		// state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isActive())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null
						|| statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					String posString;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						posString = TimeFormat.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						posString = "0:00";
					}
					setCurrentTimeText(posString);
					final int duration = audioService.getDuration();
					String durString;
					// A duration of -1 shows as 0:00.
					if (duration != -1)
						durString = TimeFormat.format(duration);
					else
						durString = "0:00";
					setTotalTimeText(durString);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only the user's drags seek, and only while the service plays this list;
						// the time text follows the thumb either way.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				// Update play indicators:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio455942.PlaylistManager.action.SAVE",
			null, this, Audio455942_PlaylistManager.class);
		intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILENAME",
			"Audio455942_playlist.json");
		// The playlist is handed to the manager before the SAVE request is sent.
		Audio455942_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	private void stopTimeBlink()
	{
		// Stopping needs the time view, which is then made visible so a stop never leaves it
		// hidden mid-blink.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	//endregion

}
