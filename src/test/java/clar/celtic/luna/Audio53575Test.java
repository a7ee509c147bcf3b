/*
 * Drives the Audio53575 playlist screen under Robolectric against Host's local sample server,
 * checking what a user sees and what the shared AudioService does. Screens are started through
 * launch or open, which record their controllers so tearDown can destroy whatever a test left
 * open. Helpers force a layout to reach list rows, rebuild the toolbar menu before reading it, and
 * build row context menus by hand. Asynchronous results are checked with Host.await, given a
 * condition and a limit in milliseconds; Host.pump follows clicks so the screen's reaction has run
 * before the checks.
 */
package clar.celtic.luna;

import static clar.celtic.luna.Audio53575_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playlist screen's jobs, run on the real activity, playlist manager and player service. */
@RunWith(RobolectricTestRunner.class)
public class Audio53575Test {
    /**
     * ARGB tints of the shuffle and repeat indicators: full white when a mode is on, and white at
     * alpha 0xb3 when it is off.
     */
    private static final int WHITE = 0xffffffff, DIM_WHITE = 0xb3ffffff;
    /**
     * Every screen started by launch, in start order, until close removes it.
     */
    private final List<ActivityController<Audio53575>> screens = new ArrayList<>();
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        // Each test starts with the sample server up. Tests that need it down stop it themselves,
        // and tearDown stops it again.
        Host.reset();
        Host.serveSampleContent();
        player = Host.service(AudioService.class);
    }

    /** Ends the screens, whose receivers would otherwise outlive the test in LocalBroadcastManager. */
    @After
    public void tearDown() {
        while (!screens.isEmpty()) close(screens.get(0));
        Host.stopServer();
    }

    private ActivityController<Audio53575> launch(Intent intent) throws Exception {
        ActivityController<Audio53575> controller = Host.launch(intent);
        screens.add(controller);
        return controller;
    }

    /**
     * Removes the controller from screens, which is why tearDown can keep closing the first entry
     * until none is left.
     */
    private void close(ActivityController<Audio53575> controller) {
        // Walks the lifecycle in Android's order before forgetting the controller; the pump lets
        // work posted during destroy run.
        controller.pause().stop().destroy();
        screens.remove(controller);
        Host.pump();
    }

    /** Starts the screen and waits for its list: two shipped tracks and the two expanded streams. */
    private Audio53575 open(Intent intent) throws Exception {
        ActivityController<Audio53575> controller = launch(intent);
        // The list arrives asynchronously, so the count is awaited; through count, a screen
        // without an adapter yet counts as 0.
        assertTrue(Host.await(() -> count(controller.get()) == 4, 5000));
        return controller.get();
    }

    private static int count(Audio53575 a) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static View row(Audio53575 a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        int exactly = View.MeasureSpec.EXACTLY;
        // Robolectric draws nothing, so a fixed 480 by 1600 measure and layout makes the
        // RecyclerView bind holders. A position outside that height would give a null holder and a
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(1600, exactly));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Object holder, int id) {
        // Accepts a row or window View, or a Dialog; any other holder fails the cast.
        View view = holder instanceof View ? ((View) holder).findViewById(id) : ((Dialog) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static boolean shown(Audio53575 a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Audio53575 a, int id) {
        a.findViewById(id).performClick();
        Host.pump();
    }

    /** The toolbar's menu, after AppCompat has (re)built and prepared it. */
    private static Menu menu(Audio53575 a) {
        a.invalidateOptionsMenu();
        // Gives AppCompat's posted menu rebuild 20 ms of main-looper time before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Builds a row's context menu as a long press does, and picks the entry of that group. */
    private static void contextItem(Audio53575 a, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every item of the group is dispatched, the same way the screen receives a real pick.
            if (menu.getItem(i).getGroupId() == group) a.onContextItemSelected(menu.getItem(i));
        }
        Host.pump();
    }

    private static PorterDuffColorFilter tint(int color) {
        // SRC_IN mode, so assertEquals against an ImageButton's filter compares both the color and
        // the mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private boolean playing(String title) {
        // A paused player with the same title does not count as playing.
        return player.isPlaying() && title.equals(player.getTitle());
    }

    @Test
    public void opensExpandedShippedListWithRefreshThenLoadsSavedFile() throws Exception {
        // The returned list grows as these actions are broadcast, so its size tells how far
        // loading has got.
        List<Intent> replies = Host.broadcasts(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);
        ActivityController<Audio53575> first = launch(null);
        // A first start with no saved file gives exactly three replies.
        assertTrue(Host.await(() -> replies.size() == 3, 5000));
        Audio53575 a = first.get();
        // Order matters: no saved list, then the shipped list expanded, then saved.
        assertEquals(List.of(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), actions(replies));
        assertEquals(4, count(a));
        assertEquals("Bundled Silence", text(row(a, 0), R.id.row_title));
        assertEquals("A second of silence from the sample server", text(row(a, 1), R.id.row_description));
        assertEquals("Sample Live Radio", text(row(a, 2), R.id.row_title));
        assertNotNull(menu(a).findItem(R.id.refresh));
        // Nothing plays yet, so the player bar shows its placeholder.
        assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));

        close(first);
        // With the server down, the rows can only come from the file the first screen saved, and
        // that includes the expanded second stream.
        Host.stopServer();
        // Cleared so that only the second screen's broadcasts are checked.
        replies.clear();
        Audio53575 second = open(null);
        assertTrue(actions(replies).contains(BROADCAST_PLAYLIST_LOADED));
        assertFalse(actions(replies).contains(BROADCAST_PLAYLIST_NOT_LOADED));
        assertEquals("Sample Live Radio 2", text(row(second, 3), R.id.row_title));
    }

    /**
     * Keeps broadcast order so whole sequences can be compared.
     */
    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void tappedRowPlaysAndPauseBlinksTheTime() throws Exception {
        Audio53575 a = open(null);
        row(a, 0).performClick();
        assertTrue(Host.await(() -> playing("Bundled Silence"), 3000));
        View decor = a.getWindow().getDecorView();
        assertEquals("Bundled Silence", text(decor, R.id.track_title));
        assertEquals("0:05", text(decor, R.id.time_total));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.row_now_playing).getVisibility());

        click(a, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        // The current blink phase is read rather than assumed, since the pause may land on either
        // phase.
        boolean before = shown(a, R.id.time_current);
        // One interval flips the time's visibility and a second flips it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BLINK_INTERVAL_MS));
        assertNotEquals(before, shown(a, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BLINK_INTERVAL_MS));
        assertEquals(before, shown(a, R.id.time_current));
    }

    @Test
    public void nextPreviousStopAndSeek() throws Exception {
        Audio53575 a = open(null);
        row(a, 0).performClick();
        assertTrue(Host.await(() -> playing("Bundled Silence"), 3000));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // With fromUser true the change counts as a user drag, which the screen passes to the
        // player as a seek to 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        Host.pump();
        assertEquals(2000, player.getPosition());
        assertEquals("0:02", text(a.getWindow().getDecorView(), R.id.time_current));

        // From row 0, next plays row 1 and prev returns to row 0.
        click(a, R.id.next);
        assertTrue(Host.await(() -> playing("Remote Silence"), 3000));
        click(a, R.id.prev);
        assertTrue(Host.await(() -> playing("Bundled Silence"), 3000));
        shadowOf(a).clickMenuItem(R.id.stop);
        Host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());

        // While the service holds another list, the buttons only move this list's current row.
        player.setPlaylist(new Playlist.PlaylistBuilder("Other/playlist_0", "Other").addTracks(
                new String[]{"silence.mp3"}, new String[]{"Other"}, new String[]{""}, new String[]{"file"}).build());
        // Next moves the marker from row 0 to row 1, while the player stays stopped on the other
        // list.
        click(a, R.id.next);
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.row_now_playing).getVisibility());
        click(a, R.id.prev);
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    /** A refreshed list that comes back the same, or a reloaded one in a new order, keeps the playing track current. */
    @Test
    public void reloadedListFollowsThePlayingTrack() throws Exception {
        Audio53575 a = open(null);
        row(a, 1).performClick();
        assertTrue(Host.await(() -> playing("Remote Silence"), 3000));
        // Held before the click so that the same item's action view can be watched.
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The action view collapses when the refresh ends.
        assertTrue(Host.await(() -> !refresh.isActionViewExpanded(), 5000));
        // The refreshed list is the same, so the player keeps index 1.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        click(a, R.id.next);
        assertTrue(Host.await(() -> playing("Sample Live Radio"), 3000));

        // Port 8642 is the sample server's, as in the shipped stream URLs.
        String server = "http://localhost:8642/";
        // Holds the same four tracks in a new order; the playing "Sample Live Radio" moves from
        // index 2 to 3.
        setLoadedPlaylist(new Playlist.PlaylistBuilder("Audio53575/playlist_0", "Reordered").addTracks(
                new String[]{server + "live2", "silence.mp3", server + "silence.mp3", server + "live"},
                new String[]{"Sample Live Radio 2", "Bundled Silence", "Remote Silence", "Sample Live Radio"},
                new String[]{"", "", "", ""}, new String[]{"live", "file", "url", "live"}).build());
        // Announces the load as the playlist manager would, so the screen adopts the new list.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(BROADCAST_PLAYLIST_LOADED));
        Host.pump();
        // The current index follows the track to its new place rather than staying at 2.
        assertEquals(3, player.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(a, 3).findViewById(R.id.row_now_playing).getVisibility());
        assertEquals("Sample Live Radio", text(row(a, 3), R.id.row_title));
    }

    @Test
    public void shuffleAndRepeatButtonsToastTintSaveAndShowInMenu() throws Exception {
        Audio53575 a = open(null);
        ImageButton shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = a.findViewById(R.id.indicator_repeat);
        // Shuffle starts off, hence the dim tint.
        assertEquals(tint(DIM_WHITE), shuffle.getColorFilter());
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(WHITE), shuffle.getColorFilter());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(WHITE), repeat.getColorFilter());
        // Only the shuffle choice is read back from the preferences file here.
        assertEquals("SHUFFLE", a.getSharedPreferences("clar.celtic.luna.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));

        // Reopening shows both modes restored, in the menu checks and in the indicator tint.
        close(screens.get(0));
        Audio53575 next = open(null);
        Menu menu = menu(next);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(tint(WHITE), ((ImageButton) next.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // The menu entries change the modes too, and the indicator dims once shuffle is off.
        shadowOf(next).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(next).clickMenuItem(R.id.repeat_mode_all);
        menu = menu(next);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(tint(DIM_WHITE), ((ImageButton) next.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void sharesFromOptionsMenuAndRowContextMenu() throws Exception {
        Audio53575 a = open(null);
        shadowOf(a).clickMenuItem(R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With nothing playing, the share names Bundled Silence, the first row.
        assertEquals("Listening to Bundled Silence", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Picks the entry of group 4 on row 2, the first live stream; a stream's share also
        // carries its URL.
        contextItem(a, 2, 4);
        sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sample Live Radio http://localhost:8642/live", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsUntilExpandedOrExpansionFails() throws Exception {
        Audio53575 a = open(null);
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The spinner shows as soon as the item is clicked, before any reply arrives.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Host.await(() -> !refresh.isActionViewExpanded(), 5000));

        Host.stopServer();
        // Collected after the server stops, so the first error belongs to this refresh.
        List<Intent> errors = Host.broadcasts(BROADCAST_ERROR);
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Host.await(() -> !refresh.isActionViewExpanded(), 5000));
        assertEquals("ERROR_EXPANDING", errors.get(0).getStringExtra("clar.celtic.luna.PlaylistManager.extra.STATUS"));
        // The failed expansion leaves the four rows in place.
        assertEquals(4, count(a));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnce() throws Exception {
        // Asks the screen to play row 1 by itself once it has loaded.
        Intent intent = new Intent(Host.app(), Audio53575.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio53575> controller = launch(intent);
        assertTrue(Host.await(() -> playing("Remote Silence"), 5000));
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        // Restart keeps the same activity and intent, so a second autoplay could only come from
        // that extra.
        controller.pause().stop().restart().start().resume();
        // Lets 500 ms pass; the result is ignored.
        Host.await(() -> false, 500);
        // Still stopped: the extra was acted on only once.
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void recreationKeepsTitleAndShownTrackInfo() throws Exception {
        ActivityController<Audio53575> controller = launch(null);
        assertTrue(Host.await(() -> count(controller.get()) == 4, 5000));
        row(controller.get(), 0).performClick();
        assertTrue(Host.await(() -> playing("Bundled Silence"), 3000));
        // Group 6 on row 2 opens the track info dialog, id 2, once the stream's statistics arrive.
        contextItem(controller.get(), 2, 6);
        assertTrue(Host.await(() -> shadowOf(controller.get()).getDialogById(2) != null, 5000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(text(info, R.id.title_text).startsWith("Sample Live Radio"));
        // The sample stream reports 3 current and 5 unique listeners at 128 kbps.
        assertTrue(text(info, R.id.shoutcast_text).contains("Current listeners: 3 (5 unique)"));
        assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        // Recreation destroys this screen; the playing track must reappear in the new one.
        controller.recreate();
        assertTrue(Host.await(() -> "Bundled Silence".equals(text(controller.get().getWindow().getDecorView(), R.id.track_title)), 5000));
        // Robolectric keeps showDialog's dialogs outside the activity, so Android's restore of the
        // managed dialog is done here: the new screen rebuilds it from the saved track info.
        controller.get().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new Dialog object with the same texts shows that the dialog was rebuilt from the saved
        // info, not reused.
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals(text(info, R.id.title_text), text(restored, R.id.title_text));
        assertEquals(text(info, R.id.shoutcast_text), text(restored, R.id.shoutcast_text));
    }
}
