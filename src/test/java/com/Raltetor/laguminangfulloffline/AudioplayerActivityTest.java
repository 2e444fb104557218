/*
 * Drives the player activity under Robolectric with a real cache service bound in and the playlist
 * service run by hand, then checks the track grid, taps, the track-info dialog and the path from
 * settings to a download. Services the activity starts are only queued, so started drains that
 * queue, feeds each playlist command to the manager so loads and saves really happen, and returns
 * the first intent of the wanted class. setUp must run before each launch, because the loaded
 * playlist and the broadcast manager are both static and would otherwise carry over between tests.
 */
package com.Raltetor.laguminangfulloffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static com.Raltetor.laguminangfulloffline.Host.app;
import static com.Raltetor.laguminangfulloffline.Host.nextStarted;
import static com.Raltetor.laguminangfulloffline.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Read once per test instance; the tests assume at least three catalog entries and that titles
     * and files line up by index.
     */
    private final String[] titles = app().getResources().getStringArray(R.array.catalog_titles);
    private final String[] files = app().getResources().getStringArray(R.array.catalog_files);
    private AudioCacheService cacheService;
    private Audioplayer_1594653404_e5e8ea586c_PlaylistManager playlistManager;

    @Before
    public void setUp() throws Exception {
        Host.newBroadcastManager();
        // The loaded playlist is static, so clearing it keeps one test's playlist from looking
        // already loaded to the next.
        Audioplayer_1594653404_e5e8ea586c_PlaylistManager.setLoadedPlaylist(null);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to the cache service yields this instance's binder, so flags the test sets on
        // cacheService are the ones the activity sees.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cacheService.onBind(new Intent()));
        // This manager is never started; commands reach it only when started calls onHandleIntent
        // on it.
        playlistManager = Robolectric.buildService(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.class).create().get();
    }

    /**
     * The next service the app started that is of class type, after handing each playlist command
     * before it to the playlist service.
     */
    private Intent started(Class<?> type) {
        // Idling first runs posted work, such as the activity's service starts, before the queue
        // is read.
        shadowOf(getMainLooper()).idle();
        // The looper is idled after every intent, so broadcasts from a handled playlist command
        // can queue further starts, which this same loop then reads.
        for (Intent intent; (intent = nextStarted()) != null; shadowOf(getMainLooper()).idle()) {
            if (intent.getComponent().getClassName().equals(type.getName()))
                return intent;
            // Playlist commands are handled here and not returned, so a load the activity asked
            // for finishes before the next intent is read.
            if (intent.getComponent().getClassName().equals(Audioplayer_1594653404_e5e8ea586c_PlaylistManager.class.getName()))
                playlistManager.onHandleIntent(intent);
        }
        // Null means the queue ran dry; launch passes Void.class to get exactly this, handling
        // every playlist command and matching nothing.
        return null;
    }

    private RecyclerView launch() {
        // setup runs create, start and resume, so everything the activity starts on launch is
        // queued before started drains it.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        started(Void.class);
        return activity.findViewById(R.id.tracks);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string; it
     * returns null when nothing in the tree matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void showsTheCatalogOnAFirstStartAndTheSavedPlaylistNext() {
        RecyclerView grid = launch();
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        assertEquals(titles[0], text(grid.getChildAt(0), R.id.track_title));
        // On a first start the track's status shows the first of the cache status strings.
        assertEquals(app().getResources().getStringArray(R.array.cache_statuses)[0], text(grid.getChildAt(0), R.id.track_status));
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);

        // Clearing the static playlist makes the second launch read the one saved by the first,
        // which readStatus must then report as FRESH.
        Audioplayer_1594653404_e5e8ea586c_PlaylistManager.setLoadedPlaylist(null);
        grid = launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1594653404_e5e8ea586c_PlaylistManager.readStatus(playlistManager));
        assertEquals(titles[1], text(grid.getChildAt(1), R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItOrSaysWhyNot() {
        RecyclerView grid = launch();
        grid.getChildAt(0).performClick();
        assertEquals(files[0], started(AudioService.class).getStringExtra(AudioService.EXTRA_LOCATION));

        // With no active network, tapping a track that is not downloaded must show the no-network
        // toast instead of starting playback.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        grid.getChildAt(1).performClick();
        assertEquals(app().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfADownloadedTrack() throws Exception {
        RecyclerView grid = launch();
        AudioplayerActivity activity = (AudioplayerActivity) grid.getContext();
        AudioItem item = Audioplayer_1594653404_e5e8ea586c_PlaylistManager.getLoadedPlaylist().tracks.get(0);

        activity.onTrackAction(item, R.id.track_info);
        // Before any download the message holds only the title and file, with the four tag slots
        // empty.
        assertEquals(activity.getString(R.string.track_info, titles[0], "", "", "", "", files[0]),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The cache maps the track's URL to a local file and flags it downloaded, so the info
        // action reads tags from that file.
        File file = new File(app().getCacheDir(), "1.mp3");
        assertTrue(file.createNewFile());
        AudioCacheService.getCache(app().getString(R.string.catalog_id)).setPath(item.file, file.getPath());
        cacheService.setItemFlag(item.file, true);
        // The shadow retriever answers with these values for this path, so only artist and genre
        // are filled in the expected message.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Saluang");
        String tags = activity.getString(R.string.track_info, titles[0], "Artist", "", "Saluang", "", files[0]);
        activity.onTrackAction(item, R.id.track_info);
        // The dialog's message arrives later, so it is polled until it matches.
        waitFor(() -> tags.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // An exception registered for the same data source makes the next tag read fail, which
        // must surface as the unable-to-get-info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()), new IllegalArgumentException());
        activity.onTrackAction(item, R.id.track_info);
        waitFor(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsCheckboxWrapsAndTurnsOnAutoplayForDownloads() {
        RecyclerView grid = launch();
        AudioplayerActivity activity = (AudioplayerActivity) grid.getContext();
        // Choosing Settings must start SettingsActivity, which is then built by hand from that
        // intent.
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        shadowOf(getMainLooper()).idle();
        TextView title = findText(screen.getWindow().getDecorView(), screen.getString(R.string.pref_autoplay_title));
        // A maximum of Integer.MAX_VALUE lines means the title wraps instead of being cut; the
        // click then goes to the title's grandparent view to turn autoplay on.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        ((View) title.getParent().getParent()).performClick();

        // A long click opens the popup menu, and the Download item is invoked through the shadow's
        // listener.
        grid.getChildAt(2).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.download));
        // Because autoplay was just turned on, the download sent to the cache service must carry
        // the third track's file and the autoplay flag.
        Intent download = started(AudioCacheService.class);
        assertEquals("com.sampledev.laguminangfulloffline.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(files[2], download.getStringExtra("com.sampledev.laguminangfulloffline.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.sampledev.laguminangfulloffline.extra.AUTOPLAY", false));
    }
}
