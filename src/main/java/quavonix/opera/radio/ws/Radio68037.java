/*
 * Runs a radio screen that shows a playlist in a RecyclerView, plays it through a bound
 * AudioService, and offers track-info, ringtone, sharing and cache actions from the options and
 * context menus. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand it, and PlaylistManagerReceiver then adopts the
 * result from Radio68037_PlaylistManager.getLastPlaylist(). onStart binds the audio service and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * those bindings and registrations exist only between the two calls. serviceConnection and
 * syncServicePlaylist reconcile the activity's playlist with the service's, and most playback UI
 * updates act only while playlist.matches the service's playlist. Track details are fetched by
 * async tasks started from onPrepareDialog and shown by showTrackInfo, and their text sits in
 * fields that survive recreation through the saved-instance Bundle.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Screen activity for one playlist; it is its own click listener for the control buttons and its
 * own row and context-menu listener for the TrackListAdapter built in refreshTrackList, so list
 * taps arrive in onTrackClick and long presses in onCreateContextMenu.
 */
public class Radio68037 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextListener {

    /**
     * Id given to each playlist this class builds: the resource-built one in onCreate and the
     * template passed to the playlist manager in requestPlaylistExpansion.
     */
    protected static final String PLAYLIST_KEY = "Radio68037/radio_playlist_2";
    /**
     * File name sent to the playlist manager for loading, saving and expanding, and also used for
     * the reload intent that context action 11 attaches to its deferred play intent.
     */
    protected static final String PLAYLIST_FILENAME = "Radio68037_playlist.json";

    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission;
     * onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_AUTHORIZE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share; the
     * progress dialog (3) starts the fetch, and the info dialog (2) shows its result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_DETAILS = 3;

    /**
     * Key names for the activity-private preferences that saveListPosition writes;
     * restoreListPosition reads the list index back.
     */
    protected static final String LIST_POSITION_KEY = "listIndex";
    protected static final String CURRENT_TRACK_KEY = "currentTrack";
    protected static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Intent extra naming a track to play when the screen opens; onCreate reads it with -1,
     * meaning no track, as the default.
     */
    protected static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Context menu group ids; each menu item also carries the track position as its item id, which
     * onContextItemSelected uses as the playlist index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static boolean firstRunFlag = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ActivityChecker parentReachability =
            new AndromoActivity.ActivityChecker();

    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text put on the track title; setTrackTitleText records it even when the view is
     * missing, it is saved and restored across recreation, and the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Receivers are created in onStart only when these fields are null and are unregistered and
     * nulled in onStop, so one instance of each is registered at a time.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set and cleared by cacheConnection; audioCacheService is the service reference it obtains,
     * and most cache actions fall back to starting AudioCacheService with an intent while it is
     * null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, kept by onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents: setTrackInfo fills them, onPrepareDialog displays them, and
     * onSaveInstanceState and onCreate carry them across recreation under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is in progress or about to
     * start. It is saved as a Parcelable so a recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running details task; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml to skip re-fetching a stream; volatile so a write made on
     * another thread is seen by the thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service rather than straight from
     * resources; it gates the refresh menu item, onRestart reloading and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh, non-notification launch; cleared by serviceConnection or
     * refreshTrackList once the first auto-play decision has been made.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over non-configuration state and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Track list and its layout manager; the layout manager is also used to save and restore the
     * scroll position.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Refresh item from the options menu; null until onCreateOptionsMenu runs or when the refresh
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it; also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; cleared by its OK button and its cancel
     * listener.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not looked up yet; onCreate fills it once from AppInfo, and the share fallbacks
     * pass it to AppInfo.getTitle.
     */
    int listeningSource = -1;
    /**
     * Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the track it is for, held
     * while the user goes through the permission steps; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Control-bar tints; they start from a fixed default, and applyToolbarTheme, run at the end of
     * onCreate, overwrites them.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBinding is set before bindService returns its result, so onStart does not bind a
     * second time while a bind is in progress; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible.
     */
    private boolean timeBlinkState = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity; the track-info code
     * posts its dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AUTO_PLAY_TRACK extra; -1 means none, and it is reset to -1 once it has
     * been acted on.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles playback with the service once the bind completes: refreshes the control bar,
     * resumes blinking for a paused track, merges the two playlists and then applies any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service, and the null checks that follow cover
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist merge, so it reflects the service's state only if the
            // activity's playlist already matches the service's.
            updateNowPlayingUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the activity playlist matches the one the audio service
            // knows about, use the service's copy; otherwise hand ours over.
            if (playlist != null && audioService != null) {
                // Three outcomes: a matching, non-empty service playlist replaces the activity's
                // so both share one object with the service's current index and state; a null or
                // empty one is replaced by the activity's playlist; a non-empty playlist that
                // doesn't match is left alone and keeps playing.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same player type value 3 is written at each place this class hands a
                        // playlist to the service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the adopted object so the rows show the
                        // service's current track and state.
                        final TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // If we were told to auto-play a track, do it.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Leave what the service plays, or pauses in this playlist
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy, and the null checks elsewhere don't cover a lost connection.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection; on connect it points the service at the shared cache file, then
     * calls mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio68037_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // The cache session depends on the connection, so it is dropped with it.
            cacheSession = null;
        }
    };

    /**
     * Blinks the elapsed-time text while playback is paused; startBlinking runs it and
     * stopBlinking stops it and leaves the text visible.
     */
    private PeriodicRunner blinkController = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (Radio68037.this.currentTimeView != null) {
                Radio68037.this.currentTimeView
                        .setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                Radio68037.this.timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Progress ticker: each run reads the service position, shows it, and reposts itself after
     * 1000 ms only while the service is playing, so it stops on its own when playback stops. A
     * position of -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio68037.this.audioService != null) {
                if (Radio68037.this.seekBar != null) {
                    int position = Radio68037.this.audioService.getPosition();
                    if (position != -1) {
                        Radio68037.this.seekBar.setProgress(position);
                        Radio68037.this
                                .setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Still passes the -1 position straight to the seek bar, and only the time
                        // text falls back to 0:00.
                        Radio68037.this.seekBar.setProgress(position);
                        Radio68037.this.setCurrentTimeText("0:00");
                    }
                    if (Radio68037.this.audioService.isPlaying()) {
                        Radio68037.this.seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = Radio68037.this.audioService.getPosition();
                    if (position != -1) {
                        Radio68037.this
                                .setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio68037.this.setCurrentTimeText("0:00");
                    }
                    if (Radio68037.this.audioService.isPlaying()) {
                        // Without a seek bar the ticker reposts itself on the time view, which
                        // onStop uses to remove the callbacks.
                        Radio68037.this.currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68037_activity_title);

        // Replaces the music controls stub with radio_controls; NO_ID leaves the inflated root's
        // own id in place instead of giving it the stub's id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and null-checked because the inflated controls might not
        // contain all three.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view isn't null-checked, so audio_main must contain it; fixed size tells the
        // RecyclerView that adapter changes don't change its own size.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Looked up once per instance; -1 is the not-yet-set marker.
        if (listeningSource == -1) {
            listeningSource = AppInfo.getListeningSource(this);
        }

        // True when a track-info dialog was open or its details were still being fetched; it only
        // affects the max age passed to loadPlaylist below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Key spellings here must match onSaveInstanceState exactly, including "LastBad7Html",
            // or the values come back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as track info in progress even if the dialog itself was not
            // yet showing.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status text into the title so the control bar isn't blank after a
            // rotation.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // A missing extra gives -1, so no track is queued for auto-play.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Autoplay when the activity is freshly started and not opened from the notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the playlist manager service isn't running, create the
        // playlist now. Otherwise, create it when the service notifies
        // us that the playlist is ready.
        if (!Radio68037_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68037_track_types,
                    R.array.Radio68037_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 is passed whenever a track-info dialog was open or pending, and
                // 86400000 otherwise; the manager receives it as MAX_AGE_MILLISECS.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_KEY;
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio68037_track_files,
                        R.array.Radio68037_track_titles,
                        R.array.Radio68037_track_descriptions,
                        R.array.Radio68037_track_types);
                // Shuffle comes from the saved preference, but repeat is set to OFF here; the
                // saved repeat mode is applied only when the playlist manager delivers a playlist.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // Attaches or updates the adapter and may start auto-play if the service is
                // already bound; otherwise onServiceConnected makes that decision.
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start, since after recreation both flags were already restored
                // from the Bundle; the chained assignment gives both fields the same result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68037_track_types, R.array.Radio68037_track_files);
            }
            // Expansion is in flight, so the refresh spinner is restarted for this new instance;
            // the receiver stops it on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
            if (Radio68037_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the theme's colours are used until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        // Content layout whose views onCreate looks up after super.onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Return from the write-settings screen. The result code is ignored and canWriteSettings is
     * re-checked instead; if the permission is now granted and a request is pending, the flow
     * moves on to the storage permission step. Example: long-pressing track 4 for a ringtone
     * stored 1 and 4, so requestRingtoneWithPermission(1, 4) runs.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        if (requestCode == REQUEST_CODE_AUTHORIZE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingTrackIndex != -1) {
                    requestRingtoneWithPermission(
                            pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                // Permission still missing: the pending request is dropped so a later result can't
                // act on a stale track.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone, notification and alarm requests from
        // requestRingtoneWithPermission. An empty grantResults array counts as a denial, and the
        // pending fields are cleared after every result, including codes passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState reach its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open and makes onPrepareDialog skip filling it.
                                Radio68037.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Radio68037.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_DETAILS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner also cancels the fetch and clears the pending item, so a
                // later result isn't shown; removeDialog makes the next showDialog build a fresh
                // dialog. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Radio68037.this.trackInfoTask != null) {
                            Radio68037.this.trackInfoTask.cancel(true);
                            Radio68037.this.trackInfoTask = null;
                            Radio68037.this.pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_DETAILS);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section, hiding
     * heading, divider and text together when its value is null or empty. For the progress dialog
     * it starts the fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string
                        // rather than hiding the row.
                        textView.setText((trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading;
                    final View artistLine;

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading;
                    final View albumLine;

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading;
                    final View yearLine;

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading;
                    final View shoutcastLine;

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading;
                    final View descriptionLine;

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling earlier would have no content height to scroll within.
                            // trackInfoScrollY comes from the saved state or is 0 after
                            // showTrackInfo.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the async fetch for pendingTrackInfoItem: streams get listener stats through
            // RemoteInfoTask, assets are read from an AssetFileDescriptor, and other items go
            // through RemoteFileInfoTask. The listeners created here receive the results.
            case DIALOG_GETTING_TRACK_DETAILS: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Check if item is a stream, and handle appropriately.
                    if (item.source.isStream()) {
                        // If we already got a bad HTML page for this stream,
                        // don't fetch it again.
                        if (isNewBadHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            final Radio68037StatsListener infoHandler = new Radio68037StatsListener(this, item);
                            final RemoteInfoTask task = new RemoteInfoTask(infoHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    final Radio68037DetailsListener infoHandler = new Radio68037DetailsListener(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(infoHandler);
                        trackInfoTask = task;
                        try {
                            final String filename = item.url;
                            // Assets live under the playlist folder when it is set. Example:
                            // folder "audio" and url "a.mp3" open "audio/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            final String audioFolder = playlist.folder;
                            final String path =
                                    (audioFolder != null &&
                                            !"".equals(audioFolder)) ?
                                            (audioFolder + "/" + filename) :
                                            filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (final IOException ioe) {
                            // When the asset can't be opened, the fetch state is cleared and a
                            // runnable is posted that shows the plain item details instead.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio68037PlainTrackInfo(this, item));
                            }
                            return;
                        }
                    }
                    final RemoteFileInfoTask task = new RemoteFileInfoTask(infoHandler);
                    trackInfoTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }
                // No item to look up: a failure runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Radio68037TrackInfoFailed(this));
                }
                break;
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. Example: lastBadHtml "u1" gives
     * true for "u2" and false for "u1"; a null URL gives false.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file the service
     * maps it to exists on disk.
     */
    private boolean isCacheFileAvailable(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns "radio_event"; the analytics callers here discard the value.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. A template
     * playlist carrying the id, load mode, shuffle, repeat and class name is handed over
     * statically through setLastPlaylist before the service starts; the result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void requestPlaylistExpansion() {
        final Intent intent;

        intent = new Intent(
                "quavonix.opera.radio.ws.Radio68037.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio68037_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio68037_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68037_track_files);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68037_track_titles);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68037_track_descriptions);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68037_track_types);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Tells the manager to write the expanded list to PLAYLIST_FILENAME as well.
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner keeps going until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * -1 stands for no swatch colour: the bar keeps its background, and applyToolbarTheme falls
     * back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int background,
                                        final int textColor) {
        if (background != -1) {
            toolbarColor = background;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Works out the icon colour from the argument, or from the toolbar theme's primary colour when
     * the argument is -1, then tints the play, pause and stop icons and colours the title and time
     * text with it. Example: -1 with no toolbar_theme attribute (0) leaves toolbarIconColor at its
     * current value.
     */
    private void applyToolbarTheme(final int textColor) {
        if (textColor == -1) {
            final int theme = ThemeResolver.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarIconColor = ThemeResolver.getPrimaryColor(
                        ThemeResolver.resolveStyle(this, theme));
            }
        } else {
            toolbarIconColor = textColor;
        }
        toolbarTextColor = toolbarIconColor;
        final int theme = ThemeResolver.resolveAttr(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            // The text colour is the theme's secondary colour, with the icon colour passed as the
            // fallback.
            toolbarTextColor = ThemeResolver.getSecondaryColor(
                    ThemeResolver.resolveStyle(this, theme),
                    toolbarIconColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarIconColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarIconColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Clears the task fields at once, then on the handler's thread swaps the progress dialog for
     * the info dialog. removeDialog comes first so the spinner is dismissed, and the scroll resets
     * to the top for a newly fetched track.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_DETAILS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the optional listener stats. Real stats, checked
     * by identity against ListenerStats.empty(), add the current song under the title after a
     * blank line and build a five-line block: status, current and unique listeners, peak, max,
     * bitrate. Artist, album and year are set empty, so those sections stay hidden.
     */
    private void setTrackInfo(final AudioItem item, final ListenerStats metadata) {
        final String shoutcast;
        if (metadata != null && metadata != ListenerStats.empty()) {
            final String separator = System.getProperty("line.separator");
            // Example: title "Station A" and song "Song B" give "Station A", two line separators,
            // then "Song B"; an empty song title leaves just "Station A".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            final StringBuilder sb = new StringBuilder();
            sb.append(getString(metadata.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline));
            sb.append(separator);
            sb.append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Negative positions mean no row, so they are ignored.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saving here keeps the scroll position and playback index current even if the process is
     * killed after the screen goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Only expandable playlists are refreshed on return: a manager status of EXPANDED triggers a
     * fresh expansion, SAVED reloads the file with the long max age, and any other status leaves
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio68037_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the key is left out, and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved so the recreated activity treats track info as in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current index,
     * or 0 with no playlist. Pause and stop only send actions. Prev and next go through the
     * service while it plays this playlist; otherwise they just move the playlist cursor and
     * redraw. The shuffle and repeat indicators cycle the saved modes.
     */
    @Override
    public void onClick(final View view) {
        Intent intent;
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // With no service reference, play does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() :
                            0);
                    intent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // isPlaylistPlaying returns true only with a non-null audioService, so the service
                // calls in this branch are covered.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Moves the selection without starting playback; the adapter is redrawn so
                        // the highlighted row follows.
                        playlist.previous();
                        final RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        final RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles by the saved preference rather than the live playlist: OFF goes to
                // ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
                switch (getSavedRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the PLAYLIST_MODE preference, with SEQUENTIAL as its default. Enum valueOf throws
     * IllegalArgumentException for a stored name that isn't a constant, rather than returning
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist (possibly the same
     * object), persists it with a synchronous commit so getShuffleMode sees it at once, and toasts
     * only for non-empty text.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        final SharedPreferences prefs;
        final SharedPreferences.Editor prefsEditor;
        Playlist playlist;

        if (this.playlist != null) {
            this.playlist.playOrder = mode;
        }
        playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playOrder = mode;
        }

        prefs = getAudioPreferences();
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Like setShuffleMode, but for repeat: the service is told through setRepeatMode, and the mode
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        final SharedPreferences preferences;
        final SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        preferences = getAudioPreferences();
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68037_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Expands the refresh item's action view as the progress indicator. Before the menu exists the
     * request is kept in startProgressWhenReady, which onCreateOptionsMenu honours.
     */
    void startRefreshAnimation() {
        // If the refresh item is not around yet (the action bar has not
        // been drawn), start the animation once it is.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing a null item is skipped, but the deferred flag is cleared either way so a later
     * menu build doesn't restart the spinner.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Builds the options menu: share is forced into the action bar with its icon, and the refresh
     * item stays only for expandable playlists, starting its spinner if one was requested earlier.
     * The base call receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            final MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the details fetch so its result can't reach a destroyed activity, and drops the
     * service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for items handled here and otherwise defers to super. The shuffle items change
     * the mode but leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        Intent intent;

        handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Only shows the no_current_track toast; it doesn't scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first because expanding replaces the playlist and
                // refreshTrackList restores the saved position.
                saveListPosition();
                requestPlaylistExpansion();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                final Intent shareIntent;
                String text;

                text = "";
                // Share text, in order of preference: the service's current title as listening_to,
                // with a shareable URL appended after a space; then the activity playlist's
                // current item via buildNowPlayingText; and finally listening_to with the app
                // title when both give nothing. A title equal to no_track is ignored.
                if (audioService != null && audioService.hasTrack()) {
                    final String title;
                    final AudioItem currentItem;

                    title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getTitle(this, listeningSource));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the audio service once and registers the three local receivers. The player type is
     * re-read on each start, and updateNowPlayingUi runs only if a service reference is already
     * held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already in flight, for example one started by
        // playTrackAt, isn't repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent;
            intent = new Intent("quavonix.opera.radio.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("quavonix.opera.radio.ws.broadcast.STATE_CHANGED");
            intentFilter.addAction("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quavonix.opera.radio.ws.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.opera.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter;

            intentFilter = new IntentFilter(
                    "quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Tears down in a fixed order: stop the blink and progress ticker, save an expandable playlist
     * unless the manager is already saving, cancel the cache task, unbind, unregister the
     * receivers, drop cached views, and stop the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (playlistExpandable && !Radio68037_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is included so a bind that hasn't completed yet is still undone.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null trackTitleView is what makes updateNowPlayingUi re-fetch the title from the
        // service, so clearing it here refreshes the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Syncs the control bar with the service only while it plays this playlist. The title is
     * refreshed only when the cached title view is null, the time shows the position or 0:00, and
     * the one-second ticker restarts if the service is playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getTrackTitle());
                }
                final int position;
                position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing first ensures only one ticker chain runs even if this method runs
                    // several times.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Plays one track: the cursor moves, the item is checked through the adapter, the playlist is
     * handed to the service, and a play intent carrying the index is sent. If the service isn't
     * bound, the same intent is used to bind and the UI update is left to onServiceConnected.
     */
    void playTrackAt(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        // A null adapter or item stops playback here, but the cursor set above has already moved.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next updateNowPlayingUi to re-read the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Attaches a new adapter the first time and otherwise swaps the playlist into the existing
     * one, then restores the scroll position. With both a playlist and a service, it makes the
     * auto-play decision and clears the pending state; without a service, the decision is left to
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio68037));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Unlike onServiceConnected, an explicit index here plays only when the service is
                // stopped or paused on a different playlist; either way the index is consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Scroll to the saved position. Note that this must be called AFTER
    // the adapter is attached, or it doesn't work.
    private void restoreListPosition() {
        // Defaults to the top (0) when nothing was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt(LIST_POSITION_KEY, 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        int listIndex;

        if (trackLayoutManager != null) {
            // The first fully visible row is saved; -1, returned when no row is fully visible (an
            // empty list for example), becomes 0.
            listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, listIndex);
                    if (playlist != null) {
                        // Also records the playlist's playback state name and current index under
                        // their keys.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sends a LOAD request to the playlist manager for PLAYLIST_FILENAME with the given age limit
     * in milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent;

        intent = new Intent("quavonix.opera.radio.ws.Radio68037.PlaylistManager.action.LOAD",
                null, this, Radio68037_PlaylistManager.class);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * One click listener serves both buttons, so it has to tell them apart by the which argument;
     * the cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE; being named rather than
     * per-activity, any code opening the same name shares these values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("quavonix.opera.radio.ws.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Default OFF; valueOf throws IllegalArgumentException for a stored name that isn't a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * One Toast is reused, so successive mode changes update its text instead of stacking new
     * toasts; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The playlist is handed over statically through setLastPlaylist before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent;

        intent = new Intent("quavonix.opera.radio.ws.Radio68037.PlaylistManager.action.SAVE", null,
                this, Radio68037_PlaylistManager.class);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio68037_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Label used in the "unable to set" toasts; any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String getSetTypeLabel(final int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(type));
            }
        }
        return getString(id);
    }

    /**
     * Builds share text wrapped in listening_to, or returns "" when there is nothing to say.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a shareable
     * URL is appended after a space; with no title only the URL is used.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details in parentheses, separated by commas.
                    final StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    String separator = "";
                    if (hasArtist) {
                        sb.append(artist);
                        separator = ", ";
                    }
                    if (hasAlbum) {
                        sb.append(separator).append(album);
                        separator = ", ";
                    }
                    if (hasYear) {
                        sb.append(separator).append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (item.isUrlShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    text = title;
                }
            } else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * "Playing" means the service holds a playlist matching the activity's, whatever its playback
     * state; most receivers and UI updates are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid index, the item not
     * a live stream, and, for ringtones, a phone radio. Each failure shows a toast. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void startRingtoneService(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent setRingtoneIntent;
                    setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setRingtoneIntent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id is the track position and the group id is the action. -1 goes to super. Track
     * info sets pendingTrackInfoItem and shows the progress dialog, whose onPrepareDialog starts
     * the fetch. Ringtone, notification and alarm first need write-settings access, then the
     * storage permission.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_DETAILS);
                }
            }
            // Returns true even when the playlist or item is missing, so the event isn't passed
            // on.
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getTitle(this, listeningSource));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track, then play it.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.source.isStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIdGenerator.next(), since PendingIntents that differ only in
                        // extras are treated as the same one and would overwrite each other.
                        final int requestCode = NotificationIdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("quavonix.opera.radio.ws.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", index);
                        playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68037_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quavonix.opera.radio.ws.extra.TITLE", title);
                        }
                        // The nested reload intent travels inside the play intent, under its own
                        // request code.
                        final Intent loadIntent = Radio68037_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIdGenerator.next(),
                                        loadIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true,
                                        pendingPlayIntent);
                            } else {
                                final Intent cacheIntent = new Intent(
                                        "quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track without playing it.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.source.isStream()) {
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent(
                                    "quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI",
                                    audioItem.url);
                            // AUTOPLAY false makes this the download-only path, unlike action 11.
                            cacheIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(audioItem.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without one this action does nothing.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Both ids simply play the track.
            case 14:
            case 15: {
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the long-pressed row is the current track of the
            // playlist the service is playing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }
            // On the service's current track this seeks to 0 and resets the track's cache priority
            // to 0; on any other track only the priority is reset, which needs the bound cache
            // service. The list is redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getItemUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached copy of the track.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service the deletion is requested through a DELETE
                        // intent; with one it is done directly.
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent(
                                    "quavonix.opera.radio.ws.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI",
                                    audioItem.url);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteFile(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, including a disabled ringtone, notification, alarm or share action,
        // consumes the event.
        return true;
    }

    /**
     * Builds the long-press menu for a row. Each item's id is the row position so
     * onContextItemSelected can find the track. Track info is offered only when the item exists,
     * and the ringtone entry only on a device with a phone radio.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                    final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true; // permission is automatically granted on sdk<23
    }

    /**
     * Stores the pending request and asks for confirmation first. OK opens the system
     * write-settings screen for this package and onActivityResult resumes the flow; Cancel,
     * dismissal or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int pendingTrackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent;
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.opera.radio.ws"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_AUTHORIZE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Radio68037.this.pendingPermissionRequest = -1;
                                Radio68037.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Radio68037.this.pendingPermissionRequest = -1;
                        Radio68037.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Treats a missing TelephonyManager as having a radio; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Second permission step. Without storage access, it either explains first (rationale dialog)
     * or asks directly, using requestCode 1, 2 or 3 so onRequestPermissionsResult maps the answer
     * back to a ringtone type. With access, it starts the ringtone service at once and clears the
     * pending request.
     */
    private void requestRingtoneWithPermission(final int requestCode, final int pendingTrackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;

        // A granted permission on sdk>=23 doesn't live through app installs,
        // so we check every time whether it has been granted or not
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Reads the request code from the field, since the dialog
                                        // outlives this call.
                                        ActivityCompat.requestPermissions(Radio68037.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, Radio68037.this.pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        Radio68037.this.pendingPermissionRequest = -1;
                                        Radio68037.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Radio68037.this.pendingPermissionRequest = -1;
                                Radio68037.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Hands newPlaylist to the service. When the service holds a different object that matches it,
     * the current index and playback state are carried over first; when the service's playlist
     * doesn't match, nothing changes. Callers assign playlist = newPlaylist beforehand, so the
     * equals check compares against the new list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the track the service
                    // reports as current; otherwise the item is looked up in the new list, first
                    // as an item and then by URL. Example: the service at index 3 on track X keeps
                    // index 3 in the new list.
                    if (currentIndex == -1 ||
                            !servicePlaylist.getItem(currentIndex).isSameTrack(
                                    audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Starts the periodic blink of the elapsed time; the stop side is stopBlinking.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Does nothing while the time view hasn't been looked up; otherwise it also forces the text
     * visible, since the blink may have stopped on an invisible phase.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows play or pause, never both; the playing flag counts only while the service plays this
     * playlist, so a different playlist playing still shows the play button.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean isPlaying;

        isPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved across recreation
     * even when the view is absent.
     */
    private void setTrackTitleText(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the time view on first use; the ticker, blink and stopBlinking all rely on this
     * field.
     */
    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.opera.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's last
     * playlist with the saved repeat and shuffle modes, sync it to the service and refresh the
     * list. NOT_LOADED starts an expansion instead, and an ERROR carrying ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;
            final Playlist newPlaylist;
            boolean syncService;

            action = intent.getAction();
            if ("quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the previous activity playlist; true also when the service holds
                // none.
                syncService = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio68037_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // The loaded list is saved straight back through the manager; the EXPANDED
                    // branch doesn't do this because that request was sent with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // Resumes blinking if the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                requestPlaylistExpansion();
                return;
            }
            if ("quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                syncService = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio68037_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even if the manager returned no playlist, so the spinner doesn't stay on.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status check; SAVED is ignored. valueOf throws if
            // the STATUS extra isn't a PlaylistStatus name.
            if (!"quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "quavonix.opera.radio.ws.Radio68037.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue =
                        intent.getStringExtra("quavonix.opera.radio.ws.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the control bar. Every broadcast is ignored unless
     * the service plays this playlist, so another screen's playback leaves this bar alone.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action;
            final int position;
            RecyclerView.Adapter adapter;

            action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("quavonix.opera.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("quavonix.opera.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlaybackState constant name; Preparing
                // already shows pause and zeroes the progress.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On Stopped the title is blanked unless it shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so their play state indicators follow.
                adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText =
                        intent.getStringExtra("quavonix.opera.radio.ws.extra.NOW_PLAYING_TEXT");

                final String displayText;
                // Empty text shows no_track. A stopped service with a real status text shows ""
                // instead, so a late text update after stopping doesn't bring back the old title.
                // Example: stopped with statusText "Song" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    } else {
                        displayText = nowPlayingText;
                    }
                }
                setTrackTitleText(displayText);
            } else if (!"quavonix.opera.radio.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.opera.radio.ws.broadcast.ERROR".equals(action)) {
                // Only ERROR shows its message; TRACK_CHANGED is ignored. A null message leaves
                // the title as it is.
                final String errorText =
                        intent.getStringExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback, and
     * reports whether any record changed. The activity field must be set before execute, since
     * doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio68037 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean notify = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache files count as usable only when NetworkState.isWifi() is true; downloads
                // of queued items are gated separately by isDownloadAllowed.
                final boolean cacheAvailable = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    final boolean playlistCurrent = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    final AudioItem currentItem = playlistCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    notify = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String url = trackItem.url;
                            final boolean trackCurrent = trackItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isInCache(url)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(url);
                                // A kept record whose file is not usable loses its flag. A
                                // downloaded, unkept record gains the flag if its file is usable
                                // and is reset to NONE if not.
                                if (item.keep) {
                                    if (!(cacheAvailable && activity.isCacheFileAvailable(item.filePath))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        notify = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCacheFileAvailable(item.filePath)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    notify = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // Queued items that can be cached and aren't streams are
                                // downloaded when allowed. A record still marked PLAYING or
                                // STREAMING is set to STOPPED when it isn't the service's current
                                // track of this playlist.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.source.isStream()) {
                                        activity.audioCacheService.download(trackItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistCurrent || !trackCurrent)) {
                                    activity.audioCacheService.setItemState(
                                            url, CacheItem.CacheState.STOPPED);
                                    notify = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and untouched when stopped.
                            if (playlistCurrent && trackCurrent) {
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, newState);
                                notify = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file reconciliation runs, and notify is
                    // set only when a record was actually changed.
                    final int itemCount = activity.playlist.size();
                    notify = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String url = trackItem.url;

                            if (activity.audioCacheService.isInCache(url)) {
                                final CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.keep) {
                                    if (cacheAvailable && activity.isCacheFileAvailable(item.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCacheFileAvailable(item.filePath)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                notify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return notify;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the main thread only when the pass changed something and wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean notify = (Boolean) o;
            if (!isCancelled() && notify && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
