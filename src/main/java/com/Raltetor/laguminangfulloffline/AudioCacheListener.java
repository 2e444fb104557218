/*
 * Declares the callback through which a cache map reports each item's new status to a listener.
 */
package com.Raltetor.laguminangfulloffline;

/**
 * Implemented by AudioCacheService; StatusListener hears every status change of a cache item.
 */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
