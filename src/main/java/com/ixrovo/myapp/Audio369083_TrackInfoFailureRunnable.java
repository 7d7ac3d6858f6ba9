package com.ixrovo.myapp;

import android.widget.Toast;

/**
 * Removes progress dialog 3 and shows a long toast saying track info could not be got.
 */
final class Audio369083_TrackInfoFailureRunnable implements Runnable {

	final Audio369083 outer;
	
	Audio369083_TrackInfoFailureRunnable(Audio369083 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
