/*
 * Shows track info with no lookup result: closes dialog 3, clears the pending task and item, takes
 * the title and description from the item with the other fields empty, resets scrolling and opens
 * dialog 2.
 */
package com.ixrovo.myapp;

final class TrackInfoFallbackRunnable implements Runnable {
	TrackInfoFallbackRunnable(final Audio372501 self, final AudioItem item) {
		this.self = self;
		this.item = item;
	}

	@Override
	public final void run() {
		self.removeDialog(3);
		self.pendingTask = null;
		self.pendingItem = null;
		self.trackInfoTitle = item.title;
		self.trackInfoArtist = "";
		self.trackInfoAlbum = "";
		self.trackInfoYear = "";
		self.trackInfoShoutcast = "";
		self.trackInfoDescription = item.description;
		self.trackInfoScrollY = 0;
		self.showingTrackInfo = true;
		self.showDialog(2);
	}

	private final Audio372501 self;
	private final AudioItem item;
}
