/*
 * Receives a track info lookup result and shows it: closes dialog 3, clears the pending task and
 * item, fills the Audio372501 track info fields from the item and the result, resets scrolling,
 * then opens dialog 2.
 */
package com.ixrovo.myapp;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	TrackInfoLoadCallback(final Audio372501 self, final AudioItem item) {
		this.self = self;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		self.removeDialog(3);
		self.pendingTask = null;
		self.pendingItem = null;
		self.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo != null) {
			self.trackInfoArtist = trackInfo.artist;
			self.trackInfoAlbum = trackInfo.album;
			self.trackInfoYear = trackInfo.year;
		} else {
			self.trackInfoArtist = "";
			self.trackInfoAlbum = "";
			self.trackInfoYear = "";
		}
		self.trackInfoShoutcast = "";
		self.trackInfoDescription = item.description;
		self.trackInfoScrollY = 0;
		self.showingTrackInfo = true;
		self.showDialog(2);
	}

	private final Audio372501 self;
	private final AudioItem item;
}
