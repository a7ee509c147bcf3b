/*
 * Follows the "Track info" context menu of Audio53575 from the click to the dialog, and also runs
 * StreamMetadataTask and UrlMetadataTask directly. launch starts the app with the sample server
 * and waits for a live row. askInfo then sends onContextItemSelected a RoboMenuItem whose id is
 * that row's index, in group 6. awaitInfo waits for the latest dialog to be a showing AlertDialog,
 * and text reads its sections, giving null for hidden ones. fetch runs a task with a callback that
 * records its (url, result, failed) arguments so the tests can check them after the wait.
 */
package clar.celtic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.Function;

/** The "Track info" context menu item of the list, from the click to the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected statistics text joins its lines with the JVM's line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Set by launch; the tests also read its trackInfoTask and lastBadHtml fields.
     */
    private Audio53575 activity;

    @Before
    public void setUp() {
        Host.reset();
    }

    /** Launches with the sample server up until the stream list is expanded into live rows. */
    private void launch() throws Exception {
        Host.serveSampleContent();
        activity = Host.launch(null).get();
        // row(true) stays -1 until the adapter exists and holds a live item, so this waits for the
        // stream list to be expanded.
        assertTrue(Host.await(() -> row(true) >= 0, 5000));
    }

    /** The first row holding a live stream (live) or a bundled file, from the screen's list. */
    private int row(boolean live) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Before the adapter is set the loop does not run and the result is -1.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            // The first matching row wins: a live stream type when live is true, otherwise a
            // bundled asset file.
            if (live ? item.streamType.isLive() : item.isAssetFile()) return i;
        }
        return -1;
    }

    private void askInfo(boolean live) {
        // The row index is used as the menu item's id; if no row matched, that id is -1.
        RoboMenuItem item = new RoboMenuItem(row(live));
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be the progress dialog, so only a showing AlertDialog counts as
        // the info dialog.
        return dialog instanceof AlertDialog && dialog.isShowing();
    }

    private static Dialog awaitInfo() {
        assertTrue(Host.await(TrackInfoTest::infoShowing, 5000));
        return ShadowDialog.getLatestDialog();
    }

    /** A shown section's text, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A section id missing from the dialog's layout would make view null and throw here.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsServerStatisticsOf7Html() throws Exception {
        launch();
        askInfo(true);
        Dialog info = awaitInfo();
        assertEquals("Sample Live Radio", text(info, R.id.title_text));
        // 7.html: 3,1,7,100,5,128,Sample Song; the sample server sends no icy-name.
        assertEquals("Stream is online" + NL + "Current listeners: 3 (5 unique)" + NL + "Peak listeners: 7" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live stream from the sample server", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void serverDownShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        launch();
        // With the server stopped before the request, the fetch fails and the dialog shows only
        // the title and description.
        Host.stopServer();
        askInfo(true);
        Dialog info = awaitInfo();
        assertEquals("Sample Live Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A live stream from the sample server", text(info, R.id.description_text));

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued dismissal on the main looper before isShowing is checked.
        Host.pump();
        assertFalse(info.isShowing());
        askInfo(true);
        // No new fetch was started for the second request, so the failure is remembered for this
        // stream and the dialog opens without asking the server.
        assertNull(activity.trackInfoTask);
        info = awaitInfo();
        assertEquals("Sample Live Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void bundledFileShowsTitleAndDescription() throws Exception {
        launch();
        askInfo(false);
        Dialog info = awaitInfo();
        assertEquals("Bundled Silence", text(info, R.id.title_text));
        assertEquals("A second of silence bundled with the app", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws Exception {
        launch();
        Host.stopServer();
        TrackInfoFetcher<?> task;
        // A server that takes the connection and never answers holds the fetch.
        try (ServerSocket silent = new ServerSocket(8642, 1, InetAddress.getByName("127.0.0.1"))) {
            askInfo(true);
            task = activity.trackInfoTask;
            assertNotNull(task);
            // The info dialog has not appeared yet, so the latest dialog here is the progress
            // dialog.
            ShadowDialog.getLatestDialog().cancel();
            // Idling the main looper runs the cancel handling before the task's state is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(activity.trackInfoTask);
        }
        // The closed server resets the connection, so the fetch ends, as failed: still no callback.
        assertTrue(Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 15000));
        assertFalse(infoShowing());
        // A null lastBadHtml shows the cancelled fetch's failure was not recorded either.
        assertNull(activity.lastBadHtml);
    }

    /** A song title keeps its commas, icy-name names the server; a page without the line fails. */
    @Test
    public void streamTaskReadsStatisticsLineAndIcyName() throws Exception {
        // A one-element array lets the handler lambda see a later change to page[0].
        String[] page = {"<html><body>2,0,4,50,3,64,Song, with commas</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html returns the page; other paths get no body, but every response carries
            // icy-name.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html") ? page[0].getBytes() : new byte[0];
            exchange.getResponseHeaders().add("icy-name", "Test FM");
            // A length of -1 tells HttpServer to send no body, whereas 0 would mean a chunked
            // body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The task is given the /live URL, and the statistics come from /7.html on the same
            // host and port.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Object[] got = fetch(StreamMetadataTask::new, url);
            TrackMetadata stats = (TrackMetadata) got[1];
            assertEquals(url, got[0]);
            assertEquals(false, got[2]);
            // "2,0,4,50,3,64,Song, with commas" gives current 2, online 0, peak 4, max 50, unique
            // 3 and bitrate 64, and the title is everything after the sixth comma.
            assertEquals("Song, with commas", stats.title);
            assertEquals("Test FM", stats.getServerName());
            assertEquals(0, stats.online);
            assertEquals(2, stats.currentListeners);
            assertEquals(3, stats.uniqueListeners);
            assertEquals(64, stats.bitrate);

            page[0] = "<html><body>Not a statistics page</body></html>";
            got = fetch(StreamMetadataTask::new, url);
            // A page without the statistics line gives the shared empty() instance with failed set
            // to true.
            assertSame(TrackMetadata.empty(), got[1]);
            assertEquals(true, got[2]);
        } finally {
            server.stop(0);
        }
    }

    /** A file's title and bitrate tags (bitrate in bits/s, kept in kbps); a file without tags: empty(). */
    @Test
    public void fileTaskReadsTagsOrGivesEmpty() {
        String url = "http://localhost:8642/silence.mp3";
        // Before any metadata is registered the shadow retriever has no tags, so the result is the
        // empty() instance itself.
        assertSame(TrackMetadata.empty(), fetch(UrlMetadataTask::new, url)[1]);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
        // The bitrate tag is in bits per second: 128000 becomes 128 kbps.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        TrackMetadata tags = (TrackMetadata) fetch(UrlMetadataTask::new, url)[1];
        assertEquals("Silence", tags.title);
        assertEquals(128, tags.bitrate);
    }

    /** Runs the task made with this callback and waits for the callback's arguments. */
    private static Object[] fetch(Function<TrackInfoFetcher.Callback, TrackInfoFetcher<String>> task, String url) {
        // The callback lambda writes into this one-element array, and await polls it until the
        // arguments arrive.
        Object[][] got = {null};
        // execute starts the AsyncTask with url; its callback receives the url, the result and
        // whether the fetch failed.
        task.apply((u, result, failed) -> got[0] = new Object[]{u, result, failed}).execute(url);
        assertTrue(Host.await(() -> got[0] != null, 5000));
        return got[0];
    }
}
