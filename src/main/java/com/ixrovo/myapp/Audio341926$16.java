package com.ixrovo.myapp;

/**
 * Stores the error text only for response codes -1 and -3; other errors are dropped.
 */
final class Audio341926$16 implements RemoteInfoTask.SelectionListener {
	final Audio341926 outer;
	final AudioItem item;
	Audio341926$16(final Audio341926 o, final AudioItem item) {
		this.outer = o;
		this.item = item;
	}
	@Override
	public void onResult(final StreamInfo sit) {
		outer.showTrackInfo(item, sit);
	}
	@Override
	public void onError(final String localizedMessage, final int responseCode) {
		switch(responseCode) {
			case -1:
			case -3: {
				outer.lastBadHtml = localizedMessage;
			}
		}
	}
}
