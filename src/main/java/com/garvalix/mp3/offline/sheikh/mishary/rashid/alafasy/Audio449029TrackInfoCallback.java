package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class Audio449029TrackInfoCallback implements TrackInfoListener {

    final Audio449029 owner;
    final AudioItem audioItem;

    Audio449029TrackInfoCallback(Audio449029 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio449029.clearTrackInfo(owner);

        owner.trackInfoTitle = audioItem.title;
        // A null result leaves empty strings rather than nulls, matching the fallback runnable.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }else{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        Audio449029.updateTrackInfoFields(owner);
        // The fields and the flag are set before showDialog(2) so the dialog can read them.
        owner.showingTrackInfo = true;
        Audio449029.prepareTrackInfoDialog(owner);
        owner.showDialog(2);

    }

}
