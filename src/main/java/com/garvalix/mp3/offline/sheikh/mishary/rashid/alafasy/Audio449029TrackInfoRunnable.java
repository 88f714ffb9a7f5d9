/*
 * Shows the track-info dialog for one audio item without fetched metadata. Only title and
 * description come from the item. Artist, album, year and shoutcast are set to empty strings.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

final class Audio449029TrackInfoRunnable implements Runnable {

    final Audio449029 owner;
    final AudioItem audioItem;

    Audio449029TrackInfoRunnable(Audio449029 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        owner.removeDialog(Audio449029.DIALOG_GETTING_TRACK_INFO);
        Audio449029.clearTrackInfo(owner);

        // Here the dialog is prepared before the fields are filled and updated. In the metadata
        // listener, preparing comes after the update.
        Audio449029.prepareTrackInfoDialog(owner);

        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        Audio449029.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio449029.DIALOG_TRACK_INFO);

    }

}
