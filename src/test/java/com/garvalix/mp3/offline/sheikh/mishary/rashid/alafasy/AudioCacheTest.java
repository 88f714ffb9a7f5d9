/*
 * Robolectric tests of AudioCacheService and the helper services it starts: FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Each test drives them with action
 * intents and checks the local broadcasts they send. Robolectric only records the services an app
 * starts, so startNext takes the next recorded intent and runs it in a new controller, checking
 * its class; tests therefore call startNext in the order the cache service asks. A recorder
 * collects every listed broadcast into received, and await polls the main looper while downloads
 * run on other threads. Every controller goes into started and is destroyed in tearDown.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService and its helper services, started by their intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes every action, broadcast and extra name used in these tests.
     */
    private static final String P = "com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.";
    /**
     * These are the broadcasts the recorder registers for, each prefixed with P.
     */
    private static final String[] ACTIONS = {
            "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
            "FileDownloader.broadcast.ERROR"};

    private TestHttpServer server;
    private Application app;
    /**
     * Filled on the main looper as local broadcasts are delivered. A test clears it so that later
     * finds only see intents sent after that point.
     */
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> started = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestHttpServer();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(P + action);
        }
        // An intent matches a filter only if the filter lists all of the intent's categories. If
        // the broadcasts carry CATEGORY_DEFAULT, the filter would not match them without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /** LocalBroadcastManager outlives the test: the services stop listening as they would on a device. */
    @After
    public void tearDown() {
        // Each controller is destroyed once. A test that destroys one itself removes it from
        // started first.
        for (ServiceController<?> controller : started) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.close();
    }

    private static Intent cacheIntent(String action, String extra, String value) {
        // For example, ("DOWNLOAD", "FROM_URI", uri) gives the action P +
        // "AudioCache.action.DOWNLOAD" with the extra P + "extra.FROM_URI" set to uri. A null
        // extra name adds no extra.
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (extra != null) {
            intent.putExtra(P + "extra." + extra, value);
        }
        return intent;
    }

    private ServiceController<AudioCacheService> startCache(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent);
        started.add(controller);
        // The first command uses startId 1; later commands on the same controller pass 2 and 3.
        return controller.create().startCommand(0, 1);
    }

    /** Starts the service the cache service asked for, as Android would: its worker thread handles the intent. */
    private <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // getNextStartedService removes the intent from the recorded queue. The class check makes
        // a test fail when services are started in an order other than the one it expects.
        Intent next = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(type, next);
        started.add(controller);
        return controller.create().startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s. The failure message lists everything received, which shows how far
        // the flow got.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling delivers pending local broadcasts and posted main-thread work before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; received " + received);
            }
            // The short sleep gives the download and loader threads time to move on between
            // checks.
            Thread.sleep(10);
        }
    }

    /**
     * Returns the first matching intent, so a repeated broadcast is only seen as its earliest
     * copy.
     */
    private Intent find(String action) {
        for (Intent intent : received) {
            if ((P + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String action) throws InterruptedException {
        waitFor(() -> find(action) != null);
        return find(action);
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(P + "extra." + name);
    }

    private static byte[] body(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is (i * 31) cut to 8 bits; for example, i = 9 gives 279, stored as 23. The
            // varied pattern lets the file comparison catch misplaced bytes.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws Exception {
        byte[] bytes = body(3000);
        server.serve("/tracks/surah1.mp3", 200, "audio/mpeg", bytes, 0);
        String uri = TestHttpServer.BASE + "/tracks/surah1.mp3";

        // The DOWNLOAD intent makes the cache service ask for a FileDownloader, which startNext
        // runs next.
        ServiceController<AudioCacheService> cache = startCache(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        startNext(FileDownloader.class);
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        String path = extra(downloaded, "TO_PATH");
        assertEquals(uri, extra(downloaded, "FROM_URI"));
        // The DOWNLOADING broadcast already names the same target path that DOWNLOADED reports.
        assertEquals(path, extra(find("AudioCache.broadcast.DOWNLOADING"), "TO_PATH"));
        Intent progress = find("FileDownloader.broadcast.PROGRESS");
        // The first PROGRESS broadcast reports all 3000 of 3000 bytes for this small body.
        assertEquals(3000, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3000, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
        AudioCacheService service = cache.get();
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
        // The first download leaves the item DOWNLOADED; the repeated request below moves it to
        // READY.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);

        // A second DOWNLOAD finds the file: nothing is downloaded again.
        received.clear();
        // The repeat goes to the same service with startId 2. It is answered from the cache: no
        // service is started and the foreground state ends.
        cache.withIntent(cacheIntent("DOWNLOAD", "FROM_URI", uri)).startCommand(0, 2);
        assertEquals(path, extra(await("AudioCache.broadcast.ALREADY_IN_CACHE"), "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // DELETE removes the file, offline too; the entry stays, unflagged.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The delete is sent with no active network, and it still removes the file. The entry
        // stays, with isCached false.
        cache.withIntent(cacheIntent("DELETE", "FROM_URI", uri)).startCommand(0, 3);
        assertEquals(path, extra(await("AudioCache.broadcast.DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertTrue(service.hasEntry(uri));
    }

    @Test
    public void cancelDuringASlowDownloadGivesCancelledAndNoFile() throws Exception {
        // A 40 KiB body gives the cancel time to arrive while the transfer is still running.
        server.serve("/tracks/slow.mp3", 200, "audio/mpeg", body(40 * 1024), 25);
        String uri = TestHttpServer.BASE + "/tracks/slow.mp3";
        ServiceController<AudioCacheService> cache = startCache(cacheIntent("DOWNLOAD", "FROM_URI", uri));
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        // Waiting for DOWNLOADING, then 100 ms, makes sure the transfer has begun before the
        // cancel.
        String path = extra(await("AudioCache.broadcast.DOWNLOADING"), "TO_PATH");
        Thread.sleep(100);

        // cancelDownload does not reach the downloader directly. It starts a CANCEL intent, which
        // the test hands to the same FileDownloader controller.
        cache.get().cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        // The first CANCELLED comes from handling the intent, and the item is already marked
        // CANCELLED.
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getItem(uri).state);

        // The transfer stops at its next progress report, its partial file deleted.
        waitFor(() -> !new File(path).exists() && received.stream().filter(i -> (P + "FileDownloader.broadcast.CANCELLED").equals(i.getAction())).count() == 2);
        // Once the transfer has stopped, neither DOWNLOADED nor a downloader ERROR may appear, and
        // the state stays CANCELLED.
        assertNull(find("AudioCache.broadcast.DOWNLOADED"));
        assertNull(find("FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getItem(uri).state);
        assertFalse(cache.get().isCached(uri));
    }

    @Test
    public void notFoundOrAnHtmlPageIsAnError() throws Exception {
        server.serve("/tracks/missing.mp3", 404, "text/plain", body(10), 0);
        server.serve("/tracks/login.mp3", 200, "text/html; charset=utf-8", body(500), 0);
        // A START intent with no extra just creates the service, so downloads can be requested
        // through its methods.
        ServiceController<AudioCacheService> cache = startCache(cacheIntent("START", null, null));
        // Each case pairs a path with text its ERROR_MESSAGE must contain: the status code 404, or
        // the text/html content type of a page served with status 200.
        String[][] cases = {{"/tracks/missing.mp3", "404"}, {"/tracks/login.mp3", "text/html"}};
        for (String[] c : cases) {
            String uri = TestHttpServer.BASE + c[0];
            received.clear();
            cache.get().downloadFile(uri);
            startNext(FileDownloader.class);
            await("AudioCache.broadcast.ERROR");
            assertTrue(extra(find("FileDownloader.broadcast.ERROR"), "ERROR_MESSAGE").contains(c[1]));
            assertEquals(CacheItem.CacheState.ERROR, cache.get().getItem(uri).state);
            assertFalse(cache.get().isCached(uri));
            // getFilePath still gives a path after a failed download, but no file exists there.
            assertFalse(new File(cache.get().getFilePath(uri)).exists());
            assertNull(find("AudioCache.broadcast.DOWNLOADED"));
        }
    }

    @Test
    public void downloadFinishedAfterSwitchCacheIsRecordedInItsOwnCacheFile() throws Exception {
        server.serve("/tracks/surah3.mp3", 200, "audio/mpeg", body(2000), 0);
        String uri = TestHttpServer.BASE + "/tracks/surah3.mp3";
        ServiceController<AudioCacheService> cache = startCache(cacheIntent("START", null, null));
        // Switching caches starts an AudioCacheLoader for first.dat, and that is run before the
        // download is queued.
        cache.get().switchCache("first.dat");
        startNext(AudioCacheLoader.class);
        cache.get().downloadFile(uri);
        // The switch to second.dat comes while the download is still queued. The services then
        // start in this order: downloader, saver, loader.
        cache.get().switchCache("second.dat");
        startNext(FileDownloader.class);
        startNext(AudioCacheSaver.class);
        startNext(AudioCacheLoader.class);
        await("AudioCache.broadcast.SAVED");

        // The result belongs to first.dat: AudioCacheUpdater records it there.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Because the download finished after the switch, its result arrives through an
        // AudioCacheUpdater rather than in the active map. That is why the file exists while
        // second.dat does not list the uri.
        startNext(AudioCacheUpdater.class);
        String path = extra(await("AudioCache.broadcast.DOWNLOADED"), "TO_PATH");
        assertTrue(new File(path).exists());
        assertFalse(cache.get().isCached(uri));

        // Clearing the static entry for first.dat means switching back has to load it with a
        // loader. The uri is found there only if the updater recorded it.
        AudioCacheService.putCache("first.dat", null);
        received.clear();
        cache.get().switchCache("first.dat");
        startNext(AudioCacheSaver.class);
        startNext(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED");
        assertTrue(cache.get().isCached(uri));
        assertEquals(path, cache.get().getFilePath(uri));
    }

    @Test
    public void savedCacheIsRestoredByAFreshService() throws Exception {
        String uri = TestHttpServer.BASE + "/tracks/surah2.mp3";
        ServiceController<AudioCacheService> first = startCache(cacheIntent("START", null, null));
        // The loader finds no save_test.dat yet and sends ERROR, which the test waits for before
        // filling in the item.
        first.get().switchCache("save_test.dat");
        startNext(AudioCacheLoader.class);
        waitFor(() -> find("AudioCache.broadcast.ERROR") != null); // no file yet
        first.get().setItemFlag(uri, true);
        first.get().setItemStatus(uri, CacheItem.CacheState.READY);
        first.get().updateProgress(uri, 1234);

        // SAVE_CACHE, sent with startId 2, starts an AudioCacheSaver. The saver runs in the
        // foreground and reports the file name in SAVED.
        first.withIntent(cacheIntent("SAVE_CACHE", null, null)).startCommand(0, 2);
        ServiceController<AudioCacheSaver> saver = startNext(AudioCacheSaver.class);
        assertEquals("save_test.dat", extra(await("AudioCache.broadcast.SAVED"), "FILENAME"));
        assertNotNull(shadowOf(saver.get()).getLastForegroundNotification());
        assertTrue(app.getFileStreamPath("save_test.dat").exists());
        first.destroy();
        // The first controller is removed from started so tearDown does not destroy it a second
        // time.
        started.remove(first);
        AudioCacheService.putCache("save_test.dat", null); // as in a new process

        // LOAD_CACHE with FILENAME starts a loader that fills the static cache for that name. The
        // test waits for that entry before switching to it.
        ServiceController<AudioCacheService> second = startCache(cacheIntent("LOAD_CACHE", "FILENAME", "save_test.dat"));
        startNext(AudioCacheLoader.class);
        waitFor(() -> AudioCacheService.getCache("save_test.dat") != null);
        second.get().switchCache("save_test.dat");
        assertTrue(second.get().isCached(uri));
        assertEquals(CacheItem.CacheState.READY, second.get().getItem(uri).state);
        // The flag, the READY state and the progress of 1234 all come back from the saved file.
        assertEquals(1234, second.get().getItem(uri).progress);
    }

    @Test
    public void scheduleMergeAdoptsTheOtherCacheAndDeletesItsFile() throws Exception {
        String mine = TestHttpServer.BASE + "/tracks/mine.mp3";
        String theirs = TestHttpServer.BASE + "/tracks/theirs.mp3";
        // The map is built on its own, with one DOWNLOADED, flagged entry, and written to
        // Audio_merge_cache.dat in the app's files directory.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath(theirs, "/data/cache/theirs.mp3");
        other.setItemFlag(theirs, true);
        other.setItemStatus(theirs, CacheItem.CacheState.DOWNLOADED);
        File otherFile = app.getFileStreamPath("Audio_merge_cache.dat");
        other.write(otherFile);

        ServiceController<AudioCacheService> cache = startCache(cacheIntent("START", null, null));
        cache.get().switchCache("merge_test.dat");
        startNext(AudioCacheLoader.class);
        waitFor(() -> find("AudioCache.broadcast.ERROR") != null);
        // The QUEUED item for mine is checked after the merge to show that existing entries are
        // kept.
        cache.get().setItemStatus(mine, CacheItem.CacheState.QUEUED);

        // scheduleMerge starts a loader for the other file. After LOADED, the file is deleted and
        // its entries are added to merge_test.dat's map with their paths.
        cache.get().scheduleMerge("Audio_merge_cache.dat");
        startNext(AudioCacheLoader.class);
        assertEquals("Audio_merge_cache.dat", extra(await("AudioCache.broadcast.LOADED"), "FILENAME"));
        waitFor(() -> !otherFile.exists());
        assertTrue(cache.get().isCached(theirs));
        assertEquals("/data/cache/theirs.mp3", cache.get().getFilePath(theirs));
        assertEquals(CacheItem.CacheState.QUEUED, cache.get().getItem(mine).state);
        assertTrue(AudioCacheService.getCache("merge_test.dat").hasEntry(theirs));

        // A merged (deleted) file is not asked for again.
        cache.get().scheduleMerge("Audio_merge_cache.dat");
        // With the file gone, a second scheduleMerge starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
