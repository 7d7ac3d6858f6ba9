package com.ixrovo.myapp;

/**
 * The kind of player that plays a list; the audio screens play streams.
 */
public enum PlayerType {
    /**
     * The only value, so every player is of this kind.
     */
    STREAM
}
