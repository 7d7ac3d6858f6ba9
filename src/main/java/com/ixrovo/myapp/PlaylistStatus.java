package com.ixrovo.myapp;

/**
 * Progress of a PlaylistManager's work, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Grouped by step (loading, expanding, saving), each with its outcomes.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
