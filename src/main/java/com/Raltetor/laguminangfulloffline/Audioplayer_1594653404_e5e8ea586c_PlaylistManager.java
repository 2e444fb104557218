/*
 * Runs playlist load, expand and save commands one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. LOAD reads a stored playlist through
 * Playlist.PlaylistStore, checks its age and makes it the shared static loadedPlaylist. EXPAND
 * builds a larger playlist from four string-array resources on top of the loaded one and may save
 * it. SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus in a field and
 * in SharedPreferences, which the static readStatus helpers query. CANCEL is handled in
 * onStartCommand, on the main thread, by flagging the store and builder the worker is using.
 */
package com.Raltetor.laguminangfulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594653404_e5e8ea586c_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names all start with this prefix, and getActionPrefix returns it to
     * callers outside the class.
     */
    private static final String ACTION_PREFIX = "com.Raltetor.laguminangfulloffline.Audioplayer_1594653404_e5e8ea586c.PlaylistManager.";
    private static final String PREFS_FILE = "com.Raltetor.laguminangfulloffline.Audioplayer_1594653404_e5e8ea586c.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.Raltetor.laguminangfulloffline.PlaylistManager.extra.";

    // Commands
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Arguments for Commands
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Status of the PlaylistManager
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Key under which setStatus stores the status name in the PREFS_FILE preferences; readStatus
     * reads the same key.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives one service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; only a successful LOAD or EXPAND, or setLoadedPlaylist, replaces it.
     */
    private static Playlist loadedPlaylist; // The currently loaded playlist
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, read these fields to
     * cancel work that onHandleIntent runs on the worker thread; each load or save creates a fresh
     * store.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the last status written by setStatus; the preference copy is what other components
     * read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1594653404_e5e8ea586c_PlaylistManager() {
        super("Audioplayer_1594653404_e5e8ea586c_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, instead
     * of the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1594653404_e5e8ea586c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcast helpers need it, and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is not flagged, so a save already under way is left to
        // finish; a load, or store activity under any other status, is marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isLoading() || playlistStore.isSaving())) {  // Currently loading or saving
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isPreparing() || playlistBuilder.isBuilding())) { // Currently building
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load the playlist from the filename in the extra
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is missing is 86400000 ms, which is 24 h. Under that
                // default, a stored playlist 25 h old (90000000 ms) comes back null with status
                // STALE.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day
                // A null or empty filename fails at once with ERROR_LOADING, before any store is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, so a cancel that arrived while loading is
                // reported as CANCELLED_LOADING even if a playlist was read.
                if (cancelled || // Check if service has been requested to stop:
                        (playlistStore != null && playlistStore.isCancelled()) || // or if was cancelled during loading:
                        (playlistBuilder != null && playlistBuilder.isCancelled())) { // or if was cancelled during building:
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {  // Successful load
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist; // The newly loaded playlist replaces the old one
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename); // Filename
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); // Playlist ID
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else { // !success
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always builds on the playlist from the last successful LOAD or EXPAND;
                // without one it fails with ERROR_EXPANDING.
                Playlist originalPlaylist = loadedPlaylist; // The playlist being expanded
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String originalPlaylistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) && // If filename not passed then ignore
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only the service-wide flag is checked here; a cancel during building is
                    // caught afterwards through playlistBuilder.
                    if (cancelled) { // Was cancelled during loading
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder goes into the field before building so onStartCommand
                            // and onDestroy can cancel it. It keeps the original id and name, and
                            // the next lines copy the description, cover image, author and genre.
                            playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            // The four arrays come from the resource ids in the extras and are
                            // passed to addTracks together.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistBuilder.description = originalPlaylist.description;
                            playlistBuilder.coverImage = originalPlaylist.coverImage;
                            playlistBuilder.author = originalPlaylist.author;
                            playlistBuilder.genre = originalPlaylist.genre;
                            expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    if ((playlistBuilder != null) &&
                            playlistBuilder.isCancelled()) { // Was cancelled during building
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist == null) { // Unsuccessful expansion
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        } else { // Successfully expanded
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the original playlist before
                            // loadedPlaylist is swapped for the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist; // Old loadedPlaylist will be eclipsed by the newly expanded playlist
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            // Saving happens only after the EXPANDED broadcast, so receivers hear
                            // of the expansion first and of SAVED or the error afterwards.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Reads the static field once and passes that snapshot to savePlaylist.
                final Playlist loadedPlaylist = Audioplayer_1594653404_e5e8ea586c_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Loads the playlist from the given file unless it is older than the allowed age.
     *
     * @param filename    The filename of the playlist
     * @param maxLocalAge The max age in milliseconds of the stored playlist; 0 or less means no limit.
     * @return The playlist or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxLocalAge) {
        Playlist result = null;
        // Each call replaces playlistStore, so cancel requests reach the store of the current
        // load.
        playlistStore = new Playlist.PlaylistStore();
        try {
            // Taken before loading, so the age is measured from when loading started.
            final long nowMillisecs = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A cancelled or failed load returns null without a status change; a failure then
            // reaches the NOT_LOADED broadcast with status still LOADING.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                return null;
            }
            final long localAgeMillisecs = nowMillisecs - playlistStore.timestampMillis;
            // Only a positive max age limits freshness. A negative age means the stored timestamp
            // is later than now, and it is also treated as STALE.
            if (maxLocalAge > 0) {
                if (localAgeMillisecs < 0 || localAgeMillisecs > maxLocalAge) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
            }
            // The playlist itself is read only after the age check passes; FRESH is set and
            // AudioService informed only when reading does not throw.
            result = playlistStore.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the status that a service instance last persisted, returning UNKNOWN when none is
     * stored; a stored string must be a PlaylistStatus constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename. Any other input, or an IOException
     * while writing, ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && // Playlist must be non-null
                filename != null && !"".equals(filename)) { // and filename must not be missing
            setStatus(PlaylistStatus.SAVING);
            // A new store wraps the playlist and sits in the field, so a CANCEL can flag it while
            // saving.
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) { // Failed to save
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes to both the field and the preferences, so the static query helpers
     * see each step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF, status);
    }

    /**
     * Broadcasts the filename of the saved playlist
     *
     * @param filename The filename of the saved playlist
     */
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor;
        if (prefs != null && (prefsEditor = prefs.edit()) != null) {
            prefsEditor.putString(key, value.name());
            // commit writes synchronously, so the stored status is up to date before the worker
            // thread's next step.
            prefsEditor.commit();
        }
    }

    /**
     * Broadcasts an error that occurred loading, expanding or saving
     *
     * @param filename   The filename of the playlist, or null
     * @param playlistId The ID of the playlist, or null
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with every error, which is how receivers tell a load, expand,
        // save or cancel failure apart.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker thread is still inside an earlier command.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { // prepare service to stop
            cancelled = true;
            if (playlistStore != null) { // Cancel if loading or saving
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (playlistBuilder != null) { // Cancel if building
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
