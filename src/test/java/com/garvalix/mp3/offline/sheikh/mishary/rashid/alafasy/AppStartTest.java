/*
 * Robolectric tests of application start-up and screen toolbars. Each onCreate should count a
 * launch in AppRate's preference file and keep the first install date. A screen should show the
 * rate prompt only once the stored install date is more than a day old. A screen's toolbar should
 * show its title and Up, except on the first screen. setUp clears AppRate's static singleton and
 * its preferences, then starts the application again, so every test counts from a single launch.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * One day in milliseconds, 86,400,000, used to backdate the stored install date.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
    private SharedPreferences ratePrefs;

    @Before
    public void setUp() throws Exception {
        // AppRate keeps its first instance, with the first test's application, for the whole JVM:
        // the application starts again here with a fresh one and no counters.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // setAccessible lets reflection write the field whatever its declared access, and passing
        // null as the target is what a static field needs.
        singleton.setAccessible(true);
        singleton.set(null, null);
        ratePrefs = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // commit writes at once, so the onCreate below reads empty counters rather than the
        // previous test's.
        ratePrefs.edit().clear().commit();
        // This manual start builds a new AppRate instance with this application, and its launch is
        // the count of 1 the first test expects.
        app.onCreate();
    }

    @Test
    public void eachStartCountsALaunchAndKeepsTheFirstInstallDate() {
        assertSame(app, AndromoApplication.getContext());
        long installDate = ratePrefs.getLong("android_rate_install_date", 0);
        assertTrue(installDate > 0);
        assertEquals(1, ratePrefs.getInt("android_rate_launch_times", 0));

        // A second start: the launch count goes from 1 to 2 while the install date stays as the
        // first start wrote it.
        app.onCreate();
        assertEquals(installDate, ratePrefs.getLong("android_rate_install_date", 0));
        assertEquals(2, ratePrefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void aScreenShowsTheRatePromptOnceADayHasPassedSinceInstall() {
        Robolectric.buildActivity(Html112636.class).setup();
        // The install date written during setUp is under a day old, so no prompt may appear yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Backdating by 2 × 86,400,000 ms puts the install date past the one-day threshold, so the
        // next screen shows the prompt.
        ratePrefs.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * DAY).commit();
        Robolectric.buildActivity(Html112636.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.rate_popup_text), shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void aScreenOpensWithItsTitleAndUpGoesToItsParent() {
        Html112636 screen = Robolectric.buildActivity(Html112636.class).setup().get();
        ActionBar toolbar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.Html112636_activity_title), toolbar.getTitle().toString());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Selecting Up should start the parent screen with CLEAR_TOP set and finish this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio449029.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theFirstScreenOfTheAppHasNoUp() {
        // Audio449029 binds the audio services when it opens, so the binders are registered before
        // setup.
        AdsTest.bindServices(app);
        Audio449029 screen = Robolectric.buildActivity(Audio449029.class).setup().get();
        ActionBar toolbar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.Audio449029_activity_title), toolbar.getTitle().toString());
        // A masked value of 0 means the Up display bit is clear.
        assertEquals(0, toolbar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
