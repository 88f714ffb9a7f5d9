package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

/**
 * Fills owner's track fields and shows dialog 2 in place of dialog 3.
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
        owner.removeDialog(3);
        Audio452842.clearTrackInfo(owner);
        // Title and description always come from item. Only artist, album and year come from info,
        // and they are blank when info is null.
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio452842.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio452842.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

}
