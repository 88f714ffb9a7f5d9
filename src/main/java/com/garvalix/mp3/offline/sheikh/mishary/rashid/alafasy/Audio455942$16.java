package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class Audio455942$16 implements RemoteStreamInfoTask.DownloadListener2 {
	final Audio455942 activity; final AudioItem item;

	Audio455942$16(Audio455942 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void onResult(RemoteStreamInfoTask.DownloadResult result) {
        Audio455942.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String error, int statusCode) {
        // Only status codes -3 and -1 keep the error text in lastBadHtml; other errors are
        // dropped.
        if (statusCode == -3 || statusCode == -1) {
            activity.lastBadHtml = error;
        }
    }
}
