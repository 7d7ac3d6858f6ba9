package com.ixrovo.myapp;

/**
 * Forwards source lookups to the activity that owns this listener.
 */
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
    public final void onError(final String name, final int confidence) {
        // Only confidence values -3 and -1 store the name as lastHtml; every other value is
        // ignored.
        if (confidence == -3 || confidence == -1) {
            owner.lastHtml = name;
        }
    }
}
