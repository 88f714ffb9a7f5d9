package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * How the screens play remote tracks.
 */
enum PlayerType {
    STREAM
}
