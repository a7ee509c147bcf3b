/*
 * Tests Playlist directly, without services: how advance and previous move the current index under
 * the repeat and shuffle modes, a save and load round trip through Playlist.FileStore, the store's
 * failure and cancel states, and the builder's resource reading and list parsing. tracks(n) builds
 * n remote tracks whose URL also serves as the title and the description.
 */
package clar.celtic.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the playlist jobs rest on: play order, repeat, the file store and list formats. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist tracks(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://localhost:8642/" + i + ".mp3";
            types[i] = "url";
        }
        // The round trip below expects a playlist built this way to have name P and folder
        // Audio53575.
        return new Playlist.PlaylistBuilder("Audio53575/playlist_0", "P").addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAndRepeatAtTheEnd() {
        Playlist p = tracks(3);
        p.setCurrentIndex(2);
        // With the default mode, an automatic advance from the last index fails and leaves the
        // index at 2.
        assertFalse(p.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // In ONE_TRACK, an automatic advance replays the same track, but a manual advance from the
        // last track fails.
        assertTrue(p.advance(Playlist.AdvanceSource.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceSource.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps around: advance goes from 2 to 0, and previous goes from 0 back to 2.
        assertTrue(p.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryItemOnce() {
        Playlist p = tracks(10);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(4);
        // Shuffling from index 4 and then advancing until advance fails visits every index once,
        // so the set reaches 10 and the size stays 10.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        do {
            played.add(p.getCurrentIndex());
        } while (p.advance(Playlist.AdvanceSource.MANUAL));
        assertEquals(10, played.size());
        assertEquals(10, p.size());
    }

    @Test
    public void fileStoreRoundTripKeepsTheFields() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Playlist p = tracks(2);
        // Each field gets its own value, so the joined string below would show any field that was
        // dropped or swapped.
        p.metadata = "m";
        p.settings = "s";
        p.properties = "p";
        p.extras = "e";
        p.description = "d";
        p.imageUri = "i";
        p.subtitle = "st";
        p.category = "c";
        p.ownerName = "o";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.getItem(1).album = "album";
        p.setCurrentIndex(1);
        Playlist.FileStore saver = new Playlist.FileStore(p);
        saver.save(app, "p.json");
        Playlist.FileStore loader = new Playlist.FileStore();
        loader.load(app, "p.json");
        Playlist q = loader.toPlaylist(app);
        // The loader takes its savedMillis from the file, so it equals the saver's value.
        assertEquals(saver.savedMillis, loader.savedMillis);
        assertTrue(q.matches(p));
        assertEquals("m s p e d i st c o P Audio53575 ALL_TRACKS 1 album", String.join(" ", q.metadata, q.settings,
                q.properties, q.extras, q.description, q.imageUri, q.subtitle, q.category, q.ownerName, q.name,
                q.folder, q.repeatMode.name(), "" + q.getCurrentIndex(), q.getItem(1).album));
    }

    @Test
    public void fileStoreFailures() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // A file that was never written makes load throw FileNotFoundException.
            new Playlist.FileStore().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A lone "{" is cut-off JSON, so load fails while parsing.
            out.write("{".getBytes());
        }
        Playlist.FileStore loader = new Playlist.FileStore();
        try {
            loader.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            // The failed state is set even though the error is also thrown.
            assertTrue(loader.isFailed());
        }
        loader = new Playlist.FileStore();
        // A loader that is already cancelled returns without throwing on the same bad file and
        // stays cancelled.
        loader.state = Playlist.FileStore.State.CANCELLED;
        loader.load(app, "bad.json");
        assertTrue(loader.isCancelled());
    }

    @Test
    public void resourceBuilderKeepsItsIdAndLeavesListsToTheExpander() {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio53575/playlist_0";
        // The Audio53575 arrays hold two entries: an asset file first and a downloadable URL
        // second.
        Playlist p = builder.withResources(app, R.array.Audio53575_track_files, R.array.Audio53575_track_titles,
                R.array.Audio53575_track_descriptions, R.array.Audio53575_track_types).build();
        assertEquals("Audio53575/playlist_0", p.id);
        assertEquals(2, p.size());
        assertTrue(p.getItem(0).isAssetFile() && p.getItem(1).isDownloadable());
        assertTrue(Playlist.isExpandableFromResources(app, R.array.Audio53575_track_types, R.array.Audio53575_track_files));
    }

    @Test
    public void expanderReadsM3uLists() throws IOException {
        // The EXTINF title attaches to the URL that follows it, the blank line is skipped, and the
        // relative entry resolves against the list's directory and gets a null title.
        List<String[]> entries = Playlist.PlaylistBuilder.parseList(new URL("http://h:1/lists/a.m3u"),
                "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://h:1/one\n\nrelative/two\n");
        assertEquals(2, entries.size());
        assertEquals("http://h:1/one Radio One", String.join(" ", entries.get(0)));
        assertEquals("http://h:1/lists/relative/two", entries.get(1)[0]);
        assertEquals(null, entries.get(1)[1]);
    }
}
