/*
 * When track info arrives, closes the progress dialog, fills the activity's track-info fields from
 * the item and the result, and opens the track info dialog.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class Audio455942TrackInfoCallback implements TrackInfoListener {
	final Audio455942 activity; final AudioItem item;

	Audio455942TrackInfoCallback(Audio455942 activity, AudioItem item) {
		this.activity = activity; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio455942.DIALOG_GETTING_TRACK_INFO);
        Audio455942.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo!=null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast data is always cleared, and the description always comes from the item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio455942.updateTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio455942.prepareTrackInfoDialog(activity);
        activity.showDialog(Audio455942.DIALOG_TRACK_INFO);
    }
}
