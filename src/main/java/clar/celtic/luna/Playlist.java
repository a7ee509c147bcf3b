/*
 * Tracks sit in a private list fixed at construction; currentIndex points into it, and while
 * shuffling order maps play positions to item indexes. advance and previous move by play position
 * through itemAt and positionOf, which make the shuffled order when it is missing or its length no
 * longer matches. PlaylistBuilder collects items from resource arrays or fetched .m3u and .pls
 * lists and copies them into a new Playlist in build; FileStore turns a Playlist into JSON and
 * back. checkState lets callers make sure they are on the main thread.
 */
package clar.celtic.luna;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffled play order and a repeat rule.
 * PlaylistBuilder makes one from the resource arrays (and expands lists fetched over HTTP);
 * FileStore keeps one in the app's private files.
 */
public class Playlist {
    /** The track type of an entry holding the URL of an .m3u or .pls list of live streams. */
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * One generator serves every playlist's shuffle.
     */
    private static final Random random = new Random();

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The playlist manager expands the resource playlist when its screen starts. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    /**
     * AudioService matches this against a PLAY's playlist extra; the (Context) builder sets it to
     * the screen's class name.
     */
    public String ownerName;
    /** The assets folder of the bundled files: the id up to its first '/' ("Audio53575" for "Audio53575/playlist_0"). */
    public String folder;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService.setState on every change; FileStore does not save it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    // Header values the playlist managers carry over into an expanded playlist.
    public String metadata;
    public String settings;
    public String properties;
    public String extras;
    public String description;
    public String imageUri;
    public String subtitle;
    public String category;

    private final List<AudioItem> items;
    /**
     * -1 when there is no current track.
     */
    private int currentIndex;
    /** Item indexes in shuffled play order; made by shuffle(). */
    private int[] order;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // An empty list starts with no current track, any other with the first.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Playlists are shared by the screen and the player without locks: fails unless called on
     * the main thread.
     */
    public static void checkState() {
        // A thread without a looper has a null myLooper, so it fails too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /** True when the arrays hold an entry of type "playlist" with a URL. */
    public static boolean isExpandableFromResources(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // Only pairs present in both arrays are checked, and an entry with an empty URL does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** @return the item, or null for an invalid index */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        // Unlike getItem there is no bounds check; an invalid index throws
        // IndexOutOfBoundsException.
        return items.get(index).url;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** @return the current index, -1 when there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        // For example, 7 in a three-track list leaves currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicate items the first match is returned.
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches.
            if (url != null && url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    /** Identity: the same id (never true for null). */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same, not even a playlist with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks and the same current track. */
    public boolean matches(Playlist other) {
        // Shuffle order and modes are not compared.
        return isSamePlaylist(other) && hasSameItems(other) && currentIndex == other.currentIndex;
    }

    /** The same tracks in the same order. */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /** A new random play order over all items, starting with the current one. */
    public void shuffle() {
        final List<Integer> others = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) others.add(i);
        }
        // For example, four items with current 2: others [0, 1, 3] shuffled to [3, 0, 1] give
        // order [2, 3, 0, 1]; with no current track all four are shuffled.
        Collections.shuffle(others, random);
        order = new int[items.size()];
        int p = 0;
        if (isValidIndex(currentIndex)) order[p++] = currentIndex;
        for (int i : others) order[p++] = i;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps the track when it ended by itself
     * (AUTOMATIC); at the end ALL_TRACKS wraps to the first track, the others stop.
     *
     * @return true when there is a track to play, false when it stopped at the end
     */
    public boolean advance(AdvanceSource source) {
        final int n = items.size();
        if (n == 0) return false;
        if (currentIndex == -1) {
            // With no current track the first play position is taken whatever the repeat mode, and
            // a track is always found.
            currentIndex = itemAt(0);
            return true;
        }
        // The index is unchanged; the caller reloads the same item.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return true;
        // For example, three items in sequence with current 2: next is 3, the end; OFF returns
        // false and leaves currentIndex at 2, while ALL_TRACKS goes to position 0.
        int next = positionOf(currentIndex) + 1;
        if (next == n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            next = 0;
        }
        currentIndex = itemAt(next);
        return true;
    }

    /** Moves to the previous track in play order; from the first, ALL_TRACKS wraps to the last. */
    public void previous() {
        final int n = items.size();
        if (n == 0) return;
        // With no current track it goes to the first position; at the first position without
        // ALL_TRACKS it stays there.
        int prev = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (prev < 0) prev = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
        currentIndex = itemAt(prev);
    }

    private boolean inShuffledOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        // A new order starts at the current item, so play position 0 is the track current when it
        // was made.
        if (order == null || order.length != items.size()) shuffle();
        return true;
    }

    private int itemAt(int position) {
        // In sequence, play position and item index are the same.
        return inShuffledOrder() ? order[position] : position;
    }

    private int positionOf(int index) {
        if (!inShuffledOrder()) return index;
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) return p;
        }
        return -1;
    }

    private static String at(String[] array, int i) {
        // Shorter arrays give "" for the missing entries, e.g. a titles array shorter than files.
        return i < array.length ? array[i] : "";
    }

    /**
     * Builds a playlist. The (Context) form builds a screen's playlist from the resource arrays;
     * the (id, name) form is the playlist manager's expander: addTracks fetches each "playlist"
     * entry over HTTP and turns its entries into live tracks.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String ownerName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String metadata;
        public String settings;
        public String properties;
        public String extras;
        public String description;
        public String imageUri;
        public String subtitle;
        public String category;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        /**
         * These flags and connection are volatile because cancel and the status getters may be
         * called from another thread while addTracks runs.
         */
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /** ownerName starts as the class name of the context (the screen). */
        public PlaylistBuilder(Context context) {
            // id and name stay null on this form unless the caller sets the fields.
            ownerName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the arrays' tracks, leaving out "playlist" entries (only addTracks fetches lists). */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // "playlist" entries are skipped here; isExpandableFromResources tells whether the
                // arrays hold any.
                if (!TYPE_PLAYLIST.equals(at(types, i))) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), StreamType.fromTrackType(at(types, i))));
                }
            }
            return this;
        }

        /**
         * Adds a track per entry; a "playlist" entry is fetched (blocking) and each of its
         * entries becomes a live track, titled by the list or else by the entry.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // The loop stops at the first cancel or failed list, and build then returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    if (TYPE_PLAYLIST.equals(at(types, i))) {
                        addListEntries(files[i], at(titles, i), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), StreamType.fromTrackType(at(types, i))));
                    }
                }
            } finally {
                // running is cleared even when an entry throws.
                running = false;
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
            // A local copy is read because fetch may clear the field at any moment; disconnecting
            // a fetch under way ends it, and the loop then stops on cancelled.
            final HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** addTracks has been called. */
        public boolean isStarted() {
            return started;
        }

        /** addTracks is at work. */
        public boolean isRunning() {
            return running;
        }

        /** @return the playlist, or null when a list could not be fetched or the work was cancelled */
        public Playlist build() {
            if (failed || cancelled) return null;
            // A copy, so later addTracks calls do not change a playlist already built.
            final Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.name = name;
            p.ownerName = ownerName;
            // For example, id "x/y" gives folder "x"; an id without '/' or a null id gives "".
            p.folder = id == null || id.indexOf('/') < 0 ? "" : id.substring(0, id.indexOf('/'));
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.metadata = metadata;
            p.settings = settings;
            p.properties = properties;
            p.extras = extras;
            p.description = description;
            p.imageUri = imageUri;
            p.subtitle = subtitle;
            p.category = category;
            return p;
        }

        private void addListEntries(String listUrl, String title, String description) {
            try {
                for (String[] entry : parseList(new URL(listUrl), fetch(listUrl))) {
                    // The description always comes from the resource entry, not from the list.
                    items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : title, description, StreamType.LIVE));
                }
            } catch (IOException e) {
                // A list that cannot be fetched or parsed (a malformed URL is an IOException too)
                // marks the whole build failed; items added before it stay but build returns null.
                failed = true;
            }
        }

        private String fetch(String listUrl) throws IOException {
            final HttpURLConnection c = (HttpURLConnection) new URL(listUrl).openConnection();
            // Published so cancel can disconnect it.
            connection = c;
            try {
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                // A cancel before this point stops before the request is sent; one after it
                // reaches the connection through cancel's disconnect.
                if (cancelled) throw new InterruptedIOException("cancelled");
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + listUrl);
                }
                return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            } finally {
                // Cleared before disconnecting, so cancel no longer finds this connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * The entries of a .pls list (it starts with "[playlist]"; FileN= and TitleN= lines) or of
         * an .m3u list (one URL a line, "#EXTINF:length,title" before it), as {url, title or null}.
         */
        static List<String[]> parseList(URL base, String text) throws IOException {
            final List<String[]> entries = new ArrayList<>();
            // A .pls is recognised by its first non-blank text, case ignored; anything else is
            // read as .m3u.
            final boolean pls = text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]");
            final Map<String, String[]> plsEntries = new LinkedHashMap<>();
            String title = null;
            // Splitting on an optional \r handles both \n and \r\n line ends.
            for (String raw : text.split("\r?\n")) {
                final String line = raw.trim();
                if (pls) {
                    final int eq = line.indexOf('=');
                    // A line without '=' gets key "" and the whole line as value, so it matches
                    // neither branch, e.g. the "[playlist]" line itself.
                    final String key = eq < 0 ? "" : line.substring(0, eq).toLowerCase(Locale.ROOT);
                    final String value = line.substring(eq + 1).trim();
                    if (key.startsWith("file")) {
                        // For example, "File1=s.mp3" gives key "file1" and entry number "1"; a
                        // relative value is resolved against the list's own URL.
                        plsEntry(plsEntries, key.substring(4))[0] = new URL(base, value).toString();
                    } else if (key.startsWith("title") && value.length() > 0) {
                        // Empty titles are skipped, so the entry keeps null and falls back to the
                        // resource title.
                        plsEntry(plsEntries, key.substring(5))[1] = value;
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // For example, "#EXTINF:-1,Station" gives "Station"; no comma or a comma at
                    // the end gives null.
                    title = comma < 0 || comma == line.length() - 1 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[] { new URL(base, line).toString(), title });
                    // A title applies only to the next URL line.
                    title = null;
                }
            }
            for (String[] entry : plsEntries.values()) {
                // Entries come in the order their numbers first appeared; a Title with no File is
                // dropped.
                if (entry[0] != null) entries.add(entry);
            }
            return entries;
        }

        private static String[] plsEntry(Map<String, String[]> entries, String number) {
            String[] entry = entries.get(number);
            if (entry == null) {
                entry = new String[2];
                entries.put(number, entry);
            }
            return entry;
        }
    }

    /**
     * Keeps a whole playlist as JSON in the app's private files, with the time it was saved. The
     * shuffled order and playerState are not kept: they belong to the running player.
     */
    public static class FileStore {
        public enum State { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read or write. */
        public volatile State state = State.PENDING;
        /** When the loaded or saved file was saved (System.currentTimeMillis). */
        public long savedMillis;
        private final Playlist playlist;
        /**
         * Held between load and toPlaylist.
         */
        private JSONObject json;

        public FileStore() {
            this(null);
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.READING || state == State.WRITING;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file and its saved time; toPlaylist then gives the playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            // If already cancelled it returns silently with json still null, so a later toPlaylist
            // throws.
            if (!moveTo(State.READING)) return;
            try {
                final JSONObject read = new JSONObject(new String(readAll(context.openFileInput(fileName)), StandardCharsets.UTF_8));
                // A file without savedMillis throws JSONException, which ends as FAILED and an
                // IOException.
                savedMillis = read.getLong("savedMillis");
                json = read;
                // A cancel during the read leaves the state CANCELLED although json is set.
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            // Thrown when load has not read a file.
            if (json == null) throw new IOException("No playlist file loaded");
            try {
                return fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(State.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, saved now. */
        public void save(Context context, String fileName) throws IOException {
            // Unlike load, a cancelled save throws InterruptedIOException rather than returning
            // silently.
            if (!moveTo(State.WRITING)) throw new InterruptedIOException("Saving " + fileName + " cancelled");
            final long now = System.currentTimeMillis();
            // MODE_PRIVATE replaces any file of the same name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8));
                // savedMillis changes only after the bytes are written.
                savedMillis = now;
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException("Cannot write the playlist", e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /** Changes the state unless it was cancelled; returns whether it changed. */
        private synchronized boolean moveTo(State next) {
            // CANCELLED is final for moveTo; no later step can leave it.
            if (state == State.CANCELLED) return false;
            state = next;
            return true;
        }

        private static JSONObject toJson(Playlist p, long savedMillis) throws JSONException {
            final JSONObject o = new JSONObject();
            o.put("savedMillis", savedMillis);
            o.put("id", orNull(p.id));
            o.put("name", orNull(p.name));
            o.put("ownerName", orNull(p.ownerName));
            o.put("folder", orNull(p.folder));
            o.put("expandMode", p.expandMode == null ? JSONObject.NULL : p.expandMode.name());
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            // The current index is saved but the shuffled order is not; a loaded shuffled playlist
            // makes a new order when it first needs one.
            o.put("currentIndex", p.currentIndex);
            o.put("metadata", orNull(p.metadata));
            o.put("settings", orNull(p.settings));
            o.put("properties", orNull(p.properties));
            o.put("extras", orNull(p.extras));
            o.put("description", orNull(p.description));
            o.put("imageUri", orNull(p.imageUri));
            o.put("subtitle", orNull(p.subtitle));
            o.put("category", orNull(p.category));
            final JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                final JSONObject i = new JSONObject();
                i.put("url", orNull(item.url));
                i.put("title", orNull(item.title));
                i.put("description", orNull(item.description));
                i.put("album", orNull(item.album));
                i.put("artist", orNull(item.artist));
                i.put("year", orNull(item.year));
                i.put("streamType", item.streamType.name());
                items.put(i);
            }
            o.put("items", items);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            final JSONArray array = o.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int n = 0; n < array.length(); n++) {
                final JSONObject i = array.getJSONObject(n);
                final AudioItem item = new AudioItem(string(i, "url"), string(i, "title"), string(i, "description"),
                        StreamType.valueOf(i.getString("streamType")));
                item.album = string(i, "album");
                item.artist = string(i, "artist");
                item.year = string(i, "year");
                items.add(item);
            }
            final Playlist p = new Playlist(items);
            p.id = string(o, "id");
            p.name = string(o, "name");
            p.ownerName = string(o, "ownerName");
            p.folder = string(o, "folder");
            p.expandMode = o.isNull("expandMode") ? null : ExpandMode.valueOf(o.getString("expandMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            // setCurrentIndex checks the saved index, so one beyond the items becomes -1.
            p.setCurrentIndex(o.getInt("currentIndex"));
            p.metadata = string(o, "metadata");
            p.settings = string(o, "settings");
            p.properties = string(o, "properties");
            p.extras = string(o, "extras");
            p.description = string(o, "description");
            p.imageUri = string(o, "imageUri");
            p.subtitle = string(o, "subtitle");
            p.category = string(o, "category");
            return p;
        }

        private static Object orNull(String value) {
            // JSONObject.NULL is stored so string() reads back null instead of the text "null".
            return value == null ? JSONObject.NULL : value;
        }

        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The stream passed in is closed here, even when reading fails.
        try (InputStream input = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
