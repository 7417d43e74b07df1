/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work by action strings built from a shared prefix. Each step records its
 * progress through setStatus, which keeps the status in a field and writes it to private
 * preferences, where readStatus and the isLoading-style helpers read it. Outcomes go out as local
 * broadcasts, and a loaded or expanded playlist becomes the static current playlist that later
 * SAVE and EXPAND requests use. A CANCEL request is caught in onStartCommand on arrival, so it can
 * flag the loader or expander while another request is still running.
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

public class Audio536906_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance; set by a successful load or expansion and by
	 * setCurrentPlaylist.
	 */
	private static Playlist           currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader          loader;
	private volatile Playlist.PlaylistExpander        expander;
	/**
	 * Last status set by this instance; the static helpers read the persisted copy instead.
	 */
	private volatile PlaylistStatus   status        = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never reset in this class, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean          cancelled;

	public Audio536906_PlaylistManager()
	{
		super( "Audio536906_PlaylistManager" );
	}
	
	/**
	 * Joined with "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL", it forms every
	 * action this service matches.
	 */
	public static String getActionPrefix()
	{
		return "quavonix.opera.radio.ws.Audio536906.PlaylistManager.";
	}
	
	/**
	 * Keeps the new loader in the field so a cancel can reach it, and returns a playlist only when
	 * the read neither failed nor was cancelled and the data passes the age check; otherwise
	 * returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaving the status
	 * unchanged on an internal failure or cancel.
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillis )
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				long startLoadingTime = System.currentTimeMillis();
				loader.read( this, fileName );
				if( !loader.isCancelled() && !loader.hasFailed() )
				{
					// Age runs from when loading began; maxAgeMillis of 0 or less turns the check
					// off, and a timestamp later than the start counts as stale. Example: max
					// 86400000, timestamp 90000000 ms before start gives age 90000000, so STALE
					// and null.
					long ageMs = startLoadingTime - loader.timestamp;
					if( maxAgeMillis > 0 && ( ageMs < 0 || ageMs > maxAgeMillis ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.readPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// The audio service is told before onHandleIntent sends its loaded
						// broadcast.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			}
			catch( FileNotFoundException ex )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException ex )
			{
				ex.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	/**
	 * Puts an explicit max age of 0 in the intent, so loads started this way skip the staleness
	 * check instead of getting onHandleIntent's one-day default.
	 */
	static Intent createLoadIntent( Context context, String fileName )
	{
		Intent intent
			= new Intent(
			"quavonix.opera.radio.ws.Audio536906.PlaylistManager.action.LOAD",
			null, context,
			Audio536906_PlaylistManager.class
		);

		long maxAgeMillis = 0;
		intent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", fileName );
		intent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been saved; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( "quavonix.opera.radio.ws.Audio536906.PlaylistManager", Context.MODE_PRIVATE );
		if( prefs != null && prefs.contains( "STATUS" ) )
		{
			status = PlaylistStatus.valueOf(
				prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() )
			);
		}
		return status;
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed; file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError( String fileName, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.STATUS", status.name() );
		if( fileName != null )
		{
			broadcastIntent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", fileName );
		}
		if( playlistId != null )
		{
			broadcastIntent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		broadcastManager.sendBroadcast( broadcastIntent );
	}
	
	private void broadcastPlaylistSaved( String fileName )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", fileName );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * commit() writes synchronously, so the status is stored before the request moves on.
	 */
	private void saveStatus( String key, PlaylistStatus status )
	{
		SharedPreferences prefs = getSharedPreferences( "quavonix.opera.radio.ws.Audio536906.PlaylistManager", Context.MODE_PRIVATE );
		if( prefs != null )
		{
			SharedPreferences.Editor edit = prefs.edit();
			if( edit != null )
			{
				edit.putString( key, status.name() );
				edit.commit();
			}
		}
	}

	/**
	 * Sets the playlist that a later SAVE or EXPAND request will work on.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name fails at once; otherwise the status goes
	 * SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast when
	 * write throws an IOException.
	 */
	private void savePlaylist( Playlist playlist, String fileName )
	{
		if( playlist == null || fileName == null || "".equals( fileName ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			// The writer sits in the loader field, but onDestroy leaves it alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null )
			{
				return;
			}
			try
			{
				loader.write( this, fileName );
				setStatus( PlaylistStatus.SAVED );
				broadcastPlaylistSaved( fileName );
				return;
			}
			catch( IOException ex )
			{
				ex.printStackTrace();
			}
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		}
	}
	
    /**
     * Every status change goes through here so the field and the persisted copy agree.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        saveStatus( "STATUS", status );
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding( ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * An expansion in progress also counts as loading.
	 */
	static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	/**
     * Called when the service is being created.
     */
	@Override
    public void onCreate()
	{
        super.onCreate();
        // Every broadcast method needs this manager, and onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }
	
	/**
     * Cancels a running load and a running expansion when the service is destroyed.
     */
	@Override
    public void onDestroy()
	{
        // A save in progress is left to finish
        if( status != PlaylistStatus.SAVING )
		{
            // Cancelling means setting the loader's state directly, and only a read or write in
            // progress is marked.
            if( loader != null && ( loader.isReading() || loader.isWriting() ) )
			{
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whether it is running or still pending.
        if( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
            expander.cancel();
        }
        super.onDestroy();
    }
	
	/**
	   * This method is invoked on the worker thread with a request to process.
	   * Only one Intent is processed at a time, but the processing happens on a
	   * worker thread that runs independently from other application logic.
	   * So, if this code takes a long time, it will hold up other requests to
	   * the same IntentService, but it will not hold up anything else.
	   * When all requests have been handled, the IntentService stops itself,
	   * so you should not call @c stopSelf().
	   *
	   * @param intent The value passed to @c Context.startService(Intent).
	   */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			if( ( 
					getActionPrefix() + "action.LOAD"
				).equals( action ) )
			{
				// LOADING is set before the file name is checked, so pollers see it even for a
				// request that fails at once.
				setStatus( PlaylistStatus.LOADING );
				String fileName = intent.getStringExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME" );
				// The default 86400000 ms is one day; intents from createLoadIntent carry 0 and
				// skip the check.
				long maxAgeMillis
						= intent.getLongExtra(
						"quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L );
				if( fileName == null || "".equals( fileName ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
				}
				else
				{
					Playlist playlist = loadPlaylist( fileName, maxAgeMillis );
					// Checked after loading returns: the cancel flag, the loader's state, or a
					// cancelled expander in the field all turn the result into CANCELLED_LOADING
					// and an error broadcast, even if a playlist was read.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( fileName, null );
					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The current playlist is replaced only by a load that finished and
							// was not cancelled.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", fileName );
							broadcastIntent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						// The status sent is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// when the loader reported failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME", fileName );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
			}
			else if(
				( 
					getActionPrefix() + "action.EXPAND"
				).equals( action )
			)
			{
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion starts from the current playlist; with none set it ends in
				// ERROR_EXPANDING and an error broadcast with no id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				boolean saveAfterExpand = false;
				String fileName = null;
				Playlist expanded = null;
				if( playlist != null )
				{
					playlistId = playlist.id;
					// The four string-array resource ids default to 0 when the extra is absent.
					int filesResId = intent.getIntExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesResId = intent.getIntExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descsResId = intent.getIntExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int typesResId = intent.getIntExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					fileName = intent.getStringExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME" );
					// Saving after expansion needs both a non-empty file name and the
					// SAVE_AFTER_EXPANDING flag.
					saveAfterExpand
							= fileName != null && ! "".equals( fileName )
							&& intent.getBooleanExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					// A cancel that arrived earlier stops the expansion before any resources are
					// read.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if( playlist != null )
					{
						Resources r = getResources();
						if( r != null )
						{
							expander = new Playlist.PlaylistExpander(
									playlistId,
									playlist.title
							);
							if( expander != null )
							{
								String[] files = r.getStringArray( filesResId );
								String[] titles = r.getStringArray( titlesResId );
								String[] descriptions = r.getStringArray( descsResId );
								String[] types = r.getStringArray( typesResId );

								// Metadata is copied from the source playlist so the built
								// playlist keeps it.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.version = playlist.version;

								expanded = expander.expand( files, titles, descriptions, types ).build();
							}
						}
					}
					// A cancel during expansion wins over any built result.
					if( ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if( expanded != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// The audio service hears of the expansion before the broadcast, and the
						// expanded playlist then replaces the current one.
						AudioService.onPlaylistExpanded( expanded );

						Intent broadcastIntent;
						if( expanded != null )
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction( "quavonix.opera.radio.ws.Audio536906.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expanded;
							broadcastIntent.putExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
						if( ! saveAfterExpand )
						{
							return;
						}
						// Saving runs in the same request, so the status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						savePlaylist( expanded, fileName );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
            {
				// Saves whichever playlist is current when this request is handled.
				setStatus( PlaylistStatus.SAVING );
                String fileName = intent.getStringExtra( "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME" );
                savePlaylist( currentPlaylist, fileName );
            }
			else if( (
					getActionPrefix() + "action.CANCEL"
				).equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}

		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			// Runs on the main thread when the intent arrives, ahead of the worker queue, so the
			// flags reach work already in progress.
			final String action = intent.getAction();
			if( (
				getActionPrefix() + "action.CANCEL"
			).equals( action ) )
			{
				// Makes onHandleIntent stop early for long running
				// tasks like loading or expanding
				cancelled = true;
				if( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if( expander != null )
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand( intent, flags, startId );
	}
}
