/*
 * Callback for a track-info lookup: when metadata arrives it clears the owner's pending task and
 * item, fills the owner's track-info fields from the metadata and item, then swaps dialog 3 for
 * dialog 2.
 */
package com.ixrovo.myapp;

final class AudioPlayerAltInfoCallback implements TrackInfoCallback {

    final Audio341930 owner;
    final AudioItem item;
    
    AudioPlayerAltInfoCallback(Audio341930 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackMetadata) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // With no metadata, artist, album and year become empty so no values from an earlier track
        // show.
        if (trackMetadata != null)
        {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        }
        else
        {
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
