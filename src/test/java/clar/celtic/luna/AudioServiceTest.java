package clar.celtic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A, B and X are the prefixes of the service's action, broadcast and extra names; log() strips
     * B from each broadcast to tell the four kinds apart.
     */
    private static final String A = "clar.celtic.luna.audio.action.";
    private static final String B = "clar.celtic.luna.broadcast.";
    private static final String X = "clar.celtic.luna.extra.";
    private static final String REMOTE = "http://localhost:8642/silence.mp3";

    private AudioService service;
    private List<Intent> events;

    @Before
    public void setUp() {
        Host.reset();
        service = Host.service(AudioService.class);
        // This registers after Host.reset, which drops the LocalBroadcastManager instance; a
        // receiver registered before the reset would miss every broadcast.
        events = Host.broadcasts(B + "STATE_CHANGED", B + "TRACK_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED", B + "ERROR");
    }

    /** Tracks titled T0, T1, ... from (type, file) pairs; the owner is the id. */
    private static Playlist playlist(String id, String... typesAndFiles) {
        // The arguments are read as pairs, and integer division drops an odd last element: five
        // strings give two tracks.
        int n = typesAndFiles.length / 2;
        String[] types = new String[n], files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            types[i] = typesAndFiles[2 * i];
            files[i] = typesAndFiles[2 * i + 1];
            titles[i] = "T" + i;
        }
        // The id serves as both constructor arguments and as the owner name, and every description
        // is left null.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        builder.ownerName = id;
        return builder.addTracks(files, titles, new String[n], types).build();
    }

    private static Playlist remoteTracks(int n) {
        String[] pairs = new String[2 * n];
        for (int i = 0; i < n; i++) {
            pairs[2 * i] = "url";
            pairs[2 * i + 1] = REMOTE + "?" + i;
        }
        return playlist("Audio53575/remote", pairs);
    }

    /** Starts the service as the screen does, and lets it run. */
    private void send(String action, int index) {
        Intent intent = new Intent(A + action, null, Host.app(), AudioService.class);
        // The value -2 means "send no TRACK_INDEX extra", while -1 is sent as a real value; PLAY
        // with -1 resumes the current track.
        if (index != -2) intent.putExtra(X + "TRACK_INDEX", index);
        // Under Robolectric, startService only records the intent; Host.pump hands it to
        // onStartCommand and idles the looper, so the service has settled by the time send
        // returns.
        Host.app().startService(intent);
        Host.pump();
    }

    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts since the last call, as words. */
    private List<String> log() {
        List<String> words = new ArrayList<>();
        for (Intent e : events) {
            String action = e.getAction().substring(B.length());
            if (action.equals("STATE_CHANGED")) words.add(e.getStringExtra(X + "STATE"));
            else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) words.add(e.getStringExtra(X + "NOW_PLAYING_TEXT"));
            else if (action.equals("ERROR")) words.add("error: " + e.getStringExtra(X + "ERROR_MESSAGE"));
            else words.add("track");
        }
        // Clearing the list makes the next log() report only newer broadcasts.
        events.clear();
        return words;
    }

    @Test
    public void playsBundledFileAndRemoteUrlToTheEndAndOnToTheNext() {
        // A bundled file followed by a remote URL; the 5000 ms duration comes from the media info
        // provider that Host.reset installs.
        service.setPlaylist(playlist("Audio53575/playlist_0", "file", "silence.mp3", "url", REMOTE));
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(5000, service.getDuration());
        assertEquals(List.of("track", "T0", "Preparing", "Playing"), log());

        // One track length ends T0 and moves straight on to T1, repeating the same four broadcasts
        // for it.
        elapse(5000);
        assertEquals(REMOTE, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(List.of("track", "T1", "Preparing", "Playing"), log());

        // With the default repeat mode, the end of the last track stops playback and leaves no
        // current track.
        elapse(5000);
        assertEquals(List.of("Stopped"), log());
        assertFalse(service.hasTrack());
    }

    @Test
    public void pausesAndResumesWhereItWas() {
        Playlist playlist = remoteTracks(1);
        service.setPlaylist(playlist);
        send("PLAY", 0);
        elapse(1000);
        send("PAUSE", -2);
        elapse(2000);
        assertTrue(service.isPaused());
        // The position stays at 1000 while paused, even though 2000 ms pass on the clock.
        assertEquals(1000, service.getPosition());

        send("PLAY", -1);
        elapse(500);
        // Playback resumes from where it paused, so 1000 + 500 gives 1500.
        assertEquals(1500, service.getPosition());
        assertEquals(List.of("track", "T0", "Preparing", "Playing", "Paused", "Playing"), log());

        // Once its playlist is expanded, the paused track is prepared afresh instead.
        send("PAUSE", -2);
        AudioService.onPlaylistExpanded(playlist);
        send("PLAY", -1);
        assertEquals(0, service.getPosition());
        assertEquals(List.of("Paused", "track", "T0", "Preparing", "Playing"), log());
    }

    @Test
    public void stops() {
        service.setPlaylist(remoteTracks(2));
        send("PLAY", 0);
        // STOP comes straight after PLAY; the 10000 ms that follow cover both tracks, yet only
        // Stopped is logged.
        send("STOP", -2);
        elapse(10000);
        assertEquals(List.of("track", "T0", "Preparing", "Playing", "Stopped"), log());
        assertFalse(service.hasTrack());
        assertTrue(service.isLoading());
        // With nothing loaded, the position and duration both report -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    /** The index playing after the step from start (null: the track ends), -1 when stopped. */
    private int indexAfter(int start, String step) {
        // Each call starts with a fresh PLAY at the given index, so the result of one call does
        // not carry into the next.
        send("PLAY", start);
        if (step == null) elapse(5000);
        else send(step, -2);
        // Stopped playback maps to -1, which is the value the expected rows use for "nothing
        // plays".
        return service.isPlaying() ? service.getPlaylist().getCurrentIndex() : -1;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        // Per mode: NEXT from 0, NEXT from the last, PREV from the first, the end of track 1.
        int[][] expected = {{1, -1, 0, 2}, {1, -1, 0, 1}, {1, 0, 2, 2}};
        // Rows of expected are picked by ordinal, so they must keep the order in which RepeatMode
        // declares its values.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // A new playlist is set for each mode, so the current index left by the previous mode
            // cannot leak in.
            service.setPlaylist(remoteTracks(3));
            service.setRepeatMode(mode);
            int[] got = {indexAfter(0, "NEXT"), indexAfter(2, "NEXT"), indexAfter(0, "PREV"), indexAfter(1, null)};
            // The mode name is the assertion message, so a failure names the mode whose row
            // differs.
            assertEquals(mode.name(), Arrays.toString(expected[mode.ordinal()]), Arrays.toString(got));
        }

        // Shuffled from track 0, then the last track of that order is picked: all three still play.
        Playlist shuffled = remoteTracks(3);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        // Two manual advances after shuffling from index 0 reach the third and last position of
        // the shuffled order.
        shuffled.advance(Playlist.AdvanceSource.MANUAL);
        shuffled.advance(Playlist.AdvanceSource.MANUAL);
        // Playback is stopped before the playlist is swapped.
        send("STOP", -2);
        service.setPlaylist(shuffled);
        send("PLAY", shuffled.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        // The loop records the current index once per 5000 ms track until playback stops; the set
        // keeps only distinct indices, so 3 means every track played.
        for (; service.isPlaying(); elapse(5000)) played.add(shuffled.getCurrentIndex());
        assertEquals(3, played.size());
    }

    @Test
    public void sourceThatFailsToOpenStopsThenGivesError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException());
        service.setPlaylist(playlist("Audio53575/bad", "url", REMOTE));
        send("PLAY", 0);
        // The error comes last, so the screen's Stopped handler does not blank its text.
        assertEquals(List.of("track", "T0", "Preparing", "Stopped", "error: Unable to play T0"), log());
    }

    @Test
    public void playsDownloadedCopyOnlyWhileItsFileIsThere() throws IOException {
        File copy = new File(Host.app().getFilesDir(), "copy.mp3");
        // The cache entry points at a file in the app's files directory that does not exist yet.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(REMOTE, copy.getPath());
        cache.setDownloaded(REMOTE, true);
        // Registering under this file name is what lets the service find the entry.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        service.setPlaylist(playlist("Audio53575/cached", "url", REMOTE));

        send("PLAY", 0);
        // With the copy missing, the service streams the URL even though the entry is marked as
        // downloaded.
        assertTrue(service.isStreaming());
        send("STOP", -2);
        // createNewFile returns true only if the file did not exist before, which proves the first
        // PLAY could not have used it.
        assertTrue(copy.createNewFile());
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void playForPlaylistItDoesNotHoldLoadsItThroughTheManager() throws Exception {
        Playlist saved = remoteTracks(2);
        // The playlist is saved under the file name that the manager's load intent reads.
        new Playlist.FileStore(saved).save(Host.app(), "Audio53575_playlist.json");
        // The service holds a different playlist, so the PLAY below names one the service does not
        // have.
        service.setPlaylist(playlist("Other/list", "url", REMOTE));

        Intent play = new Intent(A + "PLAY", null, Host.app(), AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYLIST_ID", saved.ownerName);
        Intent load = Audio53575_PlaylistManager.createLoadIntent(Host.app(), "Audio53575_playlist.json");
        // The load intent is wrapped as a PendingIntent that the service can send to fetch the
        // named playlist.
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(Host.app(), 1, load, 0));
        // Sending through a PendingIntent records the PLAY as a started service, the way a
        // notification or widget would start it.
        PendingIntent.getService(Host.app(), 2, play, 0).send();

        // Loading runs through the manager, so await keeps pumping for up to 5000 ms of real time
        // instead of pumping just once.
        assertTrue(Host.await(service::isPlaying, 5000));
        assertEquals(saved.ownerName, service.getPlaylist().ownerName);
        // Index 1 is the second track, whose URL carries "?1".
        assertEquals(REMOTE + "?1", service.getCurrentItem().url);
    }
}
