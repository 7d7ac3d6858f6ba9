package com.ixrovo.myapp;

/**
 * Forwards the selection result to the owning Audio372501 for the captured item.
 */
final class TrackSelectionListener implements RemoteInfoTask.SelectionListener {
	/**
	 * The item is captured when the lookup starts, so the result is shown for the item it was made
	 * for.
	 */
	TrackSelectionListener(final Audio372501 self, final AudioItem itemCopy) {
		this.self = self;
		item = itemCopy;
	}

	@Override
	public final void onResult(final StreamInfo result) {
		// Also called after a failure, with StreamInfo.empty().
		self.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String rawContent, final int errorCode) {
		// Only raw content from these two errors is kept in lastBadHtml; other errors are ignored.
		switch (errorCode) {
		case RemoteInfoTask.ERROR_FIELD_COUNT:
		case RemoteInfoTask.ERROR_NOT_STATUS:
			// onError always comes just before onResult, so lastBadHtml is set before
			// showTrackInfo runs.
			self.lastBadHtml = rawContent;
			break; 
		default:
			// nothing
		}
	}

	private final Audio372501 self;
	private final AudioItem item;
}
