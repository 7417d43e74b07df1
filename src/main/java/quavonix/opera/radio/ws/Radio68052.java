/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, sends play, pause, stop,
 * previous and next to AudioService as start intents, and mirrors the service's state in the
 * title, timer and buttons. AudioService is bound and three local broadcast receivers are
 * registered in onStart, and all of them are released in onStop; AudioServiceReceiver updates the
 * UI only while the service plays a playlist matching this one. The playlist is either built at
 * once from resource arrays or, when expandable, loaded and expanded by
 * Radio68052_PlaylistManager, which returns results through its static current playlist and
 * PLAYLIST_* broadcasts. Shuffle and repeat choices persist in preferences and are reapplied to
 * every new playlist. Context menu actions show a track info dialog filled by background tasks,
 * share track text, set tones after two permission flows, and drive cached downloads.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the transport buttons and as both track listeners that
 * refreshList hands to TrackListAdapter, so taps and long presses on rows come back to
 * onTrackClick and onCreateContextMenu.
 */
public class Radio68052 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {
    private static boolean ready = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ActivityChecker parentHelper = new AndromoActivity.ActivityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A value of -1 means not yet read; onCreate fills it once from AppInfo, and both share paths
     * pass it to AppInfo.getTitle to build fallback text when no track text exists.
     */
    int listeningSource = -1;
    /**
     * True while the track info dialog (id 2) is meant to be open; it is saved and restored so the
     * dialog's text fields survive recreation, and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3; it is parcelled on save, and a
     * non-null restored value makes onCreate treat track info as still needed.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL checked by isChangedFrom; when an item's URL equals it, dialog 3 skips the
     * network fetch. The volatile modifier makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Tone action code (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission flow; -1 in either means nothing is pending. They carry the request across the
     * system settings round trip and the runtime permission callback.
     */
    private int pendingPermRequest = -1;
    private int pendingPermValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value holds until applyToolbarColors runs; the colour is then used as the tint and
     * text colour of the transport controls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour of the music controls, taken from the toolbar palette in
     * onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called and stays true until onStop, so onStart does not bind a second time while a
     * connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * True when the resource arrays need expansion by the playlist manager; it decides whether
     * onStop saves the playlist, whether onRestart reloads it, and whether the refresh menu item
     * is kept.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come with the fromNotification extra; refreshList or
     * onServiceConnected, whichever first has both a playlist and a service, consumes it and
     * clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Turns true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Gate both the context menu entries and their handlers; with these starting values only
     * sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent; a value
     * of 0 or more takes priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Bound in onStart and playTrack; on connect it reconciles this screen's playlist with the
     * service's and performs any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, so the activity calls
            // AudioService methods directly rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Reconnecting to a service that is paused in this playlist restarts the blinking
            // timer that marks the paused state.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An idle service with no playlist (or an empty one) receives this screen's list
                // without starting playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // An explicit track index wins over the generic auto play; both flags are cleared
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Leave what the service plays, or pauses in this playlist
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the service is pointed at the shared cache file first, and the per-screen
            // cache file is then handed to mergeAndDelete, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio68052_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache session belongs to the lost connection, so it is dropped with it.
            cacheSession = null;
        }
    };
    private Playlist playlist;
    private CacheSession cacheSession;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each tick flips the timer's visibility and then inverts blinkVisible, so two ticks make one
     * full on and off cycle; it runs while playback is paused and is stopped by the state handlers
     * and onStop.
     */
    private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean blinkVisible = false;
    private MenuItem refreshMenuItem;
    private boolean refreshRunning;
    private boolean needsRefresh;
    private String statusText;
    private final Handler handler = new Handler();
    /**
     * Reads the service position on each run, shows -1 as 0:00, and reposts itself after 1000 ms
     * only while the service is still playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                // seekBar is assigned only by the Stopped handler and cleared in onStop, so the
                // timer-only branch below is the usual path.
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String s = TimeFormatter.format(position);
                        setTimeText(s);
                    } else {
                        seekBar.setProgress(position);
                        String s = "0:00";
                        setTimeText(s);
                    }
                    if (audioService.isPlaying()) {
                        // updatePlaybackUi and onStop remove callbacks from timeCurrentView, which
                        // matches only the posts made on that view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        String s = TimeFormatter.format(position);
                        setTimeText(s);
                    } else {
                        String s = "0:00";
                        setTimeText(s);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; with album "B" and no artist it gives "Song (B, 1999)"; with only a
     * year it gives "Song (1999)".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // With no title the URL alone becomes the text, and artist, album and year are
            // ignored.
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, so a title on its own stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (!hasAlbum) {
                            if (hasYear)
                                title = title + year;
                        } else {
                            title = (title + album);
                            if (hasYear)
                                title = title + ", " + year;
                        }
                    }
                    title = title + ")";
                }
                // A shareable URL is appended after one space, for example "Song (A) " followed by
                // the URL.
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                text = title;
            }
        }
        // Non-empty text is wrapped in the listening_to string; an empty result stays "" so
        // callers can detect it and fall back to the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request and position first, because the permission callbacks read them back.
     * requestType doubles as the runtime permission request code, which onRequestPermissionsResult
     * maps 1, 2 and 3 to ringtone, notification and alarm.
     */
    private void setAsSound(final int requestType, final int position) {
        pendingPermRequest = requestType;
        pendingPermValue = position;
        // Writing the tone needs external storage write permission; without it the request
        // finishes in onRequestPermissionsResult instead of here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants an explanation, a confirm dialog runs first, and its OK
            // button issues the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermValue = -1;
                    }
                };
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // pendingPermRequest still holds requestType here, so the dialog's request
                        // uses the same code as a direct request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68052.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermValue = -1;
                                return;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission is already held, so the tone is set at once; request types other than 1
            // to 3 do nothing.
            switch (requestType) {
                default:
                    break;
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has completed, so the pending pair is reset to the -1 "none" value.
            pendingPermRequest = -1;
            pendingPermValue = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON; maxAge is in
     * milliseconds, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("quavonix.opera.radio.ws.Radio68052.PlaylistManager.action.LOAD", null, this,
                Radio68052_PlaylistManager.class);
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68052_playlist.json");
        intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener, so callers must clear pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Fills the track info fields from an item and optional listener stats and opens dialog 2. The
     * work is posted to the handler created with the activity, so it runs on that thread whichever
     * thread calls in. The task and item are cleared first, so onSaveInstanceState no longer
     * records a running fetch.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes progress dialog 3 entirely, so the next info request creates a fresh
                    // one.
                    removeDialog(3);
                    String description = "";
                    // The stats object from ListenerStats.empty() is compared by reference and
                    // counts as having no stats, which leaves the description empty.
                    if (metadata != null && metadata != ListenerStats.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A current song title is added after a blank line, for example "Station",
                        // line break, line break, "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String statusText;
                        // Any non-zero online value counts as online.
                        if (metadata.online != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }
                        description += statusText;
                        // Status, listeners, peak, maximum and bitrate are joined with the
                        // platform line separator into one block for the stats section.
                        String listenerText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        description += lineSep + listenerText;
                        String peakText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        description += lineSep + peakText;
                        String maxText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        description += lineSep + maxText;
                        String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
                        description += lineSep + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    // These fields are blanked so onPrepareDialog hides the artist, album and year
                    // sections for this kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top rather than at a previously saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 once, and onPrepareDialog then copies the fields
                    // just set into its views on every show.
                    showDialog(2);
                    isChangedFrom(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle order to this screen's list and to the service's list, then persists it
     * under PLAYLIST_MODE; a toast appears only when a message is given, so the options menu paths
     * stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String msg) {
        Playlist ll = null;
        if (playlist != null)
            playlist.playOrder = order;
        if (audioService != null)
            ll = audioService.getPlaylist();
        if (ll != null)
            ll.playOrder = order;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", (order).name());
                // commit writes synchronously, so a getPlaylistMode call right after this reads
                // the new value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Mirrors setPlaylistMode for repeat: the service gets the mode through setRepeatMode, the
     * local list gets it as a field, and prefs keep it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when playback is on and
     * the service plays this playlist, so a service playing another list shows Play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if (isPlaying && isPlayingThisPlaylist())
            showPauseButton = true;
        // Buttons are looked up lazily, because this can run from service callbacks before or
        // after the views are cached.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadHtml; a null URL gives false,
     * which sends dialog 3 down the empty-stats path.
     */
    private boolean isChangedFrom(String url) {
        boolean isGood = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                isGood = true;
            }
        }

        return isGood;
    }

    /**
     * Records the pending request and then offers the system screen for modifying settings for
     * this package. The result comes back to onActivityResult with request code 50, which retries
     * setAsSound if permission was granted.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        pendingPermRequest = requestType;
        pendingPermValue = position;
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermValue = -1;
            }
        };
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:quavonix.opera.radio.ws"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermValue = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Keeps one Toast object and reuses it for every message; null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (null != msg && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A primary of -1 means "take it from the toolbar theme"; if the theme attribute does not
     * resolve, primaryColor keeps its previous value.
     */
    private void applyToolbarColors(int primary) {
        if (primary == -1) {
            int themeId = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primary = ThemeResolver.getPrimaryColor(ThemeResolver.resolveStyle(this, themeId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        // Secondary defaults to primary and is replaced only when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeResolver.getSecondaryColor(ThemeResolver.resolveStyle(this, themeId), primaryColor);
        }
        // Only primaryColor reaches the views: play, pause and stop are tinted with SRC_IN, and
        // the title and timer text take the same colour.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid position, item present, not a
     * stream, and for ringtones a phone radio. Each failure shows its own long toast, and success
     * hands the item, its folder and the tone type to SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type requires hasPhone.
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the timer view lazily and caches it; it stays a no-op when the layout has no such
     * view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * statusText keeps the last title even when the view is missing, so onSaveInstanceState can
     * restore it and the Stopped handling can compare against it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Makes the position current in this playlist, hands the whole list to the service and sends a
     * play intent with the track index. Nothing happens unless the adapter returns an item and the
     * service is connected.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", position);
                startService(playIntent);
                // updatePlaybackUi sets the title only while trackTitleView is null, so clearing
                // the cache here forces the new track's title to be read.
                trackTitleView = null;
                // If the connection dropped, the play intent is reused to bind again, and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Lower-cases "Radio" and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68052_activity_title);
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
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Position 0 is a valid pending value, because only -1 marks "none".
                if (pendingPermRequest != -1 && pendingPermValue != -1)
                    setAsSound(pendingPermRequest, pendingPermValue);
            } else {
                pendingPermRequest = -1;
                pendingPermValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play resumes at the playlist's current index, or at 0 without a playlist, and
                // tags the intent with the same player type value the service field gets.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null)
                        position = playlist.getCurrentIndex();
                    playIntent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", position);
                    playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous goes to the service; otherwise only
                // the local cursor moves and the list redraws, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next follows the same split as previous, with the local list advanced as a
                // manual step.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved preference rather than
                // the live playlist field.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved
                // value, so two screens sharing the prefs continue the same cycle.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // RecyclerView.NO_POSITION means no row was attached, so the base class handles the item.
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6: // track info
                    // Storing the item and calling showDialog(3) is enough; onPrepareDialog for
                    // dialog 3 starts the fetch that fills dialog 2.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    return true;

                case 1: // set ringtone
                    // Setting a tone first needs the system settings permission; if it is missing,
                    // the request waits through requestWriteSettingsPermission and
                    // onActivityResult before setAsSound runs its storage check.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(groupId, position);
                        } else {
                            requestWriteSettingsPermission(groupId, position);
                        }
                    }
                    return true;

                case 2: // set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(groupId, position);
                        } else {
                            requestWriteSettingsPermission(groupId, position);
                        }
                    }
                    return true;

                case 3: // set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(groupId, position);
                        } else {
                            requestWriteSettingsPermission(groupId, position);
                        }
                    }
                    return true;

                case 4: // share
                    // Uses describeTrack for the text and falls back to the app title when the
                    // description is empty; a missing item or playlist shows an error toast, and
                    // no chooser is started.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareStr = describeTrack(shareItem);
                                if (shareStr.length() == 0) {
                                    shareStr = getString(R.string.listening_to, AppInfo.getTitle(this, listeningSource));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                // Only cacheable, non-stream tracks qualify. A play intent and a playlist reload
                // intent are wrapped as PendingIntents with separate request codes from
                // NotificationIdGenerator, so neither replaces the other, and the play intent is
                // handed to the download to run once it finishes.
                case 11: // download and play when ready
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.source.isStream()) {
                            int requestCode = NotificationIdGenerator.next();
                            Playlist cacheList = playlist;
                            String trackTitle = track.title;
                            Intent autoplayContinue;
                            Intent playIntent = new Intent("quavonix.opera.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", position);
                            playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
                            if (cacheList != null) {
                                playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_ID", cacheList.id);
                            }
                            playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio68052_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("quavonix.opera.radio.ws.extra.TITLE", trackTitle);
                            // The reload intent lets the play path restore this screen's playlist
                            // from its JSON file.
                            autoplayContinue = Radio68052_PlaylistManager.newLoadIntent(this, "Radio68052_playlist.json");
                            playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIdGenerator.next(), autoplayContinue, 0));
                            PendingIntent contentIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (contentIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent carrying the URI, the
                                // autoplay flag and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.url, false, true, contentIntent);
                                } else {
                                    Intent download = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", track.url);
                                    download.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", true);
                                    download.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT", contentIntent);
                                    startService(download);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Queues a cacheable, non-stream track for download without autoplay, through the
                // bound service or a DOWNLOAD intent.
                case 12: // add to cache
                    if (playlist != null) {
                        AudioItem track1 = playlist.getItem(position);
                        if (track1 != null && track1.isCacheable() && !track1.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(track1.url);
                            } else {
                                Intent download = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", track1.url);
                                download.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    return true;

                case 13: // cancel caching, only through a bound cache service
                    if (playlist != null && cacheService != null) {
                        AudioItem track3 = playlist.getItem(position);
                        if (track3 != null) {
                            cacheService.cancelDownload(track3.url);
                        }
                    }
                    return true;

                // Play and restart share one path: playTrack makes the position current and starts
                // it from the service.
                case 14: // play track
                case 15: // restart track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause is sent only if the service plays this list and the chosen row is its
                // current track; other rows are ignored.
                case 16: // pause track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;

                // Stop uses the same guard as pause, so stopping another row does nothing.
                case 17: // stop playing track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;

                // For the current track the service seeks to 0 and the cache priority resets; for
                // other rows only the priority resets, and only with a bound cache service. The
                // list redraws only when something changed.
                case 18: // play from start
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPriority(playlist.getItemUrl(position), 0);
                            }
                            updateList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemPriority(playlist.getItemUrl(position), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Removes a cached file through the bound service or, without one, through a
                // DELETE intent to the cache service.
                case 19: // remove from cache
                    if (playlist != null) {
                        AudioItem track0 = playlist.getItem(position);
                        if (track0 != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(track0.url);
                            } else {
                                Intent download = new Intent("quavonix.opera.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", track0.url);
                                startService(download);
                            }
                        }
                    }
                    return true;

                // Groups not handled here, and items without a position, are passed to the base
                // class.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68052_activity_title);

        // Inflates the radio controls into the stub; View.NO_ID keeps the inflated root's own id
        // from radio_controls, and the stub is hidden if inflation returns nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View wrapper = viewStub.inflate();
            if (wrapper == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Wires the three transport buttons to onClick; previous, next, shuffle and repeat ids are
        // handled there too but are not wired in this method.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since the next call uses the result without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // This setting allows some optimizations.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningSource == -1) {
            listeningSource = AppInfo.getListeningSource(this);
        }

        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys, so an open info dialog,
        // the title and the refresh state survive recreation.
        if (savedInstanceState != null) {
            needTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = needTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item means a fetch was running at save time, so track info counts as
            // needed.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String statusText = savedInstanceState.getString("StatusText");
            this.statusText = statusText;
            // The title is pushed to the view at once, before any service connection updates it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshRunning is restored so onCreateOptionsMenu can start the refresh animation
            // again once the menu item exists.
            boolean refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshRunning = refreshRunning;
            boolean needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.needsRefresh = needsRefresh;
            boolean isExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = isExpandable;
        }

        boolean playTrackOnStart = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start; fromNotification only turns off the generic
            // auto play below.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            playTrackOnStart = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play applies only to a fresh launch (no saved state) that did not come from the
        // notification.
        boolean playIt = savedInstanceState == null && !playTrackOnStart;
        autoPlayOnStart = playIt;

        // When the manager is idle, this screen starts its own load or builds the playlist now.
        if (!Radio68052_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68052_track_types, R.array.Radio68052_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The max age is 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day; it becomes 0
                // when a track info dialog is open or pending.
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved shuffle order and repeat OFF, and shown at once.
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
                playlistExpander.id = "Radio68052/radio_playlist_8";
                playlistExpander = playlistExpander.fromResources(
                        this,
                        R.array.Radio68052_track_files,
                        R.array.Radio68052_track_titles,
                        R.array.Radio68052_track_descriptions,
                        R.array.Radio68052_track_types
                );
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.playOrder = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            }
        } else {
            // The manager is busy with a load or expansion; with saved state the flags were
            // already restored above, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68052_track_types, R.array.Radio68052_track_files);
                needsRefresh = playlistExpandable;
            }

            // A running expansion shows the refresh progress, which waits for the menu item if the
            // menu does not exist yet.
            if (Radio68052_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the display rotation at creation in lastRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColors to resolve the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlgi, int position) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running task and removes
                        // the dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar instead of
                // in overflow.
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed (refreshRunning true) starts its progress
        // animation here, once the item is available.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode playOrder;
        Playlist.RepeatMode repeatMode;
        boolean retval = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareStr = "";
                // Prefers the service's title unless it is the no_track placeholder, and appends
                // the current item's URL when shareable; without a track it describes the
                // playlist's current item, and with nothing at all it shares the app title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        shareStr = title;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (shareStr.length() > 0)
                            shareStr = shareStr + " ";
                        shareStr = shareStr + currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareStr = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareStr.length() == 0) {
                    shareStr = getString(R.string.listening_to, AppInfo.getTitle(this, listeningSource));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
                startActivity(shareIntent);
                retval = true;
                break;

            // Stops the service through an intent, whichever playlist it plays.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retval = true;
                break;

            case R.id.shuffle_mode_on:
                playOrder = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playOrder, null);
                break;

            case R.id.shuffle_mode_off:
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playOrder, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;

            // The scroll position is saved first so the refreshed list can return to it;
            // expandPlaylist then starts the manager and the progress.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;

            // This item only shows a toast, whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view was
                // inflated in onCreateDialog.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        View emWrapper;
                        View wrapper;
                        TextView textView;
                        String value;
                        // The title section is always visible and falls back to the
                        // track_has_no_title string when empty.
                        emWrapper = trackInfoView.findViewById(R.id.title_text);
                        if (emWrapper != null) {
                            textView = (TextView) emWrapper;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                value = trackInfoTitle;
                            else
                                value = getString(R.string.track_has_no_title);
                            textView.setText(value);
                        }
                        // Each optional section has a heading, a divider line and a text view that
                        // are shown or hidden together, depending on whether the field is
                        // non-empty; artist, album, year, stats and description all follow this
                        // pattern.
                        wrapper = trackInfoView.findViewById(R.id.artist_heading);
                        emWrapper = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (wrapper != null) {
                                wrapper.setVisibility(View.VISIBLE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (wrapper != null) {
                                wrapper.setVisibility(View.GONE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Album section, shown only with a non-empty album.
                        wrapper = trackInfoView.findViewById(R.id.album_heading);
                        emWrapper = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (wrapper != null) {
                                wrapper.setVisibility(View.VISIBLE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (wrapper != null) {
                                wrapper.setVisibility(View.GONE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Year section, shown only with a non-empty year.
                        wrapper = trackInfoView.findViewById(R.id.year_heading);
                        emWrapper = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (wrapper != null) {
                                wrapper.setVisibility(View.VISIBLE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (wrapper != null) {
                                wrapper.setVisibility(View.GONE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Listener stats section, filled by showTrackInfo for streams and shown
                        // only when stats were present.
                        wrapper = trackInfoView.findViewById(R.id.shoutcast_heading);
                        emWrapper = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (wrapper != null) {
                                wrapper.setVisibility(View.VISIBLE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (wrapper != null) {
                                wrapper.setVisibility(View.GONE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Description section; it alone restores the saved scroll offset.
                        wrapper = trackInfoView.findViewById(R.id.description_heading);
                        emWrapper = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (wrapper != null) {
                                wrapper.setVisibility(View.VISIBLE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll runs in a posted runnable, after layout, because
                                // scrolling before the text is measured would not reach the
                                // offset.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (wrapper != null) {
                                wrapper.setVisibility(View.GONE);
                            }
                            if (emWrapper != null) {
                                emWrapper.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // Works from the stored item; without one, the failure runnable is posted so the
                // progress dialog is not left open.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // For streams the fetch runs only when the URL differs from lastBadHtml; a
                    // match shows the dialog with empty stats without a network call.
                    if (item.source.isStream()) {
                        if (isChangedFrom(item.url)) {
                            trackInfoItem = item;
                            Radio68052StatsListener downloadCallback = new Radio68052StatsListener(this, item);
                            RemoteInfoTask downloadTask = new RemoteInfoTask(downloadCallback);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // For files and assets a details task runs; the item is stored again so a
                        // recreation during the fetch sees it as pending.
                        trackInfoItem = item;
                        Radio68052DetailsListener trackInfoCallback = new Radio68052DetailsListener(this, item);
                        // An asset is opened by path, prefixed with the playlist folder when one
                        // is set; for example folder "tracks" and url "one.mp3" open
                        // "tracks/one.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = infoTask;
                            try {
                                String filePath = item.url;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                    filePath = folder + "/" + filePath;
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                infoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio68052PlainTrackInfo(this, item));
                                }
                            }
                        } else {
                            // Anything else is treated as a remote file, and its info is fetched
                            // from the URL.
                            RemoteFileInfoTask fileInfoTask = new RemoteFileInfoTask(trackInfoCallback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio68052TrackInfoFailed(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermValue, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermValue, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermValue, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes passed on to the
        // base class.
        pendingPermRequest = -1;
        pendingPermValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio68052_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // field keeps its last value and is written with the other fields.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and the same player type as the play intents;
        // serviceBinding blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("quavonix.opera.radio.ws.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, so a repeated onStart does not
        // register twice; onStop unregisters them and sets the fields back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.opera.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.opera.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the current state at once, even before the service connects, using whatever
        // audioService holds.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The timer may be mid-blink, so it is forced visible before the screen goes away.
        blinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio68052_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds if a bind is done or pending, then clears both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping the cached views makes the next updatePlaybackUi look up the title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int primary) {
        if (palette != -1) {
            toolbarSwatchColor = palette;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarSwatchColor);
        }

        // apply toolbar colors
        applyToolbarColors(primary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shuffle and repeat preferences live in this named shared file, separate from the
     * per-activity prefs used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("quavonix.opera.radio.ws.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name; OFF
     * is the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Reads the saved shuffle order, defaulting to SEQUENTIAL when none is stored.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (result == null) {
            if (playlist != null)
                result = playlist.playOrder;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Hands the manager an empty playlist carrying only id, load mode, shuffle order, repeat OFF
     * and class name, through its static current playlist. The manager then fills it from the
     * resource arrays, saves it to the JSON file, and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent playlistManager = new Intent("quavonix.opera.radio.ws.Radio68052.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68052_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
        playlistExpander.id = "Radio68052/radio_playlist_8";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playOrder = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = getClass().getName();
        // The playlist is set before startService, because the manager reads it back from this
        // static slot rather than from the intent.
        Radio68052_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        playlistManager.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68052_track_files);
        playlistManager.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68052_track_titles);
        playlistManager.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68052_track_descriptions);
        playlistManager.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68052_track_types);
        playlistManager.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68052_playlist.json");
        playlistManager.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManager);
        showRefreshProgress();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, and performs any pending auto
     * play once both playlist and service exist. The first call creates the TrackListAdapter;
     * later calls only swap its playlist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68052));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Without a service the flags are kept, so onServiceConnected performs the auto play
        // later.
        if (playlist != null && audioService != null) {
            boolean autoPlay = true;
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                // A stopped service, or one paused in another list, starts the requested track; a
                // service paused in this list keeps its position.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayOnStart) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                autoPlay = false;
            }
            // Once a decision is made with both playlist and service present, generic auto play is
            // cleared so later refreshes do not start playback.
            if (autoPlay)
                autoPlayOnStart = false;
        }
    }

    /**
     * Scrolls to the row index saved by saveListState, or to 0 if none is stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none), and for an existing playlist also its
     * playback state and current index, into this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both playlist and service exist and the service's playlist matches this one;
     * most UI updates are guarded by it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the permission to modify system settings is not checked at
     * runtime, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = android.provider.Settings.System.canWrite(this);
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the action view expands now and refreshRunning stays false;
     * without it refreshRunning turns true, so onCreateOptionsMenu starts the progress once the
     * item exists.
     */
    private void showRefreshProgress() {
        boolean isStarted = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            isStarted = false;
        }
        refreshRunning = isStarted;
    }

    /**
     * Collapses the action view if the item exists and clears any pending start.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshRunning = false;
    }

    /**
     * Refreshes title, timer and buttons only while the service plays this playlist; otherwise the
     * views keep their content.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is read from the service only while trackTitleView is not cached, so
                // receivers that set the title are not overwritten on every refresh.
                if (trackTitleView == null) {
                    String trackTitle = audioService.getTrackTitle();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                String runTime = "0:00";
                if (position != -1)
                    runTime = TimeFormatter.format(position);
                setTimeText(runTime);
                // Removing callbacks before posting keeps a single update loop running after
                // repeated refreshes.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the current playlist in the manager's static slot and asks it to save the JSON file;
     * completion comes back as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent playlistManager = new Intent("quavonix.opera.radio.ws.Radio68052.PlaylistManager.action.SAVE", null,
                this, Radio68052_PlaylistManager.class);
        playlistManager.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68052_playlist.json");
        Radio68052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManager);
    }

    // Hands the new playlist to the audio service, keeping the current track when the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist takes
        // the new one as is.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // When the service holds this screen's own playlist, its index is not remapped;
                // only the playback state is copied below.
                if (!svcPlaylist.equals(playlist)) {
                    // A service playing an unrelated list keeps it, and the method returns before
                    // setPlaylist.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service list's current index is reused only if it still points at the
                    // item the service is playing; otherwise the item is searched in the new list,
                    // first by identity and then by URL. The index carries over as-is, which
                    // assumes both lists share their order.
                    if (index == -1 || !svcPlaylist.getItem(index).isSameTrack(audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(item.url);
                        } else
                            index = -1;
                    }
                    // An index not found (-1) or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copying the state keeps the rows' play or pause indicators consistent with the
                // service after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered nowhere in this class; its receive method does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the service's local broadcasts and ignores all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("quavonix.opera.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quavonix.opera.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or unknown, so the service must
                // always send a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title, switches to the pause button, stops any
                    // blinking and resets progress before the position arrives.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Playing restarts the progress loop through updatePlaybackUi and ends
                    // blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows Play and starts the timer blinking, which marks a paused track.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets progress to 0:00, shows Play, ends blinking and clears the
                    // title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Every state change redraws the rows so each one's play indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String runTime = TimeFormatter.format(seekPosition);
                    setTimeText(runTime);
                } else {
                    int seekPosition = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
                    String runTime = TimeFormatter.format(seekPosition);
                    setTimeText(runTime);
                }
            } else if ("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder; while stopped, any other title is
                // cleared instead of showing leftover text.
                String nowPlayingText = intent.getStringExtra("quavonix.opera.radio.ws.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("quavonix.opera.radio.ws.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a missing message leaves
                // the title alone.
                String errorMessage = intent.getStringExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded playlists replace the current one, a
     * missing save triggers expansion, and errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is false with no service, or when
                // the service's list does not match the old one; a service with no list counts as
                // same, so audioService is never null in the block that uses it.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                Playlist newPlaylist = Radio68052_PlaylistManager.getCurrentPlaylist();
                // The new list takes the saved repeat and shuffle, is reconciled with the service,
                // shown, and saved again.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service already played the old version of this list, it is switched
                    // to the new instance as well.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a reload into a paused service, the timer blinking is restarted to
                    // show the paused state.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the resource arrays are expanded from
                // scratch, and the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist without saving, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playOrder = getPlaylistMode();
                Playlist newPlaylist = Radio68052_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress ends even if the manager returned no playlist.
                hideRefreshProgress();
            } else if ("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("quavonix.opera.radio.ws.Radio68052.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("quavonix.opera.radio.ws.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING affects the
                    // UI, by ending the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for ringtone success and error broadcasts; both branches currently
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quavonix.opera.radio.ws.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback in the background, then redraws the list if anything changed. owner must be set
     * before execute, because every step reads the activity through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68052 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // A file counts as present only when isWifi is true, the path is non-empty and the
                // file exists; on any other network the file counts as absent.
                boolean isWifi = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // With the service on another list, the current item is AudioItem.empty(), so
                    // no row here counts as the playing track.
                    boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
                    boolean same;
                    AudioItem current;
                    if (sameList)
                        current = owner.audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.url;
                        // same marks the row the service is playing; the checks below use it to
                        // decide PLAYING, STREAMING, PAUSED or STOPPED.
                        same = item.isSameTrack(current);
                        if (owner.cacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
                            // A keep-flagged item whose file counts as absent loses the flag.
                            if (cacheItem.keep) {
                                boolean exists = isWifi &&
                                        owner.cacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        (new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists());
                                if (!exists) {
                                    owner.cacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isWifi &&
                                        owner.cacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        (new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists());
                                if (exists) {
                                    owner.cacheService.setItemFlag(fromUri, true);
                                } else {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only when downloads are allowed and the
                            // track is cacheable and not a stream.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isStream())
                                    owner.cacheService.download(item.url);
                            } else {
                                // A record still marked PLAYING or STREAMING for a row the service
                                // is no longer playing is set to STOPPED.
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (!sameList || !same) {
                                        owner.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The service's current row is marked STREAMING or PLAYING while playing,
                        // or PAUSED while paused; a stopped service leaves the record as it is.
                        if (sameList && same) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows that need no update skip
                    // past the changed flag with continue.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromUri = item.url;
                        if (owner.cacheService.isInCache(fromUri)) {
                            boolean exists;
                            CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
                            if (cacheItem.keep) {
                                exists = isWifi &&
                                        owner.cacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        (new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists());
                                if (!exists) {
                                    owner.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                exists = isWifi &&
                                        owner.cacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        (new File(owner.cacheService.getFilePath(cacheItem.filePath)).exists());
                                if (exists)
                                    owner.cacheService.setItemFlag(fromUri, true);
                                else {
                                    owner.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The Boolean result tells onPostExecute whether the adapter needs a redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
