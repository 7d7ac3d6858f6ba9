/*
 * Closes dialog 3 on the given Audio341926 and shows a long toast saying track information could
 * not be obtained.
 */
package com.ixrovo.myapp;

import android.widget.Toast;

final class Audio341926_TrackInfoFailureRunnable implements Runnable {
	final Audio341926 outer;
	Audio341926_TrackInfoFailureRunnable(final Audio341926 outer) {
		this.outer = outer;
	}
	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
