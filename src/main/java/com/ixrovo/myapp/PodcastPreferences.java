package com.ixrovo.myapp;

import android.content.Context;

/**
 * The podcast settings: which kind of player plays the screens' lists.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // Unset defaults to STREAM. A stored name that no PlayerType has makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences("com.ixrovo.myapp.PodcastPreferences",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
