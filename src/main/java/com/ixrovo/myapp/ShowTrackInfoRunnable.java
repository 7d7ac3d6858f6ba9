/*
 * Fills the owner's track-info fields from an AudioItem alone, blanking artist, album, year and
 * shoutcast and resetting scroll, clears the pending task and item, then removes dialog 3 and
 * shows dialog 2.
 */
package com.ixrovo.myapp;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio341941 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio341941 parent, final AudioItem trackItem) {
        owner = parent;
        item = trackItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
