/*
 * Closes dialog 3 and clears the pending track-info task and item. It fills the track-info fields
 * from the AudioItem's title and description, leaves the others blank, resets the scroll and shows
 * dialog 2.
 */
package com.ixrovo.myapp;

final class Audio341926_TrackInfoFallbackRunnable implements Runnable {
	final Audio341926 outer;
	final AudioItem item;
	Audio341926_TrackInfoFallbackRunnable(final Audio341926 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
