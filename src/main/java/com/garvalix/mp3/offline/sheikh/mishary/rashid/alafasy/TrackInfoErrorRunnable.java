/*
 * Runnable that dismisses owner's getting-track-info dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio452842 owner;

	TrackInfoErrorRunnable(Audio452842 owner) {
		this.owner = owner;
		
	}

    @Override
    public final void run() {
        owner.removeDialog(Audio452842.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
