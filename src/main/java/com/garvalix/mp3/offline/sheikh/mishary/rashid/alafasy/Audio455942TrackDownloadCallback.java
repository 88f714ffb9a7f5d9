package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class Audio455942TrackDownloadCallback implements RemoteStreamInfoTask.DownloadCallback {
	final Audio455942 activity; final AudioItem item;

	Audio455942TrackDownloadCallback(Audio455942 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadItem result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int statusCode) {
        // Only an unreachable or bad URL is kept in lastBadHtml; other errors are
        // dropped.
        if (statusCode == RemoteStreamInfoTask.ERROR_UNREACHABLE || statusCode == RemoteStreamInfoTask.ERROR_BAD_URL) {
            activity.lastBadHtml = error;
        }
    }
}
