/*
 * Runs the main screen. On creation it registers for playlist and cache broadcasts, binds
 * AudioCacheService and asks the playlist manager to load the saved playlist. When a playlist
 * arrives (the expanded catalog on a first run), it shows the tracks and points the cache service
 * at that playlist's cache; whichever of playlist and service arrives last makes that switch. Taps
 * resolve and play a track through AudioService, and the long-press menu sends download and delete
 * intents to the cache service. Track info is read behind a wait dialog and then shown in a second
 * managed dialog.
 */
package com.Raltetor.laguminangfulloffline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The launcher: shows the playlist's tracks in a grid with their cache status, plays a track when
 * it is tapped, and offers track info, download, delete and cancel download on a long press.
 */
public class AudioplayerActivity extends AppCompatActivity {
    /**
     * The app-private file the playlist is loaded from, and the file the expanded catalog is saved
     * to.
     */
    static final String PLAYLIST_FILE = "playlist";
    private static final String PLAYLIST_EXTRA = "com.Raltetor.laguminangfulloffline.PlaylistManager.extra.";
    /**
     * Prefix for AudioCacheService actions ("action.") and broadcasts ("broadcast.").
     */
    private static final String CACHE = "com.sampledev.laguminangfulloffline.AudioCache.";
    private static final String EXTRA = "com.sampledev.laguminangfulloffline.extra.";
    /**
     * The manager's action prefix plus "broadcast."; the playlist filter below lists the three
     * broadcasts this screen answers.
     */
    private static final String PLAYLIST_BROADCAST = Audioplayer_1594653404_e5e8ea586c_PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * Set by PlayCallback when a track can't be played.
     */
    String errorMessage;
    /**
     * The info fields are filled by ShowTrackInfoCallback or ShowTitleAndFile and then turned into
     * infoText by formatTrackInfo.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFile;
    /**
     * False from the start of showTrackInfo until the fields are filled, so a dialog 2 built in
     * between gets an empty message.
     */
    boolean trackInfoReady;
    /**
     * Dialog 2's text, made from the info fields by formatTrackInfo.
     */
    private String infoText = "";
    /**
     * The track whose info is being read while dialog 3 waits.
     */
    private AudioItem trackInfoItem;
    /**
     * Null until the first playlist broadcast. The adapter shows no rows while it is null, which
     * is why play can use playlist.id without a check.
     */
    private Playlist playlist;
    /**
     * Null until the bind completes and again after a disconnect; every use checks it.
     */
    private AudioCacheService cacheService;
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no saved playlist, so the catalog is expanded. LOADED and
            // EXPANDED both show the manager's current playlist.
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandCatalog();
            else
                showPlaylist(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.getLoadedPlaylist());
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // Only an ERROR broadcast that carries a message shows a toast. Every cache broadcast
            // redraws the whole grid, since any track's status may have changed.
            if ((CACHE + "broadcast.ERROR").equals(intent.getAction()) && message != null)
                Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The playlist may have arrived before the service; switchCache now performs the
            // switch it skipped then.
            switchCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NetworkChecker.init(this);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        playlistFilter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        // The broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it lists every
        // category of the intent.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(CACHE + "broadcast.STATUS_CHANGE");
        // The cache broadcasts that can change a track's status or report an error.
        for (String broadcast : new String[]{"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"})
            cacheFilter.addAction(CACHE + "broadcast." + broadcast);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected follows later.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The load's answer comes back as a playlist broadcast, which is why the receivers are
        // registered before this call.
        startService(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // Downloads go to the shared storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration and the bind made in onCreate.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * No saved playlist: a new one from the catalog, expanded with its tracks and saved.
     */
    private void expandCatalog() {
        // Sets an empty catalog playlist as the loaded one, then asks the manager to expand it
        // from the four catalog arrays and save it under PLAYLIST_FILE.
        Audioplayer_1594653404_e5e8ea586c_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(
                getString(R.string.catalog_id), getString(R.string.catalog_name)).build());
        Intent expand = new Intent(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1594653404_e5e8ea586c_PlaylistManager.class);
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.catalog_files);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.catalog_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalog_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.catalog_track_types);
        expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist loaded) {
        playlist = loaded;
        switchCache();
    }

    /**
     * The cache service keeps each playlist's downloads in a cache named by the playlist's id.
     */
    private void switchCache() {
        // Needs both the service and the playlist. It is called from both arrival paths, so the
        // order in which they come does not matter, and it redraws the grid even when it cannot
        // switch.
        if (cacheService != null && playlist != null)
            cacheService.switchTo(playlist.id);
        adapter.notifyDataSetChanged();
    }

    private void play(AudioItem item) {
        // Cleared first so a message from an earlier tap is not shown again. It is read as soon as
        // resolve returns, so the toast covers only errors reported during that call.
        errorMessage = null;
        new TrackResolver(this, playlist.id).resolve(item, new PlayCallback(this, item));
        if (errorMessage != null)
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Gives AudioService both the playlist file, which it uses to find the next track, and the
     * resolved location it plays.
     */
    static void playResolvedTrack(AudioplayerActivity activity, AudioItem item, ResolvedTrack track) {
        activity.startService(new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class)
                .putExtra(AudioService.EXTRA_FILE, item.file)
                .putExtra(AudioService.EXTRA_LOCATION, track.location));
    }

    static final class PlayCallback implements TrackResolver.Callback {
        final AudioplayerActivity outer;

        PlayCallback(AudioplayerActivity outer,
                AudioItem item) {
            this.outer = outer;

            this.item = item;
        }

        final AudioItem item;

        /**
         * Hands the resolved track to the activity together with the item this callback was created
         * for.
         */
        @Override
        public final void onResolved(ResolvedTrack track) {
            playResolvedTrack(outer, item, track);
        }

        @Override
        public final void onError(String message,
                int errorCode) {
            // Only a missing network or a missing file records the message; every other error
            // code is ignored.
            if (errorCode == TrackResolver.ERROR_NO_NETWORK
                    || errorCode == TrackResolver.ERROR_NO_FILE)
                outer.errorMessage = message;
        }
    }

    /**
     * Shows dialog 3 while a downloaded track's tags are read; a track with no file here shows its
     * title and file alone.
     */
    private void showTrackInfo(AudioItem item) {
        // Reset before showDialog(3), since building the wait dialog reads trackInfoItem for its
        // title.
        trackInfoReady = false;
        trackInfoItem = item;
        showDialog(3);
        // Tags are read only for a track the cache service reports as saved, from its cached file
        // path; otherwise ShowTitleAndFile runs at once.
        if (cacheService != null && cacheService.isSaved(item.file))
            TrackInfo.read(cacheService.getFilePath(item.file), new ShowTrackInfoCallback(this, item),
                    new TrackInfoFailure(this));
        else
            new ShowTitleAndFile(this, item).run();
    }

    /**
     * Puts the info fields into dialog 2's text.
     */
    static void formatTrackInfo(AudioplayerActivity activity) {
        activity.infoText = activity.getString(R.string.track_info, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoGenre, activity.infoComment, activity.infoFile);
    }

    /**
     * Ends the wait for the track's info.
     */
    static void endTrackInfoWait(AudioplayerActivity activity) {
        // onCreateDialog(3) then falls back to an empty title.
        activity.trackInfoItem = null;
    }

    /**
     * Drops a dialog 2 made for an earlier track, so that showDialog(2) makes it anew.
     */
    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    static final class ShowTrackInfoCallback implements TrackInfoCallback {
        final AudioplayerActivity outer;

        ShowTrackInfoCallback(AudioplayerActivity outer,
                AudioItem item) {
            this.outer = outer;

            this.item = item;
        }

        final AudioItem item;

        /**
         * A null trackInfo leaves artist, album and genre empty. The comment is always cleared and the
         * file always comes from the item.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Removing dialog 3, not just dismissing it, makes the next showDialog(3) build it
            // again with that track's title.
            outer.removeDialog(3);
            endTrackInfoWait(outer);

            // The title always comes from the playlist item, never from the tags.
            outer.infoTitle = item.title;

            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            outer.infoFile = item.file;

            formatTrackInfo(outer);

            // Set after the info fields are filled and before dialog 2 is shown.
            outer.trackInfoReady = true;

            // Removed after formatTrackInfo, so the dialog rebuilt by showDialog(2) reads the new
            // infoText.
            removeTrackInfoDialog(outer);

            outer.showDialog(2);
        }
    }

    static final class ShowTitleAndFile implements Runnable {
        final AudioplayerActivity outer;

        ShowTitleAndFile(AudioplayerActivity outer,
                AudioItem item) {
            this.outer = outer;

            this.item = item;
        }

        final AudioItem item;

        /**
         * Shows dialog 2 with only the item's title and file, and every other info field blank.
         */
        @Override
        public final void run() {
            // Same steps as ShowTrackInfoCallback, with the old dialog 2 dropped before the fields
            // change; a dialog reads the fields only when showDialog rebuilds it.
            outer.removeDialog(3);
            endTrackInfoWait(outer);
            removeTrackInfoDialog(outer);

            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoFile = item.file;

            formatTrackInfo(outer);

            // Set after the fields are filled so that dialog 2 never shows stale info.
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final AudioplayerActivity outer;

        TrackInfoFailure(AudioplayerActivity outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Drops the wait dialog. No dialog 2 is shown, and the previous info fields stay as
            // they were.
            outer.removeDialog(3);
            Toast.makeText(outer,
                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: this runs only for an id with no kept dialog, which is why the info
        // paths remove dialogs 2 and 3 before reuse.
        if (id == 3) {
            ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.reading_track_info, trackInfoItem != null ? trackInfoItem.title : ""));
            // Not cancelable, so the wait ends only through one of the info callbacks.
            wait.setCancelable(false);
            return wait;
        }
        if (id == 2)
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(trackInfoReady ? infoText : "")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        return super.onCreateDialog(id);
    }

    private void download(AudioItem item) {
        // The pref_autoplay setting, false when unset, is sent along with the play intent.
        boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.pref_autoplay), false);
        // The play intent names only the file and no location, so when it fires AudioService
        // resolves the track itself.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_FILE, item.file);
        startService(new Intent(CACHE + "action.DOWNLOAD", null, this, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", item.file)
                .putExtra(EXTRA + "AUTOPLAY", autoplay)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(this, item.file.hashCode(), play,
                        PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    boolean onTrackAction(AudioItem item, int actionId) {
        switch (actionId) {
            case R.id.track_info:
                showTrackInfo(item);
                return true;
            case R.id.download:
                download(item);
                return true;
            case R.id.delete:
                startService(new Intent(CACHE + "action.DELETE", null, this, AudioCacheService.class)
                        .putExtra(EXTRA + "FROM_URI", item.file));
                return true;
            case R.id.cancel_download:
                // Skipped silently while the service is not bound.
                if (cacheService != null)
                    cacheService.cancelDownload(item.file);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public int getItemCount() {
            // Zero rows until a playlist arrives.
            return playlist != null ? playlist.tracks.size() : 0;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.item = playlist.tracks.get(position);
            holder.title.setText(holder.item.title);
            // Before the bind completes, every track shows READY.
            CacheItem.Status status = cacheService != null ? cacheService.getItem(holder.item.file).status : CacheItem.Status.READY;
            // Indexes cache_statuses by enum ordinal, so that array must hold one string per
            // status in declaration order.
            holder.status.setText(getResources().getStringArray(R.array.cache_statuses)[status.ordinal()]);
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {
        final TextView title;
        final TextView status;
        /**
         * Reassigned on each bind, since holders are reused for other positions.
         */
        AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            play(item);
        }

        @Override
        public boolean onLongClick(View view) {
            PopupMenu menu = new PopupMenu(AudioplayerActivity.this, view);
            menu.inflate(R.menu.track);
            menu.setOnMenuItemClickListener(this);
            menu.show();
            // Consumes the long press so no click follows it.
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Unknown menu ids return false.
            return onTrackAction(item, menuItem.getItemId());
        }
    }
}
