/*
 * Runs each action of the two playlist manager services by starting them with intents and waiting
 * for the broadcast that answers. run() registers its receivers before starting the intent, so an
 * answer cannot be missed, and returns the first answer that arrives; not-loaded and error answers
 * carry a STATUS extra that names the reason. The managers keep their playlist in static state,
 * set and read through the static setters and getters and cleared by Host.reset before each test.
 * Tests that start the sample server rely on tearDown to stop it again.
 */
package clar.celtic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Each job of the two playlist manager services, run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PM and PMX prefix the actions and broadcasts of the two managers, and both use the EXTRA
     * names; FILE is the app-private file that SAVE writes and LOAD reads.
     */
    private static final String PM = "clar.celtic.luna.Audio53575.PlaylistManager.";
    private static final String PMX = "clar.celtic.luna.Audioplayer_1628270855_edd90a1716.PlaylistManager.";
    private static final String EXTRA = "clar.celtic.luna.PlaylistManager.extra.";
    private static final String FILE = "Audio53575_playlist.json";

    @After
    public void tearDown() {
        Host.stopServer(); // a test class in another sandbox has its own Host and needs the port
    }

    @Before
    public void setUp() {
        Host.reset();
    }

    private static Playlist twoTracks() {
        // The file, title, description and type arrays line up by index, giving a bundled file and
        // a remote URL.
        return new Playlist.PlaylistBuilder("Audio53575/playlist_0", "Audio53575").addTracks(
                new String[] {"silence.mp3", "http://localhost:8642/silence.mp3"}, new String[] {"A", "B"},
                new String[] {"a", "b"}, new String[] {"file", "url"}).build();
    }

    /** Starts the action and waits for the first broadcast of the given ones. */
    private static Intent run(Intent intent, String... answers) {
        List<Intent> got = Host.broadcasts(answers);
        Host.app().startService(intent);
        // The wait runs for up to 10 s of real time, and the failure message names the action that
        // went unanswered.
        assertTrue("no answer to " + intent.getAction(), Host.await(() -> !got.isEmpty(), 10000));
        // Only the first answer is returned; any later ones are ignored.
        return got.get(0);
    }

    private static Intent action(String prefix, String action, Class<?> service) {
        return new Intent(prefix + "action." + action, null, Host.app(), service)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private static Intent expand() {
        // EXPAND rebuilds the loaded playlist from these resource arrays, then saves it because of
        // the last extra.
        return action(PM, "EXPAND", Audio53575_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio53575_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio53575_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio53575_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio53575_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadsAFreshFile() throws Exception {
        Playlist saved = twoTracks();
        // The file is saved before LOAD so that LOAD finds a fresh copy; matches compares what was
        // loaded with what was saved.
        new Playlist.FileStore(saved).save(Host.app(), FILE);
        Intent answer = run(action(PM, "LOAD", Audio53575_PlaylistManager.class),
                PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", answer.getAction());
        assertTrue(Audio53575_PlaylistManager.getLoadedPlaylist().matches(saved));
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception {
        String notLoaded = PM + "broadcast.PLAYLIST_NOT_LOADED";
        // Host.reset leaves no saved file here, so the first LOAD answers NOT_FOUND.
        assertEquals("NOT_FOUND", status(run(action(PM, "LOAD", Audio53575_PlaylistManager.class), notLoaded)));
        new Playlist.FileStore(twoTracks()).save(Host.app(), FILE);
        // Sleeping 20 ms makes the file surely older than the 10 ms maximum age given below, so
        // LOAD answers STALE.
        Thread.sleep(20);
        Intent stale = action(PM, "LOAD", Audio53575_PlaylistManager.class).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", status(run(stale, notLoaded)));
    }

    @Test
    public void expandsFromTheSampleServerAndSaves() throws Exception {
        // Expansion fetches list content from the sample server, so the server must be running
        // first.
        Host.serveSampleContent();
        // The skeleton has only an id and an owner, so every track must come from expansion.
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(Host.app());
        skeleton.id = "Audio53575/playlist_0";
        skeleton.ownerName = "clar.celtic.luna.Audio53575";
        Audio53575_PlaylistManager.setLoadedPlaylist(skeleton.build());
        // This receiver collects both broadcasts in order, while run waits for either SAVED or
        // ERROR.
        List<Intent> got = Host.broadcasts(PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED");
        run(expand(), PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        Playlist expanded = Audio53575_PlaylistManager.getLoadedPlaylist();
        // The counts and values below depend on the content under stubs/server: the fourth track
        // is a live stream with a title taken from the served list.
        assertEquals(4, expanded.size());
        assertEquals("clar.celtic.luna.Audio53575", expanded.ownerName);
        assertEquals("http://localhost:8642/live2", expanded.getUri(3));
        assertTrue(expanded.getItem(3).streamType.isLive());
        assertEquals("Sample Live Radio 2", expanded.getItem(3).title);
        assertTrue(Host.app().getFileStreamPath(FILE).isFile());
    }

    @Test
    public void expandWithTheServerDownFails() {
        // No server is started in this test, so fetching list content fails and the answer is
        // ERROR_EXPANDING.
        Audio53575_PlaylistManager.setLoadedPlaylist(twoTracks());
        assertEquals("ERROR_EXPANDING", status(run(expand(), PM + "broadcast.ERROR", PM + "broadcast.PLAYLIST_EXPANDED")));
    }

    @Test
    public void saveWithNothingLoadedFails() {
        // Host.reset cleared the loaded playlist, so SAVE has nothing to write and answers
        // ERROR_SAVING.
        assertEquals("ERROR_SAVING", status(run(action(PM, "SAVE", Audio53575_PlaylistManager.class),
                PM + "broadcast.ERROR", PM + "broadcast.PLAYLIST_SAVED")));
    }

    /** Only the cancel is reported: the load queued behind the expansion answers next. */
    @Test
    public void expandAfterCancelIsCancelledInBothManagers() {
        Audio53575_PlaylistManager.setLoadedPlaylist(twoTracks());
        // Both managers are given a playlist, so EXPAND would otherwise have work to do.
        Audioplayer_1628270855_edd90a1716_PlaylistManager.setCurrentPlaylist(twoTracks());
        for (Class<?> manager : Arrays.asList(Audio53575_PlaylistManager.class, Audioplayer_1628270855_edd90a1716_PlaylistManager.class)) {
            String prefix = manager == Audio53575_PlaylistManager.class ? PM : PMX;
            List<Intent> errors = Host.broadcasts(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_EXPANDED");
            // CANCEL is pumped on its own so that it is handled before EXPAND and LOAD are
            // started.
            Host.app().startService(action(prefix, "CANCEL", manager));
            Host.pump();
            // expand() builds its intent for the first manager; setAction and setClassName point
            // it at the current manager instead.
            Host.app().startService(expand().setAction(prefix + "action.EXPAND").setClassName(Host.app(), manager.getName()));
            Host.app().startService(action(prefix, "LOAD", manager));
            assertTrue(Host.await(() -> errors.stream().anyMatch(e -> "CANCELLED_LOADING".equals(status(e))), 10000));
            // A PLAYLIST_EXPANDED broadcast would add one more entry to this list, so the exact
            // match also shows that the expansion never completed.
            assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"),
                    errors.stream().map(PlaylistManagerTest::status).collect(Collectors.toList()));
        }
    }

    @Test
    public void secondManagerLoadsWhatItSaved() {
        Class<?> pmx = Audioplayer_1628270855_edd90a1716_PlaylistManager.class;
        Playlist saved = twoTracks();
        Audioplayer_1628270855_edd90a1716_PlaylistManager.setCurrentPlaylist(saved);
        run(action(PMX, "SAVE", pmx), PMX + "broadcast.PLAYLIST_SAVED");
        // Clearing the current playlist after SAVE forces LOAD to read it back from the file.
        Audioplayer_1628270855_edd90a1716_PlaylistManager.setCurrentPlaylist(null);
        // The load intent comes from the manager's own createLoadIntent, with the same file name.
        Intent answer = run(Audioplayer_1628270855_edd90a1716_PlaylistManager.createLoadIntent(Host.app(), FILE),
                PMX + "broadcast.PLAYLIST_LOADED", PMX + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals(PMX + "broadcast.PLAYLIST_LOADED", answer.getAction());
        assertTrue(Audioplayer_1628270855_edd90a1716_PlaylistManager.getCurrentPlaylist().matches(saved));
    }
}
