/*
 * Names the progress and outcomes of loading, expanding and saving a playlist, with UNKNOWN for
 * before any of them is known.
 */
package com.Raltetor.laguminangfulloffline;

/**
 * What the playlist services are doing, or how their last command ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
