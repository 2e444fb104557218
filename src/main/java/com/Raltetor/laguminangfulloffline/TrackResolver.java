/*
 * Picks a track's play location synchronously. It uses the cached file when the named
 * AudioCacheService cache marks it downloaded and it exists on disk. Otherwise it uses the URL
 * when NetworkChecker sees a connection, and failing both it reports an error with a code.
 */
package com.Raltetor.laguminangfulloffline;

import android.content.Context;

import java.io.File;

/**
 * Turns an AudioItem into the location to play: its downloaded file when the cache named cacheName
 * holds it, else its URL while there is a network.
 */
public class TrackResolver {
    public interface Callback {
        void onResolved(ResolvedTrack track);

        void onError(String message, int errorCode);
    }

    static final int ERROR_NO_FILE = -1;
    static final int ERROR_NO_NETWORK = -3;

    private final Context context;
    private final String cacheName;

    public TrackResolver(Context context, String cacheName) {
        this.context = context;
        this.cacheName = cacheName;
    }

    /**
     * Calls back before it returns.
     */
    public void resolve(AudioItem item, Callback callback) {
        // A null or empty file fails first with ERROR_NO_FILE, before any cache lookup.
        if (item.file == null || item.file.length() == 0) {
            callback.onError(context.getString(R.string.no_track_file), ERROR_NO_FILE);
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(cacheName);
        // The existence check catches a cached file that is gone from disk; in that case the URL
        // is streamed instead if a network is up.
        if (cache != null && cache.isDownloaded(item.file) && new File(cache.getPath(item.file)).exists())
            callback.onResolved(new ResolvedTrack(cache.getPath(item.file)));
        else if (NetworkChecker.isAvailable())
            callback.onResolved(new ResolvedTrack(item.file));
        else
            callback.onError(context.getString(R.string.no_network), ERROR_NO_NETWORK);
    }
}
