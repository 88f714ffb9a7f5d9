/*
 * Drives one StatefulMediaPlayer through a Playlist's tracks or a lone URL, on action intents from
 * onStartCommand and direct calls from bound screens. Each track goes openTrack, prepareAsync,
 * onPrepared, then startPlayback, which takes audio focus before starting. A finished track
 * advances the list; an error halts and broadcasts. setPlaybackState copies the state into the
 * Playlist and announces it by STATE_CHANGED. Playlist managers on worker threads hand lists back
 * through static methods that post to the main thread and reach the running instance; a PLAY for a
 * list not yet held waits in pendingPlayIntent until then.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays the tracks of a Playlist, or a single URL, on a MediaPlayer. It is started with the
 * "audio.action." intents and bound by the audio screens, and reports its state through local
 * broadcasts (category DEFAULT). SoundboardService reuses it under its own "soundboard" actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Shared prefix of every action, extra and broadcast name below; the cache updater and the
     * list adapter spell the same prefix out literally.
     */
    static final String PREFIX = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.";

    /**
     * onStartCommand matches the first five through overridable getters and the last two directly,
     * so a subclass shares PAUSE_IF_PLAYING and PLAY_IF_PAUSED.
     */
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";

    /**
     * The first six are read from incoming intents; STATE, NOW_PLAYING_TEXT, SEEK_POSITION and
     * ERROR_MESSAGE go on outgoing broadcasts.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    public static final String EXTRA_URL = PREFIX + "extra.URL";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Every broadcast is built by newBroadcast with CATEGORY_DEFAULT, so a receiver's filter must
     * list that category too.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** Sent by PAUSE_IF_PLAYING when it paused something, with that item in AUDIO_ITEM. */
    public static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";

    /** The cache file the screens make current in AudioCacheService. */
    static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Channel for the playback notification; it is created in onCreate on API 26 and up.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Stopped means no track is loaded. Preparing covers openTrack until onPrepared, and also a
     * resume asked for before the player can start.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Holds what the last request, abandon or focus change reported; requestFocus and abandonFocus
     * make no system call when it already matches.
     */
    public enum FocusState {
        FOCUSED, NO_FOCUS
    }

    /** The running instance, for the managers' static calls; set and cleared on the main thread. */
    private static volatile AudioService instance;

    /**
     * setPlaybackState copies it into the current Playlist, where the list rows read it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null before the first openTrack and again after releasePlayer.
     */
    StatefulMediaPlayer mediaPlayer;
    AudioFocusHelper audioFocusHelper;
    FocusState audioFocusState = FocusState.NO_FOCUS;
    /** Offset in ms at which the next prepared track starts; used up by startPlayback. */
    public int startPosition;

    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Replaced by setPlaylist or adoptPlaylist; this service writes its current index and
     * playbackState.
     */
    private Playlist playlist;
    /**
     * Null for a lone URL from playUrl; play, playIfPaused and adoptPlaylist compare tracks
     * against it.
     */
    private AudioItem currentItem;
    /**
     * Starts empty, so setNowPlayingText broadcasts any first title that differs from it.
     */
    private String nowPlayingText = "";
    /**
     * True while a remote uri with no cached copy is loaded; cleared by halt and by loading an
     * asset or cached file.
     */
    private boolean streaming;
    /** Set when focus loss paused playback, so regaining focus resumes it. */
    private boolean autoResume;
    /**
     * Fallback repeat mode for when the playlist has none; adoptPlaylist copies it into a new list
     * that lacks one.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY for a playlist this service does not hold yet; played once that list is loaded. */
    private Intent pendingPlayIntent;

    // ------ hooks for subclasses ------

    // SoundboardService overrides these six with empty methods; nothing calls them.

    protected void onBufferingStart() {
    }

    protected void onBufferingEnd() {
    }

    protected void onPlayerRelease() {
    }

    protected void onPlayerReset() {
    }

    protected void onTitleChanged(String title) {
    }

    protected void onTrackChanged(String uri, long duration) {
    }

    /**
     * Id for startForeground while active; getNotificationId is the plain notification shown
     * otherwise. Subclasses in this package can override both.
     */
    int getForegroundId() {
        return 4;
    }

    int getNotificationId() {
        return 3;
    }

    // ------ actions ------

    public String getPlayAction() {
        // These getters are both what onStartCommand matches and what the notification buttons
        // send, so a subclass that overrides them changes both.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_NEXT;
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public String getNextAction() {
        // Returns getSkipAction, so overriding skip changes next as well.
        return getSkipAction();
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // ------ lifecycle ------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; older systems ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Must exist before any requestFocus, which onCreate guarantees by running before any
        // command or bind.
        audioFocusHelper = new AudioFocusHelper(this);
        // Published last, so posted adoptPlaylist runnables only reach a service that is fully set
        // up.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, in case a newer instance has already taken its
        // place.
        if (instance == this) {
            instance = null;
        }
        // Same cleanup as halt, but with no state broadcast.
        releasePlayer();
        abandonFocus();
        stopForeground(true);
        notificationManager.cancel(getNotificationId());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, through which screens
        // call the public methods below.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents are ignored; START_NOT_STICKY keeps the system from recreating the service
        // on its own.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
            // Nothing left to play, as after a PAUSE_IF_PLAYING that found the service idle.
            if (playbackState == PlaybackState.Stopped && pendingPlayIntent == null) {
                // stopSelf(startId) has no effect while a later start request exists, so a newer
                // command isn't cut off.
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    // ------ playback commands ------

    /**
     * Plays TRACK_INDEX (else the current index) of the playlist. A PLAYLIST_ID this service does
     * not hold fires PLAYLIST_LOAD_INTENT and waits for onPlaylistLoaded. Playing the track that
     * is already loaded resumes it when paused and leaves it alone otherwise.
     */
    void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A list is needed when none is held or its playlistId differs. An intent without
        // PLAYLIST_ID uses whatever list is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // Kept so adoptPlaylist can run this same intent again once the list arrives; a
                // later PLAY overwrites or clears it, and STOP clears it.
                pendingPlayIntent = intent;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // Shows the title at once while the list loads.
                    setNowPlayingText(title);
                }
                try {
                    // Returns before the error broadcast: the load goes on elsewhere and ends in
                    // onPlaylistLoaded.
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent falls through to the no-playlist error.
                    pendingPlayIntent = null;
                }
            }
            broadcastError(getString(R.string.audio_service_no_playlist));
            return;
        }
        // The right list is held by now, so any waiting request is dropped.
        pendingPlayIntent = null;
        if (playlist == null || playlist.getTrackCount() == 0) {
            broadcastError(getString(R.string.audio_service_no_playlist));
            return;
        }
        // The -1 default means the list's current index; an index out of range, e.g. 7 in a
        // 5-track list, falls back to 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getTrack(index);
        // If the same track is loaded and not stopped, only the index is synced and a paused track
        // resumes; Playing or Preparing are left alone, so a repeated tap doesn't restart it.
        if (mediaPlayer != null && playbackState != PlaybackState.Stopped && item.matches(currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    void pause(boolean byUser) {
        // Only a user pause cancels autoResume; focus-driven pauses pass false and set it
        // themselves.
        if (byUser) {
            autoResume = false;
        }
        // Paused or Stopped are left alone, so a repeated pause sends no broadcast.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            // A player still preparing may refuse PAUSE; setting Paused is still enough, because
            // onPrepared then returns without starting.
            if (mediaPlayer.canPerform(StatefulMediaPlayer.Operation.PAUSE)) {
                mediaPlayer.pause();
            }
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getNowPlayingText());
        }
    }

    /** Resumes a paused track; one still preparing starts once prepared. */
    private void resume() {
        // Starts at once when the player allows START; otherwise Preparing makes onPrepared start
        // it.
        if (mediaPlayer.canPerform(StatefulMediaPlayer.Operation.START)) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getNowPlayingText());
            startPlayback();
        } else {
            setPlaybackState(PlaybackState.Preparing);
            updateNotification(getNowPlayingText());
        }
    }

    void stop() {
        // Clears the waiting PLAY and autoResume before halting, so neither a list that arrives
        // later nor regained focus restarts playback.
        pendingPlayIntent = null;
        autoResume = false;
        halt();
        stopSelf();
    }

    /** Releases the player and audio focus, and removes the notification. */
    private void halt() {
        // State becomes Stopped after the release, so listeners see it with mediaPlayer already
        // null and isActive false.
        releasePlayer();
        streaming = false;
        setPlaybackState(PlaybackState.Stopped);
        abandonFocus();
        // Both calls are needed: an active notification is a foreground one, an inactive one a
        // plain notification under another id.
        stopForeground(true);
        notificationManager.cancel(getNotificationId());
    }

    /** Plays the next track of the playlist. */
    void skip() {
        if (playlist == null || playlist.getTrackCount() == 0) {
            return;
        }
        // MANUAL here, where onTrackCompleted passes AUTOMATIC; the result is ignored and whatever
        // index the list lands on is played.
        playlist.advance(Playlist.TrackAdvance.MANUAL);
        playTrack(playlist.getCurrentIndex());
    }

    /** Plays the previous track of the playlist. */
    void previous() {
        if (playlist == null || playlist.getTrackCount() == 0) {
            return;
        }
        playlist.moveToPrevious();
        // playTrack stops the service if the list's index isn't valid.
        playTrack(playlist.getCurrentIndex());
    }

    /** Restarts the loaded track from 0. */
    void rewind() {
        // Goes through seekTo, so before preparation the 0 is stored as startPosition.
        seekTo(0);
    }

    /** Streams the intent's data URI (or its URL extra), titled by its TITLE extra. */
    void playUrl(Intent intent) {
        // The data URI takes priority over the URL extra; a missing or empty URL does nothing.
        String url = intent.getDataString();
        if (url == null) {
            url = intent.getStringExtra(EXTRA_URL);
        }
        if (url == null || url.length() == 0) {
            return;
        }
        // Drops any waiting PLAY so a list that loads later doesn't replace this URL.
        pendingPlayIntent = null;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A null item skips the asset branch but still looks the url up in the cache; the URL
        // itself is the title when TITLE is missing.
        openTrack(null, url, title != null ? title : url);
    }

    /** Pauses for an interstitial ad, and tells the ad helpers which item was paused. */
    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            // pause(true) clears autoResume, so regaining focus doesn't resume during the ad;
            // PLAY_IF_PAUSED naming this item does.
            pause(true);
            Intent broadcast = newBroadcast(BROADCAST_PAUSED);
            // currentItem is null for a lone URL, and playIfPaused then has no item to match.
            broadcast.putExtra(EXTRA_AUDIO_ITEM, currentItem);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /** Resumes after an interstitial ad, only when still paused on the item AUDIO_ITEM names. */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Resumes only while still paused on the same track, so a stop or another track chosen
        // since is kept.
        if (playbackState == PlaybackState.Paused && item != null && AudioItem.areSame(item, currentItem)) {
            resume();
        }
    }

    private void playTrack(int index) {
        // A missing list or invalid index stops the whole service.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The index is set before opening, so rows and broadcasts already see the new current
        // track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getTrack(index);
        openTrack(item, item.uri, item.title);
    }

    /**
     * Loads a track into a reset player and prepares it asynchronously: an asset from the
     * playlist's folder, a cached file when AudioCacheService holds one, else the stream.
     */
    private void openTrack(AudioItem item, String uri, String title) {
        // Item, state and text are set before loading, so a failure in the try block still reports
        // this track's title.
        currentItem = item;
        setPlaybackState(PlaybackState.Preparing);
        setNowPlayingText(title != null ? title : "");
        // Sent once the state is already Preparing, so receivers read the new state.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        updateNotification(getNowPlayingText());
        try {
            // The player is created once and reset between tracks; it keeps its listeners and
            // audio attributes.
            if (mediaPlayer == null) {
                createPlayer();
            } else {
                mediaPlayer.reset();
            }
            if (item != null && item.isAsset()) {
                String path = uri;
                String folder = playlist != null ? playlist.folder : null;
                // Asset uris are relative to the playlist's folder: folder "sounds" and uri
                // "a.mp3" give "sounds/a.mp3"; an empty folder means the asset root.
                if (folder != null && folder.length() > 0) {
                    path = folder + "/" + uri;
                }
                // openFd works only for assets stored uncompressed in the APK.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closed once setDataSource returns or throws.
                    afd.close();
                }
                streaming = false;
            } else {
                // Any uri that isn't an asset, a playUrl link included, plays from its cached file
                // when one exists.
                String cachedPath = getCachedPath(uri);
                if (cachedPath != null) {
                    mediaPlayer.setDataSource(cachedPath);
                    streaming = false;
                } else {
                    mediaPlayer.setDataSource(uri);
                    streaming = true;
                }
            }
            // Returns at once; onPrepared or the error listener carries on from here.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure here, such as a missing asset or bad uri, ends in halt plus an error
            // broadcast.
            onPlaybackError();
        }
    }

    /** The file AudioCacheService downloaded for uri, or null when there is none on disk. */
    static String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Needs both the map's cached state and the file on disk; a deleted file falls back to
        // streaming.
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void createPlayer() {
        mediaPlayer = new StatefulMediaPlayer();
        // Audio attributes exist from API 21; older systems get the equivalent stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(buildAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Completion and errors are routed to onTrackCompleted and onPlaybackError, which run for
        // the player of the track that is loaded.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlaybackError();
                // Returning true marks the error handled, so MediaPlayer doesn't also call the
                // completion listener.
                return true;
            }
        });
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled so later calls see no player and openTrack creates a new one.
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A pause that came while preparing keeps the prepared track paused.
        if (playbackState == PlaybackState.Paused) {
            return;
        }
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayback();
    }

    /**
     * Takes audio focus, then starts the prepared player at startPosition. Without focus (e.g.
     * during a call, or a delayed grant) it stays paused until focus is gained.
     */
    void startPlayback() {
        // requestFocus returns at once when focus is already held.
        requestFocus();
        if (audioFocusState != FocusState.FOCUSED) {
            // pause(false) leaves autoResume alone and it is then set, so AUDIOFOCUS_GAIN in
            // onFocusChange resumes.
            pause(false);
            autoResume = true;
            return;
        }
        // Seeks before start, e.g. startPosition 30000 starts 30 s in; zeroing it makes the next
        // track start at 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
    }

    /**
     * At a track's end the playlist advances in its play order (shuffled or not): ONE_TRACK
     * replays the track, ALL_TRACKS wraps after the last, OFF stops there.
     */
    private void onTrackCompleted() {
        // When advance reports no next track (OFF after the last track) the service stops, as it
        // always does for a lone URL with no item.
        if (playlist != null && currentItem != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void onPlaybackError() {
        // A lone URL has no item, so the now-playing text names it in the message.
        String title = currentItem != null ? currentItem.title : nowPlayingText;
        halt();
        broadcastError(getString(R.string.audio_service_unable_to_play, title != null ? title : ""));
    }

    // ------ audio focus ------

    AudioAttributes buildAudioAttributes() {
        // Shared by the player and the focus request, so both describe music playback.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so abandonFocus passes the object requestFocus used. */
    AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // Asks for lasting focus; changes reach audioFocusHelper, which passes them on to
            // onFocusChange.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(buildAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // No second request while focus is held; the state becomes FOCUSED only after a grant.
        if (audioFocusState == FocusState.FOCUSED) {
            return;
        }
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            granted = audioFocusHelper.requestFocus(buildFocusRequest());
        } else {
            granted = audioFocusHelper.requestLegacyFocus(AudioManager.AUDIOFOCUS_GAIN);
        }
        // A refused request leaves NO_FOCUS, so startPlayback pauses instead of starting.
        if (granted) {
            audioFocusState = FocusState.FOCUSED;
        }
    }

    void abandonFocus() {
        if (audioFocusState != FocusState.FOCUSED) {
            return;
        }
        boolean done;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            done = audioFocusHelper.abandonFocus(buildFocusRequest());
        } else {
            done = audioFocusHelper.abandonLegacyFocus();
        }
        // Stays FOCUSED if the system refuses the abandon, so a later call tries again.
        if (done) {
            audioFocusState = FocusState.NO_FOCUS;
        }
    }

    /** Called by AudioFocusHelper: a loss pauses, a transient one resumes on regaining focus. */
    void onFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocusState = FocusState.FOCUSED;
                // Resumes only when a focus-driven pause set autoResume and the track is still
                // paused.
                if (autoResume && playbackState == PlaybackState.Paused) {
                    autoResume = false;
                    resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                audioFocusState = FocusState.NO_FOCUS;
                // A lasting loss counts as a user pause: autoResume is cleared, so focus coming
                // back later doesn't resume.
                pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking is handled like a transient loss, by pausing. Only a track that was
                // Playing is marked to resume, so a paused one stays paused.
                audioFocusState = FocusState.NO_FOCUS;
                if (playbackState == PlaybackState.Playing) {
                    pause(false);
                    autoResume = true;
                }
                break;
            default:
                break;
        }
    }

    // ------ notification ------

    /**
     * Shows text in the service's notification: in the foreground while playing or preparing, as
     * a plain notification otherwise.
     */
    void updateNotification(String text) {
        // Preparing counts as active, so the service is in the foreground while a track buffers.
        boolean active = playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(active ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(active);
        Intent contentIntent = null;
        // A tap opens the playlist's screen by class name, else the app's launch activity; with
        // neither, the notification has no tap action.
        if (playlist != null && playlist.ownerClass != null) {
            contentIntent = new Intent().setClassName(this, playlist.ownerClass);
        } else {
            contentIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (contentIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, contentIntent, 0));
        }
        // The first button toggles. Its PLAY has no extras, so play() uses the held list's current
        // index and resumes a paused track.
        if (active) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause),
                    servicePendingIntent(getPauseAction(), 1));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play),
                    servicePendingIntent(getPlayAction(), 2));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
                servicePendingIntent(getStopAction(), 3));
        Notification notification = builder.build();
        if (active) {
            startForeground(getForegroundId(), notification);
        } else {
            // Removes the foreground notification, then posts a plain, dismissible one under the
            // other id.
            stopForeground(true);
            notificationManager.notify(getNotificationId(), notification);
        }
    }

    private PendingIntent servicePendingIntent(String action, int requestCode) {
        // Each button has its own request code, and getClass() sends the intent to the running
        // class, a subclass included.
        return PendingIntent.getService(this, requestCode, new Intent(action, null, this, getClass()), 0);
    }

    // ------ state and broadcasts ------

    /** Sets the state, then broadcasts STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist gets the state too; the list rows read it there.
            playlist.playbackState = state;
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setNowPlayingText(String text) {
        // Only a change of text is broadcast.
        if (!TextUtils.equals(text, nowPlayingText)) {
            nowPlayingText = text;
            Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastError(String message) {
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    // ------ bound calls ------

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing or paused on a remote stream rather than an asset or cached file. */
    public boolean isStreaming() {
        // streaming stays true while paused, so a paused remote track still counts.
        return streaming && playbackState != PlaybackState.Stopped;
    }

    /** The player holds a track. */
    public boolean isActive() {
        return mediaPlayer != null && playbackState != PlaybackState.Stopped;
    }

    /** Position in ms, or -1 when the player has none. */
    public int getPosition() {
        // Gives -1 when stopped or when the player's state doesn't allow the query, e.g. before
        // preparation.
        if (mediaPlayer != null && playbackState != PlaybackState.Stopped
                && mediaPlayer.canPerform(StatefulMediaPlayer.Operation.GET_POSITION)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /** Duration in ms, or -1 when not known yet. */
    public int getDuration() {
        if (mediaPlayer != null && mediaPlayer.canPerform(StatefulMediaPlayer.Operation.GET_DURATION)) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    /** Seeks the loaded track; before it is prepared the position is kept for its start. */
    public void seekTo(int position) {
        // POSITION_CHANGED goes out only for a real seek; otherwise the value waits in
        // startPosition for startPlayback.
        if (mediaPlayer != null && mediaPlayer.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) {
            mediaPlayer.seekTo(position);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            startPosition = position;
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    String getTrackTitle() {
        // The item's title comes first; a lone URL falls back to the now-playing text.
        if (currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A list with its own repeat mode overrides the service's; one without it leaves the
        // service's mode as the fallback.
        if (playlist != null && playlist.repeatMode != null) {
            repeatMode = playlist.repeatMode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's mode comes first; the field is used with no list or a list without a
        // mode.
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places, so the mode survives a switch to a list that has none.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        // SEQUENTIAL is the default with no list or no shuffle mode.
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ------ playlist managers (worker threads) ------

    public static void onPlaylistLoaded(Playlist loaded) {
        // Called from manager threads; the list reaches the service only through the main-thread
        // post.
        adoptOnMainThread(loaded);
    }

    /** expanded is the list with the expansion's tracks. */
    public static void onPlaylistExpanded(Playlist expanded) {
        adoptOnMainThread(expanded);
    }

    private static void adoptOnMainThread(final Playlist list) {
        // A null list is dropped.
        if (list == null) {
            return;
        }
        // Posting to the main looper runs adoptPlaylist on the same thread as onStartCommand, so
        // the fields need no locking.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the post runs; if the service was destroyed in between,
                // the list is dropped.
                AudioService service = instance;
                if (service != null) {
                    service.adoptPlaylist(list);
                }
            }
        });
    }

    /**
     * Takes a list a manager loaded: plays a PLAY that waited for it, or replaces the list being
     * played when it matches, keeping the current track.
     */
    private void adoptPlaylist(Playlist list) {
        // A waiting PLAY is matched by playlist id. setPlaylist comes first, so play finds that id
        // held and goes on to the track.
        if (pendingPlayIntent != null
                && TextUtils.equals(pendingPlayIntent.getStringExtra(EXTRA_PLAYLIST_ID), list.playlistId)) {
            Intent intent = pendingPlayIntent;
            pendingPlayIntent = null;
            setPlaylist(list);
            play(intent);
            return;
        }
        // Otherwise only a list that matches the held one replaces it; the same object or an
        // unrelated list is ignored.
        if (playlist == null || playlist == list || !playlist.matches(list)) {
            return;
        }
        if (currentItem != null) {
            // The current track is looked up by full match, then by uri alone, so an expanded list
            // keeps pointing at it; if both fail the list keeps its own index.
            int index = list.indexOf(currentItem);
            if (index == -1) {
                index = list.indexOfUri(currentItem.uri);
            }
            if (list.isValidIndex(index)) {
                list.setCurrentIndex(index);
            }
        }
        // State and repeat mode carry over, so rows and the next advance behave as before the
        // swap.
        list.playbackState = playbackState;
        if (list.repeatMode == null) {
            list.repeatMode = repeatMode;
        }
        playlist = list;
    }
}
