/*
 * Keeps the process-wide Resources and application Context in static fields, set in onCreate, so
 * getContext returns null before then. MultiDex is installed in attachBaseContext, ahead of
 * onCreate, after which ad consent and the rate prompt are set up.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;
import android.content.res.Resources;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources = null;
    private static Context appContext = null;

    public static Context getContext() {
        return appContext;
    }

    /**
     * True stops AppLog; false starts it with appContext, which is still null if onCreate has not
     * run.
     */
    static void configureLogging(boolean stop) {
        if (stop) {
            AppLog.stop();
        } else {
            AppLog.start(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        AdConsent.init();

        // Records the first install date and counts this launch for the rate prompt, once per
        // process start, not once per activity launch.
        AppRate.with(this).setInstallDays(1).setLaunchTimes(0).setRemindInterval(1)
                .setMessage(R.string.rate_popup_text).monitor();

    }

}
