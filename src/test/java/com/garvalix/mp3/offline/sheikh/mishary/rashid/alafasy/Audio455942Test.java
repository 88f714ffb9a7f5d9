/*
 * Robolectric end-to-end tests of the Audio455942 screen, run against a local TestHttpServer and
 * the AudioService and AudioCacheService controllers held by StartedServices. setUp serves an .m3u
 * list and an mp3 body, and makes every media source report 61000 ms. open builds the screen and
 * pumps the services until four rows render, two of them the .m3u's entries. row lays the
 * RecyclerView out at a fixed size so its rows can be read without a window, and chooseRowAction
 * works the long-press context menu. tearDown closes the screen, then the services, then the
 * server.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The Audio455942 screen, opened with AudioService and AudioCacheService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio455942Test {
    /**
     * EVENING is the .m3u's first entry and the only track the server serves audio bytes for, so
     * the download and tag tests key on it.
     */
    private static final String EVENING = TestHttpServer.BASE + "/audio/dua_evening.mp3";

    private TestHttpServer server;
    private Application app;
    private StartedServices services;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    /**
     * The screen controller stays null until open runs; tearDown checks for that.
     */
    private ActivityController<Audio455942> screen;

    @Before
    public void setUp() throws Exception {
        // The screen's .m3u entry, expanded when the screen opens:
        server = new TestHttpServer()
                .serve("/lists/duas.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:185,Evening Dua\n" + EVENING
                        + "\n#EXTINF:240,Night Dua\n" + TestHttpServer.BASE + "/audio/dua_night.mp3\n")
                .serve("/audio/dua_evening.mp3", 200, "audio/mpeg", new byte[4096], 0);
        app = RuntimeEnvironment.getApplication();
        // Every data source reports 61000 ms, which the screen shows in time_total as "1:01" (61 s
        // is 1 min 1 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        // StartedServices supplies the audio and cache controllers the tests read service state
        // from, and its runUntil pumps them until a condition holds.
        services = new StartedServices(app);
        audio = services.audio;
        cache = services.cache;
    }

    /** LocalBroadcastManager outlives the test: the screen and the services stop listening as they would on a device. */
    @After
    public void tearDown() {
        // The screen is null when a test failed before open. Otherwise it goes through pause, stop
        // and destroy, so it stops listening before the services go.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        services.destroy();
        server.close();
    }

    /** Opens the screen and runs the services it starts until its list shows the expanded tracks. */
    private Audio455942 open() throws Exception {
        // Four titles means the list has been expanded: the two .m3u entries follow the two rows
        // that come before them.
        screen = Robolectric.buildActivity(Audio455942.class).setup();
        services.runUntil(() -> titles().size() == 4);
        return screen.get();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // The list is measured and laid out again on each call so that holders exist for the
        // positions that fit in 480x2000 pixels. A position without a holder gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        View row;
        // Rows are read from position 0 upward until one has no holder, so only rows that fit in
        // the 2000-pixel layout are counted.
        while ((row = row(titles.size())) != null) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks the context menu entry with this title; false when it is not offered. */
    private boolean chooseRowAction(int position, int titleId) {
        // The long click opens the context menu as an AlertDialog, and idling lets it show before
        // getLatestDialog reads it.
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(titleId).equals(entries.getItem(i).toString())) {
                // Clicking through the shadow runs the menu's item handler, and the idle that
                // follows processes whatever it posts.
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // When the entry is not offered, the menu is closed so it is not left open for later
        // steps.
        menu.dismiss();
        return false;
    }

    @Test
    public void opensWithTheExpandedListAndATappedRowPlaysWithTheControlsFollowing() throws Exception {
        Audio455942 activity = open();
        assertEquals(Arrays.asList("Morning Dua", "Live Quran Radio", "Evening Dua", "Night Dua"), titles());
        // Before anything plays, the track title shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        row(0).performClick();
        // Playback is prepared through the service, so the test pumps the services until the
        // player is playing before it checks the controls.
        services.runUntil(() -> audio.get().isPlaying());
        assertEquals("Morning Dua", text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        // While playing, only the pause control is visible; after pausing, only the play control
        // is.
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));

        activity.findViewById(R.id.pause).performClick();
        services.runUntil(() -> audio.get().isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening_to string formatted with the current track's title.
        assertEquals(app.getString(R.string.listening_to, "Morning Dua"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWhileItsSpinnerRuns() throws Exception {
        Audio455942 activity = open();
        // The refresh item is held before the click so that its action view, which is the spinner,
        // can be watched collapsing.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The click starts a service whose action ends in PlaylistManager.action.EXPAND, and the
        // spinner stays expanded until the services have handled it.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        services.runUntil(() -> !refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Morning Dua", "Live Quran Radio", "Evening Dua", "Night Dua"), titles());
    }

    @Test
    public void shuffleAndRepeatChangeTheServiceAndPersistAcrossARestart() throws Exception {
        Audio455942 activity = open();
        // The first shuffle click turns shuffle on, and the first repeat click moves the service
        // from its starting mode to ONE_TRACK.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        screen.pause().stop().destroy();

        // A new screen carries on from the stored modes:
        activity = open();
        // On the new screen the shuffle click turns shuffle off and the repeat click moves
        // ONE_TRACK to ALL_TRACKS, which shows that the modes set before the restart were kept.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
    }

    @Test
    public void aLiveStreamRefusesToBecomeTheNotificationSound() throws Exception {
        open();
        // With storage mounted and write permission granted, storage cannot be the reason for the
        // refusal; it comes from row 1 being a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(chooseRowAction(1, R.string.audio_context_menu_notification_sound));
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // No service is started, so nothing tries to store the stream.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServerStats() throws Exception {
        // The served stats line is read so that 12 and 9 fill the current-listeners string, 128
        // fills the bitrate string, and the last field becomes the stream title.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Morning Adhkar</body></html>");
        open();
        assertTrue(chooseRowAction(1, R.string.audio_context_menu_track_info));
        // The stats are fetched while the services run, so the test waits until a dialog with a
        // shoutcast row exists.
        services.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live Quran Radio\n\nMorning Adhkar",
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        String stats = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(stats, stats.endsWith(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void theTagsTheTrackInfoReadGoIntoTheRowsShareText() throws Exception {
        // The artist tag is registered for EVENING's data source, so it is returned when the track
        // info reads that URL's metadata.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EVENING, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Evening Reciter");
        Audio455942 activity = open();
        // Opening track info on row 2 is what reads the tag. The dialog is then dismissed so the
        // share menu can open.
        assertTrue(chooseRowAction(2, R.string.audio_context_menu_track_info));
        services.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(chooseRowAction(2, R.string.audio_context_menu_share));
        // The share text for a tagged track takes the form title (artist) uri.
        assertEquals(app.getString(R.string.listening_to, "Evening Dua (Evening Reciter) " + EVENING),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndDeleteFromARowReachTheCacheAndTheRowFollows() throws Exception {
        open();
        // Row 1 is a stream, so its menu has no download entry and chooseRowAction returns false.
        assertFalse("a stream is not downloadable", chooseRowAction(1, R.string.audio_context_menu_download));
        assertTrue(chooseRowAction(2, R.string.audio_context_menu_download));
        services.runUntil(() -> cache.get().isCached(EVENING));
        // Once the cache holds the file, row 2's status reads row_status_saved. After the delete
        // it reads as an empty string.
        assertEquals(app.getString(R.string.row_status_saved),
                ((TextView) row(2).findViewById(R.id.row_status)).getText().toString());

        assertTrue(chooseRowAction(2, R.string.audio_context_menu_delete_cached_file));
        services.runUntil(() -> !cache.get().isCached(EVENING));
        assertEquals("", ((TextView) row(2).findViewById(R.id.row_status)).getText().toString());
    }
}
