/*
 * Takes a TrackInfo result for an AudioItem and updates the Audio341926 track-info state. It
 * closes dialog 3, clears the pending task and item, and takes title and description from the
 * item. Artist, album and year come from the result, or stay blank when it is null, as in the
 * fallback runnable. Finally it shows dialog 2.
 */
package com.ixrovo.myapp;

final class Audio341926_TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio341926 outer;
	final AudioItem item;
	Audio341926_TrackInfoLoadCallback(final Audio341926 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;

		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
