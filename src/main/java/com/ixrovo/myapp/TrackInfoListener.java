/*
 * Fills the owner's track-info fields from the item plus the artist, album and year in the
 * callback, clears the pending task and item, resets scroll, then replaces dialog 3 with dialog 2.
 */
package com.ixrovo.myapp;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio341941 owner;
    final AudioItem item;

    TrackInfoListener(final Audio341941 parent, final AudioItem trackItem) {
        owner = parent;
        item = trackItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
