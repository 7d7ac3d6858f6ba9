/*
 * Runnable for a failed track-info lookup: it dismisses dialog 3 and shows a long toast, leaving
 * the owner's pending task fields untouched.
 */
package com.ixrovo.myapp;

import android.widget.Toast;

final class AudioPlayerInfoError implements Runnable {
   
        final Audio341927 owner;

        AudioPlayerInfoError(Audio341927 owner)
        {
            this.owner = owner;
        }
        
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
