/*
 * Runs playlist work one intent at a time on an IntentService worker thread: LOAD reads a playlist
 * file, EXPAND rebuilds the current playlist with tracks taken from string-array resources, and
 * SAVE writes the current playlist to a file. Every step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static helpers can report progress from any
 * ContextWrapper. Results go out as local broadcasts, and a loaded or expanded playlist is kept in
 * a static field that callers read through getCurrentPlaylist. EXPAND and SAVE use whatever
 * playlist an earlier LOAD, EXPAND or setCurrentPlaylist left there, so the order of intents
 * matters. A CANCEL intent is handled at once on the main thread, and onHandleIntent checks for it
 * after the work returns.
 */
package clar.celtic.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1628270855_edd90a1716_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus; the broadcasts read it for their STATUS extra, and
     * onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * FileStore of the latest load or save; each loadPlaylist or savePlaylist replaces it, and the
     * main thread reads it to cancel.
     */
    private volatile Playlist.FileStore loader;
    /**
     * Builder of the latest expansion; it is null until the first EXPAND and is kept across later
     * intents.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * the static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread; nothing shown sets
     * it back to false.
     */
    private volatile boolean cancelled;

    public Audioplayer_1628270855_edd90a1716_PlaylistManager() {
        super("Audioplayer_1628270855_edd90a1716_PlaylistManager");
        // Only the field starts as UNKNOWN; the persisted value keeps whatever was last written
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent; ALWAYS_LOAD is 0, and any maximum age of 0 or less makes
     * loadPlaylist skip the staleness check.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(Actions.LOAD, null, context, Audioplayer_1628270855_edd90a1716_PlaylistManager.class);
        i.putExtra(Extras.FILENAME, filename);
        // Always load the playlist file: do not allow cached choice.
        i.putExtra(Extras.MAX_AGE_MILLISECS, Const.ALWAYS_LOAD);
        return i;
    }

    /**
     * Actions and broadcasts start with this prefix, but the extras use a different one.
     */
    public static String getPrefix() {
        return Actions.PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, not the field, so it works without a reference to the running
     * service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.LOADING ||
                 status == PlaylistStatus.EXPANDING );
    }

    /**
     * EXPANDING counts here because an expansion can end with a save when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.SAVING ||
                 status == PlaylistStatus.EXPANDING );
    }

    /**
     * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
     * IllegalArgumentException for a stored string that names no constant, and writeStatus stores
     * name() so the two round-trip.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(Prefs.PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(Prefs.STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Prefs.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, and onCreate runs before any onHandleIntent
        // call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && Actions.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Shouldn't have to worry whether the loader or expander are
            // currently executing or about to execute -- simply pass the
            // cancel call along, and synchronise in the onHandleIntent() code
            // to decide how to respond.
            if (loader != null) {
                // onHandleIntent later sees this through loader.isCancelled() and reports
                // CANCELLED_LOADING.
                loader.state = Playlist.FileStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which also cancels a loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Don't cancel saving as if this service is killed by the system,
        // we need to finish saving the file!
        if (status != PlaylistStatus.SAVING && loader != null) {
            // The same field holds the FileStore of a save, so the status check above is what
            // tells a save apart from a load.
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.FileStore.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Actions.LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so a null or empty name moves
                // straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // Without the extra the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent always passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS,
                        Const.ONE_DAY_MILLISECS); // refresh playlist if older than a day
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals wins over the result, so a playlist already
                    // read is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                              (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Bcast.PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one; the status stays FRESH
                            // from loadPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Extras.FILENAME, filename);
                            broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Bcast.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING
                        // if the header read was cancelled without throwing.
                        broadcastIntent.putExtra(Extras.STATUS, status.name());
                        broadcastIntent.putExtra(Extras.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A null current playlist gives ERROR_EXPANDING with neither filename nor id in
                // the broadcast.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for an unknown id.
                    final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extras.FILENAME);
                    // Saving after expansion needs both the flag and a filename other than the
                    // empty string.
                    final boolean saveAfterwards = (!"".equals(filename) &&
                                intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));
                    final Playlist expandedPlaylist;
                    // A cancel that came before expansion is reported here without building
                    // anything; the !cancelled test further down keeps it from being reported
                    // twice.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the long work so a CANCEL on the main
                            // thread can reach it through expander.cancel().
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Only the track list comes from resources; the rest of the
                                // metadata is copied from the source playlist.
                                expander.ownerName = playlist.ownerName;
                                expander.description = playlist.description;
                                expander.imageUri = playlist.imageUri;
                                expander.subtitle = playlist.subtitle;
                                expander.category = playlist.category;

                                // This is intended to be the time-consuming bit
                                // which is why it's done on a background thread:
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after build, so a cancel during addTracks or build discards the
                    // expanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told first, then the static playlist is replaced, then
                        // PLAYLIST_EXPANDED goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Bcast.PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterwards) {
                            // Runs in the same intent, after the broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) { // a cancel before the expansion began is reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (Actions.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (Actions.CANCEL.equals(action)) {
                // No-op: see onStartCommand() instead.
            }
        }
    }

    /**
     * Returns the playlist only when the read was neither cancelled nor failed and is fresh
     * enough; otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Taken before the read, so the time spent reading does not add to the age.
        final long startMillisecs = System.currentTimeMillis();
        loader = new Playlist.FileStore();
        if (loader != null) {
            try {
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a file saved two hours earlier has an age of 7,200,000 ms, which is
                    // within 86,400,000, so it is FRESH. A negative age, from a saved time later
                    // than now, counts as stale unless ALWAYS_LOAD applies.
                    final long ageMillisecs = startMillisecs - loader.savedMillis;
                    // Do not load the playlist if it's stale (and caching is enabled):
                    if (maxAgeMillisecs <= Const.ALWAYS_LOAD || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for a
                        // cancel and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty filename,
     * or an IOException instead gives ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets onDestroy see this store, and the SAVING status keeps
            // onDestroy from cancelling it.
            loader = new Playlist.FileStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcasts and the preference feeds the static readers, so both must be
     * set together.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Ensures that status can be queried even after activity is reloaded:
        writeStatus(Prefs.STATUS, status);
    }

    // essentially a broadcast wrapper:
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Bcast.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(Prefs.PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    // essentially a broadcast wrapper:
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Bcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A maximum age of ALWAYS_LOAD or less turns off the age check in loadPlaylist.
     */
    private interface Const {
        static final long ALWAYS_LOAD = 0L;
        static final long ONE_DAY_MILLISECS = 24L * 60 * 60 * 1000;
    }

    private interface Actions {
        static final String PREFIX = "clar.celtic.luna.Audioplayer_1628270855_edd90a1716.PlaylistManager.";
        static final String CANCEL = PREFIX + "action.CANCEL";
        static final String EXPAND = PREFIX + "action.EXPAND";
        static final String LOAD = PREFIX + "action.LOAD";
        static final String SAVE = PREFIX + "action.SAVE";
    }

    private interface Bcast {
        static final String ERROR = Actions.PREFIX + "broadcast.ERROR";
        static final String PLAYLIST_EXPANDED = Actions.PREFIX + "broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_LOADED = Actions.PREFIX + "broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = Actions.PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_SAVED = Actions.PREFIX + "broadcast.PLAYLIST_SAVED";
    }

    /**
     * The extras use a prefix other than the one getPrefix returns, so callers need these exact
     * keys.
     */
    private interface Extras {
        static final String PREFIX = "clar.celtic.luna.PlaylistManager.extra.";
        static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
        static final String FILENAME = PREFIX + "FILENAME";
        static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
        static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
        static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
        static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
        static final String STATUS = PREFIX + "STATUS";
        static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
    }

    /**
     * Preference file name and key under which writeStatus stores the status and readStatus reads
     * it.
     */
    protected interface Prefs {
        static final String PREFS = "clar.celtic.luna.Audioplayer_1628270855_edd90a1716.PlaylistManager";
        static final String STATUS = "STATUS";
    }
}
