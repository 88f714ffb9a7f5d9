package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;

/**
 * The audio screens' settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** the screens keep this value but play every remote track as a stream */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
