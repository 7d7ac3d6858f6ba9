package com.ixrovo.myapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audio369083$19 implements Runnable {

	final Audio369083 this$0;
	
	Audio369083$19(Audio369083 this$0) {
		this.this$0 = this$0;
	}
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
