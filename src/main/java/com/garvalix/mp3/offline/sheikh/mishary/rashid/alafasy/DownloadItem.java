package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * A live stream's server stats as RemoteStreamInfoTask reads them. none() is the one "no stats"
 * value; callers compare it by identity.
 */
final class DownloadItem {

    private static final DownloadItem NONE = new DownloadItem();

    /** 0 means the stream is offline */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title = "";

    static DownloadItem none() {
        return NONE;
    }

    /** the song now playing; never null */
    String getTitle() {
        return title;
    }
}
