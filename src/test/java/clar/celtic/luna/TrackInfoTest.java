package clar.celtic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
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

import java.net.InetAddress;
import java.net.ServerSocket;

/** The "Track info" context menu item of the list, from the click to the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    private Audio53575 activity;

    @Before
    public void setUp() {
        Host.reset();
    }

    /** Launches with the sample server up until the stream list is expanded into live rows. */
    private void launch() throws Exception {
        Host.serveSampleContent();
        activity = Host.launch(null).get();
        assertTrue(Host.await(() -> row(true) >= 0, 5000));
    }

    /** The first row holding a live stream (live) or a bundled file, from the screen's list. */
    private int row(boolean live) {
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            if (live ? item.streamType.isLive() : item.isAssetFile()) return i;
        }
        return -1;
    }

    private void askInfo(boolean live) {
        RoboMenuItem item = new RoboMenuItem(row(live));
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static boolean infoShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing();
    }

    private static Dialog awaitInfo() {
        assertTrue(Host.await(TrackInfoTest::infoShowing, 5000));
        return ShadowDialog.getLatestDialog();
    }

    /** A shown section's text, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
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
        Host.stopServer();
        askInfo(true);
        Dialog info = awaitInfo();
        assertEquals("Sample Live Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A live stream from the sample server", text(info, R.id.description_text));

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertFalse(info.isShowing());
        askInfo(true);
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
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(activity.trackInfoTask);
        }
        // The closed server resets the connection, so the fetch ends, as failed: still no callback.
        assertTrue(Host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 15000));
        assertFalse(infoShowing());
        assertNull(activity.lastBadHtml);
    }
}
