/*
 * Runnable that shows owner's track info dialog using only the item's title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class TrackInfoRunnable implements Runnable {
	final Audio452842 owner;
	final AudioItem item;

	TrackInfoRunnable(Audio452842 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void run() {
        owner.removeDialog(Audio452842.DIALOG_GETTING_TRACK_INFO);
        Audio452842.clearTrackInfo(owner);
        // Unlike TrackInfoCallback, prepareTrackInfoDialog runs here before the fields are filled
        // and before showingTrackInfo is set.
        Audio452842.prepareTrackInfoDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio452842.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio452842.DIALOG_TRACK_INFO);
    }

}
