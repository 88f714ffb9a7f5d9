package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * Receives the tags of a track; info may be null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
