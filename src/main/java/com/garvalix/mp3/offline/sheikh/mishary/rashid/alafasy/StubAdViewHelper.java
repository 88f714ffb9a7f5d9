/*
 * Stub ad view helper that never places an ad: it is disabled, reports ad type NONE, and returns
 * false from setup and insertion without touching the activity or views.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class StubAdViewHelper extends AdViewHelperBase
{
    @Override
    protected final boolean isEnabled() {
        return false;
    }
    
    @Override
    protected final boolean setupAdView(final Activity activity, final View view) {
        return false;
    }
    
    @Override
    public final boolean addAdView(final Activity activity, final ViewGroup viewGroup, final int index) {
        return false;
    }
    
    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }
}
