/*
 * Runs each load request on the IntentService worker thread, one at a time. It reads the named
 * cache file into a map, registers that map with AudioCacheService, and reports the outcome as a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.Raltetor.laguminangfulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name with
 * AudioCacheService.putCache before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.sampledev.laguminangfulloffline.extra.";
    private static final String BROADCAST = "com.sampledev.laguminangfulloffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA + "FILENAME");
        // Stays ERROR unless both the load and the registration finish.
        String result = "ERROR";
        try {
            // putCache runs only after load returns, so a failed load registers nothing.
            AudioCacheService.putCache(name, AudioCacheMap.load(this, name));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from CacheItem.Status.valueOf meeting an unknown
            // stored status name. It and any I/O failure leave the result at ERROR.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", name);
        // Echoes the request's MERGE_AND_DELETE flag, false when absent, so it travels with the
        // file name to whoever receives the result.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
