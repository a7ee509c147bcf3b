package clar.celtic.luna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the list adapter's item click and
 * context menu listener, so row taps arrive in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Audio53575 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one reachability helper; isParentReachable
     * queries it with "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * URL of the last live stream whose metadata fetch reported failure; isNewHtml compares
     * against it so that stream is not fetched again, and it survives recreation through the saved
     * state. Volatile so a write from whichever thread runs the fetch callback is seen by readers.
     */
    volatile String lastBadHtml;
    /**
     * This group of trackInfo strings holds the text of the track info dialog (id 2);
     * showTrackInfo fills them and onSaveInstanceState stores them so the dialog can be refilled
     * after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null value is
     * saved as "GettingTrackInfo" and makes onCreate shorten the playlist load age to 0.
     */
    AudioItem trackInfoItem;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True only while the info dialog is open; onPrepareDialog leaves dialog 2 untouched when it
     * is false, and both dialog buttons reset it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoFetcher trackInfoTask;
    /**
     * -1 until onCreate resolves it; it names the string used when a share label would otherwise
     * be empty.
     */
    int fallbackNameRes = -1;
    private LocalBroadcastManager broadcastManager;
    private int toolbarSwatchColor;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Refresh action of the options menu; null before the menu exists or when the menu has no
     * refresh action, which is why startRefreshAnimation falls back to refreshSpinning.
     */
    private MenuItem refreshItem;
    /**
     * Most recently started cache sync; onStop cancels it so it does not post results to a stopped
     * screen.
     */
    private CacheSyncTask syncTask;
    private CacheLoader cacheLoader;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending marks a bindService call
     * already issued so onStart and playTrack do not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags gate both the matching context menu entries and the handling of those entries in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean optionsShareAllowed = true;
    /**
     * Whether the resource arrays describe a playlist that must be expanded; it decides between
     * loading through the playlist manager and building from resources, and whether onStop and
     * onRestart save or reload the file.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean cacheBound;
    /**
     * Requests playback of track 0 once both the playlist and the service are ready; consumed by
     * whichever of onServiceConnected or refreshPlaylistView handles it first.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Records a spin request made while refreshItem was null; onCreateOptionsMenu replays it, and
     * it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Current blink phase; the blinker runnable applies it and then flips it, so successive runs
     * alternate visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
     * sound request across the settings screen and permission dialogs; -1 in either means nothing
     * is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created with the constructing thread's looper and used to post dialog work back to it, so
     * showTrackInfo can be called from fetch callbacks.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Each run shows or hides the current time label according to timeVisible and then flips it,
     * producing the blinking started while playback is paused and stopped by stopBlinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private android.view.View trackInfoView;
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Near-opaque white defaults until applyColorTheme resolves colors from the toolbar theme or
     * swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Text last written to the track title through setTrackTitleText; several paths compare it
     * with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once played so it fires only once.
     */
    private int autoPlayTrack = -1;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast reused by showToast so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Player service connection: on connect it stores the service, refreshes the controls,
     * reconciles the service's playlist with this screen's, and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a LocalBinder; get() on its reference may yield null,
            // which the checks below handle.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handoff, so the controls reflect what the service was
            // already doing.
            refreshPlaybackUi();

            // A service paused on this screen's playlist resumes the blinking time label that
            // onStop's recreation would otherwise lose.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list with its
                // queue reset.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setForceReload(false);
                } else {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance so the rows show the service's current index and state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setForceReload(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track index from the intent wins over pendingAutoPlay; both are
                // cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are refreshed after the playlist may have been swapped for the service's
            // instance.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Cache service connection: selectCache runs first so the merge and the sync that follow work
     * on "audio_cache.dat", then the per-screen cache file is merged into it and deleted, and a
     * sync pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio53575_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheBound false also stops PlaylistManagerReceiver from starting sync passes until
            // the next connection.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Polls the service once a second to move the seek bar and current time. It reschedules itself
     * only while the service reports playing, so a pause ends the loop; refreshPlaybackUi restarts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            // A position of -1 means the service has none, so the label shows "0:00".
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
        }
    };

    /**
     * Gives "audio_event"; lowercasing the literal makes it fixed.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio53575_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch of -1 leaves the control bar's background alone; the text color is passed on, where
     * -1 means take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyColorTheme(textColor);
    }

    /**
     * Tints the play, pause, previous and next icons and the title and time labels with
     * primaryColor, and the shuffle and repeat icons with secondaryColor, derived from the toolbar
     * theme style and primaryColor. With textColor -1 and no toolbar_theme attribute, primaryColor
     * keeps its earlier value.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                int themeStyle = ThemeUtils.getThemeStyle(this, toolbarStyle);
                textColor = ThemeUtils.getThemePrimaryColor(themeStyle);
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        // secondaryColor equals primaryColor unless a toolbar theme exists to derive it from.
        secondaryColor = primaryColor;
        int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.deriveSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarStyle), primaryColor);
        }

        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }
        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Returns true when no TelephonyManager is available, so only a device reporting
     * PHONE_TYPE_NONE is treated as lacking telephony; this gates the ringtone menu entry and
     * ringtone setting.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Setting a track as a sound is refused unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress; with no menu item yet it only records
     * refreshSpinning so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * refreshSpinning is cleared either way, so a stop before the menu exists cancels a deferred
     * spin.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    // Stops blinking the current time and leaves it visible
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service exists, this screen has a playlist, and isSamePlaylist matches it
     * with the service's list; most controls act on the service only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up again each time because
     * onStop drops the cached reference. With no service, or a service playing another playlist,
     * everything resets to an idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so none keeps a playing indicator.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The seek bar's range is the track duration, so progress values are positions in the
            // same unit the service reports.
            seekBar.setMax(audioService.getDuration());
            // The service title is shown only when nothing, or the no_track text, is showing, so a
            // now-playing text set from a broadcast is not replaced.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitleText(audioService.getTitle());
            int pos = audioService.getPosition();
            String posText = null;
            if (pos != -1) {
                seekBar.setProgress(pos);
                posText = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                posText = "0:00";
            }
            setCurrentTimeText(posText);
            int duration = audioService.getDuration();
            // Example: a duration of -1 shows "0:00" instead of formatting a negative value.
            String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(durationText);
            // Starts the one-second polling loop only while playing.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on each refresh. Only user drags act: they seek the service if
        // it plays this playlist, and the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. A builder
     * template with id "Audio53575/playlist_0", the same id onCreate uses, and the current modes
     * is handed over through setLoadedPlaylist before the service starts; the reply arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistBuilder builder;
        intent = new Intent("clar.celtic.luna.Audio53575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio53575_PlaylistManager.class);
        builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio53575" + "/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio53575_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("clar.celtic.luna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio53575_track_files);
        intent.putExtra("clar.celtic.luna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio53575_track_titles);
        intent.putExtra("clar.celtic.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio53575_track_descriptions);
        intent.putExtra("clar.celtic.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio53575_track_types);
        intent.putExtra("clar.celtic.luna.PlaylistManager.extra.FILENAME", "Audio53575_playlist.json");
        // The request also asks the manager to write the expanded list to
        // "Audio53575_playlist.json".
        intent.putExtra("clar.celtic.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Null or empty messages are ignored; the Toast is created once and its text replaced on later
     * calls.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text. Example: title "Song", album "Best" and year "1999" give "Song (Best,
     * 1999)". An item with a stream URL gets a space and the URL appended. An item without a title
     * uses its URL alone. The result is wrapped in the listening_to string; an empty label stays
     * empty, so callers use the fallback name.
     */
    private String formatTrackLabel(AudioItem item) {
        String labelText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                labelText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    labelText += " (";
                    if (hasAlbum) {
                        labelText += album;
                        if (hasArtist) labelText += ", " + artist;
                        if (hasYear) labelText += ", " + year;
                    } else if (hasArtist) {
                        labelText += artist;
                        if (hasYear) labelText += ", " + year;
                    } else if (hasYear) labelText += year;
                    labelText += ")";
                }
                if (item.hasStreamUrl()) {
                    if (labelText.length() > 0) labelText += " ";
                    labelText += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) labelText = item.url;
            }
        }
        return labelText.length() == 0 ? "" : getString(R.string.listening_to, labelText);
    }

    /** Checks the cache entries of the shown playlist; called once both are there. */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();
        // activity must be set before execute because doInBackground reads every field through it.
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Reconciles cache entries for each playlist item with the files on disk and, when the service
     * is bound, with what is playing. It reads the activity's fields from a background thread and
     * returns a Boolean telling onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio53575 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemsChanged = false;
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Network availability is read once per pass and only decides whether queued items
                // start downloading.
                boolean network = NetworkUtil.isAvailable();
                if (activity.audioService != null) {
                    AudioItem trackItem;
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean currentTrack;
                    // When the service plays another playlist, an empty item stands in as the
                    // current one so no row matches it.
                    if (samePlaylist) {
                        trackItem = activity.audioService.getCurrentItem();
                        currentTrack = true;
                    } else {
                        trackItem = AudioItem.createEmpty();
                        currentTrack = false;
                    }
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Checked per item so onStop's cancel ends the pass early.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUrl = item.url;
                        boolean thisCurrentTrack = item.matches(trackItem);
                        if (activity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                            // A flagged entry whose file is missing or has no file name loses its
                            // flag.
                            if (cacheItem.flagged) {
                                boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(itemUrl))).exists();
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(itemUrl, false);
                                    itemsChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(itemUrl))).exists();
                                if (fileExists) activity.cacheService.setItemFlag(itemUrl, true);
                                else activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                itemsChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only with a network, and only if
                            // downloadable and not live.
                            if (network && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.streamType.isLive()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!currentTrack || !thisCurrentTrack) {
                                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }
                        // The current track's entry takes STREAMING, PLAYING or PAUSED from the
                        // service. This runs whether or not the cache already had an entry for the
                        // URL; any other service state leaves it unchanged.
                        if (currentTrack && thisCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    itemsChanged = true;
                                } else {
                                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    itemsChanged = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUrl = item.url;
                        if (activity.cacheService.hasItem(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                            if (cacheItem.flagged) {
                                boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(itemUrl))).exists();
                                if (fileExists) continue;
                                activity.cacheService.setItemFlag(itemUrl, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(itemUrl))).exists();
                                if (fileExists) activity.cacheService.setItemFlag(itemUrl, true);
                                else activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                            } else {
                                continue;
                            }
                            itemsChanged = true;
                        }
                    }
                }
            }
            return itemsChanged;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object o) {
            // The Boolean from doInBackground decides whether the list is redrawn; a cancelled
            // task touches nothing.
            Boolean itemsChanged = (Boolean)o;
            if (isCancelled()) return;
            if (itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the player service's broadcasts; everything is ignored while the service is not
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("clar.celtic.luna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("clar.celtic.luna.extra.STATE");
                intent.getIntExtra("clar.celtic.luna.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; Enum.valueOf throws if it is
                // missing or unknown.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button at once, stops blinking and resets the
                    // position to zero.
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitleText("");
                        break;
                    case Playing:
                        // A full refresh restarts the progress loop and reads the new duration.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("clar.celtic.luna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("clar.celtic.luna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("clar.celtic.luna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("clar.celtic.luna.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped and the
                // title shows something other than no_track, a non-empty text is replaced by ""
                // and the title is cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
            } else if ("clar.celtic.luna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("clar.celtic.luna.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("clar.celtic.luna.extra.ERROR_MESSAGE");
                // A non-null error message replaces the track title.
                if (message != null) setTrackTitleText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("clar.celtic.luna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("clar.celtic.luna.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "clar.celtic.luna.Audio53575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (playlistLoaded) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the old one, so the service should take the new list.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio53575_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The new list replaces the field before syncServicePlaylist, which compares
                    // the service's list with this field.
                    playlist = loadedPlaylist;
                    // Modes from preferences override those stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch writes the list back, which persists the overridden
                    // modes.
                    savePlaylistToFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    // Without a bound cache service, the sync waits for cacheConnection to start
                    // it.
                    if (cacheBound) startCacheSync();
                    // Only the LOADED branch refreshes the controls and resumes blinking for a
                    // paused service.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("clar.celtic.luna.Audio53575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file to load, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("clar.celtic.luna.Audio53575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED minus the save, the control refresh and the blinking check;
                // the expand request already asked the manager to save.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio53575_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    if (cacheBound) startCacheSync();
                }
                // Runs even when no playlist was handed over, so the spinner stops on every
                // EXPANDED reply.
                stopRefreshAnimation();
            } else if ("clar.celtic.luna.Audio53575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("clar.celtic.luna.Audio53575.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("clar.celtic.luna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws if the status names no PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist takes the new list directly, with no index matching.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // playlist already points to newPlaylist here, since both callers assign it first;
                // if the service's list matches it, the index search is skipped.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service busy with a different playlist keeps it and is not handed the
                        // new one.
                        return;
                    }
                    // Keeps the service's index if the new playlist has the playing item there.
                    // Otherwise the current item is searched in the new playlist, first as an item
                    // and then by URL. Example: if the service's current URL sits at index 4 of
                    // the new list, index 4 becomes current there.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // queueIndex is reset to 0 on every handoff of a playlist to the service in this
            // class.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll. A pending autoplay starts only when the service reports loading, or is paused on
     * another playlist; in every case with a service the request is consumed.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio53575));
        } else {
            AudioListAdapter customAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (customAdapter != null) customAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Shared by shuffle and repeat persistence under the keys "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("clar.celtic.luna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks are reached only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode != null) return mode;
        if (playlist != null) mode = playlist.repeatMode;
        else if (audioService != null) mode = audioService.getDefaultRepeatMode();
        else mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Like getRepeatMode: a missing preference gives SEQUENTIAL, so the fallbacks apply only when
     * loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode != null) return mode;
        if (playlist != null) mode = playlist.shuffleMode;
        else if (audioService != null) mode = audioService.getDefaultShuffleMode();
        else mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            // Enum.valueOf throws if the stored name is no RepeatMode constant.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeString);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeString);
        }
        return null;
    }

    private void setTrackTitleText(String text) {
        // statusText is kept even when the view is missing, so later comparisons use the intended
        // text.
        statusText = text;
        // The view is looked up lazily because onStop and playTrack drop the cached reference.
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    // Shows the pause button only while the current playlist is playing
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing true while the service holds another playlist still shows play.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Routes the control bar taps. Play hands this playlist to the service and starts its current
     * index; pause and stop only send commands; previous and next go to the service when it plays
     * this playlist and otherwise only move the list's selection; shuffle toggles and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    // Commands go to the service as startService intents built from its own action
                    // strings and class, so they reach it even between binds.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is requested.
                    intent.putExtra("clar.celtic.luna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("clar.celtic.luna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moves the local selection only; nothing plays until play is pressed.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        // Without a playlist an error toast shows instead.
                        Toast.makeText(Audio53575.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio53575.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list, shuffling it when turned on, then to the service's list,
     * then updates the icon and stores the mode with commit, which writes before returning. The
     * menu path passes a null message, so no toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            boolean needsShuffle = true;
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list holding the same items as the local list is not shuffled again;
                // with no local playlist it is.
                if (playlist != null) needsShuffle = !servicePlaylist.hasSameItems(playlist);
                if (needsShuffle) servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Sequential shows the shuffle drawable tinted with secondaryColor; shuffle keeps the current
     * drawable and tints it with primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and commits the choice
     * under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * OFF uses the plain repeat drawable in secondaryColor; ONE_TRACK uses the repeat-one drawable
     * and ALL_TRACKS the plain one, both ending in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Item ids carry the row position and group ids the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share); onContextItemSelected decodes both. An invalid position
     * adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(Menu.NONE + 6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(Menu.NONE + 1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(Menu.NONE + 2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(Menu.NONE + 3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(Menu.NONE + 4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Inflates the options menu; the share item is pinned to the action bar or removed, and the
     * refresh item is kept only when needRefreshAction, replaying a deferred spin.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle choices leave handled false, so they also reach the
     * superclass; repeat choices count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The share text is built from the service's current track first, then from the
                // playlist's current item, then from the fallback name. Example: title "Song" on a
                // stream item gives the listening_to text for "Song", a space, and the stream URL.
                String trackLabel = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        trackLabel = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasStreamUrl()) {
                        if (trackLabel.length() > 0) trackLabel += " ";
                        trackLabel += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = formatTrackLabel(playlist.getCurrentItem());
                }
                if (trackLabel.length() == 0) trackLabel = getString(R.string.listening_to, ColorUtils.getFallbackName(this, fallbackNameRes));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshPlaylistView restores it
                // afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True for a non-null value other than the last failed URL; a null value counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Before Android M there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then explains the need; OK opens the system write-settings
     * screen for this package with request code 50, while Cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettings(int rcode, int trackIndex) {
        permissionRequestCode = rcode;
        pendingTrackIndex = trackIndex;
        String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:clar.celtic.luna"));
                    startActivityForResult(intent, 50);
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(title, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not used; Settings.System.canWrite is asked again, and a
                // pending request resumes only if granted.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm and double as permission request
     * codes, matched again in onRequestPermissionsResult. Without storage permission it shows a
     * rationale or requests directly; with it, the sound is set at once and the pending request
     * cleared.
     */
    private void setAsSoundWithPermission(int rcode, int trackIndex) {
        permissionRequestCode = rcode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The stored code is read when OK is pressed, so it reflects the
                            // request that opened the dialog.
                            ActivityCompat.requestPermissions(Audio53575.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        } else {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(title, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rcode
                );
            }
        } else {
            switch (rcode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Names the sound type for messages; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Checks in order: storage mounted, playlist present, item at the index, not a live stream,
     * and telephony for ringtones; only then is SetRingtoneService started with the item, the
     * playlist folder and the type. Each failed check shows its own toast.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    if (trackItem.streamType.isLive()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("clar.celtic.luna.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("clar.celtic.luna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("clar.celtic.luna.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialog 2 shows track info in an inflated view; dialog 3 is an indeterminate progress dialog
     * while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo so a rotated activity
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                final ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog so the next showDialog(3) builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pdlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set.
                if (!showingTrackInfo) break;
                if (trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, server info and description each show their heading,
                    // divider and text only when non-empty, and hide all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the view has laid out its
                                // new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Opening dialog 3 starts the fetch for trackInfoItem.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        // A live stream is fetched only if its URL differs from the last failure;
                        // a repeat of that URL shows empty metadata at once.
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            final TrackInfoFetcher.Callback streamCallback = new TrackInfoFetcher.Callback() {
                                @Override
                                public void onTaskCompleted(String url, TrackMetadata result, boolean failed) {
                                    // The callback records the outcome so isNewHtml can skip a
                                    // stream that just failed.
                                    if (!failed) lastBadHtml = null;
                                    else lastBadHtml = url;
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamCallback);
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoFetcher.Callback metadataCallback = new TrackInfoFetcher.Callback() {
                            @Override
                            public void onTaskCompleted(String url, TrackMetadata result, boolean failed) {
                                showTrackInfo(item, result);
                            }
                        };
                        // Asset tracks are read from the app's assets, prefixed with the playlist
                        // folder when one is set. Example: folder "tracks" and url "a.mp3" open
                        // "tracks/a.mp3".
                        if (item.isAssetFile()) {
                            AssetMetadataTask assetInfoTask = new AssetMetadataTask(metadataCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetFileName = item.url;
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetFileName = playlist.folder + "/" + assetFileName;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        } else {
                            // Other non-live items are fetched from their URL.
                            UrlMetadataTask urlMetadataTask = new UrlMetadataTask(metadataCallback);
                            trackInfoTask = urlMetadataTask;
                            urlMetadataTask.execute(item.url);
                        }
                    }
                } else {
                    // With no item the progress dialog is removed on a later pass of the message
                    // loop.
                    if (mainHandler != null) mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Clears the fetch state right away, so a save after this point no longer records a fetch, and
     * then on the handler's thread removes the progress dialog and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String lineSeparator = System.getProperty("line.separator");
                String serverInfo = "";
                // Metadata is used only when it is not the shared empty instance, compared by
                // reference. Example: server name "Radio" gives the title, two line separators,
                // then "Radio", and the server block lists online state, listeners, peak, maximum
                // and bitrate on separate lines.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String serverName = metadata.getServerName();
                    trackInfoTitle = serverName.length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getServerName() : item.title;
                    String status = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    serverInfo =	status + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = serverInfo;
                // Artist, album and year are always blank here, so their rows stay hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.url);
            }
        });
    }

    /**
     * The scroll position is captured only while the info dialog is open; other fields are saved
     * unconditionally.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Builds the screen: inflates the control bar from its stub before wiring the buttons, sets up
     * the list, restores dialog and status state, reads an autoplay request, then starts or skips
     * the playlist load depending on whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio53575_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout under the stub's id, so later
            // findViewById(R.id.music_controls) calls find it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);


        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameRes == -1) fallbackNameRes = ColorUtils.getFallbackNameRes(this);

        boolean gettingTrackInfo = false;
        // Restoring statusText through setTrackTitleText puts the old title back before any
        // service callback.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitleText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is consumed later by onServiceConnected or refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // through it and otherwise the list is built directly from the resource arrays.
        if (!Audio53575_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandableFromResources(this, R.array.Audio53575_track_types, R.array.Audio53575_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

               // The one-day max age drops to 0 when an info dialog was showing or being
               // fetched.
               startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The id matches the one in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio53575" + "/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio53575_track_files, R.array.Audio53575_track_titles, R.array.Audio53575_track_descriptions, R.array.Audio53575_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its reply will deliver the list; flags are recomputed only
            // on a fresh start, since restored ones already exist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandableFromResources(this, R.array.Audio53575_track_types, R.array.Audio53575_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio53575_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded when a default display exists.
        if (display != null) displayRotation = display.getRotation();
        // -1 makes applyColorTheme take the text color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Asks the manager to load "Audio53575_playlist.json" with the given maximum age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("clar.celtic.luna.Audio53575.PlaylistManager.action.LOAD", null, this, Audio53575_PlaylistManager.class);
        intent.putExtra("clar.celtic.luna.PlaylistManager.extra.FILENAME", "Audio53575_playlist.json");
        intent.putExtra("clar.celtic.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Marks the track current even with no service, but sends play only when the adapter has an
     * item at the index and the service exists. titleView is dropped so the next title write finds
     * the view again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setForceReload(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("clar.celtic.luna.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            // Unbound, the play intent itself is used to bind; bound, the controls refresh at
            // once.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Scrolls to the saved "listIndex" from the activity's own preferences; 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleItemIndex == RecyclerView.NO_POSITION) visibleItemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds the player service unless bound or a bind is pending, binds the cache service, and
     * registers each receiver whose field is null; onStop nulls them, so each start registers
     * once.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("clar.celtic.luna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("clar.celtic.luna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("clar.celtic.luna.broadcast.STATE_CHANGED");
            intentFilter.addAction("clar.celtic.luna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("clar.celtic.luna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("clar.celtic.luna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("clar.celtic.luna.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("clar.celtic.luna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("clar.celtic.luna.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("clar.celtic.luna.Audio53575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("clar.celtic.luna.Audio53575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("clar.celtic.luna.Audio53575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("clar.celtic.luna.Audio53575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("clar.celtic.luna.Audio53575.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Runs before either service connects, so the controls start in the idle state.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here lets refreshPlaylistView and the refresh action restore the scroll later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, one left EXPANDED is expanded again, and one left
        // SAVED is reloaded with a one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio53575_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the teardown as a configuration change until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the sync,
     * unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio53575_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The list is handed over through the static setLoadedPlaylist before the service starts, so
     * the manager finds it.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("clar.celtic.luna.Audio53575.PlaylistManager.action.SAVE", null, this, Audio53575_PlaylistManager.class);
        intent.putExtra("clar.celtic.luna.PlaylistManager.extra.FILENAME", "Audio53575_playlist.json");
        Audio53575_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch so its callback does not act on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A grant for code 1, 2 or 3 sets the pending track as the matching sound. The pending request
     * is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the track position and the group id selects the action; ids of -1 and unknown
     * groups go to the superclass. Groups 14, 15 and 11 set trackEvent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean trackEvent = false;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Without write-settings access, the settings screen is requested first and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) setAsSoundWithPermission(1, trackIndex);
                    else requestWriteSettings(1, trackIndex);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) setAsSoundWithPermission(2, trackIndex);
                    else requestWriteSettings(2, trackIndex);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) setAsSoundWithPermission(3, trackIndex);
                    else requestWriteSettings(3, trackIndex);
                }
                break;
            case 4:
                if (shareAllowed) {
                    AudioItem trackItem = null;
                    int errorRes = 0;
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String label = formatTrackLabel(trackItem);
                            // An empty label falls back to the listening_to text with the fallback
                            // name.
                            if (label.length() == 0) label = getString(R.string.listening_to, ColorUtils.getFallbackName(this, fallbackNameRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                        } else {
                            errorRes = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorRes = R.string.error_no_playlist;
                    }
                    if (errorRes != 0) {
                        Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        // Storing the item first lets onPrepareDialog for dialog 3 start the
                        // fetch.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Downloads the track and plays it afterwards. A PendingIntent to AudioService
                    // carries the index, playlist owner, manager prefix, title and a PendingIntent
                    // that reloads the playlist file; fresh request codes from IdGenerator keep
                    // these PendingIntents from replacing each other.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive()) {
                        int requestCode = IdGenerator.next();
                        PendingIntent cachePendingPlayIntent = null;
                        Playlist cachePendingPlaylist = playlist;
                        String cachePendingTitle = trackItem.title;
                        Intent cachePendingIntent = new Intent("clar.celtic.luna.audio.action.PLAY", null, this, AudioService.class);
                        cachePendingIntent.putExtra("clar.celtic.luna.extra.TRACK_INDEX", trackIndex);
                        cachePendingIntent.putExtra("clar.celtic.luna.extra.PLAYER_TYPE", 0);
                        if (cachePendingPlaylist != null) {
                            cachePendingIntent.putExtra("clar.celtic.luna.extra.PLAYLIST_ID", cachePendingPlaylist.ownerName);
                        }
                        cachePendingIntent.putExtra("clar.celtic.luna.extra.PLAYLIST_MANAGER_PREFIX", Audio53575_PlaylistManager.getPrefix());
                        if (cachePendingTitle != null && !cachePendingTitle.isEmpty()) {
                            cachePendingIntent.putExtra("clar.celtic.luna.extra.TITLE", cachePendingTitle);
                        }
                        Intent loadIntent = Audio53575_PlaylistManager.createLoadIntent(this, "Audio53575_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        cachePendingIntent.putExtra("clar.celtic.luna.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        cachePendingPlayIntent = PendingIntent.getService(this, requestCode, cachePendingIntent, 0);
                        if (cachePendingPlayIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY and the play PendingIntent
                            // goes to the cache service.
                            if (cacheService != null) cacheService.downloadFile(trackItem.url, false, true, cachePendingPlayIntent);
                            else {
                                intent = new Intent("clar.celtic.luna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("clar.celtic.luna.extra.FROM_URI", trackItem.url);
                                intent.putExtra("clar.celtic.luna.extra.AUTOPLAY", true);
                                intent.putExtra("clar.celtic.luna.extra.AUTOPLAY_INTENT", cachePendingPlayIntent);
                                startService(intent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(Audio53575.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    // Downloads without autoplay, directly or through a DOWNLOAD intent.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.url);
                        } else {
                            intent = new Intent("clar.celtic.luna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("clar.celtic.luna.extra.FROM_URI", trackItem.url);
                            intent.putExtra("clar.celtic.luna.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Cancelling requires a bound cache service; otherwise nothing happens.
                        if (trackItem != null) cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                trackEvent = true;
                break;
            case 15:
                playTrack(trackIndex);
                trackEvent = true;
                break;
            case 16:
                boolean pauseTrack = false;
                // Pausing, and stopping below, act only when the row is the current track of the
                // service's playlist.
                if (audioService != null && playlist != null) {
                    pauseTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                }
                if (pauseTrack) {
                    audioService.queueIndex = 0;
                    audioService.setForceReload(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                boolean stopTrack = false;
                if (audioService != null && playlist != null) {
                    stopTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                }
                if (stopTrack) {
                    audioService.queueIndex = 0;
                    audioService.setForceReload(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = false;
                    boolean uncachedStatusUpdated = false;
                    // The current track is rewound to 0; for any track the cached size is reset to
                    // 0 when the cache service is bound, and the rows are redrawn.
                    currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (currentTrack) {
                        audioService.queueIndex = 0;
                        audioService.setForceReload(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        uncachedStatusUpdated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        uncachedStatusUpdated = true;
                    }
                    if (uncachedStatusUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Deletes the cached item directly or through a DELETE intent when the
                        // cache service is unbound.
                        if (cacheService != null) cacheService.deleteItem(trackItem.url);
                        else {
                            intent = new Intent("clar.celtic.luna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("clar.celtic.luna.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group reports true, even when its preconditions did nothing.
        return true;
    }

}
