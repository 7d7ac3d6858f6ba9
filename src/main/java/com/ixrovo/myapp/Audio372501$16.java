package com.ixrovo.myapp;

/**
 * Forwards the selection result to the owning Audio372501 for the captured item.
 */
final class TrackSelectionListener implements RemoteInfoTask.SelectionListener {
	TrackSelectionListener(final Audio372501 self, final AudioItem itemCopy) {
		this.self = self;
		item = itemCopy;
	}

	@Override
	public final void onResult(final StreamInfo result) {
		self.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String rawContent, final int stage) {
		// Only raw content from stages -3 and -1 is kept in lastBadHtml; other stages are ignored.
		switch (stage) {
		case -3:
		case -1:
			self.lastBadHtml = rawContent;
			break; 
		default:
			// nothing
		}
	}

	private final Audio372501 self;
	private final AudioItem item;
}
