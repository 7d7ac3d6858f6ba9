/*
 * Runnable that opens the track-info dialog without fetched metadata: it clears the owner's
 * pending task and item, sets only title and description, blanks the other fields, scrolls to the
 * top and swaps dialog 3 for dialog 2.
 */
package com.ixrovo.myapp;

final class AudioPlayerAltTrackReloader implements Runnable {

        final Audio341930 owner;
        final AudioItem item;
        
        AudioPlayerAltTrackReloader(Audio341930 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
        
        public final void run() {
            owner.removeDialog(3);
            owner.pendingTask = null;
            owner.pendingTrackItem = null;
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
