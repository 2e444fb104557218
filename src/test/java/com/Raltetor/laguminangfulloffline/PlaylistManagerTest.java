/*
 * Exercises the playlist service's load, save, expand and cancel commands by passing intents
 * straight to onHandleIntent and waiting for the local broadcast each one ends with. It also
 * covers the older manager reading its own saved file, the audio service moving to the next track,
 * and the track resolver choosing between a downloaded file and a URL. Every broadcast under the
 * service's prefix is recorded from setUp, so handle can wait for one by action. The loaded
 * playlist is static on the manager class, so tests set or clear it before each command that reads
 * it.
 */
package com.Raltetor.laguminangfulloffline;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.Raltetor.laguminangfulloffline.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audioplayer_1594653404_e5e8ea586c_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.Raltetor.laguminangfulloffline.PlaylistManager.extra.";
    private static final String[] FILES = {"http://localhost:8080/a.mp3", "http://localhost:8080/b.mp3"};

    private List<Intent> broadcasts;
    private Audioplayer_1594653404_e5e8ea586c_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        Host.newBroadcastManager();
        // The older manager's PLAYLIST_LOADED is recorded too, so olderManagerLoadsWhatItSaved can
        // wait for it.
        broadcasts = Host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR",
                AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        manager = Robolectric.buildService(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.class).create().get();
    }

    /**
     * Two tracks, the second with a null description and type ogg, with genre left unset, so a
     * save and load must keep nulls as null.
     */
    static Playlist sample() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.description = "description";
        builder.coverImage = "cover.png";
        builder.author = "author";
        return builder.addTracks(FILES, new String[]{"A", "B"}, new String[]{"first", null}, new String[]{"mp3", "ogg"}).build();
    }

    private Intent handle(Intent intent, String broadcast) {
        manager.onHandleIntent(intent);
        // The list is never cleared here, so a broadcast of the same action from earlier in the
        // test satisfies the wait at once.
        return Host.waitForBroadcast(broadcasts, broadcast);
    }

    private Intent command(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent save(Playlist playlist, String filename) {
        Audioplayer_1594653404_e5e8ea586c_PlaylistManager.setLoadedPlaylist(playlist);
        // A null playlist must end in ERROR instead of PLAYLIST_SAVED.
        return handle(command("SAVE", filename), PREFIX + "broadcast." + (playlist != null ? "PLAYLIST_SAVED" : "ERROR"));
    }

    @Test
    public void savedPlaylistLoadsWithEveryFieldAndTrack() {
        save(sample(), "list");
        // Clearing the playlist forces the load to read it back from the saved file.
        Audioplayer_1594653404_e5e8ea586c_PlaylistManager.setLoadedPlaylist(null);

        Intent loaded = handle(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.createLoadIntent(app(), "list"),
                PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1594653404_e5e8ea586c_PlaylistManager.getLoadedPlaylist();
        assertEquals(Arrays.asList("id", "name", "description", "cover.png", "author", null),
                Arrays.asList(playlist.id, playlist.name, playlist.description, playlist.coverImage, playlist.author, playlist.genre));
        assertEquals(2, playlist.tracks.size());
        AudioItem second = playlist.tracks.get(1);
        assertEquals(Arrays.asList(FILES[1], "B", null, "ogg"), Arrays.asList(second.file, second.title, second.description, second.type));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1594653404_e5e8ea586c_PlaylistManager.readStatus(manager));
    }

    @Test
    public void expandsTheLoadedPlaylistWithTheCatalogAndSavesIt() {
        // An empty catalog playlist is filled from the four resource arrays, then written to
        // expanded because SAVE_AFTER_EXPANDING is set.
        Audioplayer_1594653404_e5e8ea586c_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("catalog", "Catalog").build());
        Intent expand = command("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.catalog_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.catalog_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalog_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.catalog_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals("catalog", handle(expand, PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The save after expanding reports with its own broadcast, which is awaited separately.
        Host.waitForBroadcast(broadcasts, PREFIX + "broadcast.PLAYLIST_SAVED");

        Playlist playlist = Audioplayer_1594653404_e5e8ea586c_PlaylistManager.getLoadedPlaylist();
        String[] titles = app().getResources().getStringArray(R.array.catalog_titles);
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(titles[2], playlist.tracks.get(2).title);
        assertEquals(app().getResources().getStringArray(R.array.catalog_files)[2], playlist.tracks.get(2).file);
        assertTrue(app().getFileStreamPath("expanded").exists());
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception {
        Intent missing = handle(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.createLoadIntent(app(), "missing"),
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        save(sample(), "old");
        // Sleeping 5 ms of real time and advancing the looper clock 5 ms makes the file older than
        // the 1 ms maximum age on either clock.
        Thread.sleep(5);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5));
        // Clearing removes the earlier PLAYLIST_NOT_LOADED, which would otherwise satisfy the next
        // wait with the NOT_FOUND status.
        broadcasts.clear();
        Intent stale = handle(command("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L),
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelledLoadKeepsNothing() {
        save(sample(), "list");
        Audioplayer_1594653404_e5e8ea586c_PlaylistManager.setLoadedPlaylist(null);
        // The cancel goes through onStartCommand, and the load handled afterwards must end in
        // ERROR with CANCELLED_LOADING, leaving nothing loaded and the manager idle.
        manager.onStartCommand(command("CANCEL", null), 0, 1);

        Intent error = handle(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.createLoadIntent(app(), "list"),
                PREFIX + "broadcast.ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1594653404_e5e8ea586c_PlaylistManager.readStatus(manager));
        assertFalse(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.isLoadingOrExpanding(manager));
        assertNull(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() {
        // Saving with no loaded playlist must report ERROR_SAVING and write no file.
        assertEquals("ERROR_SAVING", save(null, "none").getStringExtra(EXTRA + "STATUS"));
        assertFalse(app().getFileStreamPath("none").exists());
    }

    @Test
    public void olderManagerLoadsWhatItSaved() {
        String prefix = AudioplayerPlaylistManager.getActionPrefix();
        // The older manager uses its own action prefix and extra names, and must read back the
        // file it saved itself.
        AudioplayerPlaylistManager older = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        AudioplayerPlaylistManager.setLoadedPlaylist(sample());
        older.onHandleIntent(new Intent(prefix + "action.SAVE")
                .putExtra("com.sampledev.laguminangfulloffline.PlaylistManager.extra.FILENAME", "older"));
        AudioplayerPlaylistManager.setLoadedPlaylist(null);

        older.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(app(), "older"));
        Host.waitForBroadcast(broadcasts, prefix + "broadcast.PLAYLIST_LOADED");
        Playlist playlist = AudioplayerPlaylistManager.getLoadedPlaylist();
        assertEquals("cover.png", playlist.coverImage);
        assertEquals(FILES[0], playlist.tracks.get(0).file);
    }

    @Test
    public void playerMovesOnToTheNextTrack() {
        for (String file : FILES)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The service is handed the sample playlist so it knows which track follows the first.
        AudioService.onPlaylistLoaded(sample());
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_FILE, FILES[0]).putExtra(AudioService.EXTRA_LOCATION, FILES[0]), 0, 1);
        shadowOf(getMainLooper()).idle();
        assertTrue(service.player.isPlaying());

        // Reporting the first track complete must switch the player to the second URL and keep it
        // playing.
        service.onCompletion(service.player);
        shadowOf(getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(FILES[1]), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void resolverPlaysTheDownloadedFileElseTheUrlWhileOnline() throws Exception {
        // The resolver's network checks need NetworkChecker initialized with the app first.
        NetworkChecker.init(app());
        // A one-element array lets the callback hand back its result; each assertion follows
        // resolve directly, so the callback must run before resolve returns.
        final String[] result = new String[1];
        TrackResolver.Callback callback = new TrackResolver.Callback() {
            @Override
            public void onResolved(ResolvedTrack track) {
                result[0] = track.location;
            }

            @Override
            public void onError(String message, int errorCode) {
                result[0] = errorCode + " " + message;
            }
        };
        File file = new File(app().getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(FILES[0], file.getPath());
        cache.setDownloaded(FILES[0], true);
        // The cache is registered under resolver, the same id the TrackResolver below is built
        // with, so it finds the downloaded first track.
        AudioCacheService.putCache("resolver", cache);
        TrackResolver resolver = new TrackResolver(app(), "resolver");
        AudioItem downloaded = sample().tracks.get(0), online = sample().tracks.get(1);

        resolver.resolve(downloaded, callback);
        assertEquals(file.getPath(), result[0]);
        resolver.resolve(online, callback);
        assertEquals(FILES[1], result[0]);
        // A track with an empty file must fail with code -1 and the no-track-file message.
        resolver.resolve(new AudioItem("", "none", null, null), callback);
        assertEquals("-1 " + app().getString(R.string.no_track_file), result[0]);

        // Offline, the online track fails with code -3 and the no-network message, while the
        // downloaded one still resolves to its local path.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        resolver.resolve(online, callback);
        assertEquals("-3 " + app().getString(R.string.no_network), result[0]);
        resolver.resolve(downloaded, callback);
        assertEquals(file.getPath(), result[0]);
    }
}
