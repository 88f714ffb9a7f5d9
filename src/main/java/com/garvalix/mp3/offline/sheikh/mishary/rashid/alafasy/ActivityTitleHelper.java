package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's label and a screen's theme, as the manifest declares them.
 */
public final class ActivityTitleHelper {
    private ActivityTitleHelper() {
    }

    /**
     * The string resource id of the app's label; 0 when the label is not a resource.
     */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with that id, or the app's label when the id is 0.
     */
    public static String getTitle(Context context, int labelResId) {
        if (labelResId != 0) {
            return context.getString(labelResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The theme the manifest gives the activity, else the app's theme.
     */
    public static int resolveThemeResId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }
}
