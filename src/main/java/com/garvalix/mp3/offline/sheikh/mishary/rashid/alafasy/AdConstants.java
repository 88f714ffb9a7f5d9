package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

public final class AdConstants {
    private AdConstants() {
    }

    /**
     * Where on a screen an ad goes.
     */
    public enum AdPlacement {
        CONTENT
    }
}
