package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * How the screens play remote tracks: streamed, or downloaded first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
