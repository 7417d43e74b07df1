/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * static field holds the working playlist, which all three actions share and which callers reach
 * through getCurrentPlaylist and setCurrentPlaylist. Each step records its progress as a
 * PlaylistStatus, both in the volatile field and in shared preferences, so other components can
 * read it through getStatus without binding. Results go out as local broadcasts whose action is
 * the prefix plus a broadcast suffix, carrying the filename, playlist id or status name as extras.
 * A cancel intent is acted on in onStartCommand on the main thread, and the worker checks the
 * cancel flags after each long step.
 */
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

public class Radio68052_PlaylistManager extends IntentService
{
	/**
	 * Both the intent actions and the broadcast actions start with this prefix; receivers filter
	 * on getActionPrefix() plus a BROADCAST_ suffix.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "quavonix.opera.radio.ws.Radio68052.PlaylistManager.";
	
	private static final String
		ACTION_LOAD = BROADCAST_ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = BROADCAST_ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = BROADCAST_ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = BROADCAST_ACTION_PREFIX + "action.CANCEL",
	
		BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = "broadcast.ERROR",
	
		EXTRA_FILENAME = "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_STATUS = "quavonix.opera.radio.ws.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
		
	/**
	 * Default max age for ACTION_LOAD when the intent has no max-age extra.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static final String PREFS_FILENAME = "quavonix.opera.radio.ws.Radio68052.PlaylistManager";
	/**
	 * Static so the playlist outlives a service instance, which is destroyed once its queue
	 * drains; a later expand or save still finds what the last load stored.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by a cancel intent and never reset within this instance.
	 */
	private volatile boolean cancelled;

	public Radio68052_PlaylistManager()
	{
		super("Radio68052_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68052_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return BROADCAST_ACTION_PREFIX;
	}

	/**
	 * Reads the persisted value, so callers see the last state even while the service is not
	 * running; returns UNKNOWN if no status was ever saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if(sp != null && sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call right after sees the
	 * new value.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if(sp != null)
		{
			SharedPreferences.Editor e = sp.edit();

			if(e != null)
			{
				e.putString(key, value.name());
				e.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus("STATUS", value);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Only cancel on destroy if it's not saving.
		if(!status.equals(PlaylistStatus.SAVING) && loader != null && (loader.isReading() || loader.isWriting())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		// The expander is cancelled whatever the status, including work that is only pending.
		if(expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread even while onHandleIntent is busy with an earlier intent,
		// so a cancel takes effect at once; super still queues the intent, and onHandleIntent then
		// ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is saved before the filename is checked, so isLoadingOrExpanding reports
				// true from the start.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; if the read
				// is cancelled or fails without throwing, the status stays LOADING, and the
				// not-loaded broadcast reports whichever of these was set.
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Any of three cancel sources discards the result: the flag, a cancelled loader,
				// or a cancelled expander.
				if(!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled()))
				{
					if(loadedPlaylist != null)
					{
						if(loadedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored only on this path, so a cancelled load leaves the previous
							// playlist in place.
							currentPlaylist = loadedPlaylist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Local snapshot, so a setCurrentPlaylist from another thread cannot swap the
				// playlist partway through.
				final Playlist playlist = currentPlaylist;

				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;

				// Each id names a string-array resource, and the four arrays go to the expander
				// together.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both the flag and a non-empty filename; otherwise
				// the expanded playlist stays only in memory.
				final boolean saveAfterExpanding = filename != null && !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if(cancelled)
				{
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if(playlist != null)
				{
					final Resources res = getResources();

					if(res != null)
					{
						// Kept in the field so a cancel arriving on the main thread can reach it
						// through expander.cancel().
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expander != null)
						{
							final String[] files = res.getStringArray(filesResId),
								titles = res.getStringArray(titlesResId),
								descriptions = res.getStringArray(descriptionsResId),
								trackTypes = res.getStringArray(trackTypesResId);
							
							// Copies the playlist-level fields that the constructor does not take.
							expander.baseUrl = playlist.baseUrl;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expandedPlaylist = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				
				// Checked after expand returns, because a cancel from the main thread can stop it
				// partway; any partial result is dropped.
				if(expander != null && expander.isCancelled())
				{
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(expandedPlaylist != null)
				{
					// With saving enabled, the status then moves on to SAVING, and then to SAVED
					// or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if(expandedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the loaded one for later expand or save
						// requests.
						currentPlaylist = expandedPlaylist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}

					if(saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever the static field holds, whether the last load or expand stored it
				// or setCurrentPlaylist set it.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = currentPlaylist;

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled by onStartCommand(Intent, int, int)
			}
		}
	}

	/**
	 * Reads the file, checks its timestamp against maxAgeMillis, and builds the playlist only if
	 * the check passes; the loader field is replaced so cancel and onDestroy reach this read.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader == null) return playlist;

		try
		{
			final long timeNowInMillisecs = System.currentTimeMillis();
			loader.read(this, filename);

			// A cancelled or failed read returns null and leaves the status unchanged.
			if(!loader.isCancelled() && !loader.hasFailed())
			{
				if(maxAgeMillis > 0)
				{
					// Example: with maxAgeMillis 1000 and a timestamp 1500 ms old, ageMillis is
					// 1500 and the file is STALE; a timestamp in the future gives a negative age
					// and is also STALE.
					long ageMillis = timeNowInMillisecs - loader.timestamp;
					if(ageMillis < 0 || ageMillis > maxAgeMillis)
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				// The timestamp is read by read() before the age check, and the full playlist is
				// built only after the check passes.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(FileNotFoundException e)
		{
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			playlist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Shared by ACTION_SAVE and expand-with-save; a null playlist or an empty filename gives
	 * ERROR_SAVING without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds the writer. onDestroy leaves it alone while the status is
		// SAVING, but a cancel intent still marks it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);

		if(loader == null) return;

		try
		{
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * The status name tells receivers which failure occurred; filename and playlist id are added
	 * only when non-null, so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_PREFIX + BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcast);
	}
}
