/*
 * Handles the TrackInfo result for one item by rewriting owner's track fields from the item and
 * the info, then swapping dialogs.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * Fills owner's track fields and shows DIALOG_TRACK_INFO in place of DIALOG_GETTING_TRACK_INFO.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio452842 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio452842 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio452842.DIALOG_GETTING_TRACK_INFO);
        Audio452842.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast is always blank here, whatever info holds.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio452842.updateTrackInfoFields(owner);
        // Fields are updated and the flag set before prepareTrackInfoDialog and showDialog run.
        owner.showingTrackInfo = true;
        Audio452842.prepareTrackInfoDialog(owner);
        owner.showDialog(Audio452842.DIALOG_TRACK_INFO);
    }

}
