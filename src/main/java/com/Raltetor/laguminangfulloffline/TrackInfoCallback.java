/*
 * Receives TrackInfo.read's result on the main thread, or null.
 */
package com.Raltetor.laguminangfulloffline;

/**
 * Gets a track's tags, or null when it has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
