package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The user's ad consent, kept in the "ad_consent" preferences (personalized ads only when
 * "personalized" is true), and the loading of the content ad a screen shows.
 */
public final class AdConsent {
    static final String PREFS_NAME = "ad_consent";
    static final String KEY_PERSONALIZED = "personalized";

    private static boolean personalizedAdsAllowed;

    private AdConsent() {
    }

    public static void init() {
        refresh();
    }

    /**
     * Reads the stored consent again; true when it changed, so ads already shown should be
     * loaded again.
     */
    public static boolean refresh() {
        boolean allowed = AndromoApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PERSONALIZED, false);
        boolean changed = allowed != personalizedAdsAllowed;
        personalizedAdsAllowed = allowed;
        return changed;
    }

    public static boolean isPersonalizedAdsAllowed() {
        return personalizedAdsAllowed;
    }

    /**
     * Fills the layout with the content ad view, or hides it when no ad view is added.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        AdViewHelperBase helper = new NoOpAdViewHelper();
        adLayout.removeAllViews();
        boolean added = helper.isEnabled() && helper.addAdView(activity, adLayout, 0);
        adLayout.setVisibility(added ? View.VISIBLE : View.GONE);
    }

    /**
     * CONTENT is the only placement, so this is the content ad.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout, AdConstants.AdPlacement placement) {
        loadContentAd(activity, adLayout);
    }
}
