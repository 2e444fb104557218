/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * started by an intent whose action begins with getActionPrefix(). Every job records its progress
 * as a PlaylistStatus, both in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the isLoading, isSaving and isExpanding helpers.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * successful load or expand replaces the static loadedPlaylist, which the expand and save jobs
 * read. A CANCEL intent is handled at once in onStartCommand, ahead of queued jobs, by flagging
 * the worker objects and stopping the service.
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

public class AudioplayerPlaylistManager extends IntentService {
	private static final String PREFS_NAME =
			"com.sampledev.laguminangfulloffline.Audioplayer_1594650227_c9490361cb.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.sampledev.laguminangfulloffline.PlaylistManager.";
	/**
	 * 24 * 60 * 60 * 1000 milliseconds; this is the default maximum age when a LOAD intent carries
	 * no age extra.
	 */
	private static final long MILLISEC_IN_ONE_DAY = 86400000L;
	/**
	 * Static, so it outlives a single service instance; package code reads it through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the jobs run on
	 * the worker thread; its name is copied into the broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and save so that cancel and onDestroy can reach the store currently
	 * in use.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL, and it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1594650227_c9490361cb_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.sampledev.laguminangfulloffline.Audioplayer_1594650227_c9490361cb.PlaylistManager.";
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(name);
			}
		}
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving here and as loading below, so an expand blocks callers that wait
	 * on either.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra the job would
	 * default to one day.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				ctx, AudioplayerPlaylistManager.class);
		
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The store is left running while a save is in progress, so the file write can finish; a
		// load is flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistStore.State.CANCELLED;
		
		if (expander != null && (expander.isPreparing() || expander.isBuilding()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// This runs on the main thread before the intent is queued, so it can reach a job that
			// is already running. The intent is still passed to super, but onHandleIntent matches
			// no branch for it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
						EXTRA_PREFIX + "extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", MILLISEC_IN_ONE_DAY);
				
				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// store.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation wins over any result. The expander check also sees an expander left
				// over from an earlier expand in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// If loadPlaylist set no status (a cancelled or failed store), the not-loaded
				// broadcast still reports LOADING; otherwise it reports STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist != null)
					broadcastPlaylistLoaded(playlist, filename);
				else
					broadcastPlaylistNotLoaded(filename);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A snapshot, so the whole job works on one playlist even if the static field
				// changes.
				final Playlist current = loadedPlaylist;
				if (current != null) {
					final String loadedPlaylistId = current.id;
					// Each of the four ids must name a string-array resource, because
					// getStringArray is called on all four.
					final int filesResId = intent.getIntExtra(
							EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							EXTRA_PREFIX + "extra.FILENAME");
					// Saving needs the flag and a non-empty name; a null filename passes this
					// check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						final Resources res = this.getResources();
						
						if (res != null) {
							// The builder receives only the id and name, so the remaining metadata
							// is copied below.
							this.expander = new Playlist.PlaylistBuilder(
									current.id, current.name);
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							
							expander.description = current.description;
							expander.author = current.author;
							expander.genre = current.genre;
							expander.coverImage = current.coverImage;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist as it was before expansion; the
						// broadcast that follows makes the expanded one the loaded playlist.
						AudioService.onPlaylistExpanded(current);
						broadcastPlaylistExpanded(playlist);
						
						// Runs after the broadcast, so loadedPlaylist already holds the saved
						// playlist.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever is loaded now; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(
						EXTRA_PREFIX + "extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistStore();
		
		try {
			// The time is taken before the load, so the time spent reading the file does not count
			// toward the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			// Example: a file stamped two days ago gives an age of 172800000, which is more than
			// 86400000, so a one-day limit marks it STALE. A negative age (a timestamp in the
			// future) is also STALE.
			final long age = now - loader.timestampMillis;
			
			// A max age of zero or less accepts a playlist of any age
			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is read only after the age check passes.
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A loop that runs once, so that break can jump straight to the shared error report below.
		do {
			if (playlist == null || filename == null || "".equals(filename))
				break;
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can see it; onDestroy does not cancel it while
			// the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		} while (false);
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the stored status in step; every status change goes through
	 * here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String prefKey, PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		
		// Set before sending, so receivers that call getLoadedPlaylist get the new playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE apart from NOT_FOUND and ERROR_LOADING.
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		
		loadedPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
				expandedPlaylist.id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String loadedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status is the one just set by the failing path, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		
		// Extras that are null are left out, so receivers must check whether they are present.
		if (filename != null)
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		
		if (loadedPlaylistId != null)
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
					loadedPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}
	
}
