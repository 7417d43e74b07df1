/*
 * Shows one playlist of audio tracks in a list with transport controls, and drives a separate
 * AudioService through start-service intents while staying bound to it to read live state. The
 * playlist is either built at once from resource arrays or loaded or expanded by the
 * Audio536906_PlaylistManager service. In that second case the result arrives as a local broadcast
 * that replaces the playlist field, re-syncs the service and rebinds the adapter. A long-press
 * menu per track offers a track-info dialog filled by background tasks, setting a ringtone after a
 * write-settings and storage permission chain, cache commands for AudioCacheService, and sharing.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the activity's
 * playlist and the service's. onStart binds the service and registers the receivers, and onStop
 * unbinds, unregisters and saves an expandable playlist, so every service-dependent path must
 * tolerate a null audioService.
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
import java.util.ArrayList;

/**
 * Serves as the click listener for the transport buttons and as TrackListAdapter's click and
 * context listener. The adapter's rows therefore report back through onTrackClick and
 * onCreateContextMenu with a list position, which the rest of the class uses as an index into
 * playlist.
 */
public class Audio536906 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {
  private static boolean firstRun = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Intent extra read in onCreate into autoPlayTrack; when it is absent the value is -1, meaning
   * no track is started automatically.
   */
  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. The
   * waiting dialog stays up while an info task runs, and showTrackInfo then replaces it with the
   * info dialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_INFO_WAITING = 3;

  /**
   * Context menu group ids pick the action in onContextItemSelected, while the menu item id
   * carries the track's list position, so one group id serves every row.
   */
  private static final int GROUP_SET_RINGTONE = 1;
  private static final int GROUP_SET_NOTIFICATION = 2;
  private static final int GROUP_SET_ALARM = 3;
  private static final int GROUP_SHARE_AUDIO_ITEM = 4;
  private static final int GROUP_TRACK_INFO = 6;
  private static final int GROUP_CACHE_START_AND_PLAY = 11;
  private static final int GROUP_CACHE_START = 12;
  private static final int GROUP_CACHE_CANCEL = 13;
  private static final int GROUP_PLAY = 14;
  private static final int GROUP_PLAY_FROM_BEGINNING = 15;
  private static final int GROUP_PLAY_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESET_PRIORITY = 18;
  private static final int GROUP_CACHE_DELETE = 19;

  /**
   * All three receivers registered in onStart go through this manager and are unregistered through
   * it in onStop.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * One Toast is reused by showToast so a new message replaces the text on screen instead of
   * queuing behind the previous one.
   */
  private Toast message = null;
  private MenuItem refreshMenuItem;
  private Playlist playlist;
  private CacheSyncTask cacheSyncTask;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Starting tints for the control icons; applyThemeColors replaces both from the toolbar theme or
   * the toolbar swatch before the indicators are tinted by mode.
   */
  private int primaryIconColor = -536870913;
  private int secondaryIconColor = -536870913;
  private int toolbarColor;

  /**
   * Last text put in the track title view. It is saved in instance state, and updatePlayerControls
   * and the receiver compare it with the no_track string to decide whether the shown title may be
   * overwritten.
   */
  private String statusText;

  /**
   * serviceBound is set in onServiceConnected; bindPending is set when bindService is called, so
   * onStart does not bind twice while a connection is still on its way. onStop unbinds when either
   * is set.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheService audioCacheService;

  /**
   * Shared by every instance, since it is static; isParentReachable asks it whether a parent
   * screen can be reached.
   */
  private static AndromoActivity.ActivityChecker parentChecker = new AndromoActivity.ActivityChecker();

  /**
   * Set when the info dialog is shown and cleared by its OK button or cancel; saved so a recreated
   * activity can show the dialog again.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * The info dialog's fields are kept here rather than in the dialog, so onSaveInstanceState can
   * store them and onPrepareDialog can refill a freshly inflated view.
   */
  int trackInfoScrollY;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  String trackInfoTitle;
  /**
   * Item whose details are being fetched. A non-null value after restore makes onCreate treat the
   * track-info dialog as in progress, and onPrepareDialog reads it to start the right task.
   */
  AudioItem pendingItem;
  /**
   * Background task for the current info request; kept so the waiting dialog's cancel and
   * onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * hasNewBadHtml compares a stream's url with this value, and a stream whose url equals it gets
   * an empty statistics dialog without a remote fetch. It is saved under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays describe a playlist that the manager service must expand; it
   * decides whether onRestart reloads and onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both a playlist and a bound service exist; onServiceConnected
   * and refreshAdapter both clear it after acting.
   */
  private boolean autoPlayPending;

  /**
   * refreshVisible remembers a request to show the refresh progress that came before the menu item
   * existed; refreshNeeded decides whether the refresh item stays in the options menu at all.
   */
  private boolean refreshVisible;
  private boolean refreshNeeded;
  private boolean showShareOption = true;
  private boolean showShareAction = true;

  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * Toggled by timeBlinker on each tick to flash the current-time view while playback is paused.
   */
  private boolean timeBlinkOn = false;

  /**
   * -1 until onCreate looks it up from AppInfo; it is passed to AppInfo.getTitle for the fallback
   * share text.
   */
  int listeningSource = -1;
  /**
   * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track position of a ringtone
   * request that is waiting on a permission. Both are -1 when nothing is waiting, and each path
   * out of the permission flow resets them.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionType = -1;
  /**
   * Created with the activity on the main thread, so runnables posted from task callbacks run on
   * the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Connection for AudioService: on connect it stores the service, refreshes the controls,
   * reconciles the two playlists and runs any pending autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds a reference to the service; get() can return null, which is why the code
      // below checks audioService before using it.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updatePlayerControls();

      if (audioService != null) {
        // A service already paused on this activity's playlist gets the blinking time display,
        // matching what the Paused broadcast does.
        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (timeBlinker != null) {
            timeBlinker.start();
          }
        }
      }

      // A service with no tracks is given this activity's playlist without starting playback; a
      // service whose playlist matches is kept, and the activity switches to the service's
      // instance so both share one current index.
      if (playlist != null && audioService != null) {
        Playlist otherPlaylist = audioService.getPlaylist();
        if (otherPlaylist == null || otherPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoStart(false);
        } else if (playlist.matches(otherPlaylist)) {
          // Adopt the service's playlist when it matches ours
          playlist = otherPlaylist;
          audioService.playerType = 0;
          audioService.setAutoStart(false);
          // The adapter is pointed at the adopted instance so highlighted rows follow the
          // service's current track.
          TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(otherPlaylist);
          }
        }

        // A track index from the launching intent wins over autoPlayPending; it is reset to -1 so
        // a later rebind does not start it again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // Leave what the service plays, or pauses in this playlist
          if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
            // Because && binds tighter than ||, track 0 starts when the service is stopped, or
            // when it is paused on a different playlist; a service paused inside this playlist is
            // left alone.
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }

      // The indicators are refreshed after binding because getShuffleMode and getRepeatMode can
      // fall back to the service's values.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection for AudioCacheService; it selects the shared cache file and then merges this
   * screen's own cache file into it, in that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      audioCacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio536906_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioCacheBound = false;
      // The session belongs to the lost connection, so it is dropped with the binding.
      cacheSession = null;
    }
  };
  private CacheSession cacheSession;
  private boolean audioCacheBound;

  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private int autoPlayTrack = -1;
  /**
   * Filled in onCreate from the default display's rotation.
   */
  private int lastRotation = -1;

  /**
   * Flashes the current-time view while paused: each tick applies the current flag and then flips
   * it, so with timeBlinkOn starting false the first tick hides the view. stopTimeBlink stops it
   * and makes the view visible again.
   */
  private PeriodicRunner timeBlinker = new PeriodicRunner(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
        timeBlinkOn = !timeBlinkOn;
      }
    }
  });

  /**
   * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
   * while the service is playing, so the loop ends by itself when playback stops; onStop also
   * removes it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getPosition();
        // A position of -1 means the service has none; the label then shows 0:00.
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
      }
    }
  };

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Records the request and position, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
   * already granted, runs setRingtone at once with the type for the request code. A requested
   * permission comes back in onRequestPermissionsResult under the same code, which maps 1, 2 and 3
   * the same way.
   */
  private void checkStoragePermission(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionType = position;
    if (ContextCompat.checkSelfPermission(Audio536906.this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, the request waits behind the explanation
      // dialog. OK requests the permission with the stored code, and Cancel, the negative button
      // or dismissal clears the pending values.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio536906.this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Audio536906.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;
                  }
                  default: {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(Audio536906.this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    } else {
      // Request codes map to RingtoneManager types: 1 ringtone, 2 notification sound, 3 alarm
      // sound; any other code does nothing.
      switch (requestCode) {
        case 1: {
          setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
          break;
        }
        default:
          break;
      }
      // The request is complete here, so the pending values are reset.
      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
   * milliseconds; onCreate passes 0 while a track-info dialog is being restored and 86400000 (24
   * hours) otherwise, and onRestart passes 86400000. The result arrives as a PlaylistManager
   * broadcast.
   */
  private void refreshPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("quavonix.opera.radio.ws.Audio536906.PlaylistManager.action.LOAD", null, this,
        Audio536906_PlaylistManager.class);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Audio536906_playlist.json");
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  /**
   * Both buttons share one click listener, which tells them apart by the button constant in which;
   * the cancel listener covers back-press dismissal.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Called when an info task finishes. It clears infoTask and pendingItem at once, then posts to
   * the handler so the waiting dialog is removed and the info dialog is shown on the UI thread.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_WAITING);
          // With no statistics (null, or the same object as ListenerStats.empty()) the dialog
          // shows only the item title and an empty statistics section, which onPrepareDialog
          // hides.
          if (stats == null || stats == ListenerStats.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            // With a song title the heading becomes the item title, two line separators and the
            // song title, for example a station name followed by a blank line and the current
            // song.
            String cr = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + cr + cr + stats.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate; only the last has no trailing separator.
            StringBuilder builder = new StringBuilder();
            builder.append(getString(stats.online != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline)).append(cr);
            builder.append(getString(R.string.metadata_current_listeners,
                stats.currentListeners, stats.uniqueListeners)).append(cr);
            builder.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).
                append(cr);
            builder.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).
                append(cr);
            builder.append(getString(R.string.metadata_bitrate, stats.bitrate));
            trackInfoShoutcast = builder.toString();
          }
          // Streams have no artist, year or album here; empty strings make onPrepareDialog hide
          // those sections.
          trackInfoArtist = "";
          trackInfoYear = "";
          trackInfoAlbum = "";
          trackInfoDescription = item.description;
          // A new dialog starts at the top; only a restored dialog reuses a saved scroll offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewBadHtml(item.url);
        }
      });
    }
  }

  /**
   * SEQUENTIAL and unknown modes set the shuffle icon with the secondary tint; SHUFFLE only
   * switches the tint to primary and keeps whatever drawable is shown.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode playOrder) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (playOrder) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Sets the play order on the activity's playlist and on the service's playlist, shuffling where
   * needed, then updates the indicator, stores the mode and shows the optional toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode playOrder, String toastMessage) {
    if (playlist != null) {
      playlist.playOrder = playOrder;
      if (playOrder == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist otherPlaylist = null;
    if (audioService != null) {
      otherPlaylist = audioService.getPlaylist();
    }
    if (otherPlaylist != null) {
      otherPlaylist.playOrder = playOrder;
      if (playOrder == Playlist.ShuffleMode.SHUFFLE) {
        boolean copied = false;
        // The service's list takes a copy of this shuffle order when it is empty or the same size,
        // so both lists play in one order; for example, 10 local and 10 service items share the
        // order, while 10 local and 12 service items make the service shuffle on its own.
        if (playlist != null && playlist.shuffleOrder != null) {
          if (otherPlaylist.items == null || otherPlaylist.items.size() == 0 ||
                  playlist.shuffleOrder.size() == otherPlaylist.items.size()) {
            otherPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
            copied = true;
          }
        }
        if (!copied) {
          otherPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(playOrder);

    SharedPreferences sharedPreferences = getAudioPreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        // Stored by enum name; getSavedShuffleMode reads it back with valueOf.
        editor.putString(PREF_PLAYLIST_MODE, playOrder.name());
        // commit writes synchronously, so the next getShuffleMode call already sees the new value.
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Picks icon and tint per repeat mode: OFF plain icon with the secondary tint, ONE_TRACK the
   * repeat-one icon and ALL_TRACKS the plain icon, both with the primary tint. The filter set at
   * the end replaces any filter applied inside the switch.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int repeatIcon;
      int repeatColor;
      switch (repeatMode) {
        case OFF: {
          repeatIcon = R.drawable.ic_repeat_black_24dp;
          repeatColor = secondaryIconColor;
          break;
        }
        case ONE_TRACK: {
          repeatIcon = R.drawable.ic_repeat_one_black_24dp;
          repeatColor = primaryIconColor;
          break;
        }
        case ALL_TRACKS: {
          repeatIcon = R.drawable.ic_repeat_black_24dp;
          repeatColor = primaryIconColor;
          repeatView.setColorFilter(ThemeResolver.resolveColor(this, R.attr.colorPrimary));
          break;
        }
        default:
          repeatIcon = R.drawable.ic_repeat_black_24dp;
          repeatColor = secondaryIconColor;
          repeatView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }

      repeatView.setImageDrawable(getResources().getDrawable(repeatIcon));
      repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service and on the activity's playlist, updates the indicator, stores the
   * mode by enum name and shows the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences sharedPreferences = getAudioPreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Shows pause only when the caller reports playback and the service is playing this activity's
   * playlist; in every other case play is shown. Button views are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isCurrentTrack = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isCurrentTrack) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isCurrentTrack) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True for a non-null url that differs from lastBadHtml; a null url gives false.
   */
  private boolean hasNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Explains why settings access is needed. OK opens the system screen for this package with
   * request code 50, and onActivityResult then continues into checkStoragePermission with the
   * stored values; any other button or cancel clears them.
   */
  private void showWriteSettingsDialog(int requestCode, int ringtoneType) {
    pendingPermissionRequest = requestCode;
    pendingPermissionType = ringtoneType;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI makes the settings screen open directly on this app's entry.
                intent.setData(Uri.parse("package:quavonix.opera.radio.ws"));
                startActivityForResult(intent, 50);
                break;
              }
              default: {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
          }
        });
  }

  /**
   * Empty or null text is ignored; otherwise the shared Toast is created once and reused.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (message == null) {
        message = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (message != null) {
        message.setText(text);
        message.show();
      }
    }
  }

  /**
   * The view is looked up on first use and cached; a layout without it leaves the call doing
   * nothing.
   */
  private void setTotalTime(String formattedTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(formattedTime);
    }
  }

  /**
   * Derives the icon colors and applies them to the controls. A color of -1 means take the primary
   * color from the toolbar theme, and when the theme attribute resolves to 0 primaryIconColor
   * keeps its value. The secondary color comes from the same theme with the primary as fallback.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeResolver.getPrimaryColor(ThemeResolver.resolveStyle(this, toolbarTheme));
        primaryIconColor = color;
      }
    } else {
      primaryIconColor = color;
    }

    // Without a toolbar theme the secondary color equals the primary.
    secondaryIconColor = primaryIconColor;
    int toolbarTheme = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryIconColor = ThemeResolver.getSecondaryColor(
          ThemeResolver.resolveStyle(this, toolbarTheme), primaryIconColor);
    }

    // Transport buttons, title and both time labels use the primary color; the shuffle and repeat
    // indicators start with the secondary color and are re-tinted by mode later.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryIconColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryIconColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(primaryIconColor);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream and, for the ringtone type only, the device has phone service.
   * It then hands item, folder and type to SetRingtoneService. Each failed check shows a long
   * toast and stops.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        return;
      }
      if (item.source.isStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        return;
      }
      // Notification and alarm sounds can still be set on devices without phone service; only the
      // ringtone type is refused.
      if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
        return;
      }
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
      startService(intent);
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Like setTotalTime, the view is found once and cached; stopTimeBlink and the blinker also use
   * this cached view.
   */
  private void setCurrentTime(String formattedTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(formattedTime);
    }
  }

  /**
   * Moves the playlist's current index, looks the item up through the adapter and returns if none
   * exists; the index change stays in place in that case. Otherwise it gives the service this
   * playlist and sends the play action with the track index.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (audioItem == null) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
      intent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached view makes the next setTrackTitle look the title view up again.
      trackTitleView = null;
      // A play from an unbound state also binds, and onServiceConnected then refreshes the
      // controls; a bound activity refreshes them now.
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerControls();
      }
    }
  }

  /**
   * Besides the base behavior, loads the content ad into the layout slot, as onCreate does.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A normal color of -1 leaves the control bar background unchanged; the dark color goes to
   * applyThemeColors, where -1 falls back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int normalColor, int darkColor) {
    if (normalColor != -1) {
      toolbarColor = normalColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(darkColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio536906_activity_title);
  }

  /**
   * Negative positions, which the adapter can report for rows no longer bound, are ignored.
   */
  @Override
  public void onTrackClick(int position) {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Adds one entry per allowed action, each with the track position as item id and the action as
   * group id. The info entry appears only when the item exists, and the ringtone entry only on
   * devices with phone service.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (showRingtoneOption && hasPhoneService()) {
      menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (showNotificationOption) {
      menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (showAlarmOption) {
      menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (showShareOption) {
      menu.add(GROUP_SHARE_AUDIO_ITEM, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Request 50 is the write-settings screen: if access is now granted and a request is waiting,
   * the flow continues to the storage check; if not, the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
          checkStoragePermission(pendingPermissionRequest, pendingPermissionType);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the transport and indicator buttons by view id. Play, pause and stop need a bound
   * service and send their action as a start-service intent.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();
    if (id == R.id.play) {
      if (audioService == null) {
        return;
      }
      // Play hands over this playlist and starts at its current index, or at 0 when there is no
      // playlist.
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 0);
      startService(intent);

      getEventName();
      getActivityTitleForAnalytics();
    } else if (id == R.id.pause) {
      if (audioService == null) {
        return;
      }
      Intent intent = new Intent(audioService.getPauseAction(), null, this,
          audioService.getClass());
      startService(intent);
    } else if (id == R.id.stop) {
      if (audioService == null) {
        return;
      }
      Intent intent = new Intent(audioService.getStopAction(), null, this,
          audioService.getClass());
      startService(intent);
    } else if (id == R.id.prev) {
      // When the service plays this playlist, prev and next go to the service; otherwise only the
      // local current index moves and the list is redrawn to show it. isPlayingCurrentPlaylist
      // also guarantees audioService is non-null.
      if (isPlayingCurrentPlaylist()) {
        String actionName = audioService.getPrevAction();
        Intent intent = new Intent(actionName, null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        String actionName = audioService.getNextAction();
        Intent intent = new Intent(actionName, null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.TrackAdvance.MANUAL);
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF: {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK: {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

  /**
   * The item id is the track position set in onCreateContextMenu; -1 and unknown groups go to the
   * base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case GROUP_PLAY:
      case GROUP_PLAY_FROM_BEGINNING: {
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Only stores the item and shows the waiting dialog; onPrepareDialog for that dialog starts
      // the matching info task.
      case GROUP_TRACK_INFO: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(DIALOG_TRACK_INFO_WAITING);
          }
        }
        break;
      }
      // Downloads a cacheable, non-stream item: through a DOWNLOAD intent with autoplay off when
      // the cache service is not bound, or by a direct call when it is.
      case GROUP_CACHE_START: {
        if (playlist == null) {
          break;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isStream()) {
          break;
        }
        if (audioCacheService == null) {
          Intent intent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", audioItem.url);
          intent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", false);
          startService(intent);
        } else {
          audioCacheService.download(audioItem.url);
        }
        break;
      }
      // Deletes the cached copy by url, directly when bound or through a DELETE intent otherwise.
      case GROUP_CACHE_DELETE: {
        if (playlist == null) {
          break;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null) {
          break;
        }
        if (audioCacheService != null) {
          audioCacheService.deleteFile(audioItem.url);
        } else {
          Intent intent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", audioItem.url);
          startService(intent);
        }
        break;
      }
      // Starts a download that begins playback when it completes: a PendingIntent for
      // AudioService's play action with this position and playlist is given to the cache service,
      // which holds it for later use.
      case GROUP_CACHE_START_AND_PLAY: {
        if (playlist == null) {
          break;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null || !audioItem.isCacheable() || audioItem.source.isStream()) {
          break;
        }
        // Each PendingIntent gets its own request code from NotificationIdGenerator, because the
        // system reuses an existing PendingIntent when both request code and intent match.
        int intentRequestCode = NotificationIdGenerator.next();
        Playlist localPlaylist = playlist;
        String itemTitle = audioItem.title;
        Intent serviceIntent = new Intent("quavonix.opera.radio.ws.audio.action.PLAY", null, this,
            AudioService.class);
        serviceIntent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", position);
        serviceIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 0);
        if (localPlaylist != null) {
          serviceIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_ID", localPlaylist.id);
        }
        String prefix = Audio536906_PlaylistManager.getActionPrefix();
        serviceIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (itemTitle != null && !itemTitle.isEmpty()) {
          serviceIntent.putExtra("quavonix.opera.radio.ws.extra.TITLE", itemTitle);
        }
        // The playlist load request is wrapped as a PendingIntent too, so the service can reload
        // this playlist's JSON file.
        Intent loadIntent = Audio536906_PlaylistManager.createLoadIntent(this, "Audio536906_playlist.json");
        serviceIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, NotificationIdGenerator.next(),
                loadIntent, 0));
        PendingIntent pendingIntent =
            PendingIntent.getService(this, intentRequestCode, serviceIntent, 0);
        // A null PendingIntent means playback could not be arranged, so nothing is downloaded.
        if (pendingIntent == null) {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service,
              Toast.LENGTH_LONG).show();
          break;
        }
        if (audioCacheService != null) {
          audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
        } else {
          Intent cacheIntent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", audioItem.url);
          cacheIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", true);
          cacheIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT", pendingIntent);
          startService(cacheIntent);
        }
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case GROUP_CACHE_CANCEL: {
        if (playlist == null || audioCacheService == null) {
          break;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null) {
          break;
        }
        audioCacheService.cancelDownload(audioItem.url);
        break;
      }
      // Ringtone, notification and alarm entries share one chain: write-settings access first
      // (through the dialog when missing), then storage permission, then setRingtone.
      case GROUP_SET_RINGTONE: {
        if (showRingtoneOption) {
          if (canWriteSettings()) {
            checkStoragePermission(1, position);
          } else {
            showWriteSettingsDialog(1, position);
          }
        }
        break;
      }
      case GROUP_SET_NOTIFICATION: {
        if (showNotificationOption) {
          if (canWriteSettings()) {
            checkStoragePermission(2, position);
          } else {
            showWriteSettingsDialog(2, position);
          }
        }
        break;
      }
      case GROUP_SET_ALARM: {
        if (showAlarmOption) {
          if (canWriteSettings()) {
            checkStoragePermission(3, position);
          } else {
            showWriteSettingsDialog(3, position);
          }
        }
        break;
      }
      // For the service's current track in this playlist, playback is rewound to 0 and the cache
      // priority reset when the cache service is bound; for other tracks only the priority is
      // reset, and only when the cache service is bound. The list is redrawn when anything
      // changed.
      case GROUP_RESET_PRIORITY: {
        if (audioService == null || playlist == null) {
          break;
        }
        boolean listChanged = false;
        if (playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
          audioService.playerType = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemPriority(playlist.getItemUrl(position), 0);
          }
          listChanged = true;
        } else if (audioCacheService != null) {
          audioCacheService.setItemPriority(playlist.getItemUrl(position), 0);
          listChanged = true;
        }

        if (listChanged) {
          RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        break;
      }
      // Pause and stop act only on the track the service currently plays from this playlist; other
      // rows are ignored.
      case GROUP_PLAY_PAUSE: {
        if (audioService == null || playlist == null) {
          break;
        }
        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position);
        Intent intent;
        if (isCurrentTrack) {
          audioService.playerType = 0;
          audioService.setAutoStart(false);
          intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
        } else {
          break;
        }
        startService(intent);
        break;
      }
      case GROUP_STOP: {
        if (audioService == null || playlist == null) {
          break;
        }
        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position);
        Intent intent;
        if (isCurrentTrack) {
          audioService.playerType = 0;
          audioService.setAutoStart(false);
          intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
        } else {
          break;
        }
        startService(intent);
        break;
      }
      // Shares text built from the item; when buildNowPlayingText returns nothing, the app title
      // from AppInfo is used instead.
      case GROUP_SHARE_AUDIO_ITEM: {
        String nowPlayingText;
        Intent shareIntent = null;

        if (!showShareOption) {
          break;
        }

        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          // Returns at once, since the toast already reported the missing playlist.
          return true;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          nowPlayingText = buildNowPlayingText(audioItem);
          if (nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.listening_to, AppInfo.getTitle(this, listeningSource));
          }
          shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * Sets up views first, then restores saved state and the autoplay extra, then chooses the
   * playlist source: while the manager is loading the activity waits for its broadcast, an
   * expandable playlist is requested from the manager, and any other playlist is built from
   * resources here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio536906_activity_title);

    // The control bar is a ViewStub; an inflated id of -1 (View.NO_ID) keeps the id defined in the
    // music_controls layout.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(-1);
      View contentView = viewStub.inflate();
      if (contentView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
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
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (listeningSource == -1) {
      listeningSource = AppInfo.getListeningSource(this);
    }

    boolean restoreTrackInfoDialog = false;
    // restoreTrackInfoDialog is true when the info dialog was showing or a fetch was pending; it
    // later decides the playlist's maximum age.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoreTrackInfoDialog = showingTrackInfo;
      // The key must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoreTrackInfoDialog = true;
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
      refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }

    autoPlayPending = false;
    // While the manager is already loading, only a first creation computes expandability, and the
    // refresh progress is shown if the manager is expanding.
    if (Audio536906_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio536906_track_types,
            R.array.Audio536906_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio536906_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    } else {
      boolean isExpandable = Playlist.isExpandable(this, R.array.Audio536906_track_types,
          R.array.Audio536906_track_files);
      playlistExpandable = isExpandable;
      if (isExpandable) {
        refreshNeeded = true;
        // A restored info dialog passes 0; otherwise 86400000 ms (24 hours) is passed as the
        // maximum age of the saved playlist.
        refreshPlaylist(!showingTrackInfo && !restoreTrackInfoDialog ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built synchronously from the resource arrays with the saved
        // modes, then bound to the list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio536906/playlist_0";
        builder = builder.fromResources(this, R.array.Audio536906_track_files,
            R.array.Audio536906_track_titles, R.array.Audio536906_track_descriptions,
            R.array.Audio536906_track_types);
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();
        refreshAdapter();
      }
    }

    // Hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 takes the icon colors from the toolbar theme until a swatch arrives in
    // onToolbarSwatchReady.
    applyThemeColors(-1);
  }

  /**
   * The info dialog inflates its view into trackInfoView so onPrepareDialog can fill it, and both
   * OK and cancel clear showingTrackInfo. The waiting dialog is an indeterminate progress dialog
   * whose cancel stops the info task.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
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
      }
      case DIALOG_TRACK_INFO_WAITING: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only a running task is cancelled; with no task the dialog is dismissed by the system
            // and pendingItem stays set.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_TRACK_INFO_WAITING);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  /**
   * Shows share as an action when enabled and keeps refresh only when a refresh is needed. A
   * progress request recorded earlier in refreshVisible is applied once the refresh item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshVisible) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base overload receives the inflater and the menu with false as a third argument.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Stops any running info task and drops the service reference so nothing touches the service
   * after destruction.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position before expanding, so restoreListPosition can return to it
   * when the new playlist is bound.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      // Builds share text from the service when it has a track: the title unless it is the
      // no_track placeholder, plus the url when shareable. Without a service track it uses the
      // playlist's current item, and an empty result falls back to the app title.
      case R.id.share: {
        StringBuilder builder;
        String nowPlayingText = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0) {
            if (!trackTitle.equals(getString(R.string.no_track))) {
              nowPlayingText = getString(R.string.listening_to, trackTitle);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrlShareable()) {
            builder = new StringBuilder(nowPlayingText);
            if (nowPlayingText.length() > 0) builder.append(" ");
            builder.append(currentItem.url);
            nowPlayingText = builder.toString();
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // getCurrentIndex is not -1 here, so the playlist has a current item to describe.
          AudioItem currentItem = playlist.getCurrentItem();
          nowPlayingText = buildNowPlayingText(currentItem);
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppInfo.getTitle(this, listeningSource));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
              this, audioService.getClass()));
        }
        handled = true;
        break;
      }
      // handled stays false for the shuffle items, so the base class also receives them after the
      // mode is set.
      case R.id.shuffle_mode_on:
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode playOrder =
            (item.getItemId() == R.id.shuffle_mode_off) ?
            Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(playOrder, null);
        break;
      }
      case R.id.repeat_mode_off:
      case R.id.repeat_mode_single:
      case R.id.repeat_mode_all: {
        // Repeat changes from the menu need a playlist; without one the item is left to the base
        // class.
        if (playlist == null) {
          break;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (item.getItemId() == R.id.repeat_mode_single) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
        } else if (item.getItemId() == R.id.repeat_mode_all) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        }
        setRepeatMode(repeatMode, null);
        handled = true;
        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Stores the scroll position, playback state and current index each time the activity leaves the
   * foreground.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  /**
   * For the info dialog, fills the title (or a placeholder) and shows the artist, album, year,
   * statistics and description sections, each with heading and line, only when its text is
   * non-empty. For the waiting dialog, starts the task that fetches details for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
      String trackInfoTitle = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
              this.trackInfoTitle : getString(R.string.track_has_no_title);
      if (t != null) {
        t.setText(trackInfoTitle);
      }

      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View line = trackInfoView.findViewById(R.id.artist_line);
      TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoArtist);
          text.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      line = trackInfoView.findViewById(R.id.album_line);
      text = (TextView) trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoAlbum);
          text.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      line = trackInfoView.findViewById(R.id.year_line);
      text = (TextView) trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoYear);
          text.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      line = trackInfoView.findViewById(R.id.shoutcast_line);
      text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoShoutcast);
          text.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      line = trackInfoView.findViewById(R.id.description_line);
      text = (TextView) trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (line != null) {
          line.setVisibility(View.VISIBLE);
        }
        if (text != null) {
          text.setText(trackInfoDescription);
          text.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Scrolling is posted so it runs after the description text has been laid out;
            // earlier, the saved offset could exceed the content height.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (line != null) {
          line.setVisibility(View.GONE);
        }
        if (text != null) {
          text.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_TRACK_INFO_WAITING) {
      // Without a pending item the failure handler is posted. Streams fetch remote statistics
      // unless their url equals lastBadHtml, assets are read through an asset file descriptor, and
      // other files are fetched by url.
      final AudioItem audioItem = pendingItem;
      if (audioItem == null) {
        if (handler != null) {
          handler.post(new Audio536906TrackInfoFailed(this));
        }
        return;
      }

      if (audioItem.source.isStream()) {
        if (hasNewBadHtml(audioItem.url)) {
          pendingItem = audioItem;
          Audio536906StatsListener callback = new Audio536906StatsListener(this, audioItem);
          RemoteInfoTask task = new RemoteInfoTask(callback);
          infoTask = task;
          task.execute(audioItem.url);
        } else {
          showTrackInfo(audioItem, ListenerStats.empty());
        }
      } else {
        pendingItem = audioItem;
        Audio536906DetailsListener callback = new Audio536906DetailsListener(this, audioItem);
        if (audioItem.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(callback);
          infoTask = task;
          try {
            String url = audioItem.url;
            String folder = playlist.folder;
            // Assets live under the playlist folder when it is set, for example folder "audio" and
            // url "a.mp3" open "audio/a.mp3".
            if (folder != null && !"".equals(folder)) {
              url = folder + "/" + url;
            }

            AssetFileDescriptor descriptor = getAssets().openFd(url);
            task.execute(new AssetFileDescriptor[]{descriptor});
          } catch (IOException e) {
            // A missing asset clears the request and shows the plain item details instead.
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio536906PlainTrackInfo(this, audioItem));
            }
          }
        } else {
          RemoteFileInfoTask task = new RemoteFileInfoTask(callback);
          infoTask = task;
          task.execute(audioItem.url);
        }
      }
    }
  }

  /**
   * Checks the submenu entries for the current shuffle and repeat modes, so the menu matches the
   * indicators each time it opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    SubMenu subMenu = null;
    if (menuItem != null) {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode playOrder = getShuffleMode();
        int itemId = R.id.shuffle_mode_on;
        if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        }
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK: {
            itemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            itemId = R.id.repeat_mode_all;
            break;
          }
          default:
            break;
        }
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }

      }
    }

    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /**
   * A grant for codes 1 to 3 sets the matching sound type; a denial does nothing further. Other
   * codes go to the base class, and the pending values are cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  /**
   * Only an expandable playlist is refreshed: an EXPANDED status re-expands from resources and a
   * SAVED status reloads with a 24-hour maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Audio536906_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        refreshPlaylist(86400000L);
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

  /**
   * Records that the activity is being recreated for a configuration change; onPause clears it
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Reads the info dialog's live scroll offset before saving so a recreated dialog opens at the
   * same place.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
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

    outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to AudioService with its START action and registers the three local receivers. Each
   * receiver is created only when its field is null, so a repeated onStart without onStop does not
   * register it twice.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("quavonix.opera.radio.ws.audio.action.START", null, this, AudioService.class);
      intent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("quavonix.opera.radio.ws.broadcast.STATE_CHANGED");
      intentFilter.addAction("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED");
      intentFilter.addAction("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED");
      intentFilter.addAction("quavonix.opera.radio.ws.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("quavonix.opera.radio.ws.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updatePlayerControls();
  }

  /**
   * Undoes onStart: stops timers, saves an expandable playlist unless a save is already running,
   * cancels the cache sync task, unbinds and unregisters receivers. Cached views are dropped and
   * the refresh progress is hidden.
   */
  @Override
  public void onStop() {
    super.onStop();

    stopTimeBlink();
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }

    if (playlistExpandable && !Audio536906_PlaylistManager.isSaving(Audio536906.this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a bind still in progress, which the connection has not confirmed yet.
    if (serviceBound || bindPending) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Records the text in statusText before showing it, so later checks see what was last requested
   * even if the view was missing.
   */
  private void setTrackTitle(String titleText) {
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Registers a playlist carrying this screen's id, modes and class name (built without tracks
   * from resources) with the manager, then asks the manager to expand the resource arrays into it
   * and save the result. The expanded list comes back through PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("quavonix.opera.radio.ws.Audio536906.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio536906_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio536906/playlist_0";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.playOrder = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio536906_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio536906_track_files);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio536906_track_titles);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio536906_track_descriptions);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio536906_track_types);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Audio536906_playlist.json");
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * Creates the adapter on first use or points the existing one at the current playlist, then
   * restores the scroll position. With a bound service it runs a pending autoplay using the same
   * stopped-or-paused-elsewhere rule as onServiceConnected.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      TrackListAdapter adapter = new TrackListAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio536906);
      recyclerView.setAdapter(adapter);
    } else {
      TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null) {
      if (audioService == null) {
        return;
      }

      boolean playlistMatches;
      if (autoPlayTrack >= 0) {
        playlistMatches = playlist.matches(audioService.getPlaylist());
        // As in onServiceConnected, && binds before ||: playback starts when the service is
        // stopped, or paused on another playlist.
        if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        playlistMatches = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Forms "title (album, artist, year)" with only the parts present, appends the url when the item
   * allows sharing it, and wraps the result in the listening_to string. For example, title "Song"
   * with artist "Band" only gives "Song (Band)". Without a title the url alone is used, and an
   * empty result returns "".
   */
  private String buildNowPlayingText(AudioItem item) {
    String title = "";
    if (item != null) {
      title = item.title;
      // Without a title neither details nor the share url are added; only the url stands in.
      if (title == null || title.length() <= 0) {
        title = item.url;
        if (title == null || title.length() <= 0) {
          title = "";
        } else {
          title = item.url;
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          StringBuilder builder = new StringBuilder(title + " (");
          if (hasAlbum) {
            builder.append(album);
            if (hasArtist) {
              builder.append(", ");
              builder.append(artist);
            }
            if (hasYear) {
              builder.append(", ");
              builder.append(year);
            }
          } else if (hasArtist) {
            builder.append(artist);
            if (hasYear) {
              builder.append(", ");
              builder.append(year);
            }
          } else if (hasYear) {
            builder.append(year);
          }
          builder.append(")");
          title = builder.toString();
        }
        if (item.isUrlShareable()) {
          StringBuilder builder = new StringBuilder(title);
          if (title.length() > 0) {
            builder.append(" ");
          }
          builder.append(item.url);
          title = builder.toString();
        }
      }
    }
    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  /**
   * The modes live in this named preferences file; the scroll index, player state and current
   * track go to the activity's own getPreferences file.
   */
  private static final String PREF_FILE_NAME = "quavonix.opera.radio.ws.AudioActivity";
  private static final String PREF_LIST_SCROLL_INDEX = "listIndex";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  private static final String KEY_PLAYER_STATE = "playerState";
  private static final String KEY_CURRENT_TRACK = "currentTrack";

  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
  }

  /**
   * The saved mode wins. Since getSavedRepeatMode defaults to OFF, the playlist and service
   * fallbacks are reached only when getAudioPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode: saved value, then the playlist, then the service, then
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playOrder = getSavedShuffleMode();
    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.playOrder;
      } else if (audioService != null) {
        playOrder = audioService.getShuffleMode();
      } else {
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playOrder;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.RepeatMode repeatMode = null;
    if (preferences != null) {
      String repeatModeString = preferences.getString(PREF_REPEAT_MODE,
          Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.ShuffleMode playOrder = null;
    if (preferences != null) {
      String playModeString = preferences.getString(PREF_PLAYLIST_MODE,
          Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
      playOrder = Playlist.ShuffleMode.valueOf(playModeString);
    }
    return playOrder;
  }

  /**
   * Scrolls to the index stored by saveListPosition, or to 0 when none was stored.
   */
  private void restoreListPosition() {
    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    if (sharedPreferences != null) {
      int positionIndex = sharedPreferences.getInt(PREF_LIST_SCROLL_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(positionIndex);
      }
    }
  }

  /**
   * Stores the first completely visible row; -1, when no row is fully visible, is stored as 0.
   */
  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }

    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == -1) {
      position = 0;
    }

    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putInt(PREF_LIST_SCROLL_INDEX, position);
        if (playlist != null) {
          // Playback state is stored by enum name next to the current index.
          editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
          editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True only when a service is bound and its playlist matches this activity's; most control paths
   * use this to decide whether the service or the local playlist reacts.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
  }

  /**
   * Before Android M write-settings access needs no runtime approval, so the method returns true
   * there.
   */
  private boolean canWriteSettings() {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE is
   * treated as no phone.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Shows progress on the refresh item when the menu exists; otherwise refreshVisible records the
   * request for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshVisible = false;
    } else {
      refreshVisible = true;
    }
  }

  /**
   * Clears the request in either case so a later menu creation does not show progress again.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshVisible = false;
  }

  /**
   * Looks up the seek bar on each call. Without a service playing this playlist it resets bar,
   * times, title and buttons. Otherwise it fills them from the service, starts the progress loop
   * while playing and installs a seek listener.
   */
  private void updatePlayerControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if (audioService == null || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (audioService.hasTrack()) {
      seekBar.setMax(audioService.getDuration());
      // The title is taken from the service only when none is shown or the placeholder is shown,
      // so a now-playing text from a broadcast is not overwritten.
      if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
        String trackTitle = audioService.getTrackTitle();
        setTrackTitle(trackTitle);
      }
      int position = audioService.getPosition();
      String timeString;
      if (position != -1) {
        seekBar.setProgress(position);
        timeString = TimeFormatter.format(position);
      } else {
        seekBar.setProgress(0);
        timeString = "0:00";
      }
      setCurrentTime(timeString);

      int duration = audioService.getDuration();
      if (duration != -1) {
        timeString = TimeFormatter.format(duration);
      } else {
        timeString = "0:00";
      }
      setTotalTime(timeString);

      if (audioService.isPlaying()) {
        // Removing first keeps a single updater in the queue even when this runs repeatedly.
        seekBar.removeCallbacks(progressUpdater);
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }
    // Only user drags seek, and only while the service plays this playlist; the time label follows
    // the drag in both cases.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
        if (!fromUser || audioService == null) {
          return;
        }
        if (isPlayingCurrentPlaylist()) {
          audioService.seekTo(seekPosition);
        }
        setCurrentTime(TimeFormatter.format(seekPosition));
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
   * The playlist goes to the manager through its static holder, then a SAVE request names the JSON
   * file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("quavonix.opera.radio.ws.Audio536906.PlaylistManager.action.SAVE", null, this,
        Audio536906_PlaylistManager.class);
    intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Audio536906_playlist.json");
    Audio536906_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands the loaded playlist to the service, keeping the service's current track when it plays this list
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service holds a different playlist object that matches the new one, the new list's
    // current index is set to the service's current item, found by item and then by url. A service
    // playlist that matches neither leaves the service untouched. Playback state is copied before
    // the new list is handed over.
    if (audioService == null || newPlaylist == null) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      if (!servicePlaylist.equals(playlist)) {
        if (!servicePlaylist.matches(newPlaylist)) {
          return;
        }
        int index = servicePlaylist.getCurrentIndex();
        // A stored index whose item is not the playing track is not trusted, so the index is
        // searched again from the playing item.
        if (index == -1 || !servicePlaylist.getItem(index).isSameTrack(audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
              index = newPlaylist.indexOfUrl(currentItem.url);
            }
          } else {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      newPlaylist.playbackState = audioService.getPlaybackState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 0;
  }

  /**
   * Needs both the blinker and the cached time view; the view is made visible in case a tick left
   * it hidden.
   */
  private void stopTimeBlink() {
    if (timeBlinker == null || currentTimeView == null) {
      return;
    }
    timeBlinker.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  /**
   * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
   * other value.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int stringId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        stringId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        stringId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        stringId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
    }
    return getString(stringId);
  }

  /**
   * Background pass that reconciles cache records with files on disk and with the playback state.
   * The activity field must be set before execute, since doInBackground reads its playlist and
   * services.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio536906 activity;

    @Override
    protected Object doInBackground(Object[] objects) {
      if (activity.playlist == null || activity.audioCacheService == null) {
        return false;
      }

      // Network state is read once, so one pass uses one consistent answer.
      boolean wifiConnected = NetworkState.isWifi();
      boolean downloadAllowed = NetworkState.isDownloadAllowed();

      // Starts as the empty item so isSameTrack has something to compare with when this playlist
      // is not playing.
      AudioItem currentItem = AudioItem.empty();
      boolean playlistIsPlaying;
      if (activity.audioService != null) {
        playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
        if (playlistIsPlaying) {
          currentItem = activity.audioService.getCurrentItem();
        }
      } else {
        playlistIsPlaying = false;
      }
      boolean updated = false;
      int count = activity.playlist.size();

      if (activity.audioService != null) {
        for (int index = 0; index < count && !isCancelled(); index++) {
          AudioItem audioItem = activity.playlist.getItem(index);
          if (audioItem == null) {
            continue;
          }
          String url = audioItem.url;
          boolean isCurrentItem = audioItem.isSameTrack(currentItem);
          if (activity.audioCacheService.isInCache(url)) {
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
            // Kept items lose their flag unless Wi-Fi is connected and the cached file still
            // exists; downloaded items gain the flag when both hold, or are reset to NONE
            // otherwise.
            if (cacheItem.keep) {
              boolean available = wifiConnected && isCachedFileValid(cacheItem);
              if (!available) {
                activity.audioCacheService.setItemFlag(url, false);
                updated = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              boolean available = wifiConnected && isCachedFileValid(cacheItem);
              if (available) {
                activity.audioCacheService.setItemFlag(url, true);
              } else {
                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
              }
              updated = true;
            }
            CacheItem.CacheState state = cacheItem.state;
            // Queued items start downloading only when downloads are allowed and the item is
            // cacheable and not a stream.
            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
              if (audioItem.isCacheable() && !audioItem.source.isStream()) {
                activity.audioCacheService.download(audioItem.url);
              }
            } else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
              // A PLAYING or STREAMING record on any item that is not the service's current track
              // of this playlist is set to STOPPED.
              if (!playlistIsPlaying || !isCurrentItem) {
                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                updated = true;
              }
            }
          }
          // The current track's record mirrors the service: STREAMING or PLAYING while playing,
          // PAUSED while paused.
          if (playlistIsPlaying && isCurrentItem) {
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.audioCacheService.setItemState(url,
                    CacheItem.CacheState.STREAMING);
              } else {
                activity.audioCacheService.setItemState(url,
                    CacheItem.CacheState.PLAYING);
              }
              updated = true;
            } else if (activity.audioService.isPaused()) {
              activity.audioCacheService.setItemState(url,
                  CacheItem.CacheState.PAUSED);
              updated = true;
            }
          }
        }
        return updated;
      } else {
        // Without a service only the file checks run; playback states are left as they are.
        for (int index = 0; index < count && !isCancelled(); index++) {
          AudioItem audioItem = activity.playlist.getItem(index);
          if (audioItem == null) {
            continue;
          }
          String url = audioItem.url;
          if (activity.audioCacheService.isInCache(url)) {
            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
            if (cacheItem.keep) {
              boolean available = wifiConnected && isCachedFileValid(cacheItem);
              if (!available) {
                activity.audioCacheService.setItemFlag(url, false);
                updated = true;
              }
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
              boolean available = wifiConnected && isCachedFileValid(cacheItem);
              if (available) {
                activity.audioCacheService.setItemFlag(url, true);
              } else {
                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
              }
              updated = true;
            }
          }
        }
      }
      return updated;
    }

    /**
     * Valid means a non-empty stored path that resolves through the cache service to an existing
     * file.
     */
    private boolean isCachedFileValid(CacheItem cacheItem) {
      return activity.audioCacheService != null &&
              cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
              ((new File(activity.audioCacheService.getFilePath(cacheItem.filePath)))).exists();
    }

    @Override
    protected void onPostExecute(Object updated) {
      // The result is a Boolean; the list is redrawn only when the pass changed a record and was
      // not cancelled.
      if (!isCancelled() && (Boolean) updated) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("quavonix.opera.radio.ws.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast while the service is not playing this activity's playlist, so another
   * screen's playback does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("quavonix.opera.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("quavonix.opera.radio.ws.extra.STATE");
        intent.getIntExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Preparing shows the new title and the pause button and resets the bar and time to
          // zero.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // A real title is cleared on stop; the no_track placeholder stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            updatePlayerControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          }
          // Paused shows play and starts the blinking time display.
          case Paused: {
            updatePlayPauseButtons(false);
            if (timeBlinker != null) {
              timeBlinker.start();
            }
            break;
          }
          default:
            break;
        }
        // Rows are redrawn after each state change so the highlighted row reflects the new state.
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      } else if ("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
        // The bar and label follow the position sent with the broadcast, 0 when the extra is
        // missing.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty now-playing text shows the placeholder; a text that arrives while stopped with
        // a real title showing blanks the title instead.
        String nowPlaying = intent.getStringExtra("quavonix.opera.radio.ws.extra.NOW_PLAYING_TEXT");
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("quavonix.opera.radio.ws.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title line; a broadcast without a message changes nothing.
        String errorMessage = intent.getStringExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Applies playlists delivered by the manager. LOADED and EXPANDED replace the playlist with the
   * manager's current one, apply the saved modes, sync the service and rebind the list; NOT_LOADED
   * falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service should follow is decided before the playlist field is replaced,
        // against the old playlist; a service with no playlist also counts as matching.
        boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio536906_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = shuffleMode;
          // Syncing comes before rebinding so the adapter sees the current index taken from the
          // service.
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded list is saved back with its new modes and index.
          savePlaylist();

          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          updatePlayerControls();

          if (audioService != null) {
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (timeBlinker != null) {
                timeBlinker.start();
              }
            }
          }
        }
      } else if ("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that could not be loaded is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio536906_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = shuffleMode;

          // Same steps as LOADED without an explicit save, since the expand request carried
          // SAVE_AFTER_EXPANDING.
          syncServicePlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        // The refresh progress ends whether or not the manager returned a playlist.
        hideRefreshAction();
      } else if ("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING acts, by hiding the refresh progress; a missing status is ignored,
        // and valueOf throws on an unknown status name.
        String statusString = intent.getStringExtra("quavonix.opera.radio.ws.PlaylistManager.extra.STATUS");
        if (statusString == null) {
          return;
        }

        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        switch (status) {
          case ERROR_EXPANDING: {
            hideRefreshAction();
            break;
          }
          default:
            break;
        }
      }
    }
  }

}
