/*
 * Runnable that opens the track-info dialog without fetched metadata: it clears the owner's
 * pending task and item, sets only title and description, blanks the other fields, scrolls to the
 * top and swaps dialog 3 for dialog 2.
 */
package com.ixrovo.myapp;

final class AudioPlayerTrackReloader implements Runnable {
    
        final Audio341927 owner;
        final AudioItem item;
        
        AudioPlayerTrackReloader(Audio341927 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
        
        public final void run() {
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            owner.trackInfoScrollY = 0;
        
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
