/*
 * Tests AudioCacheService end to end under Robolectric against a local HttpServer. It covers
 * download, cancel, delete, save and load, switching and merging caches, eviction, the no-network
 * case and refusal of a non-audio reply. Broadcasts of the listed actions are collected in
 * broadcasts and awaited with waitForBroadcast. Each test runs the services the code under test
 * starts itself, through startNext, so every step happens in a known order.
 */
package com.Raltetor.laguminangfulloffline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.Raltetor.laguminangfulloffline.Host.app;
import static com.Raltetor.laguminangfulloffline.Host.nextStarted;
import static com.Raltetor.laguminangfulloffline.Host.startNext;
import static com.Raltetor.laguminangfulloffline.Host.waitFor;
import static com.Raltetor.laguminangfulloffline.Host.waitForBroadcast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.sampledev.laguminangfulloffline.AudioCache.action.";
    private static final String BROADCAST = "com.sampledev.laguminangfulloffline.AudioCache.broadcast.";
    private static final String EXTRA = "com.sampledev.laguminangfulloffline.extra.";

    /**
     * setUp fills it with the low byte of each index, so a reordered, truncated or padded copy
     * fails the byte comparison.
     */
    private final byte[] song = new byte[40000];
    /**
     * Holds /slow.mp3 at its midpoint until counted down; tearDown counts it down so the handler
     * thread is freed even when a test never releases it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.newBroadcastManager();
        for (int i = 0; i < song.length; i++)
            song[i] = (byte) i;
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length of 40000 equals the bytes written, so the downloader's
            // TOTAL_BYTES is the real size.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // A text/html reply behind an .mp3 name exercises the content-type check rather than
            // the URL.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        // Sends half of the song, then waits for the test before it sends the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song, 0, song.length / 2);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(song, song.length / 2, song.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        broadcasts = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "STATUS_CHANGE");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent command(String action, String fromUri) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", fromUri);
    }

    /**
     * Makes name the current cache. It has no file yet, so its load ends in ERROR.
     */
    private void switchToNew(String name) {
        // switchTo queues a loader for the named file; running it and waiting for its ERROR
        // settles the switch before the test goes on.
        service.switchTo(name);
        startNext(AudioCacheLoader.class);
        waitForBroadcast(broadcasts, BROADCAST + "ERROR");
        // Cleared so that a later wait for ERROR cannot match this load failure.
        broadcasts.clear();
    }

    private String downloadSong(String cacheName) {
        switchToNew(cacheName);
        String url = url("song.mp3");
        // download must report that it queued the request; the downloader is then run and
        // DOWNLOADED awaited.
        assertTrue(service.download(url, false, false, null));
        startNext(FileDownloader.class);
        waitForBroadcast(broadcasts, BROADCAST + "DOWNLOADED");
        return url;
    }

    @Test
    public void downloadsATrackThenFindsItInTheCache() throws Exception {
        switchToNew("songs");
        String url = url("song.mp3");
        // A PendingIntent for AudioService, which the service must start once the download is
        // done.
        PendingIntent autoplay = PendingIntent.getService(app(), 0, new Intent(app(), AudioService.class), 0);
        service.onStartCommand(command("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // The service goes into the foreground as soon as a download is queued and, as checked
        // below, leaves it once the download ends.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        startNext(FileDownloader.class);

        Intent downloaded = waitForBroadcast(broadcasts, BROADCAST + "DOWNLOADED");
        assertNotNull(Host.find(broadcasts, BROADCAST + "DOWNLOADING"));
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(service.getFilePath(url), path);
        // The file at TO_PATH must equal the served bytes, which shows the .part rename has
        // completed.
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isSaved(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals(AudioService.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a saved URL is answered at once with ALREADY_IN_CACHE and the same
        // path, with no downloader to run.
        service.onStartCommand(command("DOWNLOAD", url), 0, 2);
        assertEquals(path, waitForBroadcast(broadcasts, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        switchToNew("cancel");
        String url = url("slow.mp3");
        service.download(url, false, false, null);
        FileDownloader downloader = startNext(FileDownloader.class);
        // Waiting for DOWNLOADING means the request has reached the downloader; /slow.mp3 then
        // holds the body at 20000 bytes.
        waitFor(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(url);
        // The CANCEL intent is passed directly to the running downloader's onStartCommand, which
        // adds the URL to its cancelled set on this thread, as the system would before queueing
        // it.
        downloader.onStartCommand(nextStarted(), 0, 2);
        // Releasing the rest of the body lets the copy loop read again, see the cancel and delete
        // the .part file.
        release.countDown();

        waitFor(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isSaved(url));
        // Neither the final file nor a saved flag may remain after a cancel.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deletesADownloadedFileOrReportsWhyNot() throws Exception {
        String url = downloadSong("delete");
        String path = service.getFilePath(url);
        service.onStartCommand(command("DELETE", url), 0, 1);
        assertEquals(path, waitForBroadcast(broadcasts, BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isSaved(url));

        // A folder with a file in it can't be deleted as a file.
        File folder = new File(app().getCacheDir(), "undeletable");
        assertTrue(new File(folder, "inside").mkdirs());
        // Pointing the entry at the folder and marking it saved sets up a delete that must fail.
        AudioCacheService.getCache("delete").setPath(url, folder.getPath());
        service.setItemFlag(url, true);
        broadcasts.clear();
        service.onStartCommand(command("DELETE", url), 0, 2);
        assertEquals(app().getString(R.string.unable_to_delete_file, folder.getPath()),
                waitForBroadcast(broadcasts, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // After the failed delete the entry stays saved, and the ERROR names the path.
        assertTrue(service.isSaved(url));
    }

    @Test
    public void savesAndLoadsTheCache() throws Exception {
        switchToNew("saved");
        String url = url("song.mp3");
        // This change is what lets the ONLY_IF_CHANGED save below go ahead.
        service.setItemSizeAndStatus(url, 5, CacheItem.Status.ERROR);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        startNext(AudioCacheSaver.class);
        assertEquals("saved", waitForBroadcast(broadcasts, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reading the file directly checks that size and status round-trip through the saver.
        CacheItem saved = AudioCacheMap.load(app(), "saved").getItem(url);
        assertEquals(5, saved.size);
        assertEquals(CacheItem.Status.ERROR, saved.status);

        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // Nothing has changed since the save, so no saver is started.
        assertNull(nextStarted());

        AudioCacheMap before = AudioCacheService.getCache("saved");
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 3);
        startNext(AudioCacheLoader.class);
        assertEquals("saved", waitForBroadcast(broadcasts, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // LOAD_CACHE replaces the map object rather than refilling the old one, and the loaded map
        // still has the saved size.
        assertTrue(AudioCacheService.getCache("saved") != before);
        assertEquals(5, service.getItem(url).size);
    }

    @Test
    public void switchToKeepsEachCacheUnderItsName() throws Exception {
        String url = url("song.mp3");
        // Set before any switch, in the cache the service starts with.
        service.setItemStatus(url, CacheItem.Status.READY);
        switchToNew("first");
        // After switching to a name with no file, the item set before the switch is still cached.
        assertTrue(service.isCached(url));

        service.switchTo("second");
        // Switching away saves the current cache under its own name, and the direct load then
        // shows that file holds the URL.
        startNext(AudioCacheSaver.class);
        waitForBroadcast(broadcasts, BROADCAST + "SAVED");
        assertTrue(AudioCacheMap.load(app(), "first").contains(url));
        assertFalse(service.isCached(url));
        startNext(AudioCacheLoader.class);

        // Switching back finds the URL at once, before any loader runs.
        service.switchTo("first");
        assertTrue(service.isCached(url));
    }

    @Test
    public void loadIfNotFoundMergesAnotherCacheOnce() throws Exception {
        String url = url("song.mp3");
        // A separate map saved straight to the file old, so its entry can only reach the service
        // through the merge.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus(url, CacheItem.Status.CANCELLED);
        old.save(app(), "old");
        switchToNew("current");

        service.loadIfNotFound("old");
        startNext(AudioCacheLoader.class);
        assertEquals("old", waitForBroadcast(broadcasts, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The merged entry keeps its CANCELLED status in the current cache.
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        // The old file is removed after the merge without blocking this thread, hence the wait.
        waitFor(() -> !app().getFileStreamPath("old").exists());

        service.loadIfNotFound("old");
        // With the file gone, a second call starts no loader.
        assertNull(nextStarted());
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        switchToNew("x");
        String url = url("song.mp3");
        service.download(url, false, false, null);
        // Keeps the queued download intent to run after the switch, so the download completes for
        // a cache that is no longer current.
        Intent download = nextStarted();
        service.switchTo("y");
        startNext(AudioCacheSaver.class);
        startNext(AudioCacheLoader.class);
        waitForBroadcast(broadcasts, BROADCAST + "ERROR");

        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // A one-element array lets the lambda store the intent it finds.
        final Intent[] update = new Intent[1];
        waitFor(() -> (update[0] = nextStarted()) != null);
        // The next started intent, an update for AudioCacheUpdater, is run here by hand.
        Robolectric.buildService(AudioCacheUpdater.class, update[0]).create().startCommand(0, 1);

        assertEquals(url, waitForBroadcast(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The download is recorded in file x, while the current cache y does not mark it saved.
        assertTrue(AudioCacheMap.load(app(), "x").isDownloaded(url));
        assertFalse(service.isSaved(url));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundServiceReportsEveryStatusChange() {
        // onBind hands back a ServiceBinder whose getService returns this same instance.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, bound);
        String url = url("song.mp3");
        bound.setItemStatus(url, CacheItem.Status.QUEUED);
        Intent change = waitForBroadcast(broadcasts, BROADCAST + "STATUS_CHANGE");
        // Each status change is broadcast with the status name and with the URL as FILE.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(url, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void fullMapDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        File file = new File(app().getCacheDir(), "oldest.mp3");
        assertTrue(file.createNewFile());
        final String[] deleted = new String[1];
        // Capacity is 2. After a and b, getItem(a) makes b the least recent, so c evicts b. Then d
        // evicts a, whose downloaded file is deleted and reported to the listener.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted[0] = url + " " + path + " " + success);
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.READY);
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.contains("b"));
        map.setStatus("d", CacheItem.Status.READY);

        assertFalse(map.contains("a"));
        // The delete result arrives asynchronously, hence the wait before the file checks.
        waitFor(() -> deleted[0] != null);
        assertEquals("a " + file.getPath() + " true", deleted[0]);
        assertFalse(file.exists());
    }

    @Test
    public void noNetworkQueuesNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkChecker reports false, so download refuses at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(url("song.mp3"), false, false, null));
        assertNull(nextStarted());
        // A refused download does not put the service in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusesAPageInsteadOfAudio() {
        switchToNew("html");
        String url = url("page.mp3");
        service.download(url, false, false, null);
        startNext(FileDownloader.class);
        Intent error = waitForBroadcast(broadcasts, BROADCAST + "ERROR");
        // The message keeps the full Content-Type, charset included, even though only the media
        // type was matched.
        assertEquals(app().getString(R.string.download_refused, "text/html; charset=utf-8"), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The service's ERROR names the URL as FILE.
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        // No file exists at the target path, because the refusal comes before any .part file is
        // written.
        assertFalse(new File(service.getFilePath(url)).exists());
    }
}
