package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * The tags read from an audio file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
