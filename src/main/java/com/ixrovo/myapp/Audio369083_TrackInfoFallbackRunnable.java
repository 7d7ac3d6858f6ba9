/*
 * Shows info dialog 2 with only the track's title and path when its tags could not be read. It
 * removes the progress dialog, collapses the refresh spinner and stops blinking. The other fields
 * are emptied so their rows are hidden.
 */
package com.ixrovo.myapp;

final class Audio369083_TrackInfoFallbackRunnable implements Runnable {

	final Audio369083 outer;
	final AudioItem item;
	
	Audio369083_TrackInfoFallbackRunnable(Audio369083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.hideRefreshProgress();
		this.outer.stopBlinking();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackPath = this.item.url;
		this.outer.applyTrackInfoFields();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
