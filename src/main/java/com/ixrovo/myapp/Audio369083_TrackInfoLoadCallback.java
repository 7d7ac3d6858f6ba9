/*
 * Receives the tags read for one item by an asset or file task and fills the screen's track fields
 * from them. It removes progress dialog 3, then shows info dialog 2. The title and path always
 * come from the item, and the comment is always emptied.
 */
package com.ixrovo.myapp;

final class Audio369083_TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio369083 outer;
	final AudioItem item;
	
	Audio369083_TrackInfoLoadCallback(Audio369083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.hideRefreshProgress();
		this.outer.trackTitle = this.item.title;
		// A null TrackInfo means reading failed; the artist, album and genre are then blanked, so
		// their rows are hidden.
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackGenre = trackInfo.genre;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}
		this.outer.trackComment = "";
		this.outer.trackPath = this.item.url;
		this.outer.applyTrackInfoFields();
		this.outer.showingTrackInfo = true;
		this.outer.stopBlinking();
		this.outer.showDialog(2);
	}
}
