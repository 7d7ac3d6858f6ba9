/*
 * Selection listener that passes a successful result and its item on to the owner's showTrackInfo;
 * on error it keeps the message in lastBadHtml only for the two listed codes and ignores every
 * other failure.
 */
package com.ixrovo.myapp;

final class AudioPlayerAltTrackListener implements RemoteInfoTask.SelectionListener {
    
        final Audio341930 owner;
        final AudioItem item;
        
        AudioPlayerAltTrackListener(Audio341930 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
        
        @Override
        public final void onResult(StreamInfo streamSelection) {
            owner.showTrackInfo(this.item, streamSelection);
        }
        
        @Override
        public final void onError(String errorMessage, int errorCode) {
            // only these two error codes carry the raw response
            if ((errorCode == RemoteInfoTask.ERROR_FIELD_COUNT) || (errorCode == RemoteInfoTask.ERROR_NOT_STATUS)) {
                owner.lastBadHtml = errorMessage;
            }
        }
    }
