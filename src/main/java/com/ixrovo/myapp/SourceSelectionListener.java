/*
 * Passes a RemoteInfoTask's outcome to the owner: a StreamInfo result goes to showTrackInfo
 * together with the item given at construction, while errors only ever update lastHtml and never
 * reach showTrackInfo.
 */
package com.ixrovo.myapp;

final class SourceSelectionListener implements RemoteInfoTask.SelectionListener {
    final Audio341941 owner;
    final AudioItem item;

    SourceSelectionListener(final Audio341941 parent, final AudioItem itemToPlay) {
        owner = parent;
        item = itemToPlay;
    }

    @Override
    public final void onResult(final StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Only error codes -3 and -1 store the message as lastHtml; every other code is
        // ignored.
        if (errorCode == RemoteInfoTask.ERROR_FIELD_COUNT || errorCode == RemoteInfoTask.ERROR_NOT_STATUS) {
            owner.lastHtml = errorMessage;
        }
    }
}
