/*
 * Exercises AudioCacheService through its start actions and direct calls under Robolectric, with
 * Host's sample server providing silence.mp3 and answering 404 for unknown paths. Tests wait on
 * broadcasts collected by Host.broadcasts or on the service's own item state. They read the
 * private activeDownloads counter and the screen's syncTask by reflection to know that downloads
 * and syncs are over. Together they cover downloading and reloading cache files, already-cached
 * requests, deleting offline, cancelling, which cache file a download lands in, merging the
 * screen's old cache file, and the screen's sync with the player.
 */
package clar.celtic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of extra names and broadcast actions; tests append the short name.
     */
    private static final String X = "clar.celtic.luna.extra.";
    private static final String B = "clar.celtic.luna.AudioCache.broadcast.";
    /**
     * Served by the sample server; most tests download it.
     */
    private static final String URL = "http://localhost:8642/silence.mp3";
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.serveSampleContent();
        acs = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        Host.stopServer(); // a test class in another sandbox has its own Host and needs the port
    }

    private void start(String action, String extra, String value) {
        // Builds an explicit intent whose action is the service's action prefix plus the given
        // name, with one string extra.
        Host.app().startService(new Intent("clar.celtic.luna.AudioCache.action." + action, null, Host.app(),
                AudioCacheService.class).putExtra(X + extra, value));
    }

    private int downloads() {
        // Read by name through reflection, so renaming the field breaks these tests.
        return ReflectionHelpers.getField(acs, "activeDownloads");
    }

    private String download(String uri) {
        start("DOWNLOAD", "FROM_URI", uri);
        // Waits for the counter too, so that no download is still winding down when the caller
        // goes on.
        assertTrue(Host.await(() -> acs.isDownloaded(uri) && downloads() == 0, 5000));
        return acs.getFilePath(uri);
    }

    private static boolean synced(Audio53575 activity) {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "syncTask");
        // Null means the screen has not started a sync; only a FINISHED task counts as synced.
        return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
    }

    @Test
    public void downloadStoresTheFileAndSavesTheCacheFileThatReloads() {
        // Selected first so that the download is saved into this file.
        acs.selectCache("audio_cache.dat");
        List<Intent> done = Host.broadcasts(B + "DOWNLOADED", B + "SAVED");
        start("DOWNLOAD", "FROM_URI", URL);
        // DOWNLOADED comes first, then SAVED once the cache file is written.
        assertTrue(Host.await(() -> done.size() == 2, 5000));
        String path = acs.getFilePath(URL);
        assertEquals(path, done.get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(new File(Host.app().getFilesDir(), "audio_cache"), new File(path).getParentFile());
        // Same byte count as the stub file the server sends.
        assertEquals(new File("stubs/server/silence.mp3").length(), new File(path).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(URL).state);
        assertTrue(acs.getItem(URL).flagged);
        // Foreground and the download notification both end once the download is done.
        assertTrue(shadowOf(acs).isForegroundStopped());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertTrue(Host.app().getFileStreamPath("audio_cache.dat").exists());

        // Reload: the entry comes back from the file, not from memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
        acs.setItemFlag(URL, false);
        List<Intent> loaded = Host.broadcasts(B + "LOADED");
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(Host.await(() -> loaded.size() == 1, 5000));
        assertTrue(acs.isDownloaded(URL));
        // The path read back from the file matches the one from the download.
        assertEquals(path, acs.getFilePath(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(URL).state);
    }

    @Test
    public void downloadOfAMissingUriIsAnErrorAndEndsTheDownloadCount() {
        String missing = "http://localhost:8642/missing.mp3";
        List<Intent> errors = Host.broadcasts(B + "ERROR");
        start("DOWNLOAD", "FROM_URI", missing);
        // The item's ERROR state is the signal; the broadcast's message carries the HTTP status.
        assertTrue(Host.await(() -> acs.getItem(missing).state == CacheItem.CacheState.ERROR, 5000));
        assertTrue(errors.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        // A failed download must still take the counter back to 0 and leave the foreground.
        assertEquals(0, downloads());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void downloadOfADownloadedTrackIsAlreadyInCacheAndStartsNothing() {
        // Through download(), the first download fully ends before the repeat request.
        String path = download(URL);
        List<Intent> already = Host.broadcasts(B + "ALREADY_IN_CACHE");
        List<Intent> started = Host.broadcasts("clar.celtic.luna.FileDownloader.broadcast.DOWNLOADING");
        start("DOWNLOAD", "FROM_URI", URL);
        // Gives any stray download 300 ms to start; the await's result is ignored.
        Host.await(() -> false, 300);
        assertEquals(path, already.get(0).getStringExtra(X + "TO_PATH"));
        // No FileDownloader broadcast, so no transfer began.
        assertTrue(started.isEmpty());
        assertEquals(0, downloads());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() {
        String path = download(URL);
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how Robolectric reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        List<Intent> deleted = Host.broadcasts(B + "DELETED");
        start("DELETE", "FROM_URI", URL);
        assertTrue(Host.await(() -> deleted.size() == 1, 5000));
        assertEquals(path, deleted.get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(acs.getItem(URL).flagged);
    }

    @Test
    public void cancelWhileDownloadingIsCancelled() throws Exception {
        // Port 0 takes a free port, so this server cannot clash with the sample one on 8642.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            try {
                // 200 chunks of 100 bytes, 50 ms apart, take about ten seconds, ample time for a
                // cancel to land mid-transfer.
                for (int i = 0; i < 200; i++) {
                    exchange.getResponseBody().write(new byte[100]);
                    exchange.getResponseBody().flush();
                    Thread.sleep(50);
                }
            } catch (Exception stopped) {
                // the client went away
            }
            exchange.close();
        });
        slow.start();
        String uri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        try {
            List<Intent> cancelled = Host.broadcasts("clar.celtic.luna.FileDownloader.broadcast.CANCELLED");
            start("DOWNLOAD", "FROM_URI", uri);
            // Cancelling only after DOWNLOADING makes sure a transfer is in flight.
            assertTrue(Host.await(() -> acs.getItem(uri).state == CacheItem.CacheState.DOWNLOADING, 5000));
            acs.cancelDownload(uri);
            assertTrue(Host.await(() -> acs.getItem(uri).state == CacheItem.CacheState.CANCELLED, 5000));
            assertEquals(uri, cancelled.get(0).getStringExtra(X + "FROM_URI"));
            assertEquals(0, downloads());
            // The partial file is removed on cancel.
            assertFalse(new File(acs.getFilePath(uri)).exists());
        } finally {
            // Stopped in finally so that a failed assert does not leave the server running into
            // later tests.
            slow.stop(0);
        }
    }

    @Test
    public void theScreenBindsTheCacheAndMergesTheOldFile() throws Exception {
        File old = Host.app().getFileStreamPath("Audio53575_cache.dat");
        // Created so that the old entry points at a file that exists.
        File track = new File(Host.app().getFilesDir(), "old.mp3");
        new FileOutputStream(track).close();
        // Builds by hand the old file's single downloaded entry for URL.
        AudioCacheMap oldMap = new AudioCacheMap(8, null);
        oldMap.setPath(URL, track.getPath());
        oldMap.setDownloaded(URL, true);
        oldMap.setState(URL, CacheItem.CacheState.DOWNLOADED);
        oldMap.writeFile(old);
        Host.launch(null);
        // The old file's deletion marks the end of the merge.
        assertTrue(Host.await(() -> !old.exists(), 5000));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isDownloaded(URL));
        // After the merge, the old name is no longer registered.
        assertNull(AudioCacheService.getCache("Audio53575_cache.dat"));
        assertTrue(acs.isDownloaded(URL));
        assertEquals(track.getPath(), acs.getFilePath(URL));
    }

    @Test
    public void theFirstSelectedFileTakesTheEntriesInMemory() throws Exception {
        String live = "http://localhost:8642/live";
        AudioCacheMap saved = new AudioCacheMap(8, null);
        // The saved file holds only the live stream, while memory holds only URL.
        saved.setState(live, CacheItem.CacheState.QUEUED);
        saved.writeFile(Host.app().getFileStreamPath("audio_cache.dat"));
        acs.setItemState(URL, CacheItem.CacheState.QUEUED);
        List<Intent> loaded = Host.broadcasts(B + "LOADED");
        acs.selectCache("audio_cache.dat");
        assertTrue(Host.await(() -> loaded.size() == 1, 5000));
        assertEquals(CacheItem.CacheState.QUEUED, acs.getItem(live).state);
        // Selecting the first file merges the two: entries from both survive.
        assertEquals(CacheItem.CacheState.QUEUED, acs.getItem(URL).state);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsStoredThere() {
        acs.selectCache("other.dat");
        assertTrue(acs.download(URL));
        // Switching before the transfer ends checks where the finished download gets recorded.
        acs.selectCache("audio_cache.dat");
        List<Intent> done = Host.broadcasts(B + "DOWNLOADED");
        assertTrue(Host.await(() -> done.size() == 1 && downloads() == 0, 5000));
        // The finished download went to other.dat, not to the file that was selected when it
        // ended.
        assertFalse(acs.hasItem(URL));

        // Re-registering and selecting other.dat loads its entry back from the file.
        AudioCacheService.registerCache("other.dat", null);
        acs.selectCache("other.dat");
        assertTrue(Host.await(() -> acs.isDownloaded(URL), 5000));
        assertEquals(done.get(0).getStringExtra(X + "TO_PATH"), acs.getFilePath(URL));
        assertTrue(new File(acs.getFilePath(URL)).exists());
    }

    @Test
    public void thePlayerPlaysTheLocalCopyAndTheSyncKeepsItWhileTheFileExists() throws Exception {
        ActivityController<Audio53575> controller = Host.launch(null);
        Audio53575 activity = controller.get();
        // Waits for the screen's first sync and a list of more than one row before downloading.
        assertTrue(Host.await(() -> synced(activity) && activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() > 1, 5000));
        String path = download(URL);

        // The syncs below run off Wi-Fi, a precondition the test asserts.
        assertFalse(NetworkUtil.isWifi());
        // Restarting the screen starts another sync, which keeps the downloaded entry.
        controller.pause().stop().restart().resume();
        assertTrue(Host.await(() -> synced(activity), 5000));
        assertTrue(acs.getItem(URL).flagged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(URL).state);

        AudioService player = Host.service(AudioService.class);
        // Row 1 is URL's track; the player takes the cached copy instead of streaming.
        activity.onItemClick(1);
        assertTrue(Host.await(player::isPlaying, 5000));
        assertEquals(URL, player.getCurrentItem().url);
        assertFalse(player.isStreaming());
        // Stopped through the service's own stop action intent.
        Host.app().startService(new Intent(player.getStopAction(), null, Host.app(), AudioService.class));
        assertTrue(Host.await(() -> !player.isPlaying(), 5000));

        // The file goes while the screen is closed: the next open syncs once its playlist is
        // there (it comes after the cache) and drops the flag; the next sync drops the state.
        controller.pause().stop().destroy();
        assertTrue(new File(path).delete());
        ActivityController<Audio53575> reopened = Host.launch(null);
        assertTrue(Host.await(() -> !acs.getItem(URL).flagged, 5000));
        reopened.pause().stop().restart().resume();
        assertTrue(Host.await(() -> synced(reopened.get()), 5000));
        assertEquals(CacheItem.CacheState.NONE, acs.getItem(URL).state);
    }
}
