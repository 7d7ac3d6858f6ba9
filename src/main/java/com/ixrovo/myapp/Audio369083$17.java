package com.ixrovo.myapp;

/**
 * Fills the track info fields from the result and opens dialog 2 after closing dialog 3.
 */
final class Audio369083$17 implements TrackInfoCallback {

	final Audio369083 this$0;
	final AudioItem val$item;
	
	Audio369083$17(Audio369083 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		this.val$item = audioitem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshProgress();
		this.this$0.trackTitle = this.val$item.title;
		// A null result still opens the dialog, with the title and path taken from the item and
		// the other fields blank.
		if (trackinfo != null) {
			this.this$0.trackArtist = trackinfo.artist;
			this.this$0.trackAlbum = trackinfo.album;
			this.this$0.trackGenre = trackinfo.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.val$item.url;
		this.this$0.applyTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.stopBlinking();
		this.this$0.showDialog(2);
	}
}
