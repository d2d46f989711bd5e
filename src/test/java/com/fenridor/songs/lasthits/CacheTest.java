/*
 * Exercises the audio cache service end to end: each test starts the screen through Device, then
 * picks context-menu groups or sends AudioCache actions, while a local HTTP server answers with
 * audio bytes, an HTML page or a 404, or holds the request until a cancel arrives. The listener
 * registered in setUp collects every received broadcast in seen. menu and send clear seen before
 * each step, and got and statuses then read the last broadcast of a kind or one URL's status
 * changes in order. hits counts the server's requests, so a test can show that a cached entry was
 * not fetched again.
 */
package com.fenridor.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * P prefixes actions and X prefixes extras, so X + "TO_PATH" reads
     * "com.fenridor.songs.lasthits.extra.TO_PATH".
     */
    private static final String P = "com.fenridor.songs.lasthits.", X = P + "extra.";
    /**
     * A second cache file which, in oldCacheFileIsMergedOnceOnBinding, the first bind merges into
     * audio_cache.dat and then deletes.
     */
    private static final String OLD = "Audio573499_cache.dat";
    /**
     * The body of every audio answer; its 20000 bytes must come back as the cached file and as the
     * notification's progress maximum.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final Device device = new Device();
    /**
     * Broadcasts in arrival order since the last menu or send.
     */
    private final List<Intent> seen = new ArrayList<>();
    /**
     * Incremented on the server's own threads, hence atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds each /slow request until a CANCELLED status arrives or tearDown counts it down; one
     * count opens it for good.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base, song, slow, page;
    /**
     * Captured at each PROGRESS broadcast, because once the downloads end the notification is
     * removed.
     */
    private Notification progress;

    @Before
    public void setUp() throws IOException {
        server = Device.serve(ex -> {
            String path = ex.getRequestURI().getPath();
            hits.incrementAndGet();
            if (path.startsWith("/slow")) {
                // Keeps this download busy so that a later one stays queued and can be cancelled.
                await();
            }
            byte[] body = path.startsWith("/page") ? "<html>Sorry</html>".getBytes() : AUDIO;
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/ogg");
            // A 404 still carries the AUDIO body, so the error can only come from the status code.
            ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // The server was bound to port 0, so the URLs use the port the system picked.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song = base + "song.ogg";
        slow = base + "slow.ogg";
        page = base + "page.ogg";
        // Rows are 0 a local file, 1 song, 2 slow and 3 page; the row numbers in the tests index
        // this list.
        device.playlist(0, item("Morning Tone", "track_1.ogg") + "," + item("Remote Song", song) + ","
                + item("Slow Song", slow) + "," + item("Web Page", page));
        String cache = P + "AudioCache.broadcast.";
        device.listen(intent -> {
            seen.add(intent);
            if (intent.getAction().endsWith("PROGRESS")) {
                progress = shadowOf(device.app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            }
            // Lets the held /slow download go on once the cancel has gone through.
            if ("CANCELLED".equals(intent.getStringExtra(X + "STATUS"))) {
                release.countDown();
            }
        }, P + "FileDownloader.broadcast.PROGRESS", cache + "STATUS_CHANGE", cache + "DOWNLOADED",
                cache + "ALREADY_IN_CACHE", cache + "DELETED", cache + "ERROR", cache + "SAVED", cache + "LOADED");
    }

    @After
    public void tearDown() {
        // Frees a handler still held on /slow before the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Row 1 passes QUEUED, DOWNLOADING, DOWNLOADED and lands in audio_cache under the URL's last
     * path segment.
     */
    @Test
    public void downloadFetchesIntoCacheWithProgressAndSavesCache() throws IOException {
        device.start();
        String path = fetch(1);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(song));
        assertEquals(new File(device.app.getExternalFilesDir(null), "audio_cache/song.ogg").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Read back from disk, so the map was saved after the download.
        assertTrue(AudioCacheMap.readFile(device.app, "audio_cache.dat").isFileCached(song));
        assertFalse(device.service(AudioService.class).isPlaying()); // group 12 only downloads
        menu(12, 1); // answered ALREADY_IN_CACHE: no download is counted, so the next one saves
        device.run();
        // A counted download, unlike the cached answer before it, triggers the save to the default
        // file.
        send("DOWNLOAD", "FROM_URI", base + "next.ogg");
        assertEquals("audio_cache.dat", got("SAVED").getStringExtra(X + "FILENAME"));
        assertNull(shadowOf(device.app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification));
    }

    /**
     * Row 1 asked again is answered from the cache with the same path and no second request; row
     * 3's text/html answer ends in ERROR and keeps no file.
     */
    @Test
    public void cachedEntryIsNotFetchedAgainAndHtmlIsRefused() {
        device.start();
        String path = fetch(1);
        menu(12, 1);
        device.run();
        assertEquals(path, got("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(1, hits.get());
        menu(12, 3);
        device.run();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), statuses(page));
        assertTrue(got("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache().getFilePath(page)).exists());
    }

    @Test
    public void cancelEndsQueuedDownload() {
        device.start();
        menu(12, 2); // held by the server until the cancel went through
        menu(12, 1);
        // Group 13 ends the song's download while it waits behind the held one; its CANCELLED
        // broadcast then releases the server.
        menu(13, 1);
        device.run();
        assertEquals(List.of("QUEUED", "CANCELLED"), statuses(song));
        // The released slow download still completes.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().cacheMap.getStatus(slow));
        assertFalse(new File(cache().getFilePath(song)).exists());
    }

    /**
     * Group 19 sends DELETED with the file's path, removes the file and leaves the item unpinned.
     */
    @Test
    public void deleteRemovesFileAndClearsDownloadedFlag() {
        device.start();
        String path = fetch(1);
        menu(19, 1);
        device.run();
        assertEquals(path, got("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().getItem(song).pinned);
    }

    @Test
    public void downloadAndPlayStartsPlayerOnTrack() {
        device.start();
        menu(11, 1);
        device.run();
        AudioService player = device.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Remote Song", player.getCurrentItem().title);
        assertTrue(cache().isFileCached(song));
    }

    /**
     * An empty FILENAME means audio_cache.dat; the saved PAUSED status replaces the later PLAYING
     * when LOAD_CACHE reads the file back.
     */
    @Test
    public void savedCacheLoadsBackAndMissingFileFails() throws IOException {
        device.start();
        cache().setStatus(song, CacheItem.CacheStatus.PAUSED);
        send("SAVE_CACHE", "FILENAME", "");
        assertEquals("audio_cache.dat", got("SAVED").getStringExtra(X + "FILENAME"));
        cache().setStatus(song, CacheItem.CacheStatus.PLAYING);
        send("LOAD_CACHE", "FILENAME", "");
        assertEquals("audio_cache.dat", got("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.PAUSED, cache().cacheMap.getStatus(song));
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        assertEquals("", got("ERROR").getStringExtra(X + "FILE"));
        oldCache("other.dat", song);
        send("LOAD_CACHE", "FILENAME", "other.dat");
        // A name that loaded before still fails once its file is deleted.
        assertTrue(device.app.deleteFile("other.dat"));
        send("LOAD_CACHE", "FILENAME", "other.dat");
        assertEquals("", got("ERROR").getStringExtra(X + "FILE"));
    }

    /**
     * Before the first start, audio_cache.dat holds slow and OLD holds song; binding merges both,
     * deletes OLD and records it as not found.
     */
    @Test
    public void oldCacheFileIsMergedOnceOnBinding() throws IOException {
        oldCache("audio_cache.dat", slow);
        oldCache(OLD, song);
        device.start();
        assertEquals("audio_cache.dat", cache().currentFileName);
        assertTrue(cache().isFileCached(slow) && cache().isFileCached(song));
        assertFalse(device.app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.isNotFound(device.app, OLD));
        // A new OLD file is left alone after that: the restart neither merges page nor deletes the
        // file.
        oldCache(OLD, page);
        device.restart();
        assertFalse(cache().isCached(page));
        assertTrue(device.app.getFileStreamPath(OLD).exists());
    }

    /**
     * FileDownloader started directly writes the entry into the named cache file at the given
     * TO_PATH; the service's own map stays without it.
     */
    @Test
    public void downloadForAnotherCacheFileIsMarkedByUpdater() throws IOException {
        device.start();
        String path = new File(device.app.getFilesDir(), "other.ogg").getPath();
        device.app.startService(new Intent(device.app, FileDownloader.class).putExtra(X + "FROM_URI", song)
                .putExtra(X + "TO_PATH", path).putExtra(X + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
        device.run();
        AudioCacheMap other = AudioCacheMap.readFile(device.app, "other_cache.dat");
        assertTrue(other.isFileCached(song));
        assertEquals(path, other.getFilePath(song));
        assertEquals(path, got("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertFalse(cache().isCached(song));
    }

    /**
     * Both paths end in song.ogg, so the second URL, its query left out of the name, gets
     * song_1.ogg and the first file stays.
     */
    @Test
    public void sameFileNamesGetOwnPathsAndServerErrorsKeepNoFile() {
        device.start();
        send("DOWNLOAD", "FROM_URI", song);
        send("DOWNLOAD", "FROM_URI", base + "more/song.ogg?id=2");
        assertEquals(new File(cache().cacheMap.getDirectory(), "song_1.ogg").getPath(),
                got("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(new File(cache().getFilePath(song)).exists());
        send("DOWNLOAD", "FROM_URI", base + "gone.ogg");
        assertTrue(got("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertFalse(new File(cache().getFilePath(base + "gone.ogg")).exists());
    }

    /**
     * A cached file deleted from disk is downloaded again to the same path, as the second request
     * shows; deleting an entry whose file is gone sends no DELETED but still unpins it.
     */
    @Test
    public void vanishedFileIsFetchedAgainAndDeleteClearsFlagSilently() {
        device.start();
        File file = new File(fetch(1));
        assertTrue(file.delete());
        assertEquals(file.getPath(), fetch(1));
        assertEquals(2, hits.get());
        assertTrue(file.delete());
        send("DELETE", "FROM_URI", song);
        assertNull(got("DELETED"));
        assertFalse(cache().getItem(song).pinned);
    }

    /**
     * Device.playlist turns these single quotes into double quotes.
     */
    private static String item(String title, String url) {
        return "{'title':'" + title + "','url':'" + url + "','type':'file'}";
    }

    private void await() {
        try {
            // Gives up after 20 s so a server thread cannot hang the run; an interruption fails
            // the test.
            release.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Marks url as downloaded at files/old.ogg in a cache file of that name; old.ogg itself is not
     * created here.
     */
    private void oldCache(String file, String url) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(url, new File(device.app.getFilesDir(), "old.ogg").getPath());
        map.setDownloaded(url, true);
        map.writeFile(device.app, file);
    }

    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    private void menu(int group, int row) {
        // The caller then runs the device, so got and statuses see only this step's broadcasts.
        seen.clear();
        device.contextItem(group, row);
    }

    /** Downloads a row through context group 12; returns the path the DOWNLOADED broadcast names. */
    private String fetch(int row) {
        menu(12, row);
        device.run();
        // Without a DOWNLOADED broadcast got returns null and this throws NullPointerException.
        return got("DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    private void send(String action, String extra, String value) {
        seen.clear();
        device.app.startService(new Intent(P + "AudioCache.action." + action, null, device.app,
                AudioCacheService.class).putExtra(X + extra, value));
        device.run();
    }

    private Intent got(String name) {
        // A later match replaces an earlier one, so the latest wins; null when none arrived.
        Intent last = null;
        for (Intent intent : seen) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                last = intent;
            }
        }
        return last;
    }

    private List<String> statuses(String url) {
        List<String> list = new ArrayList<>();
        for (Intent intent : seen) {
            // Only STATUS_CHANGE broadcasts whose FILE extra is this URL, in arrival order.
            if (url.equals(intent.getStringExtra(X + "FILE")) && intent.getAction().endsWith("STATUS_CHANGE")) {
                list.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        return list;
    }
}
