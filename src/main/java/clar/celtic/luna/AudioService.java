/*
 * Intents reach onStartCommand and bound callers call the public methods; both paths end in play,
 * load or stop, all on the main thread. load throws away the old MediaPlayer, picks the source and
 * prepares asynchronously; onPrepared starts playback and onCompletion asks the playlist for the
 * next track. Every state change goes through setState, which copies it into the playlist and
 * broadcasts it. The static running field lets the playlist managers' worker-thread callbacks
 * reach the live instance by posting to the main looper.
 */
package clar.celtic.luna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it holds with a MediaPlayer. The screen binds it (START) for direct calls
 * and starts it with the PLAY, PAUSE, STOP, PREV and NEXT actions; every change is reported as a
 * local broadcast. A track is a bundled asset, a downloaded copy from the shared cache, or else
 * its URL, streamed.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from load until onPrepared; only Playing and Paused count as prepared in
     * isPrepared; Stopped holds before the first load and after stop or fail.
     */
    public enum PlaybackState {Preparing, Stopped, Playing, Paused}

    private static final String ACTION_PREFIX = "clar.celtic.luna.audio.action.";
    /**
     * onStartCommand compares these with equals; the getters below hand the same strings to
     * callers that build the intents.
     */
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * Extras read by onPlayIntent; each PLAY may carry the track index, the player type, the
     * playlist's ownerName and a PendingIntent that loads that playlist.
     */
    private static final String EXTRA_TRACK_INDEX = "clar.celtic.luna.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "clar.celtic.luna.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "clar.celtic.luna.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "clar.celtic.luna.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Every event is BROADCAST_PREFIX plus its name, with its values under EXTRA_PREFIX; send adds
     * CATEGORY_DEFAULT to each.
     */
    private static final String BROADCAST_PREFIX = "clar.celtic.luna.broadcast.";
    private static final String EXTRA_PREFIX = "clar.celtic.luna.extra.";

    /**
     * The cache that load asks for a downloaded copy of a non-asset track.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, read and written on the main thread only. */
    private static AudioService running;

    /** Written by the screen; nothing here reads it. */
    public int queueIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem track;
    /**
     * Starts Stopped, so isLoading is true before anything has been played.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by load for each source choice and cleared by stop.
     */
    private boolean streaming;
    /**
     * Makes play rebuild the player even for the track it already holds; load clears it.
     */
    private boolean forceReload;
    /**
     * Kept from the last PLAY that carried EXTRA_PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * The newest start id; stop passes it to stopSelf.
     */
    private int lastStartId;
    private LocalBroadcastManager broadcaster;

    // A PLAY waiting for the playlist manager to load the playlist it names.
    private String waitingPlaylistId;
    /**
     * The index the waiting PLAY asked for, -1 meaning the loaded playlist's current track.
     */
    private int waitingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the field only when it still points here, so a newer instance that has already
        // registered is kept.
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent or an unknown action does nothing beyond recording the start id.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Dropping the waiting PLAY keeps a late onPlaylistLoaded from starting playback after
            // the user stopped.
            waitingPlaylistId = null;
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // load always rebuilds the player, so PREV on the first track without ALL_TRACKS
                // restarts that track from the beginning.
                playlist.previous();
                load(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL means ONE_TRACK does not hold the track; at the end without ALL_TRACKS
                // advance returns false and playback stops.
                if (playlist.advance(Playlist.AdvanceSource.MANUAL)) load(playlist.getCurrentItem());
                else stop();
            }
        }
        // The system does not restart the service after killing it, so no null intent has to be
        // replayed.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker thread once a saved playlist is read. A
     * PLAY waiting for a playlist with the same ownerName takes it and plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps every read and write of the service's fields on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = running;
            // Loads are matched by ownerName, not by id; a playlist for another owner, or one
            // arriving when no PLAY waits, is ignored.
            if (service != null && loaded != null && service.waitingPlaylistId != null
                    && service.waitingPlaylistId.equals(loaded.ownerName)) {
                service.waitingPlaylistId = null;
                service.setPlaylist(loaded);
                // With waitingIndex -1, play falls back to the loaded playlist's current index,
                // then to 0.
                service.play(service.waitingIndex);
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded playlist. If the
     * service holds that playlist, its next PLAY prepares the track afresh.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = running;
            if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded)) {
                // Only the flag is set; the track playing now goes on, and the next PLAY of any
                // index prepares afresh.
                service.setForceReload(true);
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored when no playlist is held; it only affects the next advance or previous.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    /** The position in ms of the prepared track, or -1 when none is prepared. */
    public int getPosition() {
        // isPrepared keeps getCurrentPosition off a player that is still preparing or has been
        // released.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length in ms of the prepared track, or -1 when none is prepared or it is unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while nothing is in progress yet, so the screen may start its auto-play. */
    public boolean isLoading() {
        return state == PlaybackState.Stopped;
    }

    /** True when the track comes by URL rather than from an asset or a downloaded copy. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return track != null;
    }

    /** The item being played, preparing or paused; null when stopped. */
    public AudioItem getCurrentItem() {
        return track;
    }

    public String getTitle() {
        return track != null && track.title != null ? track.title : "";
    }

    public void seekTo(int position) {
        // Ignored while preparing or stopped; the broadcast carries the position that was asked
        // for.
        if (!isPrepared()) return;
        player.seekTo(position);
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        send(intent);
    }

    /**
     * A PLAY naming a playlist the service does not hold sends the load request it carries and
     * waits for onPlaylistLoaded; any other PLAY plays its track, replacing a waiting one.
     */
    private void onPlayIntent(Intent intent) {
        // Clearing first means the newest PLAY always replaces a waiting one, even when it is then
        // dropped.
        waitingPlaylistId = null;
        // Without the extra the last player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, playlistId "A" while holding a playlist whose ownerName is "A" plays at
        // once; "B", or no playlist at all, needs a load.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.ownerName))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A PLAY without a load request is dropped, and any earlier waiting PLAY is already
            // gone.
            if (loadIntent == null) return;
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            try {
                // The result comes through onPlaylistLoaded posted to the main looper, so it
                // cannot run before this method has returned and the waiting fields are set.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                waitingPlaylistId = null;
                // fail stops, then broadcasts ERROR with this message.
                fail("Unable to load the playlist");
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index (-1: the playlist's current one, or the first). The track already
     * in the player is kept, and resumed if paused, unless a reload was asked for.
     */
    private void play(int index) {
        // On a missing or empty playlist nothing changes, not even the state.
        if (playlist == null || playlist.size() == 0) return;
        if (index < 0) index = playlist.getCurrentIndex();
        // For example, index -1 with no current track plays track 0.
        if (index < 0) index = 0;
        // An out-of-range index, such as 5 in a three-track playlist, is ignored silently.
        if (!playlist.isValidIndex(index)) return;
        // The pick becomes current before the comparison, so the playlist reflects it even when
        // that track is already in the player.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // For the track already held, Playing or Preparing goes on untouched and Paused resumes;
        // only forceReload forces a new player.
        if (!forceReload && track != null && AudioItem.areEqual(item, track)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // A picked track starts the shuffled order, so every track plays once from it.
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        load(item);
    }

    private void load(AudioItem item) {
        // Releasing first also means callbacks from the old player fail the mp == player checks.
        releasePlayer();
        forceReload = false;
        track = item;
        // A null item, such as getCurrentItem with no current index, stops playback.
        if (item == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(this::onCompletion);
        player.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion for the failed player.
            if (mp == player) fail("Unable to play " + getTitle());
            return true;
        });
        // Both broadcasts go out before preparing, so the new title shows during Preparing.
        send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTitle());
        send(text);
        setState(PlaybackState.Preparing);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            String cachedPath = null;
            // Assets never go through the cache; the cache may be missing, in which case the track
            // streams.
            if (!item.isAssetFile() && cache != null && cache.isDownloaded(item.url)) {
                cachedPath = cache.getFilePath(item.url);
            }
            streaming = false;
            if (item.isAssetFile()) {
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder "f" and url "a.mp3" give "f/a.mp3"; an empty folder uses the
                // url as it is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed in finally even when setDataSource throws.
                    afd.close();
                }
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            // Preparation finishes later in onPrepared; until then the state stays Preparing.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail("Unable to play " + getTitle());
        }
    }

    private void onPrepared(MediaPlayer mp) {
        // Ignores a player that load or stop has already replaced.
        if (mp != player) return;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track moves on by the playlist's repeat and shuffle modes, or stops at the end. */
    private void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // AUTOMATIC lets ONE_TRACK return true without moving, so the same item is loaded again
        // and replays from the start.
        if (playlist != null && playlist.advance(Playlist.AdvanceSource.AUTOMATIC)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void pause() {
        // A pause during Preparing is ignored, so the track still starts once prepared.
        if (state != PlaybackState.Playing) return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        releasePlayer();
        // With no track held, the next play always loads anew.
        track = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        // Ends a started service once stopped, unless a later start is pending; a bound one stays.
        stopSelf(lastStartId);
    }

    /** Stops, then reports the error, so the screen's Stopped handler does not blank it. */
    private void fail(String message) {
        // Stopped is broadcast first and ERROR after it, so the message comes last.
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private boolean isPrepared() {
        // A player that is still preparing does not count as prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copied into the playlist so code holding only the playlist sees the player state.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void send(Intent intent) {
        // Receivers whose filters name CATEGORY_DEFAULT match every event.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
