/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. It loads a stored
 * playlist subject to an age limit, rebuilds the loaded playlist with tracks taken from four
 * string-array resources, and writes it back to a file. The result of a load or expansion is kept
 * in a static field that callers read through getLoadedPlaylist. Each step's PlaylistStatus is
 * written to shared preferences, so other components can poll it with readStatus and the is*
 * helpers, while outcomes go out as local broadcasts carrying the filename, playlist id or status
 * name. A cancel intent is acted on in onStartCommand on the main thread, which sets a flag and
 * cancels the FileStore or PlaylistBuilder the worker thread is using.
 */
package clar.celtic.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for various playlist tasks, described by the intent's
 * various action constants, including:
 * <ul>
 *   <li>loading a stored playlist from a file</li>
 *   <li>expanding the loaded playlist with the contents of string array resources,
 *       optionally saving it to a file afterwards</li>
 *   <li>saving the loaded playlist to a file</li>
 *   <li>cancelling an ongoing load or expansion</li>
 * </ul>
 * <p>
 * All actions should be run as intent services, i.e., with 
 * {@link android.content.Context#startService(Intent) Context.startService(Intent)}.
 * The current status is stored in the shared preferences and results are sent as local broadcasts.
 */
public class Audio53575_PlaylistManager extends IntentService {
    /**
     * Action strings matched in onHandleIntent; of these, only the load action has a builder
     * method here, createLoadIntent.
     */
    private static final String ACTION_LOAD = "clar.celtic.luna.Audio53575.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "clar.celtic.luna.Audio53575.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "clar.celtic.luna.Audio53575.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "clar.celtic.luna.Audio53575.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, without the Audio53575
     * part, so senders must use these constants rather than build keys from getPrefix.
     */
    private static final String EXTRA_FILENAME = "clar.celtic.luna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "clar.celtic.luna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "clar.celtic.luna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "clar.celtic.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "clar.celtic.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "clar.celtic.luna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "clar.celtic.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These two keys are set only on outgoing broadcasts and are never read from incoming intents.
     */
    private static final String EXTRA_STATUS = "clar.celtic.luna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "clar.celtic.luna.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Receivers registered with LocalBroadcastManager should filter on these actions; every
     * broadcast sent here also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = "clar.celtic.luna.Audio53575.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Preferences file and key under which setStatus stores the status enum's name.
     */
    public static final String PREFS_NAME = "clar.celtic.luna.Audio53575.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Static so the playlist outlives a single service instance, which IntentService destroys once
     * its queue is empty; it is replaced only after a successful load or expansion, or through
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because these fields are written on the worker thread and read or changed on the
     * main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    /**
     * Reassigned for every load and every save, so after a save it refers to that save's store
     * rather than to a load.
     */
    private volatile Playlist.FileStore loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Creates (but does not send) an intent for this service to perform action ACTION_LOAD,
     * loading a stored playlist from the specified filename without considering how recent it is.
     * 
     * @param context a context for creating the intent
     * @param filename the name of the file to load
     * 
     * @return a new Intent instance
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the staleness check in loadPlaylist, whereas an intent without
        // this extra gets the one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio53575_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio53575_PlaylistManager() {
        super(Audio53575_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store belonging to a save is left alone, so destroying the service does not mark a
        // write in progress as cancelled; a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.FileStore.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This is called on a background thread in response to an intent started for this service.
     *
     * @param intent an intent specifying what to do
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so even an empty filename passes through
                // LOADING before ending in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename is reported as BROADCAST_ERROR; with a null filename
                // the broadcast has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over any result: a playlist that was read is dropped and not
                // stored in loadedPlaylist. The check also looks at an expander left over from an
                // earlier expansion in this service instance.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // On the load path the static playlist is replaced only here, before the
                        // broadcast is sent, so a receiver calling getLoadedPlaylist already sees
                        // the new one.
                        loadedPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // status is whatever loadPlaylist last set, STALE, NOT_FOUND or ERROR_LOADING,
                    // which lets receivers tell an old file from a missing or unreadable one.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that a concurrent setLoadedPlaylist cannot swap the
                // source playlist midway through.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    final String currentId = currentPlaylist.id;
                    // Resource ids default to 0 when absent, and 0 is not a valid resource id, so
                    // all four extras are required for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename counts as non-empty here; if the save flag is also set,
                    // savePlaylist rejects the null name and broadcasts ERROR_SAVING after the
                    // expansion broadcast.
                    final boolean saveExpandedPlaylist = 
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel received before this point skips building entirely;
                    // expandedPlaylist stays null, and the later else-if keeps the cancel from
                    // being reported twice.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the current id and name, so the expanded playlist
                            // takes the old one's place under the same id.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carries the current playlist's owner, metadata, settings,
                                // properties and extras over into the expanded playlist.
                                expander.ownerName = currentPlaylist.ownerName;
                                expander.metadata = currentPlaylist.metadata;
                                expander.settings = currentPlaylist.settings;
                                expander.properties = currentPlaylist.properties;
                                expander.extras = currentPlaylist.extras;
                                // Building runs on this worker thread; a cancel arriving through
                                // onStartCommand calls expander.cancel(), which the check below
                                // reads back through isCancelled.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the builder was cancelled during addTracks or build, CANCELLED_EXPANDING
                    // is reported, any result is discarded and loadedPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the new playlist before the static field
                            // is replaced and before the broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }

                            // Saving runs synchronously on this worker thread after the expansion
                            // broadcast, so receivers get PLAYLIST_EXPANDED first and then
                            // PLAYLIST_SAVED or an error; the status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            if (saveExpandedPlaylist) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        // A cancel before the expansion began has been reported above.
                        else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentId);
                        }
                    }
                }
                else {
                    // Expanding needs a playlist that was loaded or set earlier; without one, the
                    // error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null loadedPlaylist or a null or empty filename ends in ERROR_SAVING and an
                // error broadcast inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // The cancel work was already done in onStartCommand when this intent was
                // delivered, so nothing is left to do once it reaches the queue.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent is delivered, while
        // onHandleIntent may still be busy with an earlier one, so this is where a running load or
        // expansion can be interrupted.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.FileStore.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist with the given filename, if it is not older than
     * the given number of milliseconds. If the stored file is older than the
     * given number of milliseconds, it is discarded and the status set to stale.
     * 
     * @param filename a filename that represents the playlist object persistently
     * @param maxAgeMillisecs a number of milliseconds specifying the maximum age a
     * playlist can be to be loaded. A non-positive number specifies no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Each call makes a new store and keeps it in the field, so onStartCommand and onDestroy
        // can cancel it.
        loader = new Playlist.FileStore();
        if (loader != null) {
            Playlist newPlaylist = null;
            try {
                // The time is taken before reading, so the duration of the read itself does not
                // add to the file's age.
                long beforeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null; a failed read sets ERROR_LOADING. The caller then reports either
                // cancellation or BROADCAST_PLAYLIST_NOT_LOADED.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) {
                    return newPlaylist;
                }

                // Example: a read started at 100,000 ms for a file saved at 40,000 ms gives an age
                // of 60,000; with a limit of 50,000 the file is stale. A save time later than the
                // read start gives a negative age, which is also treated as stale. A limit of 0 or
                // less skips this check.
                long ageMillisecs = beforeMillisecs - loader.savedMillis;
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }

                // Only a fresh, uncancelled, successfully read file is converted here; FRESH is
                // stored and AudioService is notified before the caller checks for cancellation
                // and broadcasts.
                newPlaylist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return newPlaylist;
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty name is rejected along with null; both this early failure and an IOException
        // leave the status at ERROR_SAVING and broadcast the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, and onDestroy's SAVING check is what keeps this
            // store from being marked cancelled.
            loader = new Playlist.FileStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the status extra of later broadcasts, and the stored preference lets
        // other components read the status without binding to this service.
        status = newStatus;
        storeStatus(PREFS_STATUS, newStatus);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Works from any ContextWrapper in the app, because the file is opened by name in private
        // mode.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS)) {
            String sName = sharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a current constant.
            s = PlaylistStatus.valueOf(sName);
        }
        return s;
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously and returns only once the value is stored, so the
                // status is in place before the next step on this worker thread, such as a
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * @return the prefix shared by this service's actions and broadcasts
     */
    public static String getPrefix() {
       // Matches the leading part of the action constants and BROADCAST_PREFIX without its
       // "broadcast." suffix, but not the extra keys.
       return "clar.celtic.luna.Audio53575.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
 
    /**
     * Lets other components install a playlist that a later expand or save will then use.
     */
    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the stored status rather than a live flag, so they reflect the last
        // step written, and a value such as EXPANDING stays stored until the next setStatus.
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Sent only after loader.save returned without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status is always attached, but the filename and playlist id only when non-null, so
     * receivers must expect either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

}
