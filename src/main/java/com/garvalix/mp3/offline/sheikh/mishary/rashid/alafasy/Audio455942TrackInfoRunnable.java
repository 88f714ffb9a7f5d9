package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class Audio455942TrackInfoRunnable implements Runnable {
	final Audio455942 activity; final AudioItem item;

	Audio455942TrackInfoRunnable(Audio455942 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void run() {
        // Shows the same dialog as the track-info listener with nothing fetched, and here
        // prepareTrackInfoDialog runs before the fields are filled rather than after.
        activity.removeDialog(Audio455942.DIALOG_GETTING_TRACK_INFO);
        Audio455942.clearTrackInfo(activity);
        Audio455942.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio455942.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio455942.DIALOG_TRACK_INFO);
    }
}
