package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;
import android.util.Log;

/**
 * Switches the app's logging on with a context and off again.
 */
final class AppLog {
    private static final String TAG = "AppLog";
    private static Context context;

    private AppLog() {
    }

    static void start(Context appContext) {
        context = appContext;
        Log.i(TAG, "Logging started");
    }

    static void stop() {
        if (context != null) {
            Log.i(TAG, "Logging stopped");
        }
        context = null;
    }
}
