package com.ixrovo.myapp;

/**
 * Only passes the remote result on to the track info dialog for the item captured when the
 * listener was created.
 */
final class Audio369083_TrackSelectionListener implements RemoteInfoTask.SelectionListener {

	final Audio369083 outer;
	final AudioItem item;
	
	Audio369083_TrackSelectionListener(Audio369083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onResult(StreamInfo info) {
		this.outer.showTrackInfoDialog(this.item, info);
	}
	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		// Only these two codes keep the returned HTML; any other error code is ignored.
		case RemoteInfoTask.ERROR_FIELD_COUNT:
		case RemoteInfoTask.ERROR_NOT_STATUS:
			this.outer.lastBadHtml = html;
			break;
		}
	}
}
