/*
 * Takes track metadata for one audio item and shows it in the owner's track-info dialog. It
 * removes the progress dialog and clears the owner's fields. It takes title and description from
 * the item and artist, album and year from the metadata. It then updates the fields, sets
 * showingTrackInfo, and prepares and shows DIALOG_TRACK_INFO.
 */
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

        // DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown.
        owner.removeDialog(Audio449029.DIALOG_GETTING_TRACK_INFO);
        Audio449029.clearTrackInfo(owner);

        owner.trackInfoTitle = audioItem.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null.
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
        // The fields and the flag are set before the dialog is shown so the dialog can read them.
        owner.showingTrackInfo = true;
        Audio449029.prepareTrackInfoDialog(owner);
        owner.showDialog(Audio449029.DIALOG_TRACK_INFO);

    }

}
