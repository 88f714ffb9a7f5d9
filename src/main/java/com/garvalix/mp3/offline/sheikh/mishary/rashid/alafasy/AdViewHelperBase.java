package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Puts an ad view into a screen's layout.
 */
public abstract class AdViewHelperBase {
    protected abstract boolean isEnabled();

    protected abstract boolean setupAdView(Activity activity, View view);

    /**
     * Adds the ad view to the container at the index; false when no ad view was added.
     */
    public abstract boolean addAdView(Activity activity, ViewGroup viewGroup, int index);

    protected abstract int getAdType();
}
