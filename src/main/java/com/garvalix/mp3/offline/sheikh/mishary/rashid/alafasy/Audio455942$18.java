package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class Audio455942$18 implements Runnable {
	final Audio455942 activity; final AudioItem item;

	Audio455942$18(Audio455942 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void run() {
        // Shows the same dialog as the track-info listener with nothing fetched, and here
        // access$5500 runs before the fields are filled rather than after.
        activity.removeDialog(3);
        Audio455942.access$5300(activity);
        Audio455942.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio455942.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
