/*
 * Drives Audio449029 as a user would, with real AudioService and AudioCacheService instances bound
 * in setUp. Row taps and buttons start service intents that deliver() passes to onStartCommand.
 * The row context menu reaches track info, ringtone setting and the download cache. A local
 * TestHttpServer serves the remote file and the stream's status page. Background work is awaited
 * with await, which polls a condition while idling the main looper. Each test opens a fresh
 * screen, and tearDown closes the server if the test started one.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** Audio449029 as a user drives it, with AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio449029Test {

    private Application app;
    /**
     * Created once per test and bound by intent, so the screen and the test act on the same
     * service and cache instances.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<Audio449029> controller;
    private Audio449029 activity;
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // The cache registry is static: drop a map an earlier test left.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Every data source reports 75000 ms, which is why the total time reads "1:15": 75 s is 1
        // minute and 15 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Each bind intent of the screen gets its own service.
        ShadowApplication shadowApp = shadowOf(app);
        // The AudioService binder is matched on an intent carrying the START action, so it must
        // equal the intent the screen binds with.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.PREFIX + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        // The screen is opened only after both binders are registered, since it binds on creation.
        open();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio449029.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** idles the main thread until the condition holds (background tasks post their results) */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of a 25 ms sleep and an idle, about five seconds, before the final
        // check fails with "timed out".
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.call());
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The RecyclerView only creates view holders once measured and laid out. Rows outside the
        // 1000 × 2000 box have no holder, and findViewHolderForAdapterPosition then returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** hands the screen's last request with this action to the bound service */
    private void deliver(String action) {
        Intent intent;
        // Drains the recorded starts until the first intent with the wanted action. Any intents
        // taken before it are discarded, and if none match an AssertionError is thrown.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                audioService.onStartCommand(intent, 0, 1);
                idle();
                return;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Like deliver, this consumes every start it passes over, and it returns null once the
        // queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** long-presses the row and picks the context menu entry with this title */
    private void chooseRowAction(int position, int titleId) {
        row(position).performLongClick();
        idle();
        // The context menu is the newest dialog, and its entries are matched by their displayed
        // title string.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        String title = activity.getString(titleId);
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row action " + title);
    }

    private boolean offers(int position, int titleId) {
        row(position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        boolean found = false;
        for (int i = 0; i < entries.getCount(); i++) {
            // Uses |= so found stays true once any entry matches; the loop checks every entry.
            found |= activity.getString(titleId).equals(entries.getItem(i).toString());
        }
        // The menu is closed so it does not linger over the screen before the next action.
        menu.dismiss();
        idle();
        return found;
    }

    private void playRow(int position) {
        row(position).performClick();
        // A row tap only records a start request, and nothing plays until deliver hands
        // ACTION_PLAY to the service.
        deliver(AudioService.ACTION_PLAY);
    }

    @Test
    public void listShowsTheTracks_andTappingARowPlaysIt() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio449029_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio449029_track_descriptions);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }

        playRow(0);

        assertTrue(audioService.isPlaying());
        assertEquals(titles[0], audioService.getCurrentItem().title);
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(titles[0], text(activity.getWindow().getDecorView(), R.id.track_title));
        // 75000 ms goes through TimeFormat as 75 s, which is 1 minute and 15 seconds, so "1:15".
        assertEquals("1:15", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(activity.getString(R.string.row_status_playing), text(row(0), R.id.row_status));

        activity.findViewById(R.id.pause).performClick();
        deliver(AudioService.ACTION_PAUSE);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(activity.getString(R.string.row_status_paused), text(row(0), R.id.row_status));
    }

    @Test
    public void nextPreviousShuffleAndRepeat_changeTheService_andPersistAcrossARestart() {
        playRow(0);
        activity.findViewById(R.id.next).performClick();
        deliver(AudioService.ACTION_NEXT);
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        activity.findViewById(R.id.prev).performClick();
        deliver(AudioService.ACTION_PREVIOUS);
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());

        // The first shuffle tap moves the playlist from sequential to shuffle and toasts that it
        // is on. The first repeat tap sets ONE_TRACK.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

        // The screen is destroyed and rebuilt while the same service instances stay bound.
        controller.pause().stop().destroy();
        open();

        // The toggles go on from the saved modes.
        activity.findViewById(R.id.indicator_repeat).performClick();
        // From ONE_TRACK, the next repeat tap gives ALL_TRACKS, and shuffle goes back to
        // SEQUENTIAL with the "off" toast.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void share_sendsTheListeningToText() {
        playRow(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text fills listening_to with the title of the track playing from row 0.
        assertEquals(activity.getString(R.string.listening_to, "Al-Fatiha"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private String trackInfoShown(int position) throws Exception {
        chooseRowAction(position, R.string.audio_context_menu_track_info);
        // The track info dialog is a support AlertDialog, unlike the platform AlertDialog used for
        // the context menu. Its tags load in the background, so the test waits for it to show.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        View shoutcast = info.findViewById(R.id.shoutcast_text);
        // Joins the title and description with "|", adding the stream text only when that view is
        // visible.
        String text = text(info.getWindow().getDecorView(), R.id.title_text) + "|"
                + text(info.getWindow().getDecorView(), R.id.description_text)
                + (shoutcast.getVisibility() == View.VISIBLE ? "|" + ((TextView) shoutcast).getText() : "");
        info.dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        activity.removeDialog(2);
        idle();
        return text;
    }

    @Test
    public void trackInfo_showsTheAssetsTheUrlsAndTheStreamsFields() throws Exception {
        // Row 0 is a bundled asset and row 1 a downloadable URL, each shown as title and
        // description.
        assertEquals("Al-Fatiha|Bundled with the app", trackInfoShown(0));
        assertEquals("Al-Ikhlas|Download for offline listening", trackInfoShown(1));
        int stream = streamRow();
        (server = new TestHttpServer()).serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Surah Al-Mulk</body></html>");
        String shown = trackInfoShown(stream);
        // The title follows a blank line in the shown text.
        assertTrue(shown, shown.contains("\n\nSurah Al-Mulk|"));
        assertTrue(shown, shown.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(shown, shown.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    private int streamRow() {
        // Returns the first row whose type is "stream", and fails the test when the screen has
        // none.
        String[] types = activity.getResources().getStringArray(R.array.Audio449029_track_types);
        for (int i = 0; i < types.length; i++) {
            if ("stream".equals(types[i])) {
                return i;
            }
        }
        throw new AssertionError("Audio449029 has no live stream track");
    }

    /** the platform's media provider, which Robolectric does not host */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void notificationSound_withThePermissionGranted_changesTheDefault() throws Exception {
        // Both write permissions are granted and external storage is reported mounted, which sets
        // up the granted case this test is named for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        chooseRowAction(0, R.string.audio_context_menu_notification_sound);
        // The recorded request is run through a service built with that intent, since nothing
        // starts it otherwise.
        Intent request = nextStarted(SetRingtoneService.class);
        assertNotNull(request);
        Robolectric.buildService(SetRingtoneService.class, request).create().startCommand(0, 1);

        // The setting is written in the background, so the test polls until it appears.
        await(() -> Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The sound file is also expected as al_fatiha.mp3 in the public notifications directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "al_fatiha.mp3").exists());
    }

    @Test
    public void liveStream_refusesToBeASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Choosing a live stream as the alarm sound should only toast a refusal naming the alarm
        // sound, and start no SetRingtoneService.
        chooseRowAction(streamRow(), R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(SetRingtoneService.class));
    }

    @Test
    public void downloadCancelAndDelete_fromARow_reachTheCache_andTheRowFollows() throws Exception {
        String uri = activity.getResources().getStringArray(R.array.Audio449029_track_files)[1];
        (server = new TestHttpServer()).serve("/audio/al_ikhlas.mp3", 200, "audio/mpeg", new byte[32 * 1024], 30);
        // Before anything is cached, the row must not offer deletion.
        assertFalse(offers(1, R.string.audio_context_menu_delete_cached_file));

        chooseRowAction(1, R.string.audio_context_menu_download);
        // Choosing download marks the item QUEUED in the cache before any downloader runs, and the
        // row shows it.
        assertEquals(CacheItem.CacheState.QUEUED, cacheService.getItem(uri).state);
        assertEquals(activity.getString(R.string.row_status_queued), text(row(1), R.id.row_status));
        // One downloader instance receives both the start and, later, the cancel request, so the
        // cancel reaches the running download.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 1);
        await(() -> activity.getString(R.string.row_status_downloading).equals(text(row(1), R.id.row_status)));

        chooseRowAction(1, R.string.audio_context_menu_cancel_download);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Once the cache reports CANCELLED, the row's status view is hidden.
        await(() -> cacheService.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertEquals(View.GONE, row(1).findViewById(R.id.row_status).getVisibility());

        chooseRowAction(1, R.string.audio_context_menu_download);
        // A new downloader runs the second download through to the saved state.
        Robolectric.buildService(FileDownloader.class).create().get().onStartCommand(nextStarted(FileDownloader.class), 0, 1);
        await(() -> activity.getString(R.string.row_status_saved).equals(text(row(1), R.id.row_status)));
        // The cache service gives the saved file's path, which the deletion below must remove.
        File file = new File(cacheService.getFilePath(uri));
        assertTrue(file.exists());

        chooseRowAction(1, R.string.audio_context_menu_delete_cached_file);
        // Deletion finishes asynchronously, so the test waits for both the file to go and the
        // status to hide. The row then offers download again.
        await(() -> !file.exists() && row(1).findViewById(R.id.row_status).getVisibility() == View.GONE);
        assertTrue(offers(1, R.string.audio_context_menu_download));
    }
}
