/*
 * Handles SET_DOWNLOADED requests on the worker thread. It finds the named cache, records the
 * track's path, downloaded flag and DOWNLOADED status, writes the cache file, and then broadcasts
 * SAVED or ERROR. Like AudioCacheSaver, it goes foreground when created.
 */
package com.Raltetor.laguminangfulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to a cache other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the cache named AUDIO_CACHE_FILENAME and writes that cache's file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.sampledev.laguminangfulloffline.extra.";
    private static final String BROADCAST = "com.sampledev.laguminangfulloffline.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.sampledev.laguminangfulloffline.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        Intent broadcast;
        try {
            // The registered map if there is one, else the cache's file, else a new cache.
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, name);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here; the update starts a new map with the
                    // default capacity.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setPath creates the entry if absent. setStatus then notifies the map's
            // statusListener if it has one, which a freshly loaded or new map does not.
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written whether or not the map is registered, so it holds the change in
            // either case.
            cache.save(this, name);
            // SAVED copies every extra of the request, so receivers get the key, path and cache
            // name back. ERROR carries only the key.
            broadcast = new Intent(BROADCAST + "SAVED").putExtras(intent);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException arrives when load reads an unknown status name.
            e.printStackTrace();
            broadcast = new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
