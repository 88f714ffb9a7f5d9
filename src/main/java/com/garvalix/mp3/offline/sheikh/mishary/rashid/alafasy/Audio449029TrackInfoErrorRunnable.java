package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.widget.Toast;

final class Audio449029TrackInfoErrorRunnable implements Runnable {

    final Audio449029 owner;

    Audio449029TrackInfoErrorRunnable(Audio449029 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes DIALOG_GETTING_TRACK_INFO and shows a long toast. No track-info dialog is opened.
        owner.removeDialog(Audio449029.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
