/*
 * Runs a radio playlist screen. It shows the station list in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for cached files, and asks the Radio68054_PlaylistManager
 * service to load, expand and save the playlist. Playlists pass to and from the manager through
 * its static pending-playlist slot, and results come back as local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist and a refreshed list. AudioServiceReceiver
 * turns player broadcasts into title, elapsed-time, seek-bar and button updates, but only while
 * the service is playing this screen's playlist. Services are bound and receivers registered in
 * onStart and released in onStop, and ringtone actions pass through a write-settings and
 * storage-permission chain before SetRingtoneService is started.
 */
package quavonix.opera.radio.ws;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio68054 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {

    // Reconciles the cache state of every playlist item with the player and the files on disk.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads. It must be set before the task
         * runs, because doInBackground dereferences it without a null check.
         */
        Radio68054 owner;

        /**
         * Walks the playlist once and returns Boolean true when any cache entry changed. A kept
         * entry keeps its flag only on Wi-Fi with its file present on disk. A downloaded entry
         * that is not yet kept gains the flag under the same test, or falls back to state NONE.
         * With a bound player it also starts downloads for queued non-stream items when downloads
         * are allowed, marks playing or streaming rows that are no longer current as STOPPED, and
         * writes the live state of the current track. The loop stops early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] objectArr) {
            Playlist playlist = owner.playlist;
            boolean playlistNeedsRefresh = false;

            if (playlist != null && owner.audioCacheService != null) {
                // Read once before the loop, so every row is judged against the same network state
                // even if the network changes during the walk.
                boolean isOnWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // The service's current item is used only when the service plays this very
                    // playlist; otherwise the item from AudioItem.empty() is used for the
                    // isSameTrack comparison.
                    boolean isPlayingList = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingList
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isTrackItem = item.isSameTrack(currentItem);
                            // Rows without a cache entry skip all cache bookkeeping, but they can
                            // still receive the live playing state further down.
                            if (owner.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    boolean needTrack = false;
                                    // A kept file is confirmed only on Wi-Fi. Off Wi-Fi, needTrack
                                    // stays false and the keep flag is cleared even when the file
                                    // exists.
                                    if (isOnWifi && owner.audioCacheService != null) {
                                        String localFilePath = cacheItem.filePath;
                                        if (localFilePath != null && localFilePath.length() > 0) {
                                            if (new File(owner.audioCacheService.getFilePath(localFilePath)).exists()) {
                                                needTrack = true;
                                            }
                                        }
                                    }
                                    if (!needTrack) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        playlistNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean needTrack = false;
                                    if (isOnWifi && owner.audioCacheService != null) {
                                        String localFilePath = cacheItem.filePath;
                                        if (localFilePath != null && localFilePath.length() > 0) {
                                            if (new File(owner.audioCacheService.getFilePath(localFilePath)).exists()) {
                                                needTrack = true;
                                            }
                                        }
                                    }

                                    if (needTrack) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistNeedsRefresh = true;
                                }

                                // The state is read from the cacheItem fetched at the top of this
                                // row.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued row starts downloading only when NetworkState allows
                                // downloads and the item is cacheable and not a live stream.
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        owner.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING is stopped unless it is
                                    // the current track of the playlist the service is playing.
                                    if (!isPlayingList || !isTrackItem) {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        playlistNeedsRefresh = true;
                                    }
                                }
                            }
                            // The current track of the playing playlist takes the service's state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves the row as it is here.
                            if (isPlayingList && isTrackItem) {
                                if (owner.audioService.isPlaying()) {
                                    owner.audioCacheService.setItemState(url, owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    playlistNeedsRefresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    playlistNeedsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.keep) {
                                    boolean needTrack = false;
                                    if (isOnWifi && owner.audioCacheService != null) {
                                        String localFilePath = cacheItem.filePath;
                                        if (localFilePath != null && localFilePath.length() > 0) {
                                            if (new File(owner.audioCacheService.getFilePath(localFilePath)).exists()) {
                                                needTrack = true;
                                            }
                                        }
                                    }
                                    if (!needTrack) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        playlistNeedsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean needTrack = false;
                                    if (isOnWifi && owner.audioCacheService != null) {
                                        String localFilePath = cacheItem.filePath;
                                        if (localFilePath != null && localFilePath.length() > 0) {
                                            if (new File(owner.audioCacheService.getFilePath(localFilePath)).exists()) {
                                                needTrack = true;
                                            }
                                        }
                                    }
                                    if (needTrack) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistNeedsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute unboxes it, and every path here returns a
            // non-null value.
            return playlistNeedsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. It redraws the rows only when a change was reported, the task was
         * not cancelled and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles AudioService's local broadcasts. Every action is ignored unless the bound service is
     * playing this activity's playlist, so playback of another playlist never changes this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("quavonix.opera.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                    // The state name becomes an enum through valueOf, which throws if the extra is
                    // missing or names no PlaybackState constant.
                    String stateString = intent.getStringExtra("quavonix.opera.radio.ws.extra.STATE");
                    intent.getIntExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        // Preparing resets the display for a new track. It takes the title from
                        // the service, shows the pause button, stops any blinking with the time
                        // left visible, and puts the seek bar and the time at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            if (Radio68054.this.blinker != null && Radio68054.this.currentTimeView != null) {
                                Radio68054.this.blinker.stop();
                                Radio68054.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio68054.this.seekBar != null) {
                                Radio68054.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Playing restarts the once-a-second progress updates through
                        // updatePlaybackUi and stops any pause blinking.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            if (Radio68054.this.blinker != null && Radio68054.this.currentTimeView != null) {
                                Radio68054.this.blinker.stop();
                                Radio68054.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        // Paused makes the elapsed time blink until a later state stops the
                        // blinker.
                        case Paused:
                            updatePlayButtons(false);
                            if (Radio68054.this.blinker != null) {
                                Radio68054.this.blinker.start();
                                break;
                            }
                            break;
                        // Stopped looks the seek bar up again, because onStop drops the cached
                        // reference.
                        case Stopped:
                            if (Radio68054.this.seekBar == null) {
                                Radio68054.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (Radio68054.this.seekBar != null) {
                                Radio68054.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (Radio68054.this.blinker != null && Radio68054.this.currentTimeView != null) {
                                Radio68054.this.blinker.stop();
                                Radio68054.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it shows something other than the
                            // no-track text, so that text survives a stop. Example: a station name
                            // becomes empty, while the no-track string stays.
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change every row is redrawn, so the per-track indicators
                    // follow the player.
                    RecyclerView.Adapter adapter = Radio68054.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                        return;
                    }
                    setCurrentTime(TimeFormatter.format(intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0)));
                    return;
                } else if ("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Trace: empty or missing text shows the no-track string. Text that arrives
                    // while the player is stopped and the title shows something other than the
                    // no-track string clears the title. Any other text is shown as sent.
                    String nowPlaying = intent.getStringExtra("quavonix.opera.radio.ws.extra.NOW_PLAYING_TEXT");
                    String text = null;
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text != null ? text : nowPlaying);
                    return;
                } else if ("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    // An error message replaces the title; a broadcast without a message leaves
                    // the title alone.
                    if ("quavonix.opera.radio.ws.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }

            return;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Completes the asynchronous requests started by loadPlaylist, expandPlaylist and
     * savePlaylist. The new playlist is read from the manager's static pending slot through
     * takePendingPlaylist, not from the intent. It then gets the saved repeat and shuffle modes,
     * goes to the service and the list view, and becomes this activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;

            if ("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It tells whether the service held this
                // screen's old list or no list at all, and only then is the service given the new
                // one.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes saved by the user override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // A null result leaves the current playlist and the list view untouched.
                Playlist pendingPlaylist = Radio68054_PlaylistManager.takePendingPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back through the manager at once, which uses
                    // the pending slot again.
                    savePlaylist();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Blinking resumes when the service is paused on this playlist, because the
                    // new list starts a fresh display.
                    if (!(audioService == null || !isPlayingPlaylist() || audioService.getPlaybackState() != AudioService.PlaybackState.Paused || blinker == null)) {
                        blinker.start();
                    }
                }
            } else if ("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the list is built again from the bundled
                // resource arrays.
                expandPlaylist();
            } else if ("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is hidden whether or not a playlist was pending.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist pendingPlaylist = Radio68054_PlaylistManager.takePendingPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshOption();
            } else if ("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only an ERROR_EXPANDING status is acted on. valueOf throws if the status names
                // no PlaylistStatus constant.
                if ("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.ERROR".equals(action) && (statusString = intent.getStringExtra("quavonix.opera.radio.ws.PlaylistManager.extra.STATUS")) != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("quavonix.opera.radio.ws.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, compared
     * against the no-track string, and saved across recreation.
     */
    private String statusText;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registers and unregisters all three receivers. It is set in onCreate, before onStart
     * registers anything.
     */
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * The running metadata fetch for the track-info dialog. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose track info is being fetched. It is saved in instance state, and a restored value
     * makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * Stream URL checked by isNewHtml; for this URL the remote stats fetch is skipped and empty
     * stats are shown. Being volatile, a write from any thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the bundled track list goes through the playlist manager. It decides in onCreate
     * between loading through the manager and building the playlist directly, and it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback once both the playlist and the service are ready. Whichever of
     * refreshPlaylistView and onServiceConnected finds both ready first acts on it and sets it
     * false.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;
    /**
     * Whether the options menu keeps the refresh item. It is set true only for expandable
     * playlists and is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress that arrived before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh item, non-null only while the menu shows it. Expanding its action view shows the
     * progress.
     */
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheUpdateTask cacheTask;
    private CacheSession cacheSession;
    private static boolean initialized = true;
    private static AndromoActivity.ActivityChecker helper = new AndromoActivity.ActivityChecker();
    /**
     * Source id passed to AppInfo for the fallback share text. onCreate looks it up once while it
     * is still -1.
     */
    int listeningSource = -1;
    boolean showingTrackInfo;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    /**
     * Ringtone menu code (1, 2 or 3) waiting for a permission answer, or -1 when no request is
     * pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index waiting for the same permission answer, or -1. Both fields are reset together
     * when the request finishes or is refused.
     */
    private int pendingTrackIndex = -1;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing behind the old one.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bindService
     * call not yet undone by unbindService, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so posted runnables run on that thread's looper.
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It takes precedence over
     * autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Casting the binder to ServiceBinder only works for a binder from this process; the
            // service object is taken directly from it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Blinking resumes when the newly bound service is found paused on this playlist.
            if (!(audioService == null || !isPlayingPlaylist() ||
                    audioService.getPlaybackState() != AudioService.PlaybackState.Paused ||
                    Radio68054.this.blinker == null)) {
                Radio68054.this.blinker.start();
            }

            // An empty service gets this playlist without auto-start. A service that already holds
            // a matching playlist keeps it, and its instance replaces the local one in both the
            // field and the adapter, so both sides share one object with its current index and
            // state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack index wins over autoPlayOnStart. Both are cleared, so
                // the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;

                } else if (autoPlayOnStart) {
                    // Leave what the service plays, or pauses in this playlist
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        // Because && binds tighter than ||, the test reads: stopped, or paused on
                        // another playlist. In either case playback starts from the first track.
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag drops; audioService keeps its last value until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The shared audio_cache.dat file is selected before mergeAndDelete is called with the
            // per-activity file name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio68054_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache session is dropped together with the connection.
            cacheSession = null;
        }
    };
    private boolean cacheBound;

    // Toggles the elapsed-time label on every tick so that it blinks.
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the label and each later tick
                // flips its visibility.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater;

    /**
     * The progress runnable copies the service position into the seek bar and the time label. It
     * posts itself again after 1000 ms only while the service is playing, so the chain ends on
     * pause or stop. updatePlaybackUi starts it.
     */
    public Radio68054() {
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // -1 means the service has no position, and the time then reads 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. With a title, present album, artist and year follow in
     * that order inside parentheses, separated by ", ", and the URL is appended when
     * isUrlShareable. Example: title "Jazz", no album, artist "Ann", year "1999" gives "Jazz (Ann,
     * 1999)". Without a title only the URL is used, shareable or not. A non-empty result is
     * wrapped in the listening_to string, while a null item, or no title and no URL, gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        boolean hasYear = false;
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                text = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text = audioItem.title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (audioItem.isUrlShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of the ringtone chain, after write-settings access: writing the file needs
     * external storage permission. Without that permission, a rationale dialog or the system
     * prompt is shown, using the menu code as request code so onRequestPermissionsResult can
     * resume. With the permission, menu codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4, and
     * the pending fields are cleared.
     */
    private void requestRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68054.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // A code outside 1 to 3 starts nothing but still clears the pending fields.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read Radio68054_playlist.json with the given maximum age. The
     * answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("quavonix.opera.radio.ws.Radio68054.PlaylistManager.action.LOAD", null, this, Radio68054_PlaylistManager.class);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68054_playlist.json");
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing the
     * dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(message);
        b.setPositiveButton(android.R.string.ok, onClickListener);
        b.setNegativeButton(android.R.string.cancel, onClickListener);
        b.setOnCancelListener(onCancelListener);
        b.create().show();
    }

    /**
     * Finishes a metadata fetch. The task and pending item are cleared at once, and the dialog
     * work is posted to the handler so it runs on the handler's thread. With stats, the title
     * gains the song title after a blank line and a stats block is built; without stats the title
     * is the item title alone. Artist, album and year are blanked, so those dialog sections hide.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats trackMetadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Empty stats are recognised both as null and as the very object returned by
                    // ListenerStats.empty().
                    if (trackMetadata == null || trackMetadata == ListenerStats.empty()) {
                        trackTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Radio One" with song "Tune" gives "Radio One", two line
                        // separators, then "Tune". An empty song title leaves just "Radio One".
                        trackTitle = trackMetadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle() : audioItem.title;
                        // A non-zero online value picks the online status string. The next lines
                        // add current and unique listeners, peak, maximum and bitrate, each
                        // followed by a line separator except the last.
                        shoutcast = getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    trackShoutcast = shoutcast;

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog views. removeDialog(3) above has already closed the progress dialog.
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; while lastBadHtml is null, every non-null
     * URL counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Hands the loaded playlist to the audio service, carrying over the service's current track and state.
    private void syncPlaylistWithService(Playlist playlist) {
        // When the service holds no playlist, the new one is handed over as it is. When the
        // service holds a list that is neither equal to this.playlist nor matching, the method
        // returns and the service keeps its list. A matching list that is not equal lends its
        // position: its index stays if it still points at the service's current item; otherwise
        // the item is looked up in the new list, first by indexOf and then by URL. An equal list
        // skips that search. In both cases the service's playback state is copied before the
        // handoff.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Trace: a service index of 2 whose item is still the service's current item
                    // keeps 2. If that item differs, the current item is searched in the new list,
                    // and -1 from both searches leaves the new list's own index unchanged.
                    if (currentIndex == -1 || !servicePlaylist.getItem(currentIndex).isSameTrack(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the order to the local playlist and to the service playlist, which can be different
     * objects. It then persists the order under PLAYLIST_MODE, where getPlaylistMode reads it.
     * commit writes synchronously, so an immediate read sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.playOrder = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is updated through its setRepeatMode method. The value is
     * persisted under REPEAT_MODE, which the repeat button cycle and the playlist receivers read
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * First step of the ringtone chain when canWriteSettings is false. After a confirm dialog, the
     * system write-settings screen for this package opens with request code 50. onActivityResult
     * checks access again and, if it was granted, continues with requestRingtoneWithPermission
     * using the stored code and index. Refusing or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.permissionRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.opera.radio.ws"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * -1 means no swatch colour. The primary colour then comes from the toolbar theme attribute,
     * or keeps its previous value if the attribute does not resolve. The accent starts equal to
     * the primary and, when the theme resolves, takes the theme's secondary colour with the
     * primary as fallback. The play, pause and stop icons are tinted with SRC_IN, which keeps
     * their shapes, and the title and time texts take the primary colour.
     */
    private void applyToolbarColors(int i) {
        int resolveAttr;
        View findViewById;
        if (i == -1) {
            resolveAttr = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.primaryColor = ThemeResolver.getPrimaryColor(ThemeResolver.resolveStyle(this, resolveAttr));
            }
        } else {
            this.primaryColor = i;
        }
        this.accentColor = this.primaryColor;
        resolveAttr = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme);
        if (resolveAttr != 0) {
            this.accentColor = ThemeResolver.getSecondaryColor(ThemeResolver.resolveStyle(this, resolveAttr), this.primaryColor);
        }
        findViewById = findViewById(R.id.play);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.pause);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        findViewById = findViewById(R.id.track_title);
        if (findViewById != null) {
            ((TextView) findViewById).setTextColor(this.primaryColor);
        }
        findViewById = findViewById(R.id.time_current);
        if (findViewById != null) {
            ((TextView) findViewById).setTextColor(this.primaryColor);
        }
        findViewById = findViewById(R.id.stop);
        if (findViewById != null) {
            ((ImageView) findViewById).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in this order: mounted external storage, a playlist, an item at the index, not a live
     * stream, and, for type 1 only, telephony. The first failing check shows a toast and stops.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type. The type
     * must be 1, 2 or 4, because getRingtoneTypeName throws for any other value.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        AudioItem audioItem = null;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time label up lazily and caches it; without the view the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Moves the local playlist to the index first, so the service sees that index when it is given
     * the playlist. Nothing is sent unless the adapter has an item at the index and the service is
     * bound. The play intent then carries TRACK_INDEX, and an activity that is not yet bound also
     * binds with the same intent.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter playlistAdapter = (TrackListAdapter) this.playlistView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi set the title from
            // the new track, since it sets the title only while no view is cached.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText changes even when no title view exists, so the saved and compared text always
     * follows the latest call.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts ringtone types 1, 2 and 4, the values setRingtone receives after menu code 3 is
     * mapped to 4. Any other value, including the raw menu code 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int i = R.string.ringtone;
        switch (ringtoneType) {
            case 1:
                break;
            case 2:
                i = R.string.notification_sound;
                break;
            case 4:
                i = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(i);
    }

    /**
     * Returns "radio_event", the lower-cased type followed by "_event".
     */
    private static String sendAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Places a playlist built with this screen's id, automatic load mode, the saved play order and
     * repeat OFF into the manager's pending slot. It then asks the manager to fill it from the
     * four resource arrays and save it to Radio68054_playlist.json. The receiver applies the saved
     * repeat mode on PLAYLIST_EXPANDED. Refresh progress shows until hideRefreshOption runs on the
     * result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quavonix.opera.radio.ws.Radio68054.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68054_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio68054/radio_playlist_9";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playOrder = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.className = getClass().getName();
        Radio68054_PlaylistManager.setPendingPlaylist(playlistBuilder.build());
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68054_track_files);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68054_track_titles);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68054_track_descriptions);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68054_track_types);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68054_playlist.json");
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshOption();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. With both a playlist and a service it performs the pending auto-play. An
     * AutoPlayTrack index plays when the service is stopped or paused on another list; otherwise,
     * if autoPlayOnStart is set, track 0 plays under the same test. Without a service nothing is
     * consumed, so onServiceConnected can act later.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68054));
            } else {
                TrackListAdapter playlistAdapter = (TrackListAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSame = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayOnStart) {
                    return;
                } else {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A named preference file, separate from the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("quavonix.opera.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws on a stored name that is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the listIndex written by savePlaylistPosition, or 0 when absent, and scrolls only if
     * the layout manager exists.
     */
    private void restoreScrollPosition() {
        int i = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            i = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). It also stores the
     * playlist's playback state and current index. It runs on pause and before a refresh, and
     * writes nothing without a layout manager.
     */
    private void savePlaylistPosition() {
        int i = 0;
        if (layoutManager != null) {
            i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", i);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Central gate: true only with a bound service whose playlist matches this screen's playlist.
     * The receivers, updatePlayButtons and updatePlaybackUi all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Always true below Android 6.0 (API 23), where write-settings access needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    /**
     * Assumes a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager also
     * counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is kept in startProgressWhenReady and
     * replayed in onCreateOptionsMenu.
     */
    private void showRefreshOption() {
        boolean startProgress = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgress = false;
        }
        this.startProgressWhenReady = startProgress;
    }

    /**
     * Always clears the remembered request, so a later menu creation does not show progress.
     */
    private void hideRefreshOption() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    // Shows the pause button while this playlist is playing, the play button otherwise.
    private void updatePlayButtons(boolean playing) {
        // Example: a playing service on another playlist still shows the play button here.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The title comes from the service only
     * when no title view is cached, which is the state after onStop or playTrack. The progress
     * runnable is removed before being posted again, so repeated calls do not stack copies on the
     * time label.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            int position;
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getTrackTitle());
                }
                position = this.audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager takes the playlist from its pending slot, so the slot is filled before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.opera.radio.ws.Radio68054.PlaylistManager.action.SAVE", null, this, Radio68054_PlaylistManager.class);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68054_playlist.json");
        Radio68054_PlaylistManager.setPendingPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative indices are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each added item's id is the track index and its group the action: 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share, 6 track info. onContextItemSelected reads both back. Ringtone
     * needs both the setting and telephony, and an invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68054_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access was granted and a
     * request is pending, the chain continues with the storage-permission step; otherwise the
     * pending request is dropped. The superclass still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.permissionRequestCode == -1 || this.pendingTrackIndex == -1)) {
                        requestRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                    }
                    break;
                }
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Prev and next go through the service only when it plays this playlist;
     * otherwise they move the local cursor and redraw the rows, so a later play starts from the
     * chosen track.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles through the stored mode: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, with a toast for each.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * An item id of -1 carries no track index and goes to the superclass. Groups 1 to 3 enter the
     * ringtone chain at the write-settings step when canWriteSettings is false, and at the
     * storage-permission step otherwise. Group 4 shares, group 6 fetches track info through dialog
     * 3, and groups 11 to 19 drive caching and playback of the chosen row. Other groups go to the
     * superclass, and every handled group returns true even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent service = null;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        AudioItem item;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    break;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    break;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    break;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Falls back to the listening_to text with the app title when the item gives
                    // no text.
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getTitle(this, this.listeningSource));
                            }
                            service = new Intent("android.intent.action.SEND");
                            service.setType("text/plain");
                            service.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (service != null) {
                        startActivity(service);
                        break;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        // onPrepareDialog(3) reads pendingItem and starts the matching metadata
                        // task.
                        pendingItem = item;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Downloads the item and passes a PendingIntent that plays it. The play intent carries
            // the index, player type, playlist id, manager prefix, title, and a PendingIntent that
            // starts the manager with the playlist file.
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isStream()) {
                        // PendingIntents that differ only in extras count as the same, so a fresh
                        // request code from NotificationIdGenerator keeps each autoplay intent
                        // distinct.
                        int requestCode = NotificationIdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        service = new Intent("quavonix.opera.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", itemId);
                        service.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            service.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        service.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio68054_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            service.putExtra("quavonix.opera.radio.ws.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio68054_PlaylistManager.createIntent(this, "Radio68054_playlist.json");
                        service.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, service, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // download is requested by intent, with the autoplay flag and intent
                            // as extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay: a direct call when the cache service is bound, an
            // intent otherwise.
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.source.isStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", item.url);
                            intent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                        this.audioCacheService.download(item.url);
                        break;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (!(playlist == null || this.audioCacheService == null)) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                        break;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(itemId);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // When the row is the current track of this list, playback restarts with a seek to 0.
            // In every case where the cache service is bound, the row's cache priority becomes 0.
            // A redraw follows whenever either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean listChanged;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPriority(playlist.getItemUrl(itemId), 0);
                        }
                        listChanged = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPriority(playlist.getItemUrl(itemId), 0);
                        listChanged = true;
                    } else {
                        listChanged = false;
                    }
                    if (listChanged) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Deletes the cached file: a direct call when the cache service is bound, a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", item.url);
                            startService(deleteIntent);
                            break;
                        }
                        this.audioCacheService.deleteFile(item.url);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order matters: the control-bar stub is inflated before the buttons are looked up, and the
     * RecyclerView with its layout manager exists before any playlist is shown. Auto-play is armed
     * only for a fresh start that did not come from a notification. If the playlist manager is
     * already loading, no new request is made; otherwise an expandable list is loaded through the
     * manager, and a fixed list is built straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean trackInfoPending;
        boolean fromNotification;
        boolean autoPlay = false;

        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68054_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.listeningSource == -1) {
            this.listeningSource = AppInfo.getListeningSource(this);
        }
        // Keys match those written in onSaveInstanceState. A restored pendingItem means a fetch
        // was under way, which counts as pending track info.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Trace: a fresh launch without fromNotification arms auto-play; a recreated activity or a
        // notification launch does not.
        if (savedInstanceState == null && !fromNotification) {
            autoPlay = true;
        }
        this.autoPlayOnStart = autoPlay;
        // While a load is running, expandability is computed only on a fresh start, because
        // restored state already holds it. Refresh progress is shown again if expansion is under
        // way.
        if (Radio68054_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68054_track_types, R.array.Radio68054_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio68054_PlaylistManager.isExpanding(this)) {
                showRefreshOption();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68054_track_types, R.array.Radio68054_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Track info shown or pending gives a maximum age of 0; otherwise it is 86400000
                // ms, which is 24 hours.
                loadPlaylist(this.showingTrackInfo || trackInfoPending ? 0 : 86400000);
            } else {
                // A fixed list is complete at once, so refreshPlaylistView runs directly instead
                // of waiting for a broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio68054/radio_playlist_9";
                Playlist.PlaylistBuilder fromResources = builder.fromResources(this, R.array.Radio68054_track_files, R.array.Radio68054_track_titles, R.array.Radio68054_track_descriptions, R.array.Radio68054_track_types);
                fromResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                fromResources.playOrder = getPlaylistMode();
                fromResources.repeatMode = Playlist.RepeatMode.OFF;
                fromResources.className = getClass().getName();
                this.playlist = fromResources.build();
                refreshPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated layout that onPrepareDialog fills; closing it with
     * OK or by cancelling clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = b.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled and forgotten; removeDialog also drops
                        // the cached dialog instance so the next showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When sharing is enabled, the share item always shows as an action (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) with its icon; otherwise it is removed. The refresh item
     * stays only when needRefreshAction is set. Its reference is stored, and a progress request
     * made before the menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem findItem;
        if (this.shareMenuVisible) {
            findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(2);
            }
            if (findItem != null) {
                findItem.setShowAsAction(2);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshOption();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) keeps AsyncTask from delivering onPostExecute to this activity. The service
     * reference is dropped too.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here set handled. The shuffle items and unknown ids leave it false, so the
     * superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        String trackName;
        AudioItem currentItem;
        Playlist.ShuffleMode shuffleMode;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's current track: its title, unless it is the no-track text,
                // goes into listening_to, and the item URL is appended when shareable. Without a
                // service track it uses the playlist's current item through buildNowPlayingText.
                // With neither it shares the app title.
                trackName = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String shareText;
                    trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    } else {
                        shareText = "";
                    }
                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                    trackName = shareText;
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    trackName = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppInfo.getTitle(this, this.listeningSource));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackName);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and playback state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistPosition();
        this.configChanging = false;
    }

    /**
     * Runs before every display of a managed dialog, not only the first. For dialog 2, each
     * section (artist, album, year, stream stats, description) hides its heading, line and text
     * views when its field is empty. For dialog 3 it picks a metadata task: remote stats for a
     * stream unless its URL is lastBadHtml, an asset descriptor for bundled files, and a remote
     * file reader otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    textView.setText((this.trackTitle == null || this.trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackTitle);
                }
                // showTrackInfo blanks artist, album and year, so these sections stay hidden for
                // items shown through it.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                        return;
                    }
                    // The description section comes last, so hiding it ends the method.
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout. trackInfoScrollY comes
                        // from onSaveInstanceState, or is 0 for a dialog opened by showTrackInfo.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isStream()) {
                    if (isNewHtml(audioItem.url)) {
                        this.pendingItem = audioItem;
                        Radio68054StatsListener callback = new Radio68054StatsListener(this, audioItem);
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        this.metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    // A stream whose URL equals lastBadHtml skips the network and shows the dialog
                    // with empty stats.
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                this.pendingItem = audioItem;
                Radio68054DetailsListener callback = new Radio68054DetailsListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(callback);
                    this.metadataTask = loader;
                    try {
                        String path = audioItem.url;
                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder "music" and url "a.mp3" open "music/a.mp3".
                        String folder = this.playlist.folder;
                        if (!(folder == null || "".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio68054PlainTrackInfo(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteFileInfoTask urlLoader = new RemoteFileInfoTask(callback);
                this.metadataTask = urlLoader;
                urlLoader.execute(new String[]{audioItem.url});
                return;
            }
            // With no pending item, a failure runnable is posted instead of a fetch.
            if (this.handler != null) {
                this.handler.post(new Radio68054TrackInfoFailed(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone menu codes used by requestRingtoneWithPermission and map
     * to types 1, 2 and 4. An empty result array, as Android sends for an interrupted request,
     * counts as refused. The pending fields are cleared for every code, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists only: a playlist left EXPANDED is expanded again, and one left SAVED is
     * reloaded with a 24-hour maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio68054_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The dialog's scroll offset is written only while track
     * info is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);
        if (this.pendingItem != null) {
            instance.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        instance.putString("LastBad7Html", this.lastBadHtml);
        instance.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                instance.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        instance.putString("TrackInfoTitle", this.trackTitle);
        instance.putString("TrackInfoAlbum", this.trackAlbum);
        instance.putString("TrackInfoArtist", this.trackArtist);
        instance.putString("TrackInfoYear", this.trackYear);
        instance.putString("TrackInfoShoutcast", this.trackShoutcast);
        instance.putString("TrackInfoDescription", this.trackDescription);
        instance.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        instance.putBoolean("NeedRefreshAction", this.needRefreshAction);
        instance.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        instance.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player only when it is neither bound nor binding, so repeated starts do not stack
     * bindings. Each receiver is created and registered only while its field is null; onStop
     * unregisters and nulls them, giving one registration per start. updatePlaybackUi runs last,
     * but it has no effect until a service playing this playlist is bound.
     */
    @Override
    public void onStart() {
        IntentFilter intentFilter = null;
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("quavonix.opera.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.opera.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. Blinking stops with the time left visible, and progress updates are removed
     * from the time label. An expandable playlist is saved unless the manager is already saving,
     * the cache task is cancelled, the player is unbound and the receivers are unregistered. The
     * cached title view and seek bar are dropped so they are looked up again, and the refresh
     * progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.blinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.playlistExpandable && !Radio68054_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshOption();
    }

    /**
     * The first value colours the control-bar background unless it is -1. The second goes to
     * applyToolbarColors, where -1 means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
