/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it action intents. Playlist loading, expanding and saving go through
 * Radio68047_PlaylistManager, whose results come back as local broadcasts. onCreate either builds
 * the playlist from resource arrays or asks the manager for it, onStart binds the player service
 * and registers three local receivers, and onStop saves an expandable playlist, unbinds and
 * unregisters them. The receivers and the service connection keep the shared playlist field, the
 * title, time, seek bar and play/pause buttons in step with the service. Repeat and shuffle modes
 * persist in a shared preferences file, and the track info and ringtone features run as multi-step
 * flows across dialogs, permission callbacks and background tasks.
 */
package quavonix.opera.radio.ws;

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
 * Registers itself as click, track-click and context listener, so the TrackListAdapter created in
 * refreshPlaylistAdapter routes row taps to onTrackClick and long presses to onCreateContextMenu.
 */
public class Radio68047 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {
    //region Constants / private types
    static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed-dialog API: showDialog creates each dialog once in onCreateDialog
     * and refills it in onPrepareDialog on every show, so the "getting" dialog starts a new lookup
     * each time it appears.
     */
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    private static boolean firstStart = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * key.
     */
    private static AndromoActivity.ActivityChecker parentResolver = new AndromoActivity.ActivityChecker();
    //endregion Constants / private types

    //region Fields
    //region System resources
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null field means it is currently registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    //endregion System resources

    //region Plugins
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, which also
     * covers a bind still in flight.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheConnection; while it is null, the cache actions in onContextItemSelected
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; with the defaults here only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Background cache sync, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The playlist shown in the list. It is replaced by the manager's shared playlist after load
     * or expand broadcasts, and by the service's own instance when that one matches on connect.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Ringtone request in progress: pendingRingtoneIndex holds the kind code 1, 2 or 3 (ringtone,
     * notification, alarm) and pendingRingtoneType holds the track position. -1 means nothing is
     * pending, and both are reset once the request finishes or is declined.
     */
    private int pendingRingtoneIndex = -1;
    private int pendingRingtoneType = -1;
    //endregion Plugins

    //region Controls and views
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Non-null only when the options menu kept the refresh item; refreshSpinning remembers a start
     * request made before that item existed, so onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill the info fields, and by
     * onSaveInstanceState to read the description scroll offset.
     */
    private View trackInfoView;
    /**
     * Looked up lazily in the Stopped state and nulled in onStop; while it is null, position
     * updates only reach the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Cached title view. onStop and playTrack null it so the next setTrackTitle looks it up again,
     * and updatePlaybackUi writes the service's title only while it is null.
     */
    private TextView trackTitleView;
    //endregion Controls and views

    //region Saved status
    private boolean playlistExpandable;
    /**
     * The fields from here to trackInfoDescription survive recreation through onSaveInstanceState
     * and are read back in onCreate under matching keys.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private boolean needRefresh;
    private String statusText;
    AudioItem trackInfoItem;
    /**
     * Compared with a stream URL by hasStatusChanged; a stream lookup starts a RemoteInfoTask only
     * when the two differ. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running track info lookup. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    //endregion Saved status

    //region Configuration
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra (-1 for none). autoPlayPending is
     * true only for a fresh launch that did not come from a notification. Both are consumed once,
     * either in refreshPlaylistAdapter or when the service connects.
     */
    private boolean autoPlayPending;
    // Blinks the elapsed time while playback is paused
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        // Each run flips the elapsed-time view between visible and invisible; because blinkState
        // starts false, the first tick hides it. Callers that stop the blinker also force the view
        // visible so it is not left hidden.
        @Override public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    /**
     * Created during field initialization on the thread that builds the activity, so posted
     * runnables run there; the track info flow uses it to post its runnables.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads it from AppInfo; it also picks the app title for the fallback share
     * text.
     */
    int listeningSource = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * One Toast reused by showToast, so quick mode changes replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColor overwrites the icon and accent colors from the theme or
     * from the swatch callback.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarSwatchColor;
    private int toolbarAccentColor = -536870913;
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    //endregion Configuration
    //endregion Fields

    //region Overrides
    @Override protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentResolver.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Marks that the activity is being recreated for a configuration change before the base class
     * supplies its retained object.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the toolbar. Share is pinned as an action when showShareAction is set and removed
     * otherwise, and refresh is kept only when needRefresh marks the playlist as expandable. If a
     * refresh started before the menu existed, refreshSpinning is still set, and the spinner is
     * started now against the new item.
     */
    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            // Clearing the field keeps startRefreshAnimation and stopRefreshAnimation from
            // touching a removed item; they then only record state.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class overload rather than the plain super
        // call.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar items. result stays true for handled ones, and anything left false is
     * offered to the base class, including repeat items when no playlist exists and both shuffle
     * items even after their mode is applied.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the scroll position first, so the list reopens at the same row once the
                // expanded playlist reaches refreshPlaylistAdapter.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            // Share text prefers the service's live title plus a shareable URL, then the
            // playlist's current item, then a generic listening-to line with the app title. For a
            // title "Morning Show" and a shareable URL, the text is the listening_to string
            // formatted with the title, followed by a space and the URL. A title equal to the
            // no_track text is skipped.
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppInfo.getTitle(this, listeningSource));
                }
                // ACTION_SEND with text/plain and EXTRA_TEXT lets any installed sharing app
                // receive the text.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent aimed at the bound service's own class and
                    // stop action, rather than as a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does nothing and does not call super, so no base-class handling runs on this hint.
     */
    @Override protected void onUserLeaveHint() {
    }

    /**
     * Routes the control bar buttons and the shuffle and repeat indicators. Play, pause and stop
     * need a bound service. Prev and next act on the service only when it is playing this
     * playlist; otherwise they just move the local cursor and redraw the list.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the playlist to the service before the play intent so the TRACK_INDEX
                    // extra refers to this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0).putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3));
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is not on this playlist, previous() and advance(MANUAL) only
                // move this activity's cursor, and nothing plays until play is pressed.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and confirms with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from ALL_TRACKS to OFF to ONE_TRACK and back, starting from the
                // mode saved in preferences. For example, a saved OFF becomes ONE_TRACK with the
                // "repeating current song" toast.
                switch (getSavedRepeatMode()) {
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    @Override protected void onToolbarSwatchReady(int color, int titleColor) {
        // A color of -1 means no swatch and leaves the control bar background as it is; the title
        // color is applied to the control icons either way.
        if (color != -1) {
            this.toolbarSwatchColor = color;
            final LinearLayout toolbarLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyThemeColor(titleColor);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio68047_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Builds the screen and obtains the playlist. The local showingTrackInfo shadows the
        // field, so a saved pending lookup can extend it without changing the field's value.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio68047_activity_title);
        boolean showingTrackInfo = false;
        //
        // Setup the music controls
        //
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached and wired only if present, so a layout
        // missing one of them still works.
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
        //
        // Setup the audioPlaylist
        //
        playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when rows change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        //
        // Get the color swatch to use for the color
        //
        if (listeningSource == -1) {
            listeningSource = AppInfo.getListeningSource(this);
        }
        //
        // Get the media items
        //
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent activityIntent = this.getIntent();
        boolean fromNotification = false;
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a fresh start: not after recreation, and not when the screen
        // is opened from the playback notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // When the manager is idle, an expandable playlist is requested from the saved JSON file
        // and arrives by broadcast, while a fixed one is built synchronously from the resource
        // arrays. When the manager is busy, its pending broadcast will supply the playlist, so
        // only the flags and the spinner are restored here.
        if (!Radio68047_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68047_track_types, R.array.Radio68047_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it drops to 0 when
                // track info was showing or pending.
                loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? (24 * 60 * 60 * 1000) : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio68047/radio_playlist_5";
                Playlist.PlaylistBuilder itemsBuilder = builder.fromResources(this, R.array.Radio68047_track_files, R.array.Radio68047_track_titles, R.array.Radio68047_track_descriptions, R.array.Radio68047_track_types);
                // The builder takes the saved shuffle order but always starts with repeat OFF.
                itemsBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                itemsBuilder.playOrder = getPlaylistMode();
                itemsBuilder.repeatMode = Playlist.RepeatMode.OFF;
                itemsBuilder.className = this.getClass().getName();
                playlist = itemsBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68047_track_types, R.array.Radio68047_track_files);
                needRefresh = playlistExpandable;
            }
            // Restarts the spinner for an expansion still running from before the recreation; if
            // the menu is not built yet, the start is only recorded.
            if (Radio68047_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //
        // Initialize the ads
        //
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        //
        // Remember the display rotation
        //
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        //
        // Apply the toolbar colors
        //
        applyThemeColor(-1);
    }

    /**
     * Rebinds and re-registers everything onStop released. The bind intent carries the START
     * action and player type 3, and BIND_AUTO_CREATE creates the service if it is not running.
     * updatePlaybackUi at the end uses whatever service reference is still held from before.
     */
    @Override public void onStart() {
        super.onStart();
        // Read again on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("quavonix.opera.radio.ws.audio.action.START", null, this, AudioService.class).putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
            this.bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Each filter lists every action the matching receiver compares against in onReceive;
            // an action left out of a filter would never reach its branch.
            IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.opera.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Loads the content ad again when the base class reports that a delayed ad load is due.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the fields from the
     * trackInfo strings; for the progress dialog it starts the matching lookup task, whose
     * listener later calls back into this activity.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;
                //
                // Title
                //
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                //
                // Artist
                //
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when its string
                // is non-empty and hides all three otherwise, so empty metadata leaves no blank
                // rows.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                //
                // Album
                //
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                //
                // Year
                //
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                //
                // Shoutcast
                //
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                //
                // Description
                //
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // TrackInfo: restore description scroll position
                            Runnable runnable = new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // The item is set before showDialog by the track info context action, or restored from
            // saved state.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Streams get listener statistics from a RemoteInfoTask unless their URL equals
                // lastBadHtml; in that case the dialog opens at once with empty statistics.
                if (item.source.isStream()) {
                    // Streaming
                    if (hasStatusChanged(item.url)) {
                        trackInfoItem = item;
                        Radio68047StatsListener listener = new Radio68047StatsListener(this, item);
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.url });
                    }
                    else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                    return;
                }
                trackInfoItem = item;
                Radio68047DetailsListener listener = new Radio68047DetailsListener(this, item);
                // Bundled assets are read through an AssetFileDescriptor, with the playlist folder
                // as a prefix: folder "tracks" and URL "a.mp3" open "tracks/a.mp3", while a null
                // or empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.url;
                        String folder = playlist.folder;
                        String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio68047PlainTrackInfo(this, item));
                        }
                    }
                    return;
                }
                // Any other item is treated as a remote file and read by RemoteFileInfoTask.
                RemoteFileInfoTask loader = new RemoteFileInfoTask(listener);
                trackInfoTask = loader;
                loader.execute(new String[] { item.url });
                return;
            }
            // With no item to look up, the failure runnable is posted.
            if (handler != null) {
                handler.post(new Radio68047TrackInfoFailed(this));
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the kind codes setRingtoneWithPermission passed to
     * requestPermissions. A grant continues with the stored track position, and a denial just
     * drops the request. The pending pair is reset afterwards for every code.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneIndex = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, the flow continues to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneIndex != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingRingtoneIndex, pendingRingtoneType);
                    }
                }
                else {
                    pendingRingtoneIndex = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onPause() {
        // Saves the scroll position so restoreListPosition can reopen the list at the same row.
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * For expandable playlists, checks the manager's stored status: EXPANDED triggers a new
     * expansion, and SAVED reloads the file with the one-day max age.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus result = Radio68047_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Tears down in order: stops blinking and the progress loop, saves an expandable playlist
     * unless the manager is already saving or expanding, cancels the cache sync, unbinds the
     * player and unregisters the receivers.
     */
    @Override public void onStop() {
        super.onStop();
        blinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            // progressUpdater reposts itself every second while playing, so removing it here ends
            // that loop until updatePlaybackUi schedules it again.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        //
        // PlaylistManager: save playlist
        //
        if (playlistExpandable && !Radio68047_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        //
        // Cancel refreshing cache
        //
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding when only serviceBinding is set covers a bind that has not connected yet; both
        // flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart. Stopping the spinner
        // afterwards also clears refreshSpinning, so a spinner pending for a menu item that was
        // never built is forgotten.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override public void onDestroy() {
        // Cancels a running lookup and drops the service reference before the base class destroys
        // the activity; the service was already unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    //endregion Overrides

    //region Callbacks
    /**
     * Called when a track in the list is clicked.
     */
    @Override
    public final void onTrackClick(int selectedIndex) {
        // A negative index from the adapter is ignored.
        if (selectedIndex < 0) {
            return;
        }
        playTrack(selectedIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override public final void onCreateContextMenu(ContextMenu menu, int contextIndex) {
        // Each entry's group id names the action and its item id carries the track position, which
        // onContextItemSelected reads back: group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share. Nothing is added for an invalid position, and the
        // ringtone entry also needs a device with telephony.
        if (playlist != null && playlist.isValidIndex(contextIndex)) {
            AudioItem item = playlist.getItem(contextIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, contextIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, contextIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, contextIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, contextIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, contextIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set in onCreateContextMenu and uses the item id as the track
        // position. An item id of -1 and unknown groups go to the base class, and every handled
        // group returns true.
        Intent intent = null;
        AudioItem audioItem;
        PendingIntent receiveIntent;
        boolean needAdapterRefresh = false;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound first needs WRITE_SETTINGS, requested through the system screen when
            // missing, and then the storage permission inside setRingtoneWithPermission.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(index);
                        String sharedText;
                        if (audioItem2 != null) {
                            // Shares one track's text; if buildNowPlayingText finds nothing to
                            // say, the generic listening-to line with the app title is used
                            // instead.
                            sharedText = buildNowPlayingText(audioItem2);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, AppInfo.getTitle(this, listeningSource));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Remembers the item and shows the progress dialog, whose onPrepareDialog starts
                // the actual lookup.
                if (playlist != null && (audioItem = playlist.getItem(index)) != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
                break;
            }
            // Download-then-play for a cacheable, non-stream file. A play intent for this track
            // and playlist, carrying a nested PendingIntent that reloads the saved playlist file,
            // is wrapped as a PendingIntent and handed to the cache service as the autoplay
            // target.
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIdGenerator. With flags 0, a matching existing PendingIntent
                        // would be reused with its old extras, so distinct codes keep each
                        // request's track index and playlist.
                        int notificationId = NotificationIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("quavonix.opera.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", index);
                        playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio68047_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quavonix.opera.radio.ws.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio68047_PlaylistManager.createLoadIntent(this, "Radio68047_playlist.json");
                        playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
                        receiveIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        // A bound cache service is called directly; otherwise the DOWNLOAD action
                        // with the same data is sent as a service intent. The break skips the
                        // error toast once the download is started.
                        if (receiveIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, receiveIntent);
                            }
                            else {
                                intent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", audioItem.url);
                                intent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", true); // Start downloading, and autoplay when finished
                                intent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT", receiveIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Plain download: only cacheable, non-stream items qualify, and the intent
                    // fallback sets AUTOPLAY to false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            intent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", audioItem.url);
                            intent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", false); // Do NOT autoplay
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it, this does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service holds a matching playlist and this row
                // is its current track; autostart is turned off first.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Restarts the current track from position 0 and resets the item's cache priority
                // to 0. For any other row, only the priority is reset, and only with the cache
                // service bound. The list is redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String fileName = playlist.getItemUrl(index);
                            audioCacheService.setItemPriority(fileName, 0);
                        }
                        needAdapterRefresh = true;
                    }
                    else if (audioCacheService != null) {
                        String fileName = playlist.getItemUrl(index);
                        audioCacheService.setItemPriority(fileName, 0);
                        needAdapterRefresh = true;
                    }
                    if (needAdapterRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached copy directly through the bound service, or through a
                        // DELETE service intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                        }
                        else {
                            intent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override protected Dialog onCreateDialog(int id) {
        // Builds managed dialogs once per id. The progress dialog can be cancelled to abort the
        // lookup, and the info dialog's view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                //
                // Set up the "getting track info" dialog
                //
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running lookup and removes the dialog so the next
                        // showDialog creates a fresh one; with no task running, the cancel leaves
                        // the state as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio68047.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from capturing the
                                // description scroll offset and keeps onCreate from treating track
                                // info as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The lookup item is stored only while a lookup is
        // pending. The description scroll offset is written only while the info dialog is open;
        // otherwise no offset is saved, and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //region Receivers and connections
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast unless the service's playlist matches this one, so playback
            // of a different playlist never changes these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("quavonix.opera.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("quavonix.opera.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 0);
                // The state name from the extra is mapped back to the enum with valueOf, so it has
                // to be one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing: {
                        // Playing refreshes the whole panel, shows the pause button and stops the
                        // blinking with the time left visible.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            // Preparing shows the new title and resets the seek bar and time to
                            // zero before playback starts.
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        // Paused leaves the time text where it is and starts blinking it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the seek bar and time and shows play. It blanks the title
                        // unless the title is unset or already reads as the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Whatever the state, the list is redrawn so rows can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar only when the seek bar is cached, but always
                // reaches the time text through TimeFormatter.
                if (seekBar != null) {
                    int position = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track text. Non-empty text is blanked while the
                // service is stopped, unless the title is unset or already shows no_track.
                String text = intent.getStringExtra("quavonix.opera.radio.ws.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("quavonix.opera.radio.ws.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message changes nothing.
                String trackTitle = intent.getStringExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE");
                if (trackTitle != null) {
                    setTrackTitle(trackTitle);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Its onReceive is empty, so broadcasts delivered to it have no effect.
         */
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results. Loaded and expanded playlists arrive through the
         * manager's shared slot rather than in the intent, and both get the saved repeat and
         * shuffle modes before being shown.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistsOK = true;
                // Decided before the swap. It is false when no service is bound or the service
                // holds a playlist that does not match the current one, and true when the service
                // has none. When true, the service is also handed the new list directly after the
                // sync.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playlistsOK = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio68047_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    // Syncs the service first so it keeps its current track, then redraws the list
                    // and saves the loaded playlist back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playlistsOK) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a reload, resumes the blinking time when the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resources.
                expandPlaylist();
            }
            else if ("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except it does not save here (the expand request
                // carries SAVE_AFTER_EXPANDING). The spinner stops whether or not a playlist
                // arrived.
                boolean playlistsOK = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    playlistsOK = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio68047_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playlistsOK) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("quavonix.opera.radio.ws.Radio68047.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is mapped back with valueOf; only ERROR_EXPANDING has an effect,
                // which is to stop the spinner.
                String statusValue = intent.getStringExtra("quavonix.opera.radio.ws.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Both ringtone results are matched, but neither branch does anything.
            String action = intent.getAction();
            if ("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("quavonix.opera.radio.ws.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles AudioCacheService records with the playlist on a background thread and redraws
     * the list afterwards if anything changed. The activity field has to be set before execute,
     * since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68047 activity;

        @Override protected final void onCancelled() {
        }

        /**
         * Synchronize the cache state information with the playlist.
         */
        @Override protected final Object doInBackground(Object[] params) {
            // Nothing happens without both a playlist and a bound cache service; the Boolean
            // result tells onPostExecute whether to redraw.
            Playlist playlist = activity.playlist;
            boolean needAdapterRefresh = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The results of NetworkState.isWifi() and isDownloadAllowed() gate the file
                // checks and the queued downloads respectively; a cached file counts as present
                // only when the first is true.
                boolean storageAvailable = NetworkState.isWifi();
                boolean wantDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // currentItem is the service's current item only when the service plays this
                    // playlist, and currentItemMatches is only acted on together with
                    // currentPlaylist.
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    boolean currentItemMatches;
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        // Checked on every item so a cancel from onStop ends the walk early.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            currentItemMatches = item.isSameTrack(currentItem);

                            // Fix broken cache items
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A kept record loses its keep flag when the file is gone. A
                                // DOWNLOADED record gains the flag when the file exists and drops
                                // back to NONE otherwise.
                                if (cacheItem.keep) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needAdapterRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needAdapterRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded here only when downloads are allowed
                                // and the item is a cacheable file, not a stream.
                                if (wantDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentPlaylist || !currentItemMatches) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        needAdapterRefresh = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused.
                            if (currentPlaylist && currentItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needAdapterRefresh = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needAdapterRefresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service, only the file repairs run; continue skips items
                    // whose record is already consistent, so only real changes request a redraw.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            // Fix broken cache items
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needAdapterRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Autoboxed into a Boolean, which onPostExecute casts back.
            return needAdapterRefresh;
        }

        @Override protected final void onPostExecute(Object result) {
            Boolean needsAdapterRefresh = (Boolean) result;
            // A cancelled task or a missing list view means no redraw.
            if (!this.isCancelled() && needsAdapterRefresh && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection for the player service; onStart binds through it, and playTrack binds through it
     * when not bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. The reference stays in
            // audioService until onDestroy, even across disconnects.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Reconciles playlists. A non-empty service playlist that matches this one replaces
            // the local object, so activity, adapter and service share one instance; an empty or
            // missing one is given this playlist. A non-matching non-empty playlist is left alone,
            // and the UI then ignores the service's broadcasts.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit autoplay track is started through playTrack and consumed. Otherwise
                // a pending autoplay starts track 0 only under the condition below, and is cleared
                // either way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Leave what the service plays, or pauses in this playlist
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            // Only marks the service unbound; the reference stays, so later calls still reach the
            // same object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared "audio_cache.dat" file first, and only then
            // calls mergeAndDelete with this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio68047_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            // Clears cacheSession on disconnect; audioCacheService keeps its reference.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    //endregion Receivers and connections
    //endregion Callbacks

    //region Methods
    private boolean hasTelephony() {
        // Returns true when there is no TelephonyManager or its phone type is anything but
        // PHONE_TYPE_NONE, so only a device that reports no phone radio counts as lacking
        // telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only or removed card reports as not mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    //endregion Methods

    //region Helper methods
    private boolean cachedFileExists(String fileName) {
        // False for a missing cache service or an empty name; otherwise the cache service resolves
        // the name to a path, which is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a playlist
        // other than the activity's current one (callers have already stored newPlaylist there),
        // it is reconciled only if it matches the new one; a non-matching one leaves the service
        // untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index while it still points at the service's current
                    // track; otherwise finds that track in the new list by item and then by URL.
                    // For example, if index 3 no longer holds the service's current track and that
                    // track sits at 5 in the new list, index 5 is selected. An invalid result
                    // leaves the new list's index as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !servicePlaylist.getItem(currentIndex).isSameTrack(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the live playback state so the new list reports the same state before the
                // service receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setRingtoneWithPermission(int permissionIndex, int positionIndex) {
        // Storage permission step of setting a sound. The kind code and track position are stored
        // first, because a grant arrives later in onRequestPermissionsResult with the kind code as
        // its request code.
        pendingRingtoneIndex = permissionIndex;
        pendingRingtoneType = positionIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the request first. OK
            // requests the permission, while Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio68047.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneIndex);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneIndex = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRingtoneIndex = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionIndex);
            return;
        }
        // Already granted: maps kind code 1, 2 or 3 to the RingtoneManager type and sets the sound
        // at once; other codes do nothing.
        switch (permissionIndex) {
            case 1:
                setRingtone(positionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(positionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(positionIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneIndex = -1;
        pendingRingtoneType = -1;
    }

    private void restoreListPosition() {
        // Reads "listIndex" from this activity's private preferences, written by saveListPosition,
        // defaulting to row 0.
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument; back
        // presses and outside touches go to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the single toast is created on first use with empty
        // text and then updated.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int highlightColor) {
        // -1 means no color was given, so the icon color comes from the toolbar theme's primary
        // color; if the theme attribute is missing, the icon color keeps its previous value. The
        // accent starts as the icon color and is replaced by the theme's secondary color when the
        // attribute resolves. The icon color tints play, pause, stop, title and time.
        if (highlightColor == -1) {
            int colorRef = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme);
            if (colorRef != 0) {
                highlightColor = ThemeResolver.getPrimaryColor(ThemeResolver.resolveStyle(this, colorRef));
                toolbarIconColor = highlightColor;
            }
        }
        else {
            toolbarIconColor = highlightColor;
        }
        toolbarAccentColor = toolbarIconColor;
        int colorRef = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme);
        if (colorRef != 0) {
            toolbarAccentColor = ThemeResolver.getSecondaryColor(ThemeResolver.resolveStyle(this, colorRef), toolbarIconColor);
        }
        ImageView v = (ImageView) this.findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) this.findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        v = (ImageView) this.findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int selectedIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid position, a non-stream
        // item, and telephony when setting a ringtone. The first failure shows a toast, naming the
        // sound type where the message has one. Once every check passes, the item, its folder and
        // the type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(Radio68047.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio68047.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Radio68047.this, SetRingtoneService.class);
                        intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Radio68047.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio68047.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio68047.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up on first use and cached.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void playTrack(int startIndex) {
        // Moves the local cursor even when nothing can play. Playback needs the adapter to return
        // an item at the position and a service reference. The service gets the playlist before
        // the play intent so the index refers to it.
        if (playlist != null) {
            playlist.setCurrentIndex(startIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(startIndex)) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startServiceIntent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", startIndex);
            startService(startServiceIntent);
            // Nulling the cached title view makes the next updatePlaybackUi write the new track's
            // title.
            trackTitleView = null;
            // When not bound, binding with the play intent leaves the UI refresh to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Runs only when the service holds this playlist. A position of -1 shows "0:00". While
        // playing, the progress loop is restarted one second out, after removing any earlier
        // posting, so only one loop runs.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int time = audioService.getPosition();
                setTimeText((time != -1) ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // statusText mirrors the shown title for saving and for the Stopped and now-playing
        // checks.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms while the service is
     * playing, so the loop ends on its own when playback stops. It posts on the seek bar when that
     * is cached, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds listening-to text for one item, or "" when there is nothing to say. Without a
        // title, the URL alone is used, with no extras. With a title, artist, album and year
        // follow in parentheses joined by ", ", skipping empty ones, and a shareable URL is
        // appended after a space. Title "Song", artist "A", no album and year "1999" give "Song
        // (A, 1999)" before formatting.
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                trackTitle = audioItem.url;
                if (trackTitle != null && trackTitle.length() > 0) {
                    trackTitle = audioItem.url;
                }
                else {
                    trackTitle = "";
                }
            }
            else {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String yearValue = audioItem.year;
                boolean haveArtist = artistName != null && artistName.length() > 0;
                boolean haveAlbum = albumName != null && albumName.length() > 0;
                boolean haveYear = yearValue != null && yearValue.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artistName;
                        if (haveAlbum) {
                            trackTitle += ", " + albumName;
                        }
                        if (haveYear) {
                            trackTitle += ", " + yearValue;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            trackTitle += albumName;
                            if (haveYear) {
                                trackTitle += ", " + yearValue;
                            }
                        }
                        else if (haveYear) {
                            trackTitle += yearValue;
                        }
                    }
                    trackTitle += ")";
                }
                if (audioItem.isUrlShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.url;
                }
            }
        }
        trackTitle = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return trackTitle;
    }

    private boolean isPlayingCurrentPlaylist() {
        // Checks only that the service holds a matching playlist, not that anything is playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private String ringtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types used by setRingtone are accepted; anything else
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays and save it to
        // the JSON file afterwards. A playlist built from just this id, the saved shuffle order
        // and repeat OFF is published as shared first, and the receiver later applies the saved
        // repeat mode. The spinner starts at once and stops in PlaylistManagerReceiver.
        Intent expandListIntent = new Intent("quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio68047_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio68047/radio_playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio68047_PlaylistManager.setSharedPlaylist(builder.build());
        expandListIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68047_track_files);
        expandListIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68047_track_titles);
        expandListIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68047_track_descriptions);
        expandListIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68047_track_types);
        expandListIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68047_playlist.json");
        expandListIntent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandListIntent);
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll row.
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            final TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68047);
            playlistView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Autoplay runs here when the service is already bound: the explicit track, or track 0,
        // plays only if the service is stopped or paused on another playlist. The final reset is
        // reached only when one of the two autoplay branches ran.
        if (playlist != null && audioService != null) {
            boolean isSharedPlaylist;
            if (autoPlayTrack >= 0) {
                isSharedPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSharedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                isSharedPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSharedPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, so repeat and shuffle settings live in one place, shared by
        // any code that opens the same name.
        return this.getSharedPreferences("quavonix.opera.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Defaults to OFF when nothing is stored.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Defaults to SEQUENTIAL when nothing is stored.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void savePlaylist() {
        // The playlist travels through the manager's shared slot, not the intent; only the file
        // name is sent.
        Intent intent = new Intent("quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.SAVE", null, this, Radio68047_PlaylistManager.class);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68047_playlist.json");
        Radio68047_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long ageInMillis) {
        // The max age is passed through to the manager: one day from onCreate and onRestart, and 0
        // from onCreate when track info state is being restored.
        Intent intent = new Intent("quavonix.opera.radio.ws.Radio68047.PlaylistManager.action.LOAD", null, this, Radio68047_PlaylistManager.class);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68047_playlist.json");
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, plus the
            // playback state name and current track index; commit writes synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no per-app write-settings permission, so it counts as granted.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(final int permissionIndex, int positionIndex) {
        // Stores the pending request, then asks for confirmation before opening the system
        // write-settings screen for this package; the result returns to onActivityResult with code
        // 50.
        pendingRingtoneIndex = permissionIndex;
        pendingRingtoneType = positionIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.opera.radio.ws"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRingtoneIndex = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    // Starts the refresh indicator, or remembers to start it once the menu item exists
    private void startRefreshAnimation() {
        // Once the action view is expanded, the pending flag is cleared, since nothing is left to
        // replay.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        // Also clears the pending flag, so a spinner requested before the menu existed will not
        // start later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Show the track info dialog with the current track information.
     *
     * @param audioItem   The audioItem
     * @param metadataObject Metadata values
     */
    void showTrackInfo(AudioItem audioItem, ListenerStats metadataObject) {
        // Clears the lookup state first, so a recreation after this point will not restart the
        // lookup, then fills the fields and swaps the dialogs on the handler's thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem finalItem = audioItem;
            final ListenerStats metadata = metadataObject;
            handler.post(new Runnable() {
                @Override public void run() {
                    Radio68047.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // Real statistics are recognised by comparing against the shared empty value
                    // by reference. The title gains the current song after a blank line, and the
                    // Shoutcast section lists online status, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (metadata != null && metadata != ListenerStats.empty()) {
                        final String nl = System.getProperty("line.separator");
                        trackInfoTitle = ((metadata.getSongTitle().length() > 0) ? (finalItem.title + nl + nl + metadata.getSongTitle()) : finalItem.title);
                        final String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String status = "";
                        if (metadata.online != 0) {
                            status += getString(R.string.metadata_status_online);
                        }
                        else {
                            status += getString(R.string.metadata_status_offline);
                        }
                        status += nl + currentListeners + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = status;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = finalItem.description;
                        trackInfoScrollY = 0;
                    }
                    else {
                        // Without statistics, only the title and description remain, so
                        // onPrepareDialog hides the other sections.
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = finalItem.description;
                        trackInfoScrollY = 0;
                    }
                    showingTrackInfo = true;
                    Radio68047.this.showDialog(DIALOG_ID_TRACK_INFO);
                    hasStatusChanged(finalItem.url);
                }
            });
        }
    }

    /**
     * Checks whether the given stream URL differs from the one stored in lastBadHtml.
     *
     * @param url The stream URL to test (may be null).
     *
     * @return <code>true</code> if the URL is not null and differs from lastBadHtml.
     */
    private boolean hasStatusChanged(String url) {
        boolean statusChanged;
        if (url != null) {
            // While lastBadHtml is still null, any non-null URL counts as changed.
            statusChanged = !url.equals(lastBadHtml);
        } else {
            statusChanged = false;
        }
        return statusChanged;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the order on this playlist and on the service's playlist, which may be a separate
        // object, then stores it. The toast appears only when a message is given, so the menu path
        // changes the mode silently.
        if (playlist != null) {
            playlist.playOrder = mode;
        }
        Playlist sharedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (sharedPlaylist != null) {
            sharedPlaylist.playOrder = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes through the service's setter, onto this playlist and into preferences; the
        // menu passes no message and so shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing is forced to false unless the service holds this playlist, and exactly one of
        // play or pause ends up visible.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    //endregion Helper methods
}
