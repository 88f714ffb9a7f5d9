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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Implements the click and row listener interfaces so that transport buttons, row taps and row
 * context menus all reach this activity; refreshPlaylistAdapter passes this object to
 * AudioListAdapter for both row callbacks.
 */
public class Audio449029 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowContextMenuListener {

    // Type of media player object we're using
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Holds the extracted toolbar swatch color; onToolbarSwatchReady stores it here only when a
     * swatch was found, that is, when it is not -1, and uses it to paint the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * The resolved app label is used as the fallback subject of share texts when neither the
     * player nor the playlist gives a track label.
     */
    int appLabelResId = -1;

    // ------ CONSTANTS: ------

    static private boolean enabled = true;

    // --- data for counting parent distance:
    static private AndromoActivity.ParentChecker parentChecker;

    static {
        // The checker is static, so every instance of this activity shares it; isParentReachable
        // asks it about the "material" parent.
        parentChecker = new AndromoActivity.ParentChecker();
    }
    /**
     * Builds the analytics event name by lower-casing the type and adding a suffix: "Audio"
     * becomes "audio", then "audio_event".
     */
    static private String getEventName() { return "Audio".toLowerCase() + "_event"; }

    // --- data locations:
    private static final String PLAYLIST_FILENAME = "Audio449029_playlist.json";
    /**
     * Names the SharedPreferences file that keeps PLAYLIST_MODE and REPEAT_MODE. The list scroll
     * position and player state go to the separate activity-private preferences from
     * getPreferences.
     */
    private static final String PREFS_TAG = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioActivity";

    // --- for track info dialog:
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on them
     * to build and fill the info dialog and the progress dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // ------ VARIABLES: ------

    // --- array adapter and recycler view:
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // --- system services:
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use in this class
     * checks it for null first, because binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only after the connection callback. bindRequested is set as soon
     * as bindService is called, so onStop unbinds a pending bind too, and onStart does not bind
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the cache service connects. Row actions that find it null send their request to
     * AudioCacheService as a started-service intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started by the cache connection callback and cancelled in onStop, so it never outlives the
     * binding that gave it cacheService.
     */
    private CacheSyncTask cacheSyncTask;

    // --- runtime data:
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is used up by
     * refreshPlaylistAdapter or onServiceConnected, whichever first has both a playlist and a
     * service, and both reset it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides whether onCreate loads the playlist through the manager, whether onStop saves it,
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Mirrors the text last put in the track title view, so it can be saved in the instance state
     * and compared against the no_track string before the title is replaced.
     */
    private String statusText;
    /**
     * Toggled on each blinker tick, so the current time alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;

    // --- playlist:
    /** the playlist shown in the list */
    private Playlist playlist;
    private AudioCacheManager cacheSession;

    // --- action menu items:
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item has been inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item at all. It is true for expandable
     * playlists and is saved across configuration changes.
     */
    private boolean needRefreshAction;
    private boolean configRetained;
    /**
     * Feature switches for the context menu entries and the toolbar share action. Each entry is
     * added, and each selection acted on, only when its switch is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // --- init permission type to an invalid value:
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType is 1 for ringtone, 2 for notification sound or 3 for alarm, and -1
     * when nothing is pending. The same number serves as the runtime permission request code, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private int pendingTrackIndex = -1;

    // --- display rotation at creation:
    @SuppressWarnings("FieldCanBeLocal")
    private int lastRotation = -1;

    // --- for the track info/metadata dialog:
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it.
     * onSaveInstanceState reads it to decide whether to capture the dialog's scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task, if any. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared once showTrackInfo receives a result.
     */
    AudioInfoTask infoTask;
    /**
     * The track whose info is being fetched. A non-null value after a restart means a load was
     * interrupted, which makes onCreate ask for a fresh playlist load with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * URI of the last stream whose remote info load gave back no item. isNewBadHtml compares
     * against it, so a later request for that same URI skips the remote fetch and shows only the
     * item's own fields.
     */
    volatile String lastBadHtml;

    // --- music controls and info display
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // --- in-app messages
    private Toast toast = null;

    // --- foreground colors:
    private int activeColor = 0xdfffffff;
    /**
     * Both colors start as the same translucent white and are replaced in applyThemeColors. Active
     * marks enabled controls and inactive marks shuffle or repeat when they are off.
     */
    private int inactiveColor = 0xdfffffff;

    // --- blinks the current time while paused:
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick flips the current time view between visible and invisible. The view may still
        // be null before any time text has been set, and the tick then does nothing.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                            View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, then reposts itself every 1000
     * ms while the service reports playing. The loop ends when playback stops, when the service is
     * gone, or when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio449029.this.audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has no position, so the text falls back to
                // "0:00" instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Post a callback after one second:
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /** the handler for posting work to the UI thread */
    private final Handler uiHandler = new Handler();

    // ------ DISPLAY: ------

    @Override
    protected void setContentView() {
        // The superclass calls this hook to inflate the audio_main layout; onCreate then fills its
        // music controls stub and its list.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio449029_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker, not by the
        // parent class names array.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // ------ LIFECYCLE: ------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every local receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio449029_activity_title);
        // --- inflate music controls, if empty:
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub exists only until it is inflated, because inflating replaces it in the view
        // tree. After that findViewById returns null for it and this block is skipped.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if(controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // --- button clicks:
        if (playButton == null) {
            // The buttons are looked up only when still null, because updatePlayPauseButtons may
            // already have cached them.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // --- list view:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so fixed size lets adapter updates skip
        // a full re-layout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app label's resource id hasn't been looked up yet.
        if (appLabelResId == -1) {
            appLabelResId = ActivityTitleHelper.getLabelResId(this);
        }
        // --- restore runtime data from last configuration:
        boolean sWasLoading = false;
        // Restores the fields written by onSaveInstanceState under the same keys, including the
        // info dialog strings, so onPrepareDialog can refill a dialog after rotation.
        if (savedInstanceState != null) {
            // --- was loading track info onto screen?
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one used in onSaveInstanceState exactly, spelling included,
            // or the last failed URI is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // --- was loading track info?
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a track info load was running at save time;
            // sWasLoading then forces an immediate playlist refresh below.
            if (pendingTrackItem != null) {
                sWasLoading = true;
            }
            // --- restore components of track info dialog, if shown:
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title right away so the music controls are not blank until the
            // service reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested for auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // --- auto-playing in onServiceConnected(), if any, not here:
        autoPlayPending = false;

        // --- load or expand/save playlist:
        if (!Audio449029_PlaylistManager.isLoading(this)) {
            // Playlist manager is not loading:
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio449029_track_types, R.array.Audio449029_track_files);
            // An expandable playlist is loaded from the manager's saved file, which asks for a
            // refresh menu item. The max age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0
            // to force a refresh when the info dialog was showing or loading.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist saved by playlist manager after expanding:
                long maxAgeMillis;
                if (!showingTrackInfo && !sWasLoading) {
                    maxAgeMillis = 24 * 60 * 60 * 1000L; // one day in milliseconds
                }
                else {
                    maxAgeMillis = 0l; // immediate refresh wanted
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create playlist now:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The path, source, modes and owner class set here are the same ones
                // expandPlaylist uses, so a built list and an expanded one describe the same
                // playlist.
                builder.path = "Audio449029/playlist_875067_391844_449029";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio449029_track_files,
                        R.array.Audio449029_track_titles, R.array.Audio449029_track_descriptions,
                        R.array.Audio449029_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences, so a new playlist
                // starts in the modes the user last picked.
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                // The adapter needs the built playlist; refreshPlaylistAdapter also restores the
                // scroll position and may start auto-play.
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // --- Playlist is being loaded in the background:
            if (savedInstanceState == null) {
                // Loading in background at startup:
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio449029_track_types, R.array.Audio449029_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If an expansion is running, the refresh animation is started, or deferred until the
            // options menu exists.
            if (Audio449029_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // --- stream from internal speaker:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // --- ad:
        AdConsent.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        // --- remember rotation:
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored but not read again in this class.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch accent yet, so theme colors are used until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu. Share is shown as a toolbar icon when shareActionEnabled is
        // true and removed otherwise. Refresh is kept only when needRefreshAction is true, and its
        // item is cached for the animation helpers.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Hide share icon:
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up an animation that startRefreshAnimation asked for before this menu item
            // existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchAccent) {
        // -1 means no color swatch was extracted, so the controls background keeps its current
        // color and only the accent is applied.
        if (swatchColor != -1) {
            // A color swatch was extracted:
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Apply swatchAccent color to interface:
        applyThemeColors(swatchAccent);
    }

    /**
     * swatchAccent -1 means use the toolbar theme's active color; when the theme resource id is 0
     * as well, activeColor keeps its previous value. The inactive color starts equal to the active
     * color and is derived from it only when a toolbar theme exists. Shuffle and repeat get the
     * inactive color here, and updateShuffleIndicator and updateRepeatIndicator recolor them later
     * from the saved modes.
     */
    private void applyThemeColors(int swatchAccent) {
        if (swatchAccent == -1) {
            int theme = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            this.activeColor = swatchAccent;
        }
        this.inactiveColor = this.activeColor;
        // Derive the inactive color from the toolbar theme:
        int theme = ThemeUtils.getThemeResId(this,R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor =
                    ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme),
                            this.activeColor);
        }
        // Top row buttons:
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Middle line:
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        // Bottom button row:
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries from the saved preferences, not from the playlist. Any shuffle
        // mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
        // ALL_TRACKS checks "off".
        MenuItem sParent = menu.findItem(R.id.shuffle_mode);
        if (sParent != null) {
            SubMenu sMenu = sParent.getSubMenu();
            if (sMenu != null) {
                Playlist.ShuffleMode sMode = getSavedShuffleMode();
                MenuItem sItem = sMenu.findItem(sMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (sItem != null) {
                    sItem.setChecked(true);
                }
            }
        }
        sParent = menu.findItem(R.id.repeat_mode);
        if (sParent != null) {
            SubMenu sMenu = sParent.getSubMenu();
            if (sMenu != null) {
                Playlist.RepeatMode sMode = getSavedRepeatMode();
                MenuItem sItem;
                int id = R.id.repeat_mode_off;
                switch (sMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                    break;
                    default:
                    break;
                }
                sItem = sMenu.findItem(id);
                if (sItem != null) {
                    sItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem selectedItem) {
        // selected true means handled here. Shuffle items set it to false after changing the mode,
        // so the superclass still sees them and its result is what is returned. Repeat items fall
        // back to the superclass only when there is no playlist.
        boolean selected = true;

        switch (selectedItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    selected = false;
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    selected = false;
                }
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    selected = false;
                }
            break;
            case R.id.share:
                String text = "";
                // When the player has something loaded, the text is built from the now playing
                // text, skipping the no_track string, with the URI appended for web links. For
                // example, title "X" on a web link gives the listening_to text for "X", a space,
                // then the link.
                if (audioService != null && audioService.isActive()) {
                    // Something is loaded in the player:
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackLabel(playlist.getCurrentTrack());
                }
                // Falls back to sharing the app title, so the share text is never empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this,appLabelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            break;


            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent carrying the service's own stop action, so
                    // the service handles it the same way as other stop requests.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            break;
            case R.id.refresh:
                // Refresh playlist:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            break;
            default:
                selected = false;
            break;
        }
        if (selected) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(selectedItem)) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads may load after onCreate, so the content ad is requested again into the same layout.
        super.onDelayedAdLoad();
        // Load content ad:
        AdConsent.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The info dialog's scroll offset is captured
        // only while the dialog is showing and its view exists; otherwise the last stored
        // trackInfoScrollY is not saved.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart in progress; onPause clears the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first visible row, player state and current track are stored each time the activity
        // leaves the foreground, so refreshPlaylistAdapter can restore the scroll position later.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task stops it from calling back into an activity that is going away;
        // the pending item is cleared so nothing restarts the load.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // The player type is reloaded from the podcast preferences on each start.
        super.onStart();
        // Load podcast preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService:
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so onStop unbinds even if the connection
            // callback has not arrived yet.
            bindRequested = true;
            Intent audioServiceIntent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to AudioCacheService, for the row actions and the cache check; onStop unbinds:
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Register broadcast receivers:
        if (audioServiceReceiver == null) {
            // The receivers are created and registered only when null. onStop unregisters them and
            // sets them to null, so each start registers a fresh set exactly once.
            IntentFilter audioServiceFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,playlistFilter);
            }
        }
        // Runs before the service is connected on a first start, which leaves the controls in
        // their disabled state until onServiceConnected calls it again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving, so a
        // second save is not queued behind the first.
        if (playlistExpandable) {
            if (!Audio449029_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task reads cacheService and audioService, so it is cancelled before both
        // services are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The flags are reset so that the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drop references to views we have no further use for
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // On a return to the foreground, EXPANDED status means the expanded list was not saved
        // yet, so it is expanded again; SAVED status reloads from the file if it is older than one
        // day. Other statuses leave the playlist as it is.
        super.onRestart();

        // Update playlist in case remote track list has been refreshed:
        if (playlistExpandable) {
            AdConsent.refresh();
            PlaylistStatus status = Audio449029_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Newly created playlist not yet saved:
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // --- request load from saved file if refreshed more than 1 day ago:
                long maxAgeMillis = 24 * 60 * 60 * 1000L; // -- 1 day in millisecs
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its inflated view in trackInfoView, where onPrepareDialog fills it
        // and onSaveInstanceState reads its scroll offset. Both OK and cancel clear
        // showingTrackInfo.
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling the progress dialog stops the running info
                                        // task and removes the dialog, so the next showDialog
                                        // builds a fresh one; with no task running, the dialog is
                                        // only dismissed.
                                        if (infoTask != null) {
                                            infoTask.cancel(true);
                                            infoTask = null;
                                            pendingTrackItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    }
                                });
                dialog = pd;
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on each showDialog. For the info dialog it writes the stored strings into the
        // view; for the progress dialog it starts the metadata load.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView label;
                    View header;
                    View line;
                    // Title:
                    label = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (label != null) {
                        // An empty or null title shows the track_has_no_title string, so the title
                        // row is never blank.
                        label.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // Artist:
                    header = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    label = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows its heading, divider line and text only when its
                    // string is non-empty; otherwise all three are GONE so no empty section is
                    // left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoArtist);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }
                    // Album:
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    label = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoAlbum);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }
                    // Year:
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    label = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoYear);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast info:
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoShoutcast);
                            label.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }
                    // Description:
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    label = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) header.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoDescription);
                            label.setVisibility(View.VISIBLE);
                            // Restore scroll position:
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (header != null) header.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }
                }
            break;

            case DIALOG_GETTING_TRACK_INFO:
                // --- ProgressDialog:
                if (pendingTrackItem != null) {
                    // Streams fetch remote metadata unless their URI is the one that failed last
                    // time.
                    if (pendingTrackItem.type.isStream()) {
                        if (isNewBadHtml(pendingTrackItem.uri)) {
                            // URL did not fail last time:
                            // --- get information from remote host:
                            this.pendingTrackItem = pendingTrackItem;
                            AudioInfoTask.MetadataHandler metadataHandler = new AudioInfoTask.MetadataHandler() {
                                    @Override
                                    public void handleMetadata(AudioItem trackItem, DownloadItem downloadItem) {
                                        // A null download item marks the URI as bad, so the next
                                        // request skips the fetch. A real item clears the mark.
                                        // DownloadItem.none() leaves the mark as it was.
                                        if (downloadItem == null) {
                                            // Bad URL -- just show filename label:
                                            lastBadHtml = trackItem.uri;
                                        } else if (downloadItem != DownloadItem.none()) {
                                            // Good remote URL:
                                            lastBadHtml = null;
                                        }
                                        // Display the track info we got:
                                        showTrackInfo(trackItem, downloadItem);
                                    }
                                };
                            RemoteStreamInfoTask remoteTask = new RemoteStreamInfoTask(metadataHandler);
                            infoTask = remoteTask;
                            remoteTask.item = pendingTrackItem;
                            remoteTask.execute(new String[] {pendingTrackItem.uri});
                        } else {
                            // URL failed before -- just show the audio item's own info:
                            showTrackInfo(pendingTrackItem, DownloadItem.none());
                        }
                    } else {
                        // --- load local file, get metadata:
                        this.pendingTrackItem = pendingTrackItem;
                        AudioInfoTask.MetadataHandler metadataHandler = new AudioInfoTask.MetadataHandler() {
                                @Override
                                public void handleMetadata(AudioItem trackItem, DownloadItem downloadItem) {
                                    showTrackInfo(trackItem, downloadItem);
                                }
                            };
                        // Assets are opened as an AssetFileDescriptor, with the playlist folder
                        // put in front of the name: folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3". An empty or null folder uses the uri unchanged.
                        if (pendingTrackItem.isAsset()) {
                            // Packaged in assets folder -- use FileDescriptor:
                            LocalFileInfoTask localTask = new LocalFileInfoTask(metadataHandler);
                            infoTask = localTask;
                            localTask.item = pendingTrackItem;
                            try {
                                String trackFilename = pendingTrackItem.uri;
                                // Prepend folder of assets:
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    trackFilename = assetFolder + "/" + trackFilename;
                                }
                                localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
                            } catch (IOException e) {
                                // The progress dialog is removed in a posted runnable, which runs
                                // after this onPrepareDialog call has returned.
                                e.printStackTrace();
                                // --- clean up pending loads:
                                infoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO); // (ProgressDialog)
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            // Not in assets -- loading as is:
                            UrlStreamInfoTask urlTask = new UrlStreamInfoTask(metadataHandler);
                            infoTask = urlTask;
                            urlTask.item = pendingTrackItem;
                            urlTask.execute(new String[]{pendingTrackItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to load, so the progress dialog is
                    // removed again after this preparation returns.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO); // (ProgressDialog)
                            }
                        });
                    }
                }
            break;
        }
    }

    /** true if the given URL is not the one that failed last time */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** the info load is over (track info helpers) */
    static void clearTrackInfo(Audio449029 activity) {
        activity.infoTask = null;
        activity.pendingTrackItem = null;
    }

    /** fields set anew are shown from the top */
    static void updateTrackInfoFields(Audio449029 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** the next showDialog builds the track info dialog afresh */
    static void prepareTrackInfoDialog(Audio449029 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** drops the running info task and shows the track info dialog on the UI thread */
    void showTrackInfo(final AudioItem trackItem, final DownloadItem metadata) {
        // The task and pending item are cleared at once, so onDestroy and the cancel listener find
        // nothing left to cancel. The dialog work is posted to uiHandler, which was created on the
        // thread that built the activity, whatever thread calls this method.
        infoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(trackItem, metadata);
                    // The scroll offset is reset so newly loaded info opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /** fills the track info dialog fields from the item and its stream metadata */
    private void setTrackInfo(AudioItem trackItem, DownloadItem metadata) {
        // With real metadata, the title becomes the item title, two line separators and the stream
        // title when that is non-empty, and the statistics text lists the online or offline status
        // (online when status is not 0), current and unique listeners, peak, maximum and bitrate,
        // one per line. Artist, album and year are always set to empty strings here, so
        // onPrepareDialog hides those rows.
        String shoutcastText;
        if (metadata != null && metadata != DownloadItem.none()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0
                    ? trackItem.title + newline + newline + metadata.getTitle()
                    : trackItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Builds "title (album, artist, year)" from only the non-empty tags. For example, title "T",
     * artist "B" and year "Y" give "T (B, Y)", and no tags give "T". Web links get a space and
     * their URI appended. With no title only the URI is used; with neither, the label is empty.
     * A non-empty label is wrapped in listening_to.
     */
    private String formatTrackLabel(AudioItem trackItem) {
        String trackLabel = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = trackItem.album != null && trackItem.album.length() > 0;
                boolean hasArtist = trackItem.artist != null && trackItem.artist.length() > 0;
                boolean hasYear = trackItem.year != null && trackItem.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // At least one metadata tag exists:
                    trackTitle += " (";
                    // The album leads when present, then the artist and year: album "A" with
                    // artist "B" and year "Y" gives "T (A, B, Y)", and album alone gives "T (A)".
                    if (hasAlbum) {
                        trackTitle += trackItem.album;
                        if (hasArtist) {
                            trackTitle += ", " + trackItem.artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackItem.year;
                        }
                    } else if (hasArtist) {
                        trackTitle += trackItem.artist;
                        if (hasYear) {
                            trackTitle += ", " + trackItem.year;
                        }
                    } else if (hasYear) {
                        trackTitle += trackItem.year;
                    }
                    trackTitle += ")";
                }
                if (trackItem.isWebLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += trackItem.uri;
                }
                trackLabel = trackTitle;
            } else {
                // A track with no title is labelled by its URI alone, with no metadata and no
                // separate web link suffix.
                String fileName = trackItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackLabel = trackItem.uri;
                }
            }
        }
        return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : trackLabel;
    }

    /**
     * Sets the mode on the shown playlist and on the service's playlist. SHUFFLE shuffles the
     * shown list, and shuffles the service list only when hasSameTracks reports that it differs
     * from the shown one. The mode is committed to preferences under PLAYLIST_MODE. A toast is
     * shown only for a non-empty message, so the menu callers, which pass null, show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Attempt to set shuffle mode of showing playlist:
        if (playlist != null) {
            // --- indicate on list of tracks:
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // --- shuffle track list:
                playlist.shuffle();
            }
        }
        // Indicate on playlist the service is set to play:
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // --- indicate on audio service's list:
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    // --- shuffle if not the same list we just shuffled:
                    servicePlaylist.shuffle();
                }
            }
        }
        // The shuffle button is recolored even with no playlist, because the saved preference
        // still changes.
        updateShuffleIndicator(mode);
        // Try to persist setting:
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // put the current preference state values in the editor
                editor.putString("PLAYLIST_MODE", mode.name());
                // apply the preferences to shared preferences
                editor.commit();
            }
        }
        // Toast to user:
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode before the shown playlist, then the indicator is updated and the
     * mode is committed under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Set service's playlist mode first:
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Try to persist setting:
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // put the current preference state values in the editor
                editor.putString("REPEAT_MODE", mode.name());
                // apply the preferences to shared preferences
                editor.commit();
            }
        }
        // Toast to user:
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One Toast is reused and its text replaced, so rapid presses update a single message instead
     * of queuing several. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // --- use single Toast object to allow rapid clicks without queuing:
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active color. Any other mode falls through
     * to the SEQUENTIAL case, which resets the drawable and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Indicate on bottom button row:
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int newColor = 0;
            switch(mode) {
                case SHUFFLE: newColor = activeColor;
                break;
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                break;
            }
            button.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * color. OFF and any other mode use the plain icon in the inactive color. The final SRC_IN
     * filter is what the button ends up with.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Indicate on bottom button row:
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int newColor = 0;
            switch(mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                break;
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                break;
            }
            indicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ---- DIALOGS: ----

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and is told apart by the which argument; the cancel
        // listener covers dismissal by back or a touch outside, where neither button is pressed.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // ------ CONTROLS: ------

    @Override
    public void onRowClick(int trackIndex) {
        // Negative indices, such as RecyclerView's NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry encodes its action in the menu group id (6 info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share) and carries the track index as the item id, which
        // onContextItemSelected decodes. The ringtone entry needs a phone-capable device as well
        // as its switch.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getTrack(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches transport clicks by view id. Play and pause go to the service as intents;
        // previous and next go to the service only when it is playing this playlist; shuffle
        // toggles and repeat cycles the saved mode.
        if (v == null) {
            // Disconnected view -- ignore!
            return;
        }
        // Handle transport control clicks:
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The shown playlist is handed over first, so the service plays this list from its
                // current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is not playing this list, the current row moves locally without
            // starting playback, and the rows are redrawn to show the new current track.
            if (this.isCurrentPlaylistPlaying()) {
                // -- move to previous track:
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Move to previous track without playing:
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved preference rather than the playlist, so it works before
            // any playlist is loaded.
            Playlist.ShuffleMode savedMode = getSavedShuffleMode();
            if (savedMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode savedMode = getSavedRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode each time.
            switch (savedMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                break;
                default:
                break;
            }
        }
    }

    private void setTrackTitleText(String trackTitle) {
        // statusText is updated even when the view is missing, so the title survives into
        // onSaveInstanceState.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateRowContextMenu. -1, and any group not
        // handled below, go to the superclass; every handled group returns true.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            // Not a track ID -- let superclass handle as some other menu...
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getTrack(trackIndex);
                    if (trackItem != null) {
                        trackItem.type.isStream();
                        // The progress dialog does the loading: onPrepareDialog reads
                        // pendingTrackItem and starts the matching info task.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO); // (show modeless ProgressDialog)
                    }
                }
            break;
            case 1: // setting as phone's ringtone
                if (ringtoneMenuEnabled) {
                    // Writing system settings is checked first; setRingtoneWithPermission then
                    // checks storage permission, so a sound type may pass through two permission
                    // steps.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
            break;
            case 2: // setting as phone's notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
            break;
            case 3: // setting as phone's alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
            break;
            case 4: // sharing the track
                if (shareMenuEnabled) {
                    String textToShare = "";
                    if (this.playlist != null) {
                        AudioItem itemToShare = this.playlist.getTrack(trackIndex);
                        if (itemToShare != null) {
                            // Valid audio item selected:
                            textToShare = formatTrackLabel(itemToShare);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this,appLabelResId));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            intent = shareIntent;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            break;
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getTrack(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                        // The play intent is wrapped in a PendingIntent so the cache service can
                        // start playback after the download. Each PendingIntent gets its own
                        // request code from RequestCodes.next(), because PendingIntents that
                        // differ only in extras are otherwise treated as the same one.
                        int cacheRequestCode = RequestCodes.next();
                        // Intent to play the item once it is downloaded:
                        Playlist listToPlay = playlist;
                        String trackTitle = trackItem.title;
                        Intent serviceIntent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYER_TYPE", 0);
                        if (listToPlay != null) {
                            serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYLIST_ID",
                                    listToPlay.playlistId);
                        }
                        serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio449029_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TITLE", trackTitle);
                        }
                        // Intent to reload the playlist:
                        Intent loadIntent = Audio449029_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        serviceIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent delayedServiceIntent = PendingIntent.getService(this, cacheRequestCode, serviceIntent, 0);
                        if (delayedServiceIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with the
                            // auto-play flag and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, delayedServiceIntent);
                            }
                            else {
                                // Service not bound, so pass along the Intent:
                                Intent downloadIntent = new Intent(
                                    "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY_INTENT",
                                        delayedServiceIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            break;
            case 12: // background download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getTrack(trackIndex);
                    // Only downloadable, non-stream tracks are cached; streams have no file to
                    // download.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        }
                        else {
                            // Service not bound, so pass along the Intent:
                            Intent downloadIntent = new Intent(
                                "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            break;
            case 13: // cancel background download
                // Cancelling needs the bound service; with no binding nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getTrack(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
            break;
            case 14:
            case 15: // play selected track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
            break;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this row is the current track of the list the
                    // service is playing; other rows are ignored.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Clicked on currently playing track:
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Clicked on currently playing track:
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            break;
            case 18: // rewind to start
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // The current track is seeked to 0 in the player and its stored progress is
                    // reset. Any other row only has its stored progress reset, which needs the
                    // bound cache service. The rows are redrawn only when something was rewound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Clicked on currently playing track:
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getTrackKey(trackIndex), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getTrackKey(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getTrack(trackIndex);
                    if (trackItem != null) {
                        // With the cache service unbound, deletion is requested through a DELETE
                        // intent carrying the track URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {
                            // Service not bound, so pass along the Intent:
                            Intent delIntent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra(
                                    "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.FROM_URI", trackItem.uri);
                            startService(delIntent);
                        }
                    }
                }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, so the list keeps its adapter
     * across reloads. The scroll position comes from the "listIndex" value that savePlaybackState
     * wrote.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio449029));
        }
        else {
            // --- load items into list adapter:
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore first visible row from SavedPreferences:
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex",0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play runs only with both a playlist and a service, and only when the service is
        // stopped, or paused on a different playlist, so current playback is not interrupted. A
        // requested index takes precedence over autoPlayPending; either flag is cleared once
        // checked.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped
                    || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
    }

    /** reads the saved RepeatMode */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // The stored name defaults to OFF, and Enum.valueOf throws IllegalArgumentException for a
        // name that is not a RepeatMode constant. Since valueOf never returns null, the fallbacks
        // below run only when getAudioPreferences returns null.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Playlist not loaded yet but audioService exists -- query its repeat mode:
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Works like getSavedRepeatMode, with SEQUENTIAL as the default stored under
        // PLAYLIST_MODE.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Try to fetch last play mode from shared Preferences:
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Playlist not loaded yet but audioService exists -- query its shuffle mode:
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The playlist goes to the manager through its static setCurrentPlaylist, not inside the
     * intent, so it has to be set before startService; only the file name travels in the intent.
     */
    private void savePlaylist() {
        // Ask playlist manager service to save playlist to file:
        Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.action.SAVE",
                null, this, Audio449029_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio449029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The maximum age travels with the request. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the receiver answers PLAYLIST_NOT_LOADED by expanding.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.action.LOAD",
                null, this, Audio449029_PlaylistManager.class);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * The playlist handed over carries only path, source, modes and owner, with no tracks. The
     * intent carries the resource array ids the tracks are built from, and asks for the result to
     * be saved to PLAYLIST_FILENAME. The refresh animation runs until PLAYLIST_EXPANDED or an
     * expansion error arrives.
     */
    private void expandPlaylist() {
        // Ask playlist manager service to build playlist from R.arrays and save:
        Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio449029_PlaylistManager.class);
        // Playlist must be created and passed to playlist manager service:
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio449029/playlist_875067_391844_449029";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio449029_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio449029_track_files);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio449029_track_titles);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio449029_track_descriptions);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio449029_track_types);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (NO_POSITION),
     * along with the playlist's playback state and current index. Nothing is saved when the layout
     * manager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The current index is set even when nothing can play. The item is looked up through the
     * adapter, and the play intent is sent only when both the item and the service exist.
     */
    private void playTrack(int trackIndex) {
        // Make selected track current:
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Tell service to play:
        AudioItem trackItem;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem)adapter.getItem(trackIndex);
        }
        else {
            trackItem = null;
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The title view is cleared so refreshPlayerUi treats the title as unset and takes
                // the service's now playing text.
                trackTitleView = null; // must re-query since playing now
                // A lost binding is requested again with the same play intent; otherwise the
                // controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and refreshes the controls. If the service
        // already holds a matching non-empty list, the activity adopts that instance, with its
        // current index and state; otherwise it gives the service its own list. Pending auto-play
        // then runs, and the indicators are redrawn from saved modes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.reference.get();
            serviceBound = true;
            refreshPlayerUi();
            // Reconnecting to a paused service that is playing this list restarts the blinking
            // time display.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState sState = audioService.getState();
                if (sState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.getTrackCount() != 0) {
                    // --- has service loaded the equivalent playlist?
                    if (playlist.matches(serviceList)) {
                        // --- transfer playlist to activity:
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // --- transfer playlist to service:
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Update repeat and shuffle mode UI:
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The seek bar is looked up again on each call, because onStop clears it. Controls are enabled
     * only while the service holds this playlist, and the one-second progress loop starts only
     * while it plays. Otherwise everything is reset to "0:00" and no_track, and the rows are
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now playing text replaces the title only when no title view is cached,
                    // no title is set, or the title still reads no_track, so an error message or
                    // cleared title set by the receiver is kept.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormat.format(dur) : "0:00");
                    if (audioService.isPlaying()) {
                        // Post a callback after one second to update UI:
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist; the
                        // time text follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                // Seek currently playing track:
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                // Indicate not checked
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service plays this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // --- Adjust Play/Pause buttons
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True whenever the service holds a list matching the shown one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A class that copies the current playback information to the player UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds the shown playlist, so playback of
         * another list never changes these controls.
         */
        @Override
        public void onReceive(Context sContext, Intent sIntent) {
            String sAction = sIntent.getAction();
            // These broadcasts only handled if currently shown playlist is being played:
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.STATE_CHANGED".equals(sAction)) {
                String sPlaybackInfo = sIntent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.STATE");
                sIntent.getIntExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.PLAYER_TYPE", 0);
                // The STATE extra has to hold the name of a PlaybackState constant, because
                // valueOf throws for anything else, null included.
                AudioService.PlaybackState sState =
                        AudioService.PlaybackState.valueOf(sPlaybackInfo);
                    // --- handle state change:
                switch (sState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is cleared, unless it already shows no_track.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    break;
                    default:
                    break;
                }
                // Indicate playing status on item in list:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.POSITION_CHANGED".equals(sAction)) {
                if (seekBar != null) {
                    int curPos = sIntent.getIntExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormat.format(curPos));
                }
            }
            else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(sAction)) {
                String nowPlaying = sIntent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a new text clears the title
                // instead, unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                    // --- stopped -- clear the title:
                    nowPlaying = "";
                }
                setTrackTitleText(nowPlaying);
            }
            else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.TRACK_CHANGED".equals(sAction)) {
                // Nothing to do
            }
            else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.broadcast.ERROR".equals(sAction)) {
                String message = sIntent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Blinking is stopped only when the time view exists, and the view is then left visible,
     * whichever phase the blink was in.
     */
    private void stopTimeBlink() {
        // Stop blinking and show the current time:
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ---- AUDIO CACHE UI: ----

    /**
     * Service connection for AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // After connecting, the service is pointed at the shared cache file and told to merge this
        // playlist's own cache file. A sync task then checks the rows' cache states.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.reference.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.scheduleMerge("Audio449029_cache.dat");
            // Check the rows' cached files and playing states against the cache:
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio449029.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cache service reference itself is kept; only the flag and the session are
            // cleared.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Receiver for AudioCacheService broadcasts; none are handled here
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context sContext, Intent sIntent) {
        }
    }

    /** true if the named cached file exists on disk */
    private boolean isCachedFileAvailable(String fileName) {
        // True only when the service is bound, the name is non-empty and the path the service
        // builds for it exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** checks cached statuses of the playlist's items against the files and the player */
    final class CacheSyncTask extends AsyncTask {
        Audio449029 activity;

        @Override
        protected void onCancelled() {}

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is checked until both the playlist and the cache service exist.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean canReadFiles = NetworkState.canReadFiles();
                boolean isConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isListeningToPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in for the current
                    // item, so isCurrent is evaluated against it instead of the service's item.
                    AudioItem trackItem = isListeningToPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getTrackCount();
                    // --- for each item...
                    for (int t = 0; t < count; ++t) {
                        // --- exit immediately if cancelled!
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getTrack(t);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(trackItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem currentItem = activity.cacheService.getItem(uri);
                                // A saved flag whose file is missing or unreadable is cleared. A
                                // DOWNLOADED entry without the flag gets the flag back when its
                                // file exists, and is reset to NONE when it does not.
                                if (currentItem.saved) {
                                    // -- verify the saved file really exists:
                                    if (!(canReadFiles && activity.isCachedFileAvailable(currentItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (currentItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // --- reset invalid DOWNLOADED status:
                                    if (canReadFiles && activity.isCachedFileAvailable(currentItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState thisState = currentItem.state;
                                // Queued downloads resume only when the network is connected.
                                // PLAYING or STREAMING on any row other than the service's current
                                // track of this list is reset to STOPPED.
                                if (isConnected && thisState == CacheItem.CacheState.QUEUED) {
                                    // --- start downloading an item that was queued before
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((thisState == CacheItem.CacheState.PLAYING
                                        || thisState == CacheItem.CacheState.STREAMING)
                                        && (!isListeningToPlaylist || !isCurrent)) {
                                    // -- this item cannot be playing or streaming
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track of this list is marked STREAMING or
                            // PLAYING while playing, and PAUSED while paused. This marks a change
                            // on every run while the track plays or is paused.
                            if (isListeningToPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setItemStatus(uri, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // -- audioService is not yet active -- just check the cached files:
                    int count = activity.playlist.getTrackCount();
                    // --- for each item...
                    for (int t=0; t<count; ++t) {
                        // --- exit immediately if cancelled!
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getTrack(t);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem currentItem = activity.cacheService.getItem(uri);
                                if (currentItem.saved) {
                                    // -- verify the saved file really exists:
                                    if (!(canReadFiles && activity.isCachedFileAvailable(currentItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (currentItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // --- reset invalid DOWNLOADED status:
                                    if (canReadFiles && activity.isCachedFileAvailable(currentItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result is a Boolean, so onPostExecute can unbox it directly.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // --- bail out if cancelled...
            Boolean indicateChanges = (Boolean)result;
            // A cancelled task does not touch the views, even if it found changes.
            if (!isCancelled() && indicateChanges) {
                // --- ...or update view if changes must be shown:
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // ----- RINGTONES: ----

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both broadcasts are received and consumed without showing feedback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback shown
            }
            else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.ERROR".equals(action)) {
                // No feedback shown
            }
        }
    }

    /**
     * type is 1, 2 or 3 and doubles as the runtime permission request code, so
     * onRequestPermissionsResult can map the answer back. When a rationale is due, the request
     * goes out only after the user confirms; declining or cancelling clears the pending fields.
     * With the permission already granted, the track is set at once and the pending fields are
     * cleared.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, writePermission)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have the WRITE_EXTERNAL_STORAGE permission:
            // --- Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // --- user confirms that file storage can be used:
                                    ActivityCompat.requestPermissions(Audio449029.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission:
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // --- We already have the WRITE_EXTERNAL_STORAGE permission...
            switch (type) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
                default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** asks SetRingtoneService to set the track as the given RingtoneManager type */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        // Requires mounted external storage and a valid track. Streams are refused, and so are
        // ringtones on devices with no phone radio, each with a toast naming the sound type.
        // Otherwise the item, playlist folder and type go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getTrack(trackIndex);
                }
                else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.AUDIO_ITEM",
                            trackItem);
                    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException; callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /** true unless the device reports no phone radio */
    private boolean isPhoneDevice() {
        // A missing telephony service counts as a phone, so only a reported PHONE_TYPE_NONE hides
        // the ringtone entry.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The pending fields are stored before the dialog, so onActivityResult can resume the same
     * action after the user returns from the system write-settings screen, opened with request
     * code 50.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Settings must be opened to grant the permission:
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy"));
                            startActivityForResult(intent, 50);
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private boolean canWriteSettings() {
        // From API 23 (M) on, writing system settings needs a grant the user gives in Settings, so
        // it is checked every time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Write settings permission may have been approved after getting out of Settings:
            return Settings.System.canWrite(this);
        }
        // Write permission granted at install for older Android:
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen. When the grant is now present and a
        // request is still pending, the storage permission step runs next; otherwise the pending
        // fields are cleared.
        if (requestCode == 50) {
            // --- came back from settings intent:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type set in setRingtoneWithPermission. A denial does
        // nothing, and the pending fields are cleared after every result, codes the superclass
        // handles included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    // ----- PLAYLIST MANAGER INTEGRATION: ----

    /** hands a newly loaded playlist to the audio service, keeping the service's current track */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The receivers set playlist to the new list before calling this, so isSame compares the
        // service's list with the new list. A different list that does not match is left in place.
        // A matching one passes its current track on: the service's index is kept when it still
        // points at the service's current item; otherwise the item is searched by identity and
        // then by URI. The last known state is copied, and the service gets the new list, also
        // when it had none.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.isSame(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // -- try to set new list to service's current track
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(serviceList.getTrack(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // --- associate last-known playback state with loaded list:
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded lists replace the shown one,
     * take the saved modes, go to the service and refill the rows. A list that is not loaded is
     * expanded instead. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old shown list.
                boolean isCorrectlyManaged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // --- save listening mode data:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // --- get the new playlist:
                Playlist loadedPlaylist = Audio449029_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the shown playlist and the rows as they were.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // --- fill list with new items:
                    refreshPlaylistAdapter();
                    // --- update repeat and shuffle mode UI:
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list is saved back through the manager after it is shown.
                    savePlaylist();
                    if (isCorrectlyManaged) {
                        // --- assign new playlist to audioService
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // --- rebuild player UI:
                    refreshPlayerUi();
                    // Restarts the blinking time when the service is paused on the list just
                    // loaded.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // --- expand new playlist:
                expandPlaylist();
            }
            else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, without the save. The refresh animation stops
                // whether or not a list came back.
                boolean isCorrectlyManaged = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // --- save listening mode data:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // -- get the new playlist:
                Playlist expandedPlaylist = Audio449029_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // --- fill list with new items:
                    refreshPlaylistAdapter();
                    // --- update repeat and shuffle mode UI:
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isCorrectlyManaged) {
                        // --- assign new playlist to audioService
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist already available
            }
            else if ("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.Audio449029.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus sPlayStatus = PlaylistStatus.valueOf(sStatus);
                    // Only expansion errors change the UI, by stopping the refresh animation; save
                    // and load errors are ignored.
                    switch (sPlayStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        break;
                        default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Before the options menu exists, the animation is only flagged, and onCreateOptionsMenu
     * starts it once the refresh item is created.
     */
    private void startRefreshAnimation() {
        // Animate action bar item if menu item already created
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred start cannot run after a stop.
     */
    private void stopRefreshAnimation() {
        // Stop animating action bar item:
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
