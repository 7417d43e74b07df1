package quavonix.opera.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio68054_PlaylistManager extends IntentService {
	// Intent Actions.
	public static final String	ACTION_CANCEL							= "quavonix.opera.radio.ws.Radio68054.PlaylistManager.action.CANCEL";
	/**
	 * Actions and broadcasts carry the "Radio68054.PlaylistManager." prefix. The extras below use
	 * a shorter one without "Radio68054.".
	 */
	public static final String	ACTION_EXPAND							= "quavonix.opera.radio.ws.Radio68054.PlaylistManager.action.EXPAND";
	public static final String	ACTION_LOAD								= "quavonix.opera.radio.ws.Radio68054.PlaylistManager.action.LOAD";
	public static final String	ACTION_SAVE								= "quavonix.opera.radio.ws.Radio68054.PlaylistManager.action.SAVE";
	// Broadcast Actions.
	public static final String	BROADCAST_ERROR							= "quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.ERROR";
	public static final String	BROADCAST_PLAYLIST_EXPANDED				= "quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_LOADED				= "quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED			= "quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED				= "quavonix.opera.radio.ws.Radio68054.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Intent Extras.
	public static final String	EXTRA_DESCRIPTIONS_RES_ID				= "quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_FILE_PATH							= "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_FILES_RES_ID						= "quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECS					= "quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_PLAYLIST_ID						= "quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING				= "quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_STATUS							= "quavonix.opera.radio.ws.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_TITLES_RES_ID						= "quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID				= "quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Shared Preference Keys.
	public static final String	KEY_STATUS								= "STATUS";
	/**
	 * Status is kept under KEY_STATUS in this preferences file, so getStatus can read it from
	 * other components.
	 */
	public static final String	PREFS_NAME								= "quavonix.opera.radio.ws.Radio68054.PlaylistManager";
	/**
	 * The last playlist loaded or expanded by [PlaylistManager]. Static class field so that it can be accessed by
	 * different components.
	 */
	private static Playlist		lastPlaylist							= null;
	/**
	 * Matches every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys.
	 */
	public static String getPrefix() {
		return "quavonix.opera.radio.ws.Radio68054.PlaylistManager.";
	}
	/**
	 * Creates an Intent for action LOAD of the given file, with age checking
	 * disabled.
	 *
	 * @see IntentService
	 */
	static Intent createIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_PATH, filename);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent would
		// use one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Reads and decodes the previously saved status of the PlaylistManager.
	 * @param context The context to access shared preferences.
	 * @return the saved PlaylistStatus or PlaylistStatus#UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(Radio68054_PlaylistManager.PREFS_NAME, 0);
		if (settings != null && settings.contains(Radio68054_PlaylistManager.KEY_STATUS)) {
			// The contains check makes a missing key yield UNKNOWN. A stored string naming no
			// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(settings.getString(Radio68054_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Set by onCreate to get a reference to LocalBroadcastManager with which
	 * progress messages are broadcasted.
	 */
	private LocalBroadcastManager	broadcaster;
	/**
	 * Set to true when the service is cancelled so that service can stop
	 * further processing of different states like LOADING or EXPANDING.
	 */
	private volatile boolean				cancelled								= false;
	/**
	 * Used for loading a playlist from file and saving it to file.
	 */
	private volatile Playlist.PlaylistLoader	playlistStore;
	/**
	 * Used for expanding the last playlist from string-array resources.
	 */
	private volatile Playlist.PlaylistExpander	playlistExpander;
	/**
	 * Indicates the Status of Playlist load/save/expand/cancel/error when
	 * onHandleIntent() is processing an Intent action. It is also written to the preferences so that
	 * other components can poll it.
	 */
	private volatile PlaylistStatus			status									= PlaylistStatus.UNKNOWN;
	/**
	 * Fires up the Playlist-Manager IntentService.
	 */
	public Radio68054_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Radio68054_PlaylistManager");
	}
	/**
	 * Performs file-load and updates the status in Preferences to
	 * [[PlaylistStatus#STALE]], [[PlaylistStatus#FRESH]], [[PlaylistStatus#NOT_FOUND]] or
	 * [[PlaylistStatus#ERROR_LOADING]].
	 *
	 * @param filename The fully qualified filename from which to load the [[playlist]].
	 * @param maxAge Maximum age of playlist before it becomes stale and must be reloaded. Use zero milliseconds to
	 *            disable age checking.
	 * @return The Playlist that was loaded or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A new loader is made for each load, so onDestroy and ACTION_CANCEL act on the most
		// recent one.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStore == null) {
			return playlist;
		}
		// FileNotFoundException is caught before IOException, its superclass, so a missing file
		// maps to NOT_FOUND rather than ERROR_LOADING.
		try {
			// NOTE: If file is not found then FileNotFoundException will be thrown.
			long now = System.currentTimeMillis();
			playlistStore.read(this, filename);
			// If the task was cancelled then return without a status update.
			if (playlistStore.hasFailed() || playlistStore.isCancelled()) {
				// Returns null without touching the status, which stays LOADING. The caller then
				// reports CANCELLED_LOADING or a NOT_LOADED broadcast carrying LOADING.
				return playlist;
			}
			// check whether the file is not too old to be used.
			long age = now - playlistStore.timestamp;
			// With maxAge 86,400,000 and a file timestamp 90,000,000 ms before now, the playlist
			// is STALE. A maxAge of 0 accepts any age.
			if (maxAge > 0L && (age < 0 || age > maxAge)) {
				// A stale file returns null, so the caller broadcasts NOT_LOADED with STALE.
				setStatus(PlaylistStatus.STALE);
			} else {
				// We are still here so file exists and is fresh.
				playlist = playlistStore.readPlaylist(this);
				// Only a fresh file is read into a playlist and handed to AudioService.
				setStatus(PlaylistStatus.FRESH);
				// update global playlist
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Broadcasts an Intent that [[Playlist]] has been saved to file.
	 *
	 * @param filename The fully qualified filename of where the playlist
	 *            [[Playlist]] was persisted.
	 */
	private void broadcastPlaylistSaved(String filename) {
		// Sent through LocalBroadcastManager, so only receivers in this process get it.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_PATH, filename);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * Broadcasts an Intent that some error occurred and [[#status]] contains
	 * details of the error condition like loading failed or cancelled.
	 *
	 * @param filename optional fully qualified filename
	 * @param id optional playlist id
	 */
	private void broadcastError(String filename, String id) {
		// Sends the current status field, so setStatus must run before this.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILE_PATH, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * Stores a status enum as a string in the preferences.
	 *
	 * @param name the preference key.
	 * @param status the enum to store.
	 */
	private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes before returning, so getStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}
	/**
	 * Leaves a playlist for the next EXPAND or SAVE
	 *
	 * @param playlist the playlist to keep
	 */
	static void setPendingPlaylist(Playlist playlist) {
		// Replaces any playlist left by an earlier load or expand.
		lastPlaylist = playlist;
	}
	/**
	 * Saves playlist to file and updates [[PlaylistManager#KEY_STATUS]] in preferences.
	 *
	 * @param playlist
	 *            - the playlist to save
	 * @param filename
	 *            - the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename skips writing and goes straight to
		// ERROR_SAVING with a broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				// broadcast success.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the failure broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// must have failed to have gotten this far, broadcast failure.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * This method updates the value of the [[status]] variable as well as write it to the preferences.
	 *
	 * @param status the status to write.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it after this call.
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	/**
	 * Takes the last loaded or expanded playlist, or the one a screen left for the next action.
	 *
	 * @return the pending playlist, or null when there is none
	 */
	static Playlist takePendingPlaylist() {
		Playlist playlist = lastPlaylist;
		// Taking clears the slot, so a second take returns null until another load, expand or
		// setPendingPlaylist.
		lastPlaylist = null;
		return playlist;
	}
	/**
	 * Queries the preferences for an EXPANDING status.
	 *
	 * @param context the Activity or application context.
	 * @return true if playlist expanding in progress.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Queries the preferences for a LOADING or EXPANDING status: while one is in progress the screen waits
	 * for the playlist the manager broadcasts, instead of making its own.
	 *
	 * @param context the Activity or application context.
	 * @return true if playlist load or expansion is in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Queries the preferences for a SAVING or EXPANDING status. This method should be called periodically to update
	 * something like a ProgressDialog to see if the process is finished or not.
	 *
	 * @param context the Activity or application context.
	 * @return true if playlist saving or expansion is in progress.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		// Every broadcast goes through broadcaster, so it must be set before any intent is
		// handled.
		super.onCreate();
		// setup LocalBroadcaster for sending messages to Activity or Service
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// If the service is being shut down then a running load is cancelled unless the
		// status is SAVING, and a running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
			// The loader is cancelled by setting its state directly.
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// parameters:
				setStatus(PlaylistStatus.LOADING);
				// LOADING was written before validation, so isLoading turns true at once. An empty
				// filename then ends with ERROR_LOADING.
				final String filename = intent.getStringExtra(EXTRA_FILE_PATH);
				// The default is 24 * 3600 * 1000 = 86,400,000 ms. This fits in an int before
				// widening to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				// check parameters are valid
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// cancelled is only ever set to true, so after one ACTION_CANCEL every later load
				// on this instance reports CANCELLED_LOADING.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					// the file is loading but was cancelled...broadcast to anybody interested and bye-bye.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// broadcast that playlist was loaded
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist is set before the broadcast so a receiver can fetch it with
						// takePendingPlaylist.
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILE_PATH, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// broadcast that playlist was not loaded and included status
					Intent broadcastIntent = new Intent();
					// The status sent here is NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the
					// loader failed without an exception.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// include status
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					// put original filename in case needed
					broadcastIntent.putExtra(EXTRA_FILE_PATH, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expands last loaded/expanded playlist
				// parameters:
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND reads lastPlaylist without clearing it. A null one ends with
				// ERROR_EXPANDING and a broadcast carrying no file or id.
				final Playlist playlist = lastPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				boolean save = false;
				// obtain resource IDs for StringArrays so that they can be mapped to PlaylistItems
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILE_PATH);
				// Saving after expanding needs both a non-empty file path and SAVE_AFTER_EXPANDING
				// set to true.
				if (filename != null && !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// expand from last playlist that was loaded
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							// All four array ids are required. A missing extra gives 0, and
							// getStringArray(0) throws Resources.NotFoundException.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.source = playlist.source;
							playlistExpander.path = playlist.path;
							playlistExpander.folder = playlist.folder;
							playlistExpander.extra = playlist.extra;
							expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander yields CANCELLED_EXPANDING even when a playlist was built.
				if (playlistExpander == null || !playlistExpander.isCancelled()) {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces lastPlaylist, so a later SAVE or
							// EXPAND works on it.
							lastPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving sets SAVING, then SAVED or ERROR_SAVING, so the final status is a
						// save status rather than EXPANDED.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. A null lastPlaylist ends with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILE_PATH));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, will process in onStartCommand()
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_CANCEL is handled here, before the queue: mark the service cancelled,
		// cancel the running loader and expander and stop the service.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs as the intent arrives, while onHandleIntent handles queued intents one at
			// a time. A cancel waiting in the queue could not stop running work.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() without a start id stops the service. onDestroy then cancels any work
			// still running.
			stopSelf();
		}
		// The cancel intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
