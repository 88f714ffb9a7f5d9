/*
 * Wraps a Google Mobile Ads interstitial behind InterstitialHelperBase. initializeInterstitial
 * creates the ad object lazily, builds a request and starts loading it, and showInterstitial
 * displays it once it has loaded. Before showing, it asks AudioService to pause playback and
 * records shared static state in the base class: the context, the broadcast manager, the active
 * flag and whether the service started. When the ad closes, the listener resumes the paused item
 * and clears that state. The ad object is dropped on close, on a failed load, and in release and
 * destroy, so initializeInterstitial must run again before the next show can succeed.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase
{
    /**
     * Set on the ad object only when initializeInterstitial first creates it.
     */
    private String adUnitId;
    /**
     * Null until initializeInterstitial creates it, and reset to null after close, failed load,
     * release or destroy; every reader checks for null first.
     */
    InterstitialAd interstitialAd;
    
    public AdMobInterstitialHelper(final String adUnitId) {
        this.adUnitId = adUnitId;
    }
    
    /**
     * Adds each id in the list to the builder and returns that same builder so calls can chain; a
     * null builder or an empty list leaves things unchanged.
     */
    private static AdRequest.Builder addTestDevices(final AdRequest.Builder builder, final List<String> list) {
        if (builder != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); ++i) {
                builder.addTestDevice(list.get(i));
            }
        }
        return builder;
    }
    
    /**
     * A fresh request is built for every load, starting from the fixed test device ids and adding
     * the consent extras when needed.
     */
    private static AdRequest buildAdRequest() {
        final AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        final String[] testDevices = { "C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B" };
        final AdRequest.Builder withDefaultDevices = addTestDevices(builder, Arrays.asList(testDevices));
        AdRequest.Builder withExtraDevices;
        if (!"".isEmpty()) {
            List list;
            if (!"".isEmpty()) {
                list = Arrays.asList("".split("\\s*,\\s*"));
            }
            else {
                list = new ArrayList();
            }
            withExtraDevices = addTestDevices(withDefaultDevices, list);
        }
        else {
            withExtraDevices = withDefaultDevices;
        }
        // Without consent only non-personalized ads are requested
        if (!AdConsent.isPersonalizedAdsAllowed()) {
            final Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            withExtraDevices.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return withExtraDevices.build();
    }
    
    @Override
    protected final boolean isEnabled() {
        return true;
    }
    
    @Override
    protected final boolean initializeInterstitial(final Activity activity) {
        if (activity == null) {
            return false;
        }
        new StringBuilder("initializeInterstitial: AdMob unitID - ").append(this.adUnitId);
        if (this.interstitialAd == null) {
            this.interstitialAd = new InterstitialAd(activity.getApplicationContext());
            this.interstitialAd.setAdUnitId(this.adUnitId);
        }
        if (this.interstitialAd == null) {
            return false;
        }
        // An already loaded ad is kept, and no second request replaces it.
        if (this.interstitialAd.isLoaded()) {
            return true;
        }
        final AdRequest request = buildAdRequest();
        // Each call installs a new listener, and it is set before loadAd so it is in place for
        // every callback of this load.
        this.interstitialAd.setAdListener(new AdListener() {
            // Resumes audio that was paused for the interstitial
            @Override
            public final void onAdClosed() {
                // Dropping the ad makes isInterstitialLoaded false, so the next
                // initializeInterstitial creates and loads a new one.
                AdMobInterstitialHelper.this.interstitialAd = null;
                final Context context = InterstitialHelperBase.interstitialContext;
                // Audio is resumed only when showInterstitial recorded a context and the pause
                // request reached a running service.
                if (context != null && InterstitialHelperBase.audioServiceExists) {
                    InterstitialHelperBase.unregisterAudioReceiver();
                    // When an item was paused for the ad, PLAY_IF_PAUSED is sent with it and the
                    // field is cleared so the item is resumed once; otherwise the active flag is
                    // cleared here.
                    if (InterstitialHelperBase.pausedAudioItem != null) {
                        final Intent intent = new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class).putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                        InterstitialHelperBase.pausedAudioItem = null;
                        context.startService(intent);
                    }
                    else {
                        InterstitialHelperBase.interstitialActive = false;
                    }
                }
                // The context is cleared in every case before the base class is notified.
                InterstitialHelperBase.interstitialContext = null;
                AdMobInterstitialHelper.this.onInterstitialClosed();
            }
            
            @Override
            public final void onAdFailedToLoad(final int errorCode) {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(AdMobInterstitialHelper.this.adUnitId);
                // The error code is not examined; the ad is dropped so the next
                // initializeInterstitial starts over.
                AdMobInterstitialHelper.this.interstitialAd = null;
                AdMobInterstitialHelper.this.onInterstitialFailed();
            }
            
            @Override
            public final void onAdLoaded() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(AdMobInterstitialHelper.this.adUnitId);
            }
            
            @Override
            public final void onAdOpened() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(AdMobInterstitialHelper.this.adUnitId);
            }
        });
        // Loading is asynchronous, so true means a load has started, not that an ad is ready.
        this.interstitialAd.loadAd(request);
        return true;
    }
    
    @Override
    protected final int getAdType() {
        return AdType.ADMOB;
    }
    
    @Override
    protected final boolean showInterstitial(final Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(this.adUnitId);
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);
            InterstitialHelperBase.interstitialContext = activity;
            // The receiver is registered before the pause request is sent, so it is already
            // listening when the service acts.
            InterstitialHelperBase.registerAudioReceiver();
            InterstitialHelperBase.interstitialActive = true;
            // startService returns null when no matching service can be found, so this flag
            // records whether a pause could happen at all.
            InterstitialHelperBase.audioServiceExists = (activity.startService(new Intent("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null);
            new StringBuilder("Audio service exists: ").append(InterstitialHelperBase.audioServiceExists);
            // With no service there is nothing to resume later, so the shared state is undone at
            // once; the ad is still shown.
            if (!InterstitialHelperBase.audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                InterstitialHelperBase.interstitialContext = null;
                InterstitialHelperBase.interstitialActive = false;
                InterstitialHelperBase.unregisterAudioReceiver();
            }
            this.interstitialAd.show();
            return true;
        }
        return false;
    }
    
    @Override
    protected final boolean isInterstitialLoaded() {
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }
    
    @Override
    protected final void release() {
        // Only the reference is dropped; no method is called on the ad itself.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }
    
    @Override
    protected final void destroy() {
        // Behaves the same as release: the reference is cleared and nothing else is freed.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }
}
