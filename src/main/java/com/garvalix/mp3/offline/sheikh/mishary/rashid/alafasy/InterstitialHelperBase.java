package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial ad. While one is on screen, the audio AudioService pauses for it is recorded
 * from the service's PAUSED broadcast, so the helper can resume that item when the ad closes.
 */
public abstract class InterstitialHelperBase {
    static Context interstitialContext;
    static boolean audioServiceExists;
    static AudioItem pausedAudioItem;
    static boolean interstitialActive;
    static LocalBroadcastManager broadcastManager;
    private static BroadcastReceiver audioReceiver;

    protected abstract boolean isEnabled();

    protected abstract boolean initializeInterstitial(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isInterstitialLoaded();

    protected abstract void release();

    protected void destroy() {
        release();
    }

    void onInterstitialClosed() {
        interstitialActive = false;
    }

    void onInterstitialFailed() {
        interstitialActive = false;
    }

    static void registerAudioReceiver() {
        if (audioReceiver != null) {
            return;
        }
        audioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a pause made for the interstitial on screen is resumed when it closes.
                if (interstitialActive) {
                    pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PAUSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    static void unregisterAudioReceiver() {
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
        }
        audioReceiver = null;
    }
}
