package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources = null;
    private static Context appContext = null;

    public static Context getContext() {
        return appContext;
    }

    /**
     * true stops AppLog and false starts it with appContext, which stays null until onCreate has
     * run.
     */
    static void configureLogging(boolean error) {
        if (error) {
            AppLog.stop();
        } else {
            AppLog.start(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, right after super, so classes in secondary dex files
        // can load before onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both statics are set only here, so getContext() returns null before the application is
        // created.
        resources = getResources();
        appContext = getApplicationContext();

        AdConsent.init();

        a.a.a.a_2 rater = a.a.a.a_2.a(this);
        rater.c = 1;
        rater.d = 0;
        rater.e_3 = 1;
        rater.b_3.g_3 = R.string.rate_popup_text;

        // Record the first install date and count this launch for the rate prompt.
        if (rater.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = a.a.a.e.a(rater.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        Context rateContext = rater.a_5;
        // The count goes up once per process start, not once per activity launch.
        int launchTimes = a.a.a.e.c(rater.a_5) + 1;
        SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();

    }

}
