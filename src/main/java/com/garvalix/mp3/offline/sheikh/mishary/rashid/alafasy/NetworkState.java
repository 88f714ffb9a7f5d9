package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks made before touching the cached files or the network. Both use the application context.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * The cache lives in the app's files directory, so it can be read once the app is running.
     */
    public static boolean canReadFiles() {
        Context context = AndromoApplication.getContext();
        return context != null && context.getFilesDir() != null && context.getFilesDir().canRead();
    }

    public static boolean isConnected() {
        Context context = AndromoApplication.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
