/*
 * Interstitial helper that never loads or shows an ad: it reports itself disabled with ad type
 * NONE, every load, show and loaded check returns false, and release has nothing to free.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase
{
    @Override
    protected final boolean isEnabled() {
        return false;
    }
    
    @Override
    protected final boolean initializeInterstitial(final Activity activity) {
        return false;
    }
    
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }
    
    @Override
    protected final boolean showInterstitial(final Activity activity) {
        return false;
    }
    
    @Override
    protected final boolean isInterstitialLoaded() {
        return false;
    }
    
    @Override
    protected final void release() {
    }
}
