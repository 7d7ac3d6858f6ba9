/*
 * Passes a stream's status from RemoteInfoTask on to Audio341926 for display. On failure it keeps
 * the fetched HTML for the two listed error codes and ignores any other error.
 */
package com.ixrovo.myapp;

final class Audio341926_TrackSelectionListener implements RemoteInfoTask.SelectionListener {
	final Audio341926 outer;
	final AudioItem item;
	Audio341926_TrackSelectionListener(final Audio341926 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public void onResult(final StreamInfo info) {
		outer.showTrackInfo(item, info);
	}
	@Override
	public void onError(final String html, final int responseCode) {
		// Both error cases fall through to the same store, and any other code leaves lastBadHtml
		// unchanged.
		switch(responseCode) {
			case RemoteInfoTask.ERROR_NOT_STATUS:
			case RemoteInfoTask.ERROR_FIELD_COUNT: {
				outer.lastBadHtml = html;
			}
		}
	}
}
