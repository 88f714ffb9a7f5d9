package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio screens' settings, read from the default shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** the "player_type" setting; STREAM when unset or unknown */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
