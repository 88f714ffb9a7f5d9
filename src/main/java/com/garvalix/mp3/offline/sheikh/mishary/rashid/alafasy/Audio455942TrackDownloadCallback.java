/*
 * Passes the stream-info task's outcome to an Audio455942 screen. A result opens the track info;
 * some errors record the URL.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class Audio455942TrackDownloadCallback implements RemoteStreamInfoTask.DownloadCallback {
	final Audio455942 activity; final AudioItem item;

	Audio455942TrackDownloadCallback(Audio455942 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadItem result) {
        // The result is passed on unchanged, whatever showTrackInfo makes of it.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only an unreachable or bad URL is kept in lastBadHtml; other errors are
        // dropped.
        if (reason == RemoteStreamInfoTask.ERROR_UNREACHABLE || reason == RemoteStreamInfoTask.ERROR_BAD_URL) {
            // Only the latest such URL is kept, because an earlier one is overwritten.
            activity.lastBadHtml = url;
        }
    }
}
