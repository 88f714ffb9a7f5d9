package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.widget.Toast;

final class Audio455942TrackInfoErrorRunnable implements Runnable {
	final Audio455942 activity;

	Audio455942TrackInfoErrorRunnable(Audio455942 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
        // Only closes the progress dialog and shows a toast; track info fields and showingTrackInfo stay
        // unchanged.
        activity.removeDialog(Audio455942.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
