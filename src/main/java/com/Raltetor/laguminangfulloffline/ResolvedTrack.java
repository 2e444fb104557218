/*
 * Carries the one playable location TrackResolver chose: a file path or a URL.
 */
package com.Raltetor.laguminangfulloffline;

/**
 * Where a track plays from: its downloaded file, or its URL.
 */
public class ResolvedTrack {
    public final String location;

    ResolvedTrack(String location) {
        this.location = location;
    }
}
