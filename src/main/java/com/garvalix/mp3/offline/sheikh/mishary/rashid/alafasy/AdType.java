package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * The ad network behind a helper.
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
