/*
 * Dismisses dialog 3 on the given Audio372501 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.ixrovo.myapp;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	TrackInfoFailureRunnable(final Audio372501 self) { this.self = self; }

	@Override
	public final void run() {
		self.removeDialog(3);
		Toast.makeText(self, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

	private final Audio372501 self;
}
