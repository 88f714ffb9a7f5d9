/*
 * Hands the result of a RemoteStreamInfoTask download for one audio item back to its Audio449029
 * owner. A success shows track info for that item. An unreachable or bad URL is stored in the
 * owner's lastBadHtml.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class Audio449029TrackDownloadCallback implements RemoteStreamInfoTask.DownloadCallback {

    final Audio449029 owner;
    final AudioItem audioItem;

    Audio449029TrackDownloadCallback(Audio449029 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadItem downloadItem) {
        owner.showTrackInfo(audioItem, downloadItem);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only a failed URL is stored. All other errors are dropped silently.
        if (reason == RemoteStreamInfoTask.ERROR_UNREACHABLE
                || reason == RemoteStreamInfoTask.ERROR_BAD_URL) {
            owner.lastBadHtml = url;
        }
    }

}
