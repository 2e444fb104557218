/*
 * Holds one cached URL's file path, size, downloaded flag and progress status; empty() supplies
 * the defaults for a URL the cache lacks.
 */
package com.Raltetor.laguminangfulloffline;

/**
 * One URL's entry in an AudioCacheMap.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    /**
     * The item of a URL the cache does not hold: no path, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
