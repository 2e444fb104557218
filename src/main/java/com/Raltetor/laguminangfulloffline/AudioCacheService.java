/*
 * Keeps a URL-keyed map of audio download entries under a named cache, and works with the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by starting
 * them with intents and hearing their results as local broadcasts. Requests come in as
 * onStartCommand actions or as direct calls on the public methods through the binder, and results
 * come back through four receivers that onCreate registers and onDestroy removes. A static
 * registry of maps by name, the current map and its name, the set of pending URLs, a count of
 * outstanding downloads, and change and save timestamps are shared among all of these. A
 * foreground notification is shown when a download starts, and it is removed, after saving the
 * current map if it changed, once the count of outstanding downloads drops to zero.
 */
package com.Raltetor.laguminangfulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as both a started and a bound service: onBind wraps this instance in a ServiceBinder so
 * that clients can call its public final methods, while the receivers below apply the other
 * services' replies to the same fields.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Static, so registered maps outlive a single service instance for as long as the process
     * lives; created lazily by putCache, and a ConcurrentHashMap, which accepts no null values, so
     * a null cache is handled by removing the entry.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Raised once per download that download() hands to FileDownloader or that a DOWNLOADING
     * broadcast first reports, lowered on each terminal result, and never left below zero.
     */
    private int foregroundCount;
    /**
     * isChanged is true while lastChangeTime is later than lastSaveTime. Status changes and loads
     * move lastChangeTime; a SAVED reply for savingName moves lastSaveTime to the time that save
     * started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Holds the moment the save in flight started. It is copied into lastSaveTime only when the
     * matching SAVED reply comes, so a change made during the save stays unsaved: save starts at
     * 1000, a status change at 1500, SAVED at 2000 gives lastSaveTime 1000 < 1500, so isChanged
     * stays true.
     */
    private long saveStartTime;
    /**
     * Empty until a name is chosen; while empty, startSaving and putCache ignore it, so
     * saveIfChanged saves nothing.
     */
    private String currentName = "";
    /**
     * A nonempty value is a load waiting for the running save to end; each saver reply for
     * savingName starts it and clears it, and startLoader clears it when it starts that name
     * itself.
     */
    private String queuedName = "";
    /**
     * Name of the save in flight, or empty; it blocks a second save of the same name and filters
     * saver replies by name. onCreate and onDestroy reset it to empty.
     */
    private String savingName;
    /**
     * Name of the plain load in flight, or empty; startLoader ignores a repeat of it, and loader
     * replies that are not merge loads are matched against it.
     */
    private String loadingName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URLs whose downloads this service has counted in foregroundCount; added on start or on a
     * DOWNLOADING report, removed on a terminal result, and set back to null whenever it becomes
     * empty.
     */
    private Set<String> pendingUrls;
    /**
     * Set in onCreate before any receiver is registered; every broadcast this class sends or
     * receives goes through it, so none leaves the process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created once and reused, so progress updates rewrite the same notification rather than
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When set, it is told of each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheListener.StatusListener externalListener;

    /**
     * First constructor argument of each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The progress updates use the same id R.id.audio_download_notification, so they replace this
     * notification instead of adding another; a repeat call while already in the foreground only
     * updates it and raises the count again.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null cache removes that name's entry, which keeps
     * null values out of the ConcurrentHashMap.
     */
    public static void putCache(String name, AudioCacheMap cache) {
        if (name == null || name.length() <= 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (cache != null)
            caches.put(name, cache);
        else
            caches.remove(name);
    }

    /**
     * Returns null for an empty name and before anything has been registered.
     */
    public static AudioCacheMap getCache(String name) {
        if (name == null || name.length() <= 0)
            return null;
        return caches != null ? caches.get(name) : null;
    }

    /**
     * Persists "notfound_" + name as true in the private "AudioCacheService" preferences, which
     * loadIfNotFound reads before starting a merge load; apply writes in the background.
     */
    private static void markNotFound(Context context, String name) {
        if (name == null || name.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + name, true);
        editor.apply();
    }

    /**
     * A repeat request for the name already being saved is dropped, so later changes are left to a
     * following saveIfChanged. The intent carries only the name, so the map is registered under
     * that name first, where getCache can find it. On Android O and later, startForegroundService
     * requires the started service to call startForeground soon after.
     */
    private void startSaving(String name, AudioCacheMap cache) {
        if (name == null || name.length() <= 0)
            return;
        if (cache == null || name.equals(savingName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(name, cache);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.FILENAME", name);
        savingName = name;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Given to each map this service creates or adopts; it turns a map's delete report into a
     * DELETED broadcast on success or an ERROR broadcast carrying a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        
        @Override
        public final void onDeleted(String url, String path, boolean success) {
            if (success)
                broadcastDeleted(url, path);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Replaced in onCreate if null or AudioCacheMap.EMPTY, and set to null in onDestroy, which is
     * why every public accessor below checks it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each status change moves lastChangeTime, so a status change alone makes isChanged true and
     * leads to a save at the next saveIfChanged.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampledev.laguminangfulloffline.extra.STATUS", status.name());
            intent.putExtra("com.sampledev.laguminangfulloffline.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(url, status);
        }
    };

    /**
     * With no map registered under name, the current map when load is true, else a fresh empty
     * map, is registered and the loader is started to fill it. Otherwise the registered map is
     * adopted and given this service's listeners. When load is true, the previous current map is
     * merged into it first.
     */
    private void setCurrent(String name, boolean load) {
        AudioCacheMap cacheMap = getCache(name);
        if (cacheMap == null) {
            // With load false, the entries of the previous map are not carried into the new one;
            // switchTo has already registered and saved that map under its old name.
            if (!load || cache == null)
                cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCache(name, cache);
            // The loader works asynchronously; its LOADED reply for the current name calls
            // setCurrent(name, true) again, which then finds whatever map is registered under name
            // and merges the current map into it if the two differ.
            startLoader(name);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (load && cache != null && cacheMap != cache)
                cacheMap.merge(cache);
            cache = cacheMap;
        }
        currentName = name;
    }

    /**
     * Plain loads use startService, not a foreground start; an empty name or the name already
     * loading is ignored.
     */
    final void startLoader(String name) {
        if (name == null || name.length() <= 0)
            return;
        if (name.equals(loadingName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.FILENAME", name);
        loadingName = name;
        startService(intent);
        if (name.equals(queuedName))
            queuedName = "";
    }

    /**
     * Used only for MERGE_AND_DELETE loads. The map loaded under name has merge(cache) called on it
     * with the current map, becomes the current cache, and is registered under currentName, so
     * name's entries end up in the current cache's name. Returns false without changes when name is
     * empty, is the current name, or nothing was registered under it.
     */
    private boolean mergeAndDelete(String name) {
        if (name == null || name.length() <= 0 || name.equals(currentName))
            return false;
        AudioCacheMap cacheMap = getCache(name);
        if (cacheMap == null)
            return false;
        cacheMap.deleteListener = deleteListener;
        cacheMap.statusListener = statusListener;
        if (cacheMap != cache && cache != null)
            cacheMap.merge(cache);
        cache = cacheMap;
        // This replaces whatever map was registered under currentName; with an empty currentName,
        // putCache ignores the call.
        putCache(currentName, cache);
        // getFileStreamPath resolves name as a file name inside the app's private files directory,
        // so that file's name must match the cache name.
        File file = getFileStreamPath(name);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                    // the result of deleting the merged cache file is ignored
                }
            });
            task.execute(path);
        }
        // The flag stops loadIfNotFound from loading this name again now that its entries live in
        // the current cache, and the registry entry is dropped next.
        markNotFound(this, name);
        putCache(name, null);
        return true;
    }

    /**
     * Saves under currentName, so with no current name startSaving returns without saving.
     */
    private void saveIfChanged() {
        if (isChanged())
            startSaving(currentName, cache);
    }

    /**
     * Sent from download when an entry is already downloaded and its file still exists, in place
     * of starting a new download.
     */
    private void broadcastAlreadyCached(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI", url);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the other broadcast helpers below, it adds CATEGORY_DEFAULT so that it matches
     * receivers whose filters list that category, as the filters in onCreate do.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI", url);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI", url);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String name) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE, for failures that have no URL or text
     * attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures and for download errors that came with a message.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a plain load or a save of the given name was cancelled.
     */
    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.laguminangfulloffline.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a load at 5000 moves lastChangeTime to 5000; a save started at 6000 sets
     * lastSaveTime to 6000 when SAVED arrives, so 5000 > 6000 is false and nothing is left to
     * save.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later; ongoing so it
     * cannot be swiped away, and alerting once so that progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Keeps the text after the last '/', or after the last '\' when there is no '/':
     * "dir/sub/song.mp3" gives "song.mp3", "a\b\c.ogg" gives "c.ogg", and "a\b/c" gives "c". Text
     * with neither separator is returned unchanged, and null gives "".
     */
    static String fileNameOf(String url) {
        if (url == null)
            return "";
        int i = url.lastIndexOf('/');
        if (i < 0)
            i = url.lastIndexOf('\\');
        if (i >= 0)
            url = url.substring(i + 1);
        return url;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Saves the current map under the given name, which can differ from currentName.
     */
    private void saveCache(String name) {
        startSaving(name, cache);
    }

    @Override
    public void onCreate() {
        // broadcastManager must be set before the listeners or receivers can send anything,
        // NetworkChecker is set up before download consults it, and the channel must exist before
        // the first startForeground on Android O and later.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel
                        = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
        }

        // Each null check on a receiver below keeps a repeated onCreate on the same instance from
        // registering it twice.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.sampledev.laguminangfulloffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.sampledev.laguminangfulloffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.sampledev.laguminangfulloffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Reset to empty so that the equals checks in the receivers and in startSaving work on
            // a non-null value.
            savingName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.sampledev.laguminangfulloffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.sampledev.laguminangfulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.sampledev.laguminangfulloffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.sampledev.laguminangfulloffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.sampledev.laguminangfulloffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.sampledev.laguminangfulloffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.sampledev.laguminangfulloffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late reply touches this instance. The save of unsaved
        // changes is then started in AudioCacheSaver, whose reply this instance will no longer
        // hear, and listeners are detached from the map because it may stay in the static registry
        // after this service is gone.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch reads its extras from the intent; START and SET_ITEM do nothing beyond
        // getting the service started.
        final String action = intent.getAction();
        if(action.equals("com.sampledev.laguminangfulloffline.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.sampledev.laguminangfulloffline.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FILENAME");
            // Without a FILENAME extra the current name is used; if both are empty, startSaving
            // ignores the request.
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0)
                name = currentName;
            // With ONLY_IF_CHANGED true an unchanged map is not saved; without it the map is saved
            // regardless.
            if (!intent.getBooleanExtra("com.sampledev.laguminangfulloffline.extra.ONLY_IF_CHANGED", false) || isChanged())
                saveCache(name);
        } else if (action.equals("com.sampledev.laguminangfulloffline.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0)
                name = currentName;
            // This loads without switching; only a LOADED reply whose name equals currentName is
            // applied to the current map.
            startLoader(name);
        } else if (action.equals("com.sampledev.laguminangfulloffline.AudioCache.action.SET_ITEM")) {
            // nothing is done for this action
        } else if (action.equals("com.sampledev.laguminangfulloffline.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sampledev.laguminangfulloffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sampledev.laguminangfulloffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.laguminangfulloffline.extra.AUTOPLAY_INTENT");
            download(fromUrl, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.sampledev.laguminangfulloffline.AudioCache.action.DELETE"))
            deleteItem(intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI"));
        // Not restarted by the system after being killed; work resumes only when a new intent or
        // binding arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * name must be non-null. Switching to the current name does nothing. With no current name yet,
     * the target is adopted with load=true, so entries gathered before any name was set carry
     * over. Otherwise the old map is registered and saved under its old name before switching
     * without a merge.
     */
    public final void switchTo(String name) {
        if (name.length() > 0) {
            if (cache != null) {
                if (name.equals(currentName))
                    return;
                if (currentName == null || currentName.length() <= 0) {
                    setCurrent(name, true);
                    return;
                }
                // The outgoing map is registered and saved under its old name before switching, so
                // its entries can be found or loaded again later.
                putCache(currentName, cache);
                saveCache(currentName);
            }
            // Also reached when cache is null after onDestroy, in which case a fresh map is made
            // for name and loaded.
            setCurrent(name, false);
        }
    }

    /**
     * name must be non-null. Names flagged notfound and the current name are skipped. The loader
     * runs with MERGE_AND_DELETE and leaves loadingName untouched, so its results are handled by
     * the merge branches of AudioCacheLoaderReceiver, not the loadingName checks.
     */
    public final void loadIfNotFound(String name) {
        if (name.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + name, false);
            if (!notFound) {
                if (!name.equals(currentName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.sampledev.laguminangfulloffline.extra.FILENAME", name);
                    intent.putExtra("com.sampledev.laguminangfulloffline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false for a null url and when nothing is pending.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * pendingUrls is null whenever it is empty, so it is created here on the first add.
     */
    private void addPending(String url) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Returns true when the URL is already pending, already downloaded with its file present, or a
     * download was started; returns false with no cache, an empty URL, or no network.
     */
    public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(fromUrl))
            return true;
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // The entry's flag alone is not trusted: if the file has been removed, the URL falls
            // through and is downloaded again.
            if (!overwrite && cache.isDownloaded(fromUrl)) {
                String path = cache.getPath(fromUrl);
                if (new File(path).exists()) {
                    cache.setStatus(fromUrl, CacheItem.Status.READY);
                    broadcastAlreadyCached(fromUrl, path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // Counted here and added to pendingUrls below, so the DOWNLOADING report later
                // finds it pending and does not count it a second time.
                showForeground(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUrl, CacheItem.Status.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // The path is created and stored in the map, then read back with getPath for
                // TO_PATH.
                String path = cache.createPath(fromUrl);
                cache.setPath(fromUrl, path);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI", fromUrl);
                intent.putExtra("com.sampledev.laguminangfulloffline.extra.TO_PATH", cache.getPath(fromUrl));
                intent.putExtra("com.sampledev.laguminangfulloffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.sampledev.laguminangfulloffline.extra.AUTOPLAY", autoplay);
                // Records the cache that was current when the download started; replies carrying a
                // name other than currentName are treated as not active and, once downloaded, are
                // passed to AudioCacheUpdater for that cache.
                intent.putExtra("com.sampledev.laguminangfulloffline.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.sampledev.laguminangfulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                    intent.putExtra("com.sampledev.laguminangfulloffline.extra.AUTOPLAY_INTENT", pendingIntent);
                // The downloader is given OVERWRITE false whatever the argument; the overwrite
                // argument only bypasses the already-cached check above.
                intent.putExtra("com.sampledev.laguminangfulloffline.extra.OVERWRITE", false);
                // Lists text/html as unacceptable to the downloader, so a server that answers with
                // a web page in place of audio is rejected.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.sampledev.laguminangfulloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                addPending(fromUrl);
                return true;
            }
        }
        return false;
    }
    /**
     * Queues a download without overwrite, autoplay or an autoplay intent.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the status is not changed here but when
     * the downloader's CANCELLED broadcast reaches FileDownloaderReceiver, which also lowers the
     * count.
     */
    public final void cancelDownload(String fromUrl) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUrl);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.sampledev.laguminangfulloffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI", fromUrl);
                cancelIntent.putExtra("com.sampledev.laguminangfulloffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.sampledev.laguminangfulloffline.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false with no cache, an empty URL, or no network, and also when the entry is not
     * downloaded. Otherwise it returns true at once, even for an empty path; a file that exists is
     * deleted in the background and the callback updates the map and broadcasts, while a missing
     * file only clears the flag and resets the status, with no broadcast.
     */
    public final boolean deleteItem(final String fromUrl) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0 || !NetworkChecker.isAvailable())
            return false;
        if (cache.isDownloaded(fromUrl)) {
            final String path = cache.getPath(fromUrl);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromUrl, false);
                                cache.setStatus(fromUrl, CacheItem.Status.READY);
                                broadcastDeleted(fromUrl, path);
                            } else
                                broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setDownloaded(fromUrl, false);
                    cache.setStatus(fromUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Like the accessors below, it returns an empty value or false once onDestroy has set cache to
     * null.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    public final boolean isCached(String url) {
        return cache != null && cache.contains(url);
    }

    public final boolean isSaved(String url) {
        return cache != null && cache.isDownloaded(url);
    }

    public final String getFilePath(String url) {
        return cache != null ? cache.getPath(url) : "";
    }

    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    public final void setItemFlag(String url, boolean saved) {
        if (cache != null)
            cache.setDownloaded(url, saved);
    }

    public final void setItemSize(String url, int fileSize) {
        if (cache != null)
            cache.setSize(url, fileSize);
    }

    public final void setItemSizeAndStatus(String url, int fileSize, CacheItem.Status status) {
        if (cache != null)
            cache.setSizeAndStatus(url, fileSize, status);
    }

    /**
     * A reply is handled when its cache name equals currentName ("active") or when the current map
     * already holds the URL; any other reply that is not DOWNLOADED is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean   active;
            final String   cacheFileName = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.AUDIO_CACHE_FILENAME");
            active = (cacheFileName != null && cacheFileName.equals(currentName));
            if("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUrl = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI");
                // A download seen here may have been started elsewhere; the pending check below
                // makes sure it is counted once.
                if(fromUrl == null || fromUrl.length() <= 0 || !(active || cache.contains(fromUrl)))
                    return;
                String path = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.TO_PATH");
                cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                // Marks the URL pending and counts it, so its terminal result is later handled as
                // one of this service's downloads.
                if (!isPending(fromUrl))
                    foregroundCount++;
                addPending(fromUrl);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI", fromUrl);
                downloadingIntent.putExtra("com.sampledev.laguminangfulloffline.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            if("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUrl = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI");
                if(fromUrl == null || fromUrl.length() <= 0)
                    return;
                // For a reply that is not active but whose URL the current map holds, both this
                // block and the forwarding block below run.
                if((active || cache.contains(fromUrl)))
                {
                    String path = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.TO_PATH");
                    cache.setDownloaded(fromUrl, true);
                    cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.sampledev.laguminangfulloffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.sampledev.laguminangfulloffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    // Read before the URL is removed from pendingUrls, since afterwards isPending
                    // would be false.
                    boolean possiblyStarted = active || isPending(fromUrl);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(fromUrl, path);
                    if(possiblyStarted) {
                        foregroundCount--;
                        // The count is clamped at zero; when no download is left, the map is saved
                        // if changed and the foreground notification is removed.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for a cache other than the current one is passed to AudioCacheUpdater
                // with all of the downloader's extras, including AUTOPLAY and its PendingIntent,
                // so that the named cache's stored data records the file and its SAVED reply can
                // still start playback.
                if(!active) {
                    String path = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.TO_PATH");
                    if(cacheFileName != null && cacheFileName.length() > 0
                            && fromUrl != null && fromUrl.length() > 0
                            && path != null && path.length() > 0) {
                        final Intent setDownloadedIntent = new Intent("com.sampledev.laguminangfulloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        setDownloadedIntent.putExtras(intent.getExtras());
                        setDownloadedIntent.putExtra("com.sampledev.laguminangfulloffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        setDownloadedIntent.putExtra("com.sampledev.laguminangfulloffline.extra.KEY", fromUrl);
                        setDownloadedIntent.putExtra("com.sampledev.laguminangfulloffline.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                    }
                }
            }
            else
            if("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUrl = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI");
                if(fromUrl == null || fromUrl.length() <= 0 || !(active || cache.contains(fromUrl)))
                    return;
                // Missing extras count as 0. Example: 1048576 of 4194304 bytes sets the bar to a
                // quarter of its length, and the cast to int is made before setProgress.
                long progressBytes = intent.getLongExtra("com.sampledev.laguminangfulloffline.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.sampledev.laguminangfulloffline.extra.TOTAL_BYTES", 0);
                String fileName = "";
                String path = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.TO_PATH");
                if (path != null)
                    fileName = fileNameOf(path);

                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Posted with the foreground notification's id, so it replaces that notification.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else
            if("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUrl = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || !(active || cache.contains(fromUrl)))
                    return;
                // Only replies that were counted (active or pending) lower foregroundCount, as in
                // the ERROR branch below.
                cache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                if(active || isPending(fromUrl)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if("com.sampledev.laguminangfulloffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUrl = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0 || !(active || cache.contains(fromUrl)))
                    return;
                cache.setStatus(fromUrl, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.ERROR_MESSAGE");
                // A message from the downloader goes out with the URL; without one, the bare error
                // broadcast is sent.
                if(errorMessage != null && errorMessage.length() > 0)
                    broadcastErrorMessage(fromUrl, errorMessage);
                else
                    broadcastError();
                if(active || isPending(fromUrl)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Merge loads are told apart from plain loads by the MERGE_AND_DELETE extra; plain loads are
     * matched against loadingName or currentName, merge loads against neither.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            final String    action      = intent.getAction();
            if("com.sampledev.laguminangfulloffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String      name = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FILENAME");
                if(name != null && name.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.laguminangfulloffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Only a merge that changed the maps moves lastChangeTime, so the merged
                        // current map is saved later.
                        if (mergeAndDelete(name)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else if (name.equals(currentName)) {
                        // Re-entering setCurrent with load true makes the loaded map current and
                        // merges the map that was in use into it.
                        setCurrent(name, true);
                        if (name.equals(queuedName))
                            queuedName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        loadingName = "";
                    }
                }
            }
            else
            if("com.sampledev.laguminangfulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String    name = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FILENAME");
                if(name != null && name.equals(loadingName))
                {
                    broadcastCancelled(name);
                    loadingName = "";
                }
            }
            else
            if("com.sampledev.laguminangfulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String    name = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.laguminangfulloffline.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge load is flagged, so loadIfNotFound does not ask for
                // that name again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, name);
                } else if (name != null && name.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
            else
            if("com.sampledev.laguminangfulloffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String    name = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.laguminangfulloffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored, and loadingName is left as it is.
                if (!mergeAndDelete && name != null && name.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Replies whose name is not savingName are ignored; each matching reply, whatever its result,
     * clears savingName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String    action      = intent.getAction();
            if("com.sampledev.laguminangfulloffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String    name = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FILENAME");
                if(name != null && name.equals(savingName)) {
                    // Uses the time the save started, not now, so changes made during the save
                    // still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.sampledev.laguminangfulloffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.sampledev.laguminangfulloffline.extra.FILENAME", name);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            else
            if("com.sampledev.laguminangfulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String    name = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FILENAME");
                if(name != null && name.equals(savingName))
                {
                    broadcastCancelled(name);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
            else
            if("com.sampledev.laguminangfulloffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String    name = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.FILENAME");
                if(name != null && name.equals(savingName))
                {
                    broadcastError();
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished while another cache was
     * current; a URL still in pendingUrls lowers the count as a finished download would.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String    action      = intent.getAction();
            if("com.sampledev.laguminangfulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String    fromUrl = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                final String    path = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.PATH");
                // The AUTOPLAY extras are those copied from the downloader's reply when the
                // request was forwarded, so playback starts only once the named cache has recorded
                // the file.
                if (intent.getBooleanExtra("com.sampledev.laguminangfulloffline.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.sampledev.laguminangfulloffline.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {}
                    }
                }
                if (isPending(fromUrl)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    broadcastDownloaded(fromUrl, path);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    broadcastDownloaded(fromUrl, path);
            }
            else
            if("com.sampledev.laguminangfulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String    fromUrl = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                // Cancelled and failed updates send no broadcast; they only clear the URL from
                // pendingUrls and lower the count.
                if (isPending(fromUrl)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if("com.sampledev.laguminangfulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String    fromUrl = intent.getStringExtra("com.sampledev.laguminangfulloffline.extra.KEY");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                if (isPending(fromUrl)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUrl);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
