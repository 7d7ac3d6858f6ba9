package com.ixrovo.myapp;

/**
 * Fallback that opens the track info dialog with only the item's title and path, every other field
 * left blank.
 */
final class Audio369083$18 implements Runnable {

	final Audio369083 this$0;
	final AudioItem val$item;
	
	Audio369083$18(Audio369083 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		this.val$item = audioitem;
	}
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.hideRefreshProgress();
		this.this$0.stopBlinking();
		this.this$0.trackTitle = this.val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.val$item.url;
		this.this$0.applyTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
