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
        return AndromoApplication.getContext().getFilesDir().canRead();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
