/*
 * Shows a radio track list, plays it through a bound AudioService and keeps the list, the controls
 * and a track-details dialog in step with that service. The playlist is either built straight from
 * resource arrays or loaded and expanded by Radio68034_PlaylistManager, which is started as a
 * service and answers with local broadcasts that replace the shared playlist field. onStart binds
 * the audio service and registers three local receivers, and onStop reverses both, so playback
 * callbacks arrive only between those two calls. Most UI updates are gated by isPlaybackActive,
 * which holds only while the service's playlist matches the one shown here. The context menu adds
 * track info, sharing, optional ringtone, notification and alarm setting behind permission
 * prompts, and cache downloads handled by AudioCacheService.
 */
package quavonix.opera.radio.ws;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The list adapter calls back into this activity for row clicks and row context menus, and the
 * control bar buttons share one onClick handler.
 */
public class Radio68034
    extends AndromoActivity
                implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener {
	/**
	 * Found lazily by setCurrentTime; it also serves as the view that progressUpdater is posted on
	 * and the view the blinker toggles, so it must be looked up before either is used.
	 */
	private TextView currentTimeView;
	private boolean cacheBound; // true if the AudioCacheService is bound.
	/**
	 * Last text passed to setTrackTitle, kept even when no view was found so it can be saved in
	 * the instance state and compared with the "no track" string when playback stops.
	 */
	private String statusText;
	/**
	 * Starting value only; applyToolbarColor replaces it with the icon color, or with the theme's
	 * secondary color when the toolbar theme resolves.
	 */
	private int toolbarTextColor = 0xdfffffff;
    /**
     * -1 means "not looked up yet"; onCreate fills it from AppInfo, and sharing uses it as the
     * fallback text when no track details are available.
     */
    int listeningSource = -1;
	/**
	 * True while the details dialog is on screen; it survives recreation through the saved state
	 * and is cleared by the dialog's OK button or by cancelling.
	 */
	boolean showingTrackInfo;
	/**
	 * Also saved as a parcelable, so a recreated activity knows a details fetch was under way and
	 * loads the playlist with a zero maximum age.
	 */
	AudioItem pendingTrackItem; // track item for which we're getting info--displayed when complete.
	/**
	 * These six fields are filled by showTrackInfo or by the file-info callback and read by
	 * onPrepareDialog; a null or empty field hides its heading, divider and text in the dialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Null until the connection delivers it and again after onDestroy, so every use checks for
	 * null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop, so a background sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;

	// These are in the details dialog.
	TrackInfoTask trackInfoTask;
	/**
	 * Vertical scroll of the details dialog: read from the live view in onSaveInstanceState,
	 * reapplied after layout in onPrepareDialog, and reset to 0 whenever new details are shown.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog and kept for onPrepareDialog, which fills it each time the dialog
	 * is shown.
	 */
	private View trackInfoView;
	/**
	 * URL of the last stream whose stats fetch failed; isNewHtml refuses that URL so reopening its
	 * details skips the network until a different stream's fetch succeeds and clears it.
	 */
	volatile String lastBadHtml;

	/**
	 * Codes 1 to 3 are both the permission request code and the value parked in
	 * pendingRequestCode; each maps to one RingtoneManager type in applySoundWithPermission and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * Activity-result code for the system write-settings screen, handled in onActivityResult and
	 * kept apart from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Ids for the managed dialog API: showDialog leads to onCreateDialog once and onPrepareDialog
	 * on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups.
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Context menu items carry the track position as their item id and the action as their group
	 * id; onContextItemSelected switches on the group and reads the position back from the id.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Decides whether the playlist is loaded and expanded by the manager service instead of built
	 * from resources; it also controls saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable; // Can we expand a playlist?

	/**
	 * True only for a fresh launch that did not come from a notification; consumed by the first
	 * place that can decide whether to start track 0.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Set when the activity is retained for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built with a refresh item; startRefreshSpinner falls back to
     * startProgressWhenReady when it is missing.
     */
    private MenuItem refreshMenuItem;
	/**
	 * May stay null when the layout has no seek bar; progressUpdater and the position broadcast
	 * then update the time text alone.
	 */
	private SeekBar seekBar;
	/**
	 * Records a spinner request that arrived before the menu existed, so onCreateOptionsMenu can
	 * start it later; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the menu; it is set only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * The list shown by the adapter; replaced whenever the manager broadcasts a loaded or expanded
	 * list, and may become the very same object the service holds.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
    /**
     * Both hold a ringtone-type request across permission dialogs and the settings screen; -1
     * means nothing pending, and each path that ends a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean firstLaunch = true;
    private Toast toast = null;
    private int toolbarIconColor = 0xdfffffff;
    /**
     * bindRequested is raised before bindService returns, so onStart cannot bind twice while the
     * connection is still on its way; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarSwatchColor;
	/**
	 * With these starting values the context menu offers track info and share, while the three
	 * sound entries stay hidden.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and it
	 * is cleared once a start decision has been made.
	 */
	private int autoPlayTrack = -1;

	// Blinks the current time while playback is paused.
	private PeriodicRunner timeBlinker = new PeriodicRunner(new Runnable() {
		@Override
		public void run()
		{
			// Each tick shows or hides the time in turn; stopBlinking later forces it back to
			// visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Static, so one checker is shared by all instances of this activity.
	 */
	private static AndromoActivity.ActivityChecker parentChecker =
			new AndromoActivity.ActivityChecker();

	/**
	 * Connection to the audio service--gets and sets the private {@code audioService} member variable.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceReference; the result is still checked
			// for null below before use.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
            // Runs first so the title, time and buttons reflect whatever the service was already
            // doing before this instance existed.
            syncPlaybackUi();
			// A service paused in this same playlist makes the time blink straight away, matching
			// what the Paused broadcast would do.
			if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// We may need to set the audio playlist (if we restore to a new instance of the activity).
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that matches this one is adopted, so activity and
				// service share one object and one current index; a non-empty playlist that does
				// not match is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service has no playlist or an empty one, this list is handed over
				// instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						// Tell the service we don't auto-advance.
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// Hands the activity's list to a service that had nothing to play.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Tell the service we don't auto-advance.
					audioService.setAutoStart(false);
				}
				// A track requested by the launching intent wins over the plain auto-start, and
				// both flags are cleared so refreshAdapter will not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					// Leave what the service plays, or pauses in this playlist
					if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
						// && binds tighter than ||: track 0 starts when the service is stopped, or
						// paused on a different playlist; a service paused on this playlist, or
						// one that is playing, is left untouched.
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	// Connection to AudioCacheService.
	private ServiceConnection cacheConnection = new ServiceConnection() {
		final String CACHE_FILENAME = "audio_cache.dat";
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before the activity-specific file name is passed
			// to mergeAndDelete.
			audioCacheService.selectFile(CACHE_FILENAME);
			audioCacheService.mergeAndDelete("Radio68034_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Losing the cache service also drops the cache session that depended on it.
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Reads the service position, writes the time (and the seek bar when present) and reposts
	 * itself every 1000 ms only while the service is playing, so the chain ends on its own after a
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar == null) {
					// A position of -1 is shown as 0:00.
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// syncPlaybackUi removes a pending copy before posting, so only one chain
						// runs at a time.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					seekBar.setProgress(pos);
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text, for example title "Tune", artist "Band", no album and year "1999"
	 * gives "Tune (Band, 1999)", followed by a space and the URL when the item's URL may be
	 * shared.
	 */
	private String buildListeningText(AudioItem item)
	{
		// Listening to XXX (Artist, Album, Year)
        String listeningToString = "";
        // A null item leaves the text empty, so the method returns "".
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            String uri = item.url;
            // Commas separate only the parts that are present: artist and year without an album
            // gives "(Band, 1999)", and a year alone gives "(1999)".
            if (title != null && title.length() > 0) {
                listeningToString = title;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningToString += " (";
                    if (hasArtist) {
                        listeningToString += artist;
                        if (hasAlbum) {
                            listeningToString += ", " + album;
                        }
                        if (hasYear)
                            listeningToString += ", " + year;
                    } else if (hasAlbum) {
                        listeningToString += album;
                        if (hasYear)
                            listeningToString += ", " + year;
                    } else if (hasYear)
                        listeningToString += year;
                    listeningToString += ")";
                }
                // The URL is appended only when the item reports it as shareable.
                if (item.isUrlShareable()) {
                    if (listeningToString.length() > 0)
                        listeningToString += " ";
                    listeningToString += uri;
                }
            } else {
                // With no title the URL is used on its own, without the shareability check applied
                // in the titled branch.
                if (uri != null && uri.length() > 0) {
                    listeningToString = item.url;
                }
            }
        }
        // An empty result stays "" instead of being wrapped in listening_to, so callers can test
        // its length and fall back to the source name.
        return listeningToString.length() > 0 ? getString(R.string.listening_to, listeningToString) : "";
	}


	/**
	 * Names of the parent activities come from a string array resource, not from code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Radio68034_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Parks the request first so any later answer (rationale dialog, permission result, settings
	 * screen) knows the type and track; with storage permission already granted it sets the sound
	 * at once and clears the pending values.
	 */
	private void applySoundWithPermission(int requestCode, int position)
	{
		// Set the pending item number, which we use to find out which file
		// to set as the ringtone. If we were given permission, set the ringtone
		// now.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
		// When the system says to show a rationale, the explanation dialog comes first and only OK
		// goes on to the permission request.
		boolean needPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		if (needPermission) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; request the permission if they agree.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is taken from the parked field, which
										// is why the outer method stores it before showing the
										// dialog.
										ActivityCompat.requestPermissions(Radio68034.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// showConfirmDialog gives OK and Cancel the same listener, so
									// every answer other than OK drops the pending request.
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// We have permission, so set the sound now.
			switch (requestCode) {
				// Codes 1, 2 and 3 pick ringtone, notification and alarm; any other code sets
				// nothing but still clears the pending state.
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
					setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
					setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when the app may not change system settings: parks the request, asks for confirmation,
	 * then opens the system write-settings screen; onActivityResult rechecks the permission and
	 * continues with applySoundWithPermission.
	 */
	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings screen for this app directly
								// instead of the full app list.
								intent.setData(Uri.parse("package:quavonix.opera.radio.ws"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Loads the playlist for this particular activity.
	 * @param maxAge Maximum age in milliseconds.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Asks the manager service to load the saved playlist file, giving the maximum age in
		// milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		// PlaylistManagerReceiver.
		Intent intent = new Intent("quavonix.opera.radio.ws.Radio68034.PlaylistManager.action.LOAD",
				null, this, Radio68034_PlaylistManager.class);
		intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68034_playlist.json");
		intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * One listener serves both buttons and must switch on the button id; back or a touch outside
	 * reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Clears the task and pending item at once, then on the handler's thread swaps the progress
	 * dialog for the details dialog; artist, album and year stay empty because stream stats do not
	 * carry them.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					Radio68034.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					trackInfoTitle = "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = "";
					trackInfoDescription = "";
					String line = System.getProperty("line.separator");
					// ListenerStats.empty(), which the failure path passes, is compared by
					// reference here, so a failed fetch shows only the item title and description.
					if (info != null && info != ListenerStats.empty()) {
						trackInfoTitle = item.title;
						// With item title "Station" and song title "Tune" the title becomes
						// "Station", two line separators, then "Tune".
						if (info.getSongTitle().length() > 0)
							trackInfoTitle += line + line + info.getSongTitle();
						// The stats block lists online state, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						trackInfoShoutcast = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + line
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + line
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio68034.this.showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		// Show Toast
		if (message != null && message.length() > 0) {
			// Created lazily with empty text; setText fills it each time.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Pause shows only when the service is playing and its playlist matches this one; in every
	 * other case play shows, so exactly one of the two is visible when both buttons exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaybackActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * A null URL counts as not new, and so does the URL that failed last.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise the cache
	 * path is turned into a file path and checked on disk.
	 */
	boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * 0xffffffff is the int -1 that onCreate passes; it means "resolve the color from
	 * toolbar_theme", while any other value is taken as the icon color as given.
	 */
	private void applyToolbarColor(int iconColor)
	{
		// Make them all the same color.
		if (iconColor == 0xffffffff) {
			// Use icon color for icon color (toolbar_theme).
			int textThemeAttr = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme); // Get resource ID for toolbar_theme attribute.
			// An unresolved theme attribute (0) leaves toolbarIconColor at its previous value.
			if (textThemeAttr != 0) {
				iconColor = ThemeResolver.getPrimaryColor(ThemeResolver.resolveStyle(this, textThemeAttr));
				toolbarIconColor = iconColor;
			}
		} else {
			// Otherwise we got the icon color already so set the member variable.
			toolbarIconColor = iconColor;
		}
		// The text color starts as the icon color and becomes the theme's secondary color when the
		// toolbar theme resolves.
		toolbarTextColor = toolbarIconColor;
		int textThemeAttr = ThemeResolver.resolveAttr(this, R.attr.toolbar_theme); // Get resource ID for toolbar_theme attribute.
		if (textThemeAttr != 0) {
			toolbarTextColor = ThemeResolver.getSecondaryColor(ThemeResolver.resolveStyle(this, textThemeAttr), toolbarIconColor);
		}
		// Play, pause and stop are tinted, and the title and time text are colored, all with
		// toolbarIconColor.
		ImageView iv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		TextView tv;
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(toolbarIconColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(toolbarIconColor);
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

	}

	/**
	 * @param position Item position to set as ringtone/notification sound/alarm sound.
	 * @param toneType RingtoneManager type. One of TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM.
	 */
	private void setRingtoneFor(int position, int toneType)
	{
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and for ringtones a phone radio; only then is SetRingtoneService started.
		if (!isExternalStorageMounted()) {
			// getSoundTypeName throws for any type other than the three RingtoneManager types that
			// callers pass.
			Toast.makeText(Radio68034.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if (item != null) {
				// Live streams cannot become a tone; devices without telephony refuse only the
				// ringtone type.
				if (item.source.isStream()) {
					// Show Toast
					Toast.makeText(Radio68034.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
					// Show Toast
					Toast.makeText(Radio68034.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The item, the playlist folder and the tone type travel as extras; the
					// service reports back with RINGTONE_SET or ERROR to SetRingtoneReceiver.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_TYPE", toneType);
					startService(setRingtoneIntent);
				}
			} else {
				String msg = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.error_no_playlist);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Looks the time view up once and caches it; a layout without it makes this a no-op.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

    /**
     * Marks the index as current, then starts the service with a play action so it keeps running
     * beyond the binding; nothing is sent while the adapter lacks the item or the service is not
     * connected.
     */
    private void playTrackAt(int index)
    {
		// Moving the current index first lets the adapter mark the row even before the service
		// reports back.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item is read from the adapter, which holds the same list as the playlist field.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play action and service class come from the service instance, and the index
            // travels as TRACK_INDEX.
            Intent iPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            iPlay.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", index);
            startService(iPlay);
			// Dropping the cached title view makes syncPlaybackUi re-read the title, since it sets
			// the title only while this reference is null.
			trackTitleView = null;
            // Without a binding the UI syncs when the connection arrives; with one it syncs now.
            if (!serviceBound) {
				bindRequested = true;
				bindService(iPlay, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
        }
    }

    /**
     * Stores the text before the view lookup so it is saved even when the layout has no title
     * view.
     */
    private void setTrackTitle(String title)
    {
		statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for messages; an unknown type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int toneType)
	{
		switch (toneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String analyticsEventName()
	{
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Registers a fresh playlist description with the manager, then asks it to expand the resource
	 * track arrays and save the result; the spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void startPlaylistExpansion()
	{
		// The application context is used for the intent, so the request is not tied to this
		// activity instance.
		Intent intent = new Intent("quavonix.opera.radio.ws.Radio68034.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio68034_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio68034/radio_playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getCurrentPlayOrder();
		// We need to reset repeat mode.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		// The manager reads this static current playlist when it handles the EXPAND action, so it
		// must be set before startService.
		Radio68034_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68034_track_files);
		intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68034_track_titles);
		intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68034_track_descriptions);
		intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68034_track_types);
		intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68034_playlist.json");
		intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use with this activity as click and context listener, or swaps
	 * in the new playlist, then restores the scroll and makes any pending auto-play decision.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		// The adapter is built once; later calls only give it a new playlist.
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68034);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position comes from the saved preference, not from the adapter.
		restoreScrollPosition();
		// Start a pending auto-play track once the playlist is available.
		if (playlist != null && audioService != null) {
			// When the playlist or service is missing the auto-play flags stay set, so the service
			// connection can act on them later.
			if (autoPlayTrack >= 0) {
				// Example: autoPlayTrack 2 with a stopped service starts track 2, while a service
				// playing anything is not interrupted; either way the request is then cleared.
				boolean match = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an auto-start request there is nothing left to decide.
				if (!autoPlayOnStart)
					return;
				boolean match = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !match)) {
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Named preference file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("quavonix.opera.radio.ws.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		// The saved enum name is parsed with valueOf, and OFF is the default when nothing is
		// stored.
		return Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Gets the current order for the playlist.
	 */
	private Playlist.ShuffleMode getCurrentPlayOrder()
	{
		// The saved order comes from PLAYLIST_MODE, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode order = Playlist.ShuffleMode.valueOf(getAudioPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else if (audioService != null) {
				order = audioService.getShuffleMode();
			} else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Sets the order on the activity's playlist and on the service's playlist (they may be the
	 * same object), persists it and shows the optional toast.
	 */
	private void setPlayOrder(Playlist.ShuffleMode order, String toastString)
	{
		Playlist servicePlaylist;
		if (playlist != null)
			playlist.playOrder = order;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// Set sort order for the service's playlist.
		if (servicePlaylist != null)
			servicePlaylist.playOrder = order;
		// commit writes synchronously, so the next getCurrentPlayOrder call already sees the new
		// value.
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	/**
	 * The service hears the new mode through its own setter, while the local playlist only has its
	 * field set; the mode is then persisted like the play order.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
	{
		// Skipped while unbound; the saved preference is read again when a playlist is loaded.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	/**
	 * Reads the activity's private preferences, where saveScrollPosition stores "listIndex"; 0 is
	 * used when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final String KEY_INDEX = "listIndex";
			final int DEFAULT_INDEX = 0;
			int listIndex = prefs.getInt(KEY_INDEX, DEFAULT_INDEX);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index when a playlist exists.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Stops the blinker and forces the time visible, so pausing mid-blink cannot leave it hidden.
	 */
	private void stopBlinking()
	{
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (timeBlinker != null)
			timeBlinker.start();
	}

	/**
	 * Finds the seek bar lazily, then zeroes both it and the time text.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The central gate: true only when the service is bound and its playlist matches this
	 * activity's, so controls and broadcasts from another playlist are ignored.
	 */
	private boolean isPlaybackActive()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 no runtime grant exists for system settings, so the answer is true.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A missing telephony manager is treated as having telephony; PHONE_TYPE_NONE marks devices
	 * without a phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE disables the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only for the fully mounted state; read-only or absent storage returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows share as an always-visible action or removes it, and keeps refresh only for expandable
	 * playlists, starting a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		// Share becomes a toolbar action with its own icon.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered so the spinner can expand its action view later.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Expands the refresh item's action view as a busy indicator; before the menu exists it only
	 * records the request.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred request as well, so a menu built later does not start a stale spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Runs only while this playlist is active: sets the title, time and buttons from the service
	 * and restarts the one-second time updater when playing.
	 */
	private void syncPlaybackUi()
	{
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				// The title is set only when the cached view reference is null, which happens
				// after onStop or playTrackAt; otherwise the broadcasts keep the title current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps a single updater chain; without it each sync
					// would add another one-second loop.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager saves whatever playlist is set as its static current one, so it is set right
	 * before the SAVE request.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("quavonix.opera.radio.ws.Radio68034.PlaylistManager.action.SAVE",
				null, this, Radio68034_PlaylistManager.class);
		intent.putExtra("quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", "Radio68034_playlist.json");
		// Also replaces any list left there by an earlier expansion.
		Radio68034_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the audio service's playlist to the given loaded playlist, keeping the
	 * service's current track and playback state.
	 */
	private void syncServicePlaylist(Playlist fullPlaylist)
	{
		// Callers pass the playlist field itself after replacing it, so fullPlaylist and playlist
		// are the same object here.
		if (audioService == null || fullPlaylist == null)
			return;
		// A service without a playlist simply receives the loaded one.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			// When the service already holds this exact list, only the playback state is copied.
			if (!servicePlaylist.equals(playlist)) {
				// A service playing some other playlist is left alone and keeps its own.
				if (!servicePlaylist.matches(fullPlaylist))
					return;
				// Carry the service playlist's current index over to the loaded playlist.
				int currentIndex = servicePlaylist.getCurrentIndex();
				// The service's index is kept when it still points at the service's current item;
				// otherwise the loaded list is searched, first by item and then by URL.
				if (currentIndex == -1 || !servicePlaylist.getItem(currentIndex).isSameTrack(audioService.getCurrentItem())) {
					// Find the current track by item, then by URI.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// Example: a service index of -1 with current item X at position 6 of the
						// loaded list yields 6.
						currentIndex = fullPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
							currentIndex = fullPlaylist.indexOfUrl(currentItem.url);
					} else {
						currentIndex = -1;
					}
				}
				// Indexes that are not found (-1) or out of range leave the loaded list's current
				// index as it was.
				if (fullPlaylist.isValidIndex(currentIndex))
					fullPlaylist.setCurrentIndex(currentIndex);
			}
			// The service's playback state is copied so rows show playing or paused correctly
			// after the swap.
			fullPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(fullPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Play hands this playlist to the service and starts it; pause and stop go to the service
	 * whatever it is playing; previous and next go through the service only while this playlist is
	 * active and otherwise just move the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play takes the service over for this playlist even when it was playing
					// another one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent iPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Get the current track index, if any, or 0.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					// The current index of this playlist is sent as TRACK_INDEX, or 0 when there
					// is no playlist.
					iPlay.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", index);
					iPlay.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
					startService(iPlay);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// Not playing this playlist: the local cursor moves and the list is redrawn, but
				// nothing starts playing.
				if (isPlaybackActive()) {
					Intent it = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(it);
				} else if (playlist != null) {
					// Steps this playlist's cursor back without involving the service.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					String msg = getString(R.string.error_no_playlist);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaybackActive()) {
					Intent in = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(in);
				} else if (playlist != null) {
					playlist.advance(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					String msg = getString(R.string.error_no_playlist);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles from the saved order, so the choice persists and the toast states the
				// new mode.
				if (getCurrentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles the saved mode OFF, one track, all tracks, then back to OFF.
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
					case OFF:
						// Repeat one.
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// repeat all.
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// repeat off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/** Called when the user clicks a track in the list. */
	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; otherwise the generic menu
				// title is shown.
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id holds the track position; -1 goes to the base class.
		int position = menuItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(menuItem);
		int groupId = menuItem.getGroupId();
		// Each group id selects one action for the track at that position.
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO:
				// showDialog leads to onPrepareDialog, which starts the fetch for
				// pendingTrackItem.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// The settings grant is checked first; the storage permission comes next
					// inside applySoundWithPermission.
					if (canWriteSettings())
						applySoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
					else
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings())
						applySoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
					else
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings())
						applySoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
					else
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// An item that yields no text falls back to the source name, so the
							// share always has some text.
							String listeningToString = buildListeningText(item);
							if (listeningToString.length() == 0)
								listeningToString = getString(R.string.listening_to, AppInfo.getTitle(this, listeningSource));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Builds an AudioService play intent wrapped in a PendingIntent and passes it with the
			// download, either to the bound cache service or through a DOWNLOAD intent when
			// unbound.
			case 11:
				// Download the track and play it when ready.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.source.isStream()) {
						// Each PendingIntent gets a fresh request code; PendingIntent matching
						// ignores extras, so shared codes would make them collapse into one.
						int requestCode = NotificationIdGenerator.next();
						Playlist current = playlist;
						String title = item.title;
						// The play intent names AudioService directly, so it works even when no
						// service is bound at the time it fires.
						Intent playIntent = new Intent("quavonix.opera.radio.ws.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("quavonix.opera.radio.ws.extra.TRACK_INDEX", position);
						playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
						if (current != null) {
							playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio68034_PlaylistManager.actionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("quavonix.opera.radio.ws.extra.TITLE", title);
						}
						// A second PendingIntent that reloads the saved playlist file travels
						// inside the play intent.
						Intent loadIntent = Radio68034_PlaylistManager.createLoadIntent(this, "Radio68034_playlist.json");
						playIntent.putExtra("quavonix.opera.radio.ws.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIdGenerator.next(), loadIntent, 0));
						// A null PendingIntent ends in the "unable to start" toast instead of a
						// download.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the request is
							// delivered as a service intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.url, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", item.url);
								downloadIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", true);
								downloadIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads without autoplay; only cacheable, non-stream items qualify.
			case 12:
				// Download the track.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isCacheable() && !item.source.isStream()) {
						// Unbound: the request goes out as a DOWNLOAD intent with AUTOPLAY false.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", item.url);
							downloadIntent.putExtra("quavonix.opera.radio.ws.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(item.url);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; when unbound nothing happens.
			case 13:
				// Cancel the track's download.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.url);
					}
				}
				break;
			// Both groups start the track like a row click.
			case 14:
			case 15:
				playTrackAt(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Acts only on the current track of the active playlist; other positions are ignored.
			case 16:
				// Pause the track if it's the current one.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the track if it's the current one.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// The current track of the active playlist seeks to 0; in every case with a bound
			// cache service the item's cache priority is reset to 0 and the list redrawn.
			case 18:
				// Rewind the track to the beginning.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Seeking is direct on the service, with no intent involved.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemPriority(playlist.getItemUrl(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						// Tracks that are not current only have their priority reset.
						audioCacheService.setItemPriority(playlist.getItemUrl(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletion goes to the bound cache service directly or, when unbound, as a DELETE
			// intent.
			case 19:
				// Delete the track's download.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("quavonix.opera.radio.ws.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("quavonix.opera.radio.ws.extra.FROM_URI", item.url);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFile(item.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group reports true, even when its checks stopped it from doing anything.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class runs first; the views looked up below must exist by then.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio68034_activity_title);
		// The control bar comes from a stub filled with the radio controls layout; a failed
		// inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep their own id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		// The buttons are cached for updatePlayPauseButtons and all route to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		// The list must exist before refreshAdapter or playTrackAt run, since both use it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up once; a value already set is kept.
		if (listeningSource == -1)
			listeningSource = AppInfo.getListeningSource(this);
		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true when the dialog was showing or a fetch was pending, which
		// makes the playlist load with a zero maximum age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			// Keys here must match onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// The item is restored so onPrepareDialog can restart the fetch for the re-shown
			// progress dialog.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			// Restored so the spinner and the refresh action come back in the same state.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		// AutoPlayTrack asks for a particular track; fromNotification suppresses the automatic
		// start.
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Example: a fresh launch from the launcher gives true, while a launch from the
		// notification or a recreated activity gives false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is already busy, another request is not started; the running one will
		// broadcast its result.
		if (!Radio68034_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are loaded asynchronously; plain ones are built here from the
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68034_track_types, R.array.Radio68034_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed while the details dialog is involved.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// The same id, load mode, order, repeat mode and class name as the expansion path,
				// but filled synchronously from resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio68034/radio_playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68034_track_files,
						R.array.Radio68034_track_titles, R.array.Radio68034_track_descriptions,
						R.array.Radio68034_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.playOrder = getCurrentPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.className = getClass().getName();
				// The list is ready at once, so the adapter is filled immediately.
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// Without saved state the flags are recomputed from the resources; with saved state
			// they were restored above.
			if (savedInstanceState == null) {
				// One assignment sets both fields to the same answer.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68034_track_types, R.array.Radio68034_track_files);
			}
			// A running expansion keeps its spinner across recreation.
			if (Radio68034_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		// Hardware volume keys adjust music volume while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The display rotation is recorded at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 is 0xffffffff, so the icon color is resolved from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every show; the details dialog is filled from the fields, and the progress
		// dialog starts the fetch.
		super.onPrepareDialog(id, dialog);
		// Each of the five sections shows its heading, divider and text only when its field is
		// non-empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the "no title" string instead of a blank.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					tv.setText(title);
				}
				// Handle Artist.
				View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
				// The artist, album, year, stats and description sections repeat the same
				// visible-or-gone pattern.
				View viewLine = trackInfoView.findViewById(R.id.artist_line);
				TextView viewText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoArtist);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
				// Handle Album.
				viewHeading = trackInfoView.findViewById(R.id.album_heading);
				viewLine = trackInfoView.findViewById(R.id.album_line);
				viewText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoAlbum);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
				// Handle Year.
				viewHeading = trackInfoView.findViewById(R.id.year_heading);
				viewLine = trackInfoView.findViewById(R.id.year_line);
				viewText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoYear);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
				// Handle Shoutcast.
				viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
				viewText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoShoutcast);
						viewText.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
				// Handle Description.
				viewHeading = trackInfoView.findViewById(R.id.description_heading);
				viewLine = trackInfoView.findViewById(R.id.description_line);
				viewText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (viewText != null) {
						viewText.setText(trackInfoDescription);
						viewText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text is laid out; scrolling
						// before layout would have no content height to move through.
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (viewHeading != null) {
						viewHeading.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (viewText != null) {
						viewText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A null pending item, for example after recreation without one, just removes the
			// progress dialog.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Streams fetch listener stats; files fetch tag details from assets or from the
				// network.
				if (item.source.isStream()) {
					// Live stream: fetch the stream status.
					if (isNewHtml(item.url)) {
						pendingTrackItem = item;
						// Both outcomes end in showTrackInfo; success clears the failed URL and
						// failure records it.
						DownloadListener listener = new DownloadListener() {
							@Override
							public void onSuccess(ListenerStats stats)
							{
								lastBadHtml = null;
								showTrackInfo(item, stats);
							}

							@Override
							public void onDownloadFailed(String url, int error)
							{
								// Remembering the failed URL makes the next request for it skip
								// straight to basic details.
								lastBadHtml = item.url;
								showTrackInfo(item, ListenerStats.empty());
							}
						};
						// The task is kept so cancelling the progress dialog or destroying the
						// activity can cancel it.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					} else {
						// Known-bad stream: basic details are shown with no network call.
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					pendingTrackItem = item;
					// The callback handles both asset and remote files.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackDetails info)
						{
							// Null details count as failure and show only title and description.
							if (info == null) {
								onFail();
								return;
							}
							// Cleared before posting so a late cancel does not act on a finished
							// task.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										Radio68034.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										// An empty tag title falls back to the item's own title.
										trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										Radio68034.this.showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

						private void onFail()
						{
							showTrackInfo(item, null);
						}
					};
					// Assets are opened through a file descriptor, which the task reads in the
					// background.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String filename = item.url;
							String folder = playlist.folder;
							// Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves the name unchanged.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor, which is handled below.
							AssetFileDescriptor descriptor = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the state is cleared and basic details shown, so the
							// progress dialog does not linger.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						RemoteFileInfoTask task = new RemoteFileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
				}
			} else {
				// Posted so the dialog is removed after the current prepare call has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The details dialog keeps its inflated view in trackInfoView; the progress dialog cancels the
	 * running fetch when dismissed.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Inflated with no parent; the dialog supplies the container.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Clearing the flag stops a recreated activity from
										// reopening the dialog.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = null;
				// Indeterminate, since the fetch reports no progress.
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel stops the task and removes the cached dialog, so the next request
						// builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							Radio68034.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any details fetch so no callback runs for a destroyed activity, then drops the
	 * service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Code after this point sees the service as unavailable.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items leave handled false, so their result comes from the base class; repeat
		// items count as handled only when a playlist exists.
		boolean handled = false;
		// Handle item selection
		Playlist.ShuffleMode playOrder;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				playOrder = Playlist.ShuffleMode.SHUFFLE;
				setPlayOrder(playOrder, null);
				break;
			case R.id.shuffle_mode_off:
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
				setPlayOrder(playOrder, null);
				break;
			case R.id.repeat_mode_off:
				// repeat off
				if (playlist != null) {
					// Repeat changes here show no toast.
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// repeat current track
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// repeat all tracks
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Text comes from the service's current track when it has one, else from this
			// playlist's current item, else from the source name.
			case R.id.share: {
				String listeningToString = "";
				// The service may be playing another playlist; its track is still what gets
				// shared.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					// The "no track" placeholder is not shared as a title; example: title "Tune"
					// gives listening_to with "Tune".
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningToString = getString(R.string.listening_to, title);
					}
					// A shareable URL is appended after a space, or used alone when there was no
					// title.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrlShareable()) {
						if (listeningToString.length() > 0)
							listeningToString += " ";
						listeningToString += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildListeningText returns "" for a null item, which leads to the fallback
					// below.
					listeningToString = buildListeningText(playlist.getCurrentItem());
				}
				// Fall back to the listening source name.
				if (listeningToString.length() == 0) {
					String val = AppInfo.getTitle(this, listeningSource);
					listeningToString = getString(R.string.listening_to, val);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToString);
				startActivity(shareIntent);
				handled = true;
				break;
			}
            case R.id.refresh:
				// The scroll position is saved first so the rebuilt list can return to it.
				saveScrollPosition();
				startPlaylistExpansion();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
                break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Always just shows the "no current track" toast.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}
		// Unhandled items go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The settings screen returns no useful result code, so the permission is checked again
	 * directly.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes pass straight through to the base class.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			// Granted: the parked request continues with the storage permission step; refused: it
			// is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		// Each pause saves the list position, so it survives process death as well as recreation.
		super.onPause();
		// Also records the playback state and current index.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists consult the manager's saved status.
		if (playlistExpandable) {
			AdManager.resume();
			// EXPANDED triggers a fresh expansion; SAVED loads the file if it is at most
			// 1000*60*60*24 = 86,400,000 ms (24 hours) old.
			PlaylistStatus playlistStatus = Radio68034_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpansion();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// The type comes from the request code; the track comes from the parked index.
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared on every path, granted or not, so a later result cannot reuse a stale track.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a retained configuration change until the next onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys here must match the ones onCreate reads.
		super.onSaveInstanceState(outState);
		// Present only while a details fetch is under way.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read just before saving, so rotation keeps the reader's place.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player type is refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once; BIND_AUTO_CREATE creates the service when it is not running yet.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries a START action and player type 3.
			Intent intent = new Intent("quavonix.opera.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The null checks keep each receiver registered once between onStart and onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.opera.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.opera.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Syncs with state known so far; the connection callback syncs again when the binding
		// completes.
		syncPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Time updates stop together with the visible UI.
		stopBlinking();
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		// Saves only when the manager is neither saving nor expanding, so a running job is not
		// interrupted.
		if (playlistExpandable && !Radio68034_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// The cache sync is cancelled before the services it reads are unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// unbindService needs a matching bind, which either flag shows was made, even if the
		// connection never arrived.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Dropping the cached views makes the next start look them up again and re-read the title.
		trackTitleView = null;
		seekBar = null;
		// Also clears any deferred spinner request.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		// Use the toolbar color as the control bar background.
		if (color != -1) {
			// -1 means no swatch, leaving the control bar background as it was.
			toolbarSwatchColor = color;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarSwatchColor);
			}
		}
		// The title color is passed on, so a value of 0xffffffff makes applyToolbarColor resolve
		// from the theme.
		applyToolbarColor(titleColor);
	}

	@Override
	protected void setContentView()
	{
		// Every screen variant of this activity uses the audio_main layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Mirrors service broadcasts in the title, time, buttons and list, but only while this
	 * playlist is the one playing.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Everything below is skipped for another playlist's broadcasts.
			String action = intent.getAction();
			// If this playlist is not playing, ignore the broadcast.
			if (!isPlaybackActive())
				return;
			// The state arrives as an enum name string in the STATE extra.
			if ("quavonix.opera.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("quavonix.opera.radio.ws.extra.STATE");
				intent.getIntExtra("quavonix.opera.radio.ws.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact enum constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
					// Preparing shows the new title, the pause button and a zeroed time.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// The "no track" placeholder stays; any other status text is cleared.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Example: an error message left from playback is cleared on stop, while
						// the placeholder is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing restarts the time updater through syncPlaybackUi and stops any
					// blinking.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and blinks the time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Notify the adapter that the playback state has changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows redraw so they show the new state.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("quavonix.opera.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar moves only when one exists; the time text always follows the new
				// position.
				if (seekBar != null) {
					int pos = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("quavonix.opera.radio.ws.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("quavonix.opera.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Set the status as the text message--either the error message or "No track".
				String title = intent.getStringExtra("quavonix.opera.radio.ws.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder; on a stopped service with other
				// status text showing, the new text clears the title.
				if (title != null && title.length() != 0) {
					// If the audio service is stopped and we already show a status text,
					// clear the title.
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				} else {
					// The placeholder used in the title and share checks.
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("quavonix.opera.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here.
			} else if ("quavonix.opera.radio.ws.broadcast.ERROR".equals(action)) {
				// Get the error message and display it.
				String message = intent.getStringExtra("quavonix.opera.radio.ws.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("quavonix.opera.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("quavonix.opera.radio.ws.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Walks the owner's playlist off the main thread, reconciling cache records with file
	 * presence, Wi-Fi and player state, and reports whether anything changed so the UI thread can
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Holds the activity and reads its fields directly from the background thread.
		 */
		Radio68034 owner;

		protected CacheSyncTask(Radio68034 activity) {
			owner = activity;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				// Both network flags are read once per run and applied to every item.
				boolean wifiAvailable = NetworkState.isWifi();
				boolean online = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					// If non-empty, this is the current track.
					boolean playing = owner.playlist.matches(owner.audioService.getPlaylist());
					// When this playlist is not playing, the empty item matches no track, so no
					// row counts as current.
					AudioItem currentTrack = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					changed = false;
					// The cancelled check runs on every item, so cancel stops the walk between
					// items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.url;
						boolean isCurrentTrack = item.isSameTrack(currentTrack);
						if (owner.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							// Kept items stay kept only on Wi-Fi with the file present; otherwise
							// the flag is cleared.
							if (cacheItem.keep) {
								if (!(wifiAvailable && owner.cachedFileExists(cacheItem.filePath))) {
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded item is flagged as kept on Wi-Fi with the file
								// present, and otherwise reset to NONE.
								if (wifiAvailable && owner.cachedFileExists(cacheItem.filePath)) {
									owner.audioCacheService.setItemFlag(uri, true);
								} else {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading when downloads are allowed; PLAYING
							// or STREAMING records on anything but the current track of the active
							// playlist become STOPPED.
							if (online && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isStream())
									owner.audioCacheService.download(item.url);
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playing || !isCurrentTrack)) {
								// No longer playing it, so mark it stopped.
								owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// Set player state.
						if (playing && isCurrentTrack) {
							// The current track is marked STREAMING or PLAYING while playing,
							// PAUSED while paused, and left as is in any other state.
							CacheItem.CacheState playerState;
							if (owner.audioService.isPlaying()) {
								playerState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								// A stopped service skips the player-state update for this item.
								if (!owner.audioService.isPaused())
									continue;
								playerState = CacheItem.CacheState.PAUSED;
							}
							owner.audioCacheService.setItemState(uri, playerState);
							changed = true;
						}
					}
				} else {
					// No service: update only the download records.
					int size = owner.playlist.size();
					// Without a service only the keep-flag and downloaded checks run, with the
					// same rules as above.
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.url;
						if (owner.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
							// Kept items on Wi-Fi with the file present are skipped; the rest lose
							// the flag.
							if (cacheItem.keep) {
								if (wifiAvailable && owner.cachedFileExists(cacheItem.filePath))
									continue;
								owner.audioCacheService.setItemFlag(uri, false);
							} else {
								// Only downloaded records are checked here.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (wifiAvailable && owner.cachedFileExists(cacheItem.filePath)) {
									owner.audioCacheService.setItemFlag(uri, true);
								} else {
									owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// False also when nothing was checked at all.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// No redraw after cancellation or when nothing changed.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Receives the manager's answers: loaded and expanded lists replace the playlist, a failed
	 * load falls back to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Load results install the list, sync the service, refresh the rows and save the file
			// again.
			if ("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or one matching the old list.
				boolean playlistInSync = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				// The saved repeat mode and play order override whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playOrder = Radio68034.this.getCurrentPlayOrder();
				Playlist loadedPlaylist = Radio68034_PlaylistManager.getCurrentPlaylist();
				// A null current playlist leaves the screen as it was.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// Update the service playlist before the adapter refresh so the rows show the right state.
					syncServicePlaylist(playlist);
					// Any pending auto-play starts here, once the list exists.
					refreshAdapter();
					// The loaded list is written back to the file.
					savePlaylist();
					// A service that was on the old list now receives the new one.
					if (playlistInSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					// Blinking resumes when the service is paused in this playlist.
					if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We've tried to load the playlist and it failed for some reason.
				startPlaylistExpansion();
			} else if ("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, but without saving or a UI sync, and the spinner stops
				// even when no list was delivered.
				boolean playlistInSync = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode playOrder = Radio68034.this.getCurrentPlayOrder();
				Playlist loadedPlaylist = Radio68034_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = playOrder;
					// Update the service playlist before the adapter refresh so the rows show the right state.
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (playlistInSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner started by startPlaylistExpansion.
				stopRefreshSpinner();
			} else if ("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("quavonix.opera.radio.ws.Radio68034.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name string.
				String statusStr = intent.getStringExtra("quavonix.opera.radio.ws.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only ERROR_EXPANDING changes the screen; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
