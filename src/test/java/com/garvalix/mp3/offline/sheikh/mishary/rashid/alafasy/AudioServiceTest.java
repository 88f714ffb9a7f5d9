/*
 * Robolectric tests of AudioService and SoundboardService playback. ShadowMediaPlayer gives every
 * source a duration of 1000 ms. Each service is created and bound through its ServiceBinder, then
 * driven by action intents through send, which raises startId and idles the main looper. A local
 * receiver adds each STATE_CHANGED state, in order, to states and keeps every matching broadcast
 * in broadcasts, so tests can assert exact state sequences. The static AudioCacheService entry
 * "audio_cache.dat" is set for one test and cleared again in its finally block.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.";
    /**
     * The TRACK_INDEX extra picks the playlist position to play. A play intent without it resumes
     * the current track.
     */
    private static final String TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String URL0 = "http://media.example.test:18089/audio/al_ikhlas.mp3";
    private static final String URL1 = "http://media.example.test:18089/audio/an_nas.mp3";
    /**
     * DURATION is both the length the fake player reports and how far playToTrackEnd advances the
     * clock, which brings a track to its end.
     */
    private static final int DURATION = 1000;

    private Application context;
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * send raises startId on each call, so every command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // The receiver registers for STATE_CHANGED and ERROR with CATEGORY_DEFAULT, so the
        // service's broadcasts match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
                // Only STATE_CHANGED broadcasts add to states, using their STATE extra. ERROR
                // broadcasts are kept only in broadcasts.
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                }
            }
        }, filter);
    }

    private Playlist twoTracks(String first) {
        // The four arrays hold one value per track, in track order. The titles "One" and "Two"
        // show up as the now-playing text and in error messages.
        return new Playlist.PlaylistBuilder("Audio449029/playlist", "Test").withTracks(new String[]{first, URL1},
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"remote", "remote"}).build();
    }

    /** Creates the service and binds it the way the screens do, through its ServiceBinder. */
    @SuppressWarnings("unchecked")
    private <T extends AudioService> T bind(ServiceController<T> controller) {
        controller.create();
        // onBind returns the ServiceBinder, and its reference gives back the service. The
        // unchecked cast lets the SoundboardService test get its subtype.
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(P + "audio.action.START"));
        return (T) binder.reference.get();
    }

    private void send(ServiceController<?> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling after each command runs the posted state changes and broadcasts before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps scanning so that the last matching broadcast is returned, not the first.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeNextAndStop() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller);
        Playlist playlist = twoTracks(URL0);
        service.setPlaylist(playlist);

        send(controller, new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, 0));
        // The play command gives exactly Preparing then Playing. The foreground notification is
        // checked below.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals(URL0, service.getCurrentItem().uri);
        assertEquals("One", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // PAUSE_IF_PLAYING / PLAY_IF_PAUSED: AdsTest, as the interstitial sends them.
        send(controller, new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        // A play action without an index resumes the paused track rather than starting another.
        send(controller, new Intent(service.getPlayAction()));
        assertTrue(service.isPlaying());
        assertEquals(URL0, service.getCurrentItem().uri);

        send(controller, new Intent(service.getNextAction()));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(URL1, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // URL1 has no cache entry in this test, so it plays as a stream.
        assertTrue(service.isStreaming());

        send(controller, new Intent(service.getStopAction()));
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
        // After stop, the position reads -1, foreground has ended and no notifications are left.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    // An asset track played from the playlist's folder: Audio449029Test's first row.

    @Test
    public void cachedRemoteTrackPlaysFromItsFile() throws IOException {
        // An empty file in the files directory stands as URL0's cached copy. The flagged map entry
        // under "audio_cache.dat" points the service to it.
        File file = new File(context.getFilesDir(), "al_ikhlas.mp3");
        assertTrue(file.createNewFile());
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(URL0, file.getAbsolutePath());
        cache.setItemFlag(URL0, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
            AudioService service = bind(controller);
            service.setPlaylist(twoTracks(URL0));

            send(controller, new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, 0));
            assertTrue(service.isPlaying());
            // Played from the file, the track does not count as streaming.
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    /**
     * Kept between calls so that each playToTrackEnd destroys the previous service before binding
     * a new one.
     */
    private ServiceController<AudioService> endController;

    /** Plays a track to its end; the service of the previous call is destroyed first. */
    private AudioService playToTrackEnd(Playlist.RepeatMode mode, int index) {
        if (endController != null) {
            endController.destroy();
        }
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        endController = controller;
        AudioService service = bind(controller);
        service.setPlaylist(twoTracks(URL0));
        service.setRepeatMode(mode);
        send(controller, new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, index));
        // States are cleared after the play command, so only the changes caused by the track
        // ending are recorded.
        states.clear();
        // Advancing the fake clock by DURATION brings the current track to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        return service;
    }

    @Test
    public void trackEndAdvancesPerRepeatMode() {
        // With OFF, ending index 0 moves to URL1 and ending the last track only stops. ONE_TRACK
        // replays index 1, and ALL_TRACKS wraps around to URL0.
        AudioService service = playToTrackEnd(Playlist.RepeatMode.OFF, 0);
        assertEquals(URL1, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service = playToTrackEnd(Playlist.RepeatMode.OFF, 1);
        assertEquals(Arrays.asList("Stopped"), states);

        service = playToTrackEnd(Playlist.RepeatMode.ONE_TRACK, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        service = playToTrackEnd(Playlist.RepeatMode.ALL_TRACKS, 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(URL0, service.getCurrentItem().uri);
    }

    @Test
    public void trackThatFailsToOpenBroadcastsError() {
        String bad = "http://media.example.test:18089/audio/missing.mp3";
        // Setting this source throws an IOException. The ERROR message uses the track title
        // ("Unable to play One"), the service stops and the duration reads -1.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("not found"));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller);
        service.setPlaylist(twoTracks(bad));

        send(controller, new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, 0));
        assertEquals("Unable to play One", lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlays() throws Exception {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller);
        final Playlist playlist = twoTracks(URL0);
        // The play intent names another playlist id and carries a PendingIntent wrapping the
        // manager's load intent. The service has no playlist, so it sends that load intent instead
        // of playing.
        Intent load = Audio449029_PlaylistManager.createLoadIntent(context, "Audio449029_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY")
                .putExtra(TRACK_INDEX, 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.playlistId)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));

        send(controller, play);
        assertNull(service.getPlaylist());
        assertEquals(load.getComponent(), shadowOf(context).getNextStartedService().getComponent());

        // The manager hands the loaded list over from its worker thread.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        // join makes sure onPlaylistLoaded has returned. The idle then runs what it handed to the
        // main looper, which sets the playlist and plays index 1.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertEquals(URL1, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPlayWhilePlayingRewindsAndNoisyPauses() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class);
        // The same bind helper returns the SoundboardService subtype through the unchecked cast.
        SoundboardService service = bind(controller);
        service.setPlaylist(twoTracks(URL0));
        Intent play = new Intent(service.getPlayAction()).putExtra(TRACK_INDEX, 0);

        send(controller, play);
        assertTrue(service.isPlaying());
        // Advancing the clock 400 ms moves the playback position to at least 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(service.getPosition() >= 400);

        // Sending the same play intent while playing rewinds to 0 and keeps playing.
        send(controller, play);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        // The noisy-audio broadcast is sent through the context, not the local manager, and the
        // service pauses on it.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
    }
}
