/*
 * Saves a registered cache map to its app-private file on the IntentService worker thread, then
 * announces SAVED or ERROR through a local broadcast carrying the file name. The service goes
 * foreground as soon as it is created, and it offers that same step to the other cache services.
 */
package com.Raltetor.laguminangfulloffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. It is started
 * as a foreground service, so it goes foreground on the "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.sampledev.laguminangfulloffline.extra.FILENAME";
    private static final String BROADCAST = "com.sampledev.laguminangfulloffline.AudioCacheSaver.broadcast.";
    /**
     * Every service that calls goForeground uses this id, so they all share one notification slot.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService calls this from onCreate.
     */
    static void goForeground(Service service) {
        // Posts the saving-cache notification under NOTIFICATION_ID on the "audio_cache" channel.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, because a service started with
        // startForegroundService must call startForeground promptly.
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(name);
        String result = "ERROR";
        // With no map registered under the name there is nothing to write, so the result stays
        // ERROR.
        if (cache != null) {
            try {
                // save holds the map's lock, so edits made elsewhere wait until the file is
                // written.
                cache.save(this, name);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
