package com.ixrovo.myapp;

/**
 * Only passes the remote result on to the track info dialog for the item captured when the
 * listener was created.
 */
final class Audio369083$16 implements RemoteInfoTask.SelectionListener {

	final Audio369083 this$0;
	final AudioItem val$item;
	
	Audio369083$16(Audio369083 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		this.val$item = audioitem;
	}
	@Override
	public final void onResult(StreamInfo playlistresult) {
		this.this$0.showTrackInfoDialog(this.val$item, playlistresult);
	}
	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		// Only these two codes keep the returned HTML; any other error code is ignored.
		case -3:
		case -1:
			this.this$0.lastBadHtml = html;
			break;
		}
	}
}
