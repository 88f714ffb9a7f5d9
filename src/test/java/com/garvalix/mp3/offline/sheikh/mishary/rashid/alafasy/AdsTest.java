/*
 * Robolectric tests of the ad hooks on three screens. Each screen should hide its content ad
 * layout, and reload its ad when it restarts after a consent change. An interstitial shown on a
 * screen's restart should pause a playing AudioService, then ask it to resume only if it had been
 * playing. Services are built directly, and the intents a screen starts are only recorded by the
 * shadow application, so the tests pass them to onStartCommand by hand. The main looper is idled
 * after each step because results arrive as posted tasks.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Index into Audio449029_track_files of the track that playingService registers with
     * ShadowMediaPlayer and plays, so the array needs at least two entries.
     */
    private static final int REMOTE_TRACK = 1;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the paused main looper, so posted callbacks take effect before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the audio screens bind AudioService and AudioCacheService, as Android would. */
    static void bindServices(Application app) {
        // Without these entries bindService would find no service. AudioService is matched by its
        // component, and AudioCacheService by the exact intent the screens bind with. Each gets
        // the binder of a freshly created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    @Test
    public void eachScreenRunsItsContentAdLoader() {
        bindServices(app);
        for (Class<? extends AndromoActivity> screen : Arrays.asList(Audio449029.class, Audio455942.class, Html112636.class)) {
            ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen).setup();
            idle();
            // Ads are off (the no-op ad view helper), so the ad layout is hidden.
            assertEquals(View.GONE, controller.get().findViewById(R.id.contentAdLayout).getVisibility());

            // A consent change while the screen was away loads its ad again.
            app.getSharedPreferences(AdConsent.PREFS_NAME, 0).edit().putBoolean(AdConsent.KEY_PERSONALIZED, true).commit();
            // Forced visible so that the GONE checked below can only come from the screen
            // reloading its ad on restart, not from the state setup left.
            controller.get().findViewById(R.id.contentAdLayout).setVisibility(View.VISIBLE);
            // Runs the full away-and-back lifecycle, whose restart is where the screen notices the
            // changed consent.
            controller.pause().stop().restart().start().resume();
            assertTrue(AdConsent.isPersonalizedAdsAllowed());
            assertEquals(View.GONE, controller.get().findViewById(R.id.contentAdLayout).getVisibility());
            // Clearing the preferences and refreshing AdConsent restores the default consent, so
            // the next screen in the loop starts from the same state.
            app.getSharedPreferences(AdConsent.PREFS_NAME, 0).edit().clear().commit();
            AdConsent.refresh();
        }
    }

    /** The service playing Audio449029's remote track. */
    private AudioService playingService() {
        // ShadowMediaPlayer needs media info for a data source before it can prepare it: a 60000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                app.getResources().getStringArray(R.array.Audio449029_track_files)[REMOTE_TRACK]),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio449029_track_files,
                R.array.Audio449029_track_titles, R.array.Audio449029_track_descriptions,
                R.array.Audio449029_track_types).build());
        // The play request is fed straight to onStartCommand, and the startId values 1, 2 and 3
        // across these tests only tell the calls apart.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, REMOTE_TRACK), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        return service;
    }

    /**
     * Opens a screen, lets its interstitial load and starts the screen again, which shows the ad.
     * The service gets the intent the helper starts it with.
     */
    private void showInterstitial(AudioService service) {
        ActivityController<Html112636> screen = Robolectric.buildActivity(Html112636.class).setup();
        idle();
        // Opening the screen must not start the service; the pause request comes only once the
        // screen starts again.
        assertNull(shadowOf(app).getNextStartedService());
        screen.pause().stop().restart().start();
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PAUSE_IF_PLAYING, pause.getAction());
        // The recorded pause intent reaches the service only through this manual call.
        service.onStartCommand(pause, 0, 2);
        idle();
    }

    @Test
    public void anInterstitialPausesThePlayingTrackAndResumesItWhenClosed() {
        AudioService service = playingService();
        showInterstitial(service);
        assertTrue(service.isPaused());

        // Moving the main looper's clock on by one second runs the delayed work, after which a
        // resume request should have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY_IF_PAUSED, resume.getAction());
        service.onStartCommand(resume, 0, 3);
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void anInterstitialWithNoAudioPlayingResumesNothing() {
        // A bare service with no playlist plays nothing, so after the same interstitial and delay
        // no resume request may be started.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        showInterstitial(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isPlaying());
    }
}
