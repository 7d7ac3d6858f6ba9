/*
 * Callback for a track-info lookup: when metadata arrives it clears the owner's pending task and
 * item, fills the owner's track fields from the metadata and item, then swaps dialog 3 for dialog
 * 2.
 */
package com.ixrovo.myapp;

final class AudioPlayerInfoCallback implements TrackInfoCallback {

    final Audio341927 owner;
    final AudioItem item;
    
    AudioPlayerInfoCallback(Audio341927 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackMetadata) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackTitle = item.title;
        // With no metadata, artist, album and year become empty so no values from an earlier track
        // show.
        if (trackMetadata != null)
        {
            owner.trackArtist = trackMetadata.artist;
            owner.trackAlbum = trackMetadata.album;
            owner.trackYear = trackMetadata.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
