/*
 * Callback handed to RemoteStreamInfoTask that forwards results for one AudioItem to owner: a
 * download shows the item's track info together with the downloaded item, and an error may record
 * the failing url.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class TrackDownloadListener implements RemoteStreamInfoTask.DownloadCallback {
    final Audio452842 owner;
    final AudioItem item;

    TrackDownloadListener(Audio452842 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onDownloaded(DownloadItem downloadItem) {
        owner.showTrackInfo(item, downloadItem);
    }

    @Override
    public final void onError(String url, int errorReason) {
        // Only these two reasons record the url in owner.lastBadHtml; other reasons are ignored.
        switch (errorReason) {
            case RemoteStreamInfoTask.ERROR_BAD_URL:
            case RemoteStreamInfoTask.ERROR_UNREACHABLE:
                owner.lastBadHtml = url;
                break;
        }
    }


}
