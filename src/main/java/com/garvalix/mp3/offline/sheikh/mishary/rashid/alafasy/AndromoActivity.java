package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: the subclass's layout, the toolbar with its title and Up to the
 * parent screen, the rate prompt, and the interstitial ad shown when the screen starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private InterstitialHelperBase interstitialHelper;

    /**
     * Up is part of the "material" style: it goes to the first class of
     * getParentClassNamesArray(), unless that is the screen itself.
     */
    public static class ParentChecker {
        public boolean isParentReachable(Activity activity, String style) {
            return "material".equals(style) && getParentIntent(activity) != null;
        }
    }

    public static class ThemeChecker {
        public boolean isMaterialEnabled(Activity activity, String style) {
            return new ParentChecker().isParentReachable(activity, style);
        }
    }

    static Intent getParentIntent(Activity activity) {
        String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
        if (parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
            return null;
        }
        return new Intent().setClassName(activity, parents[0]);
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        AppRate.showRateDialogIfMeetsConditions(this);
        interstitialHelper = new AdMobInterstitialHelper(getString(R.string.admob_interstitial_unit_id));
        interstitialHelper.initializeInterstitial(this);
    }

    /**
     * The subclass's onCreate has built its views by now, so they can take the toolbar colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                    ThemeUtils.getActiveColor(actionBar.getThemedContext()));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    /**
     * The toolbar's background and text colours; -1 when there is no toolbar.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (interstitialHelper.isInterstitialLoaded()) {
            interstitialHelper.showInterstitial(this);
        }
    }

    /**
     * Ads shown before a change of the user's consent are loaded again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (AdConsent.refresh()) {
            onDelayedAdLoad();
        }
    }

    /**
     * Loads the screen's ads again; subclasses add their ad views.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onDestroy() {
        interstitialHelper.destroy();
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by a subclass once it has filled the menu; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(getParentIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
