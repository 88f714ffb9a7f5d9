/*
 * Runs one set of tests against each of three playlist-manager IntentServices. Each row gives the
 * manager class, its action prefix, static setters and getters for the current playlist, and a
 * lambda that calls onHandleIntent directly. A test builds an intent named prefix + "action." +
 * name, runs the work on the test thread, then idles the main looper so local broadcasts reach the
 * recorder. broadcasts turns each recorded broadcast into "NAME" or "NAME:STATUS". The current
 * playlist is static state that outlives a test, so setUp clears it. Every action reads and writes
 * test_playlist.json in the app's files directory.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each playlist manager's LOAD, EXPAND (+SAVE_AFTER_EXPANDING), SAVE and CANCEL, through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix for all three managers, while action and broadcast names use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * An M3U list with two entries. The first has a relative path; the second has duration -1, and
     * the tests expect that entry to become a stream track.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:312,Dua Kumayl\n../audio/dua_kumayl.mp3\n"
            + "#EXTINF:-1,Dua Radio\n" + TestHttpServer.BASE + "/radio/duas\n";

    /**
     * "{0}" names each run after its manager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {Audio449029_PlaylistManager.class, Audio449029_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audio449029_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio449029_PlaylistManager::getCurrentPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audio449029_PlaylistManager) s).onHandleIntent(i)},
                {Audio455942_PlaylistManager.class, Audio455942_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audio455942_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio455942_PlaylistManager::getCurrentPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audio455942_PlaylistManager) s).onHandleIntent(i)},
                {Audio452842_PlaylistManager.class, Audio452842_PlaylistManager.getPrefix(),
                        (Consumer<Playlist>) Audio452842_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio452842_PlaylistManager::getCurrentPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audio452842_PlaylistManager) s).onHandleIntent(i)},
        });
    }

    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final BiConsumer<IntentService, Intent> worker;

    private Application app;
    private ServiceController<? extends IntentService> controller;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Appends every delivered broadcast in arrival order; the tests index into this list.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(Class<? extends IntentService> managerClass, String prefix,
                               Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent,
                               BiConsumer<IntentService, Intent> worker) {
        this.managerClass = managerClass;
        this.prefix = prefix;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
        this.worker = worker;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The recorder listens for all five outcome broadcasts, such as prefix +
        // "broadcast.PLAYLIST_SAVED".
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The static current playlist would otherwise carry over from an earlier test or manager.
        setCurrent.accept(null);
        // Only create runs here. No start command is sent, so nothing is queued for the service's
        // own worker.
        controller = Robolectric.buildService(managerClass).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private Intent action(String name) {
        // Every action names the same file, so a SAVE and a later LOAD meet in the same place.
        return new Intent(prefix + "action." + name, null, app, managerClass).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** What the IntentService worker does with a queued intent, then the broadcasts are delivered. */
    private void handle(Intent intent) {
        worker.accept(controller.get(), intent);
        // LocalBroadcastManager delivers through the main looper, so the broadcasts are recorded
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // A broadcast prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
            // "PLAYLIST_NOT_LOADED:NOT_FOUND".
            String name = intent.getAction().substring(prefix.length() + "broadcast.".length());
            String status = intent.getStringExtra(EXTRA + "STATUS");
            names.add(status != null ? name + ":" + status : name);
        }
        return names;
    }

    private static Playlist threeTracks() {
        // Three tracks, one each of type asset, remote and stream, so a round trip must keep all
        // three kinds.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio449029/playlist_1", "Recitations")
                .withTracks(new String[]{"al_fatiha.mp3", TestHttpServer.BASE + "/audio/an_nas.mp3", TestHttpServer.BASE + "/radio/live"},
                        new String[]{"Al-Fatiha", "An-Nas", "Radio"}, new String[]{"Bundled", "Remote", "Live"},
                        new String[]{"asset", "remote", "stream"});
        // The path is set so the loaded list's folder can be checked against it.
        builder.path = "Audio449029/playlist_1";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    /** The list a screen hands over before asking for an expansion of its arrays. */
    private void expandArrays(boolean save) {
        // The list starts without tracks; after a failed expansion the test expects it to remain
        // empty.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio455942/playlist_875067_391844_455942";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClass = Audio455942.class.getName();
        setCurrent.accept(builder.build());
        // EXPAND takes the four array resources of Audio455942. The save flag decides whether a
        // SAVE follows the expansion.
        handle(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio455942_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio455942_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio455942_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio455942_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
    }

    @Test
    public void saveThenLoad_roundTripsTheTracks() {
        Playlist saved = threeTracks();
        // Index 2 points at the stream track, so the load must restore both the index and the
        // current track.
        saved.setCurrentIndex(2);
        setCurrent.accept(saved);
        handle(action("SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());

        setCurrent.accept(null);
        // A 60,000 ms maximum age accepts the file saved a moment before.
        handle(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60_000L));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        // The loaded broadcast is the second one recorded and carries the playlist's id.
        assertEquals(saved.playlistId, received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrent.get();
        assertTrue(loaded.hasSameTracks(saved));
        assertTrue(loaded.matches(saved));
        assertEquals("Audio449029/playlist_1", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.getTrack(0).isAsset());
        assertTrue(loaded.getCurrentTrack().type.isStream());
    }

    @Test
    public void loadOfAMissingFile_isNotFound() {
        handle(action("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());
        assertNull(getCurrent.get());
    }

    @Test
    public void loadOfAFileThatIsNoPlaylist_isAnErrorLoading() throws Exception {
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        handle(action("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
        assertNull(getCurrent.get());
    }

    @Test
    public void loadOfAStaleFile_isStale_unlessTheAgeCheckIsOff() throws Exception {
        setCurrent.accept(threeTracks());
        handle(action("SAVE"));
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp is moved 25 hours back. Against a 24 h limit (86,400,000 ms) that makes
        // the file stale.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600_000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        setCurrent.accept(null);

        handle(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 3600_000L));
        // Index 1 is used because the SAVE broadcast came first.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", broadcasts().get(1));
        assertNull(getCurrent.get());

        // The screens' and the service's load intent (max age 0) takes a file of any age.
        Intent anyAge = new Intent(prefix + "action.LOAD", null, app, managerClass)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        handle(anyAge);
        assertEquals("PLAYLIST_LOADED", broadcasts().get(2));
        assertEquals(3, getCurrent.get().getTrackCount());
    }

    @Test
    public void expandOfAnM3uEntry_givesItsTracks_thenSaves() throws Exception {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // The service plays a list with the same id, so the manager is expected to hand it the
        // expanded tracks.
        audio.get().setPlaylist(new Playlist.PlaylistBuilder("Audio455942/playlist_875067_391844_455942", null).build());
        try (TestHttpServer server = new TestHttpServer().serve("/lists/duas.m3u", "audio/x-mpegurl", M3U)) {
            expandArrays(true);
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            // The service playing this list takes the expanded tracks.
            assertEquals(4, audio.get().getPlaylist().getTrackCount());
            audio.destroy();

            Playlist expanded = getCurrent.get();
            assertEquals("Audio455942/playlist_875067_391844_455942", expanded.playlistId);
            assertEquals("Audio455942/playlist_875067_391844_455942", expanded.folder);
            assertEquals(Audio455942.class.getName(), expanded.ownerClass);
            assertEquals(4, expanded.getTrackCount());
            assertTrue(expanded.getTrack(0).isAsset());
            assertTrue(expanded.getTrack(1).type.isStream());
            AudioItem kumayl = expanded.getTrack(2);
            assertEquals("Dua Kumayl", kumayl.title);
            // The relative path "../audio/dua_kumayl.mp3" is resolved against the list's URL under
            // /lists/, giving BASE + "/audio/dua_kumayl.mp3".
            assertEquals(TestHttpServer.BASE + "/audio/dua_kumayl.mp3", kumayl.uri);
            assertTrue(kumayl.isDownloadable() && !kumayl.type.isStream());
            assertEquals("Dua Radio", expanded.getTrack(3).title);
            assertTrue(expanded.getTrack(3).type.isStream());

            // What was saved is what the screen loads on its next start.
            setCurrent.accept(null);
            handle(action("LOAD"));
            assertTrue(getCurrent.get().hasSameTracks(expanded));
        }
    }

    @Test
    public void expandOfAnUnreachableEntry_isAnError() throws Exception {
        // The host answers, but not with the list.
        try (TestHttpServer server = new TestHttpServer()) {
            // The server serves no list, so fetching it fails during expansion.
            expandArrays(true);
        }
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), broadcasts());
        // The error names the playlist that failed, and no save follows: the list stays empty and
        // no file is written.
        assertEquals("Audio455942/playlist_875067_391844_455942", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(0, getCurrent.get().getTrackCount());
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancel_stopsTheNextExpansion() {
        Playlist before = threeTracks();
        setCurrent.accept(before);
        // CANCEL goes through the service's start command, not the worker lambda. The next EXPAND
        // must then report CANCELLED_EXPANDING and leave the same playlist object in place.
        controller.withIntent(new Intent(prefix + "action.CANCEL", null, app, managerClass)).startCommand(0, 1);
        handle(action("EXPAND"));
        assertEquals("ERROR:CANCELLED_EXPANDING", broadcasts().get(0));
        assertSame(before, getCurrent.get());
    }

    @Test
    public void saveWithoutAList_isAnError() {
        // setUp cleared the current playlist, so SAVE has nothing to write and reports
        // ERROR_SAVING with the file name.
        handle(action("SAVE"));
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), broadcasts());
        assertNotNull(received.get(0).getStringExtra(EXTRA + "FILENAME"));
    }
}
