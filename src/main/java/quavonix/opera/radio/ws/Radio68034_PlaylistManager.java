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
 * An {@link IntentService} subclass that loads, expands and saves the playlist
 * on a separate handler thread.
 */
public class Radio68034_PlaylistManager extends IntentService {
    /**
     * Prefix for action names.
     */
    private static final String ACTION_PREFIX =
        "quavonix.opera.radio.ws.Radio68034.PlaylistManager.";

    // Actions that can be performed on the intent
    /**
     * Expand the current playlist with the resource arrays given in the intent.
     * @see Playlist.PlaylistExpander
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Load the playlist file specified by the
     * {@link #EXTRA_FILENAME} parameter.
     * @see Playlist.PlaylistLoader
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Save the current playlist to the file specified by the
     * {@link #EXTRA_FILENAME} parameter.
     * @see Playlist.PlaylistLoader
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Cancel pending operations.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Parameters for the actions
    /**
     * Filename of the playlist file. Used with {@link #ACTION_LOAD},
     * {@link #ACTION_EXPAND} and {@link #ACTION_SAVE}.
     */
    private static final String EXTRA_FILENAME = "quavonix.opera.radio.ws.PlaylistManager.extra.FILENAME";

    /**
     * Resource ID of the array of raw filenames.
     */
    private static final String EXTRA_FILES_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Resource ID of the array of track titles.
     */
    private static final String EXTRA_TITLES_RES_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Resource ID of the array of track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "quavonix.opera.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the array of track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "quavonix.opera.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The maximum age of the file in milliseconds before it gets considered stale
     * and is rejected. A value of 0 means the file is allowed to be any age and
     * never considered stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "quavonix.opera.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * When the playlist has finished expanding, save it to file that was specified with
     * {@link #EXTRA_FILENAME}.
     * @see #PLAYLIST_SAVED
     * @see #EXTRA_FILENAME
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "quavonix.opera.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Playlist ID that is passed as a parameter with the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "quavonix.opera.radio.ws.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status constant that gets passed with the {@link #PLAYLIST_NOT_LOADED} and {@link #ERROR}
     * Intents to identify the state of this service.
     */
    private static final String EXTRA_STATUS = "quavonix.opera.radio.ws.PlaylistManager.extra.STATUS";

    // Broadcasts
    /**
     * Broadcast sent when the playlist has finished loading successfully.
     * @see Playlist.PlaylistLoader
     */
    private static final String PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when the playlist failed to load successfully.
     * @see Playlist.PlaylistLoader
     */
    private static final String PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when the playlist has finished expanding successfully.
     * @see Playlist.PlaylistExpander
     */
    private static final String PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when the playlist has been saved successfully.
     * @see Playlist.PlaylistLoader
     */
    private static final String PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent when an error occurs while executing any of the tasks.
     */
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The current loader used to load or save the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The current expander used to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether the current operation has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Local broadcast manager for sending the results of this service.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a new worker thread. Defines the name for the worker thread
     * to help with debugging.
     */
    public Radio68034_PlaylistManager() {
        super("Radio68034_PlaylistManager");
    }

    /**
     * Creates an intent to start the service using the load playlist action.
     * @param context Context to create the Intent.
     * @param filename File name of the playlist.
     * @return Intent to be used to start the service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Create in intent that loads the playlist using this service.
        final Intent loadIntent =
            new Intent(ACTION_LOAD, null, context, Radio68034_PlaylistManager.class);

        // Add the filename to the intent's parameters
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // Do not use the max age flag. Load the file regardless of its age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the prefix for action names.
     * @return The prefix for action names.
     */
    public static String actionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads a playlist from a file.
     * @param filename File of the playlist.
     * @param maxAgeMillis Maximum allowed age of the file, in milliseconds, or 0
     * for no limit.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Instantiate a new playlist loader
        loader = new Playlist.PlaylistLoader();
        // This local shadows the field. The field changes only through setStatus, which also
        // persists it.
        PlaylistStatus status;
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // Remember the current time to compute the age of the file
                final long now = System.currentTimeMillis();
                // Read the playlist file.
                loader.read(this, filename);

                // Check if the loading was cancelled or failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // now is taken before the read, so read time does not count toward the age.
                    // Example: now 10,000, timestamp 4,000 gives an age of 6,000; with a limit of
                    // 5,000 the file is stale.
                    final long fileAge = now - loader.timestamp;

                    // A limit of 0 or less disables the check. Otherwise both a future timestamp
                    // (negative age) and an age above the limit count as stale.
                    if (maxAgeMillis > 0
                        && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // Max age was specified and the file is stale. Do NOT use it.
                        status = PlaylistStatus.STALE;
                        // Returns before readPlaylist, so a stale file never reaches AudioService
                        // or currentPlaylist.
                        setStatus(status);
                        // Return null to indicate the playlist should be ignored.
                        return null;
                    }

                    // Parsing happens only after the age check has passed.
                    newPlaylist = loader.readPlaylist(this);

                    // Notify the status of the playlist
                    status = PlaylistStatus.FRESH;
                    setStatus(status);

                    // Pass the loaded playlist on to the audio service
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
                // A cancelled or failed loader returns null here without changing the status, so
                // it keeps the value the caller set.
                return newPlaylist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two catch blocks reach this line; the success and stale paths return
            // earlier.
            setStatus(status);
        }

        // All error cases fell through here. The playlist is null.
        return newPlaylist;
    }

    /**
     * Reads the last know status from the shared preferences.
     * @param context Context wrapper to get the shared preferences of this app.
     * @return The last known playlist status, or UNKNOWN if it couldn't be found.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // This preferences name and the "STATUS" key must match saveStatus and setStatus. A stored
        // string that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Restore preferences from this app's private storage
        final SharedPreferences settings =
            context.getSharedPreferences("quavonix.opera.radio.ws.Radio68034.PlaylistManager", Context.MODE_PRIVATE);

        // If the shared preferences were located and contain a previous status
        if (settings != null && settings.contains("STATUS")) {
            // Read the last known status
            status = PlaylistStatus.valueOf(
                settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        // UNKNOWN is returned when no status has ever been written.
        return status;
    }

    /**
     * Sends a broadcast with the location of the file that was saved.
     * @param filename Filename of the saved playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        // Send broadcast back
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Default category
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcast it locally so it doesn't leak outside the application
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an error broadcast with the current status and, if given, the
     * filename and playlist ID.
     * @param filename Playlist file name that is in an error state.
     * @param playlistId ID of the playlist that is in an error state.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Send broadcast back
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Default category
        // The error reports the status set just before this call, so callers must call setStatus
        // first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast it locally so it doesn't leak outside the application
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the current status of the playlist to the shared preferences of
     * this app, so that it can be read back with {@link #readStatus(ContextWrapper)}.
     * @param name Name of the preference.
     * @param status Status of the playlist.
     */
    private void saveStatus(final String name, final PlaylistStatus status) {
        // Open preferences from this app's private storage
        final SharedPreferences settings =
            getSharedPreferences("quavonix.opera.radio.ws.Radio68034.PlaylistManager", Context.MODE_PRIVATE);

        // Ensure the shared preferences were obtained
        if (settings != null) {
            // Obtain the editor
            final SharedPreferences.Editor editor = settings.edit();

            // Ensure the editor was obtained
            if (editor != null) {
                // Store the status
                editor.putString(name, status.name());
                // Commit the changes
                editor.commit();
            }
        }
    }

    /**
     * Sets the current playlist.
     * @param newPlaylist New playlist instance.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves the current playlist to the specified file.
     * @param p The current playlist.
     * @param filename The filename of the file.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and goes straight to
        // ERROR_SAVING and the error broadcast.
        if (p != null && filename != null && !"".equals(filename)) {
            // Notify the status of this service
            setStatus(PlaylistStatus.SAVING);
            // Create a loader for saving the playlist.
            loader = new Playlist.PlaylistLoader(p);

            // Ensure the playlist loader instance was obtained before continuing
            if (loader == null) {
                return;
            }

            try {
                // If write throws, SAVED is never set and control falls through to the error path
                // below.
                loader.write(this, filename);
                // Notify the status of this service
                setStatus(PlaylistStatus.SAVED);
                // At this point the file was successfully saved
                // Start a new broadcast with the location of the file that was saved.
                broadcastPlaylistSaved(filename);
                // This return skips the error status and error broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The above didn't work
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Broadcast the error that occurred
        broadcastError(filename, null);
    }

    /**
     * Sets the new status of the playlist.
     * @param newStatus New status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set before the preference write, so a later broadcastError reads the new
        // value. The static is... methods read the stored copy, not this field.
        status = newStatus;

        // Store this status in the shared preferences
        saveStatus("STATUS", newStatus);
    }

    /**
     * Gets the current playlist. It may return null if the initial load
     * playlist operation failed.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance and stays visible to other
        // components through this getter.
        return currentPlaylist;
    }

    /**
     * Static method that allows clients to test the status of the previous expanding
     * operation of this service.<br/>
     * If this method returns false, it doesn't mean the expanding operation was
     * successful, but only that it is not running anymore. To test whether the
     * operation was a success or not, use the {@link #getCurrentPlaylist()}
     * method.
     * @param context Context wrapper to get the shared preferences of this app.
     * @return Whether the status of the class is set to {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reads the stored status, not the instance field. If the process ends mid-expansion,
        // EXPANDING stays stored until the next setStatus.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Static method that allows clients to test the status of the previous
     * loading or expanding operations of this service.
     * @param c Context wrapper to get the shared preferences of this app.
     * @return Whether the status is set to
     * {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static method that allows clients to test the status of the previous saving
     * or expanding operations of this service.
     * @param c Context wrapper to get the shared preferences of this app.
     * @return Whether the status is set to
     * {@link PlaylistStatus#SAVING}
     * or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // onHandleIntent runs only after onCreate, so broadcastManager is set before any broadcast
        // is sent.
        super.onCreate();

        // Define the local broadcast manager for sending results of this service
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left running while the status is SAVING, so an in-progress write can finish. Any
     * other reading or writing loader is marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel the loading if it is still running
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            // Cancel loading the playlist
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel the expansion if it is still running
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // A pending expansion is cancelled as well as a running one.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is stored first, so isLoadingOrExpanding reports it for the whole load.
            if (ACTION_LOAD.equals(action)) {
                // Save the action to preferences
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist file specified in the intent's parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get 86,400,000 ms (24 hours) as the limit.
                // createLoadIntent passes 0 so the file is taken at any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

                // Ensure that a filename was given
                if (filename != null && !"".equals(filename)) {

                    // Load the playlist from the file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // If the operation was not cancelled,
                    if (!cancelled
                        && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        // Besides the loader and expander, this also checks the cancelled flag,
                        // which only onStartCommand sets. A null playlist means stale, not found,
                        // an I/O error, or a loader that failed without throwing.
                        if (playlist != null) {

                            // Notify the user and return the loaded playlist
                            if (playlist != null) {
                                // Send broadcast back
                                final Intent broadcastIntent = new Intent();
                                // currentPlaylist is replaced only on success; a failed load keeps
                                // the previous playlist.
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                // Default category
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set as the current and sent the result
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                // The ID comes from the loaded playlist, so receivers can match it
                                // against later expand broadcasts.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // Broadcast it locally so it doesn't leak outside the application
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Loading the playlist was not successful. Send broadcast back
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Default category
                            // This carries whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. If the loader failed without an exception, it is
                            // still LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Broadcast it locally so it doesn't leak outside the application
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The operation was cancelled. Notify the status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // A cancelled load reports CANCELLED_LOADING through the error broadcast,
                        // not PLAYLIST_NOT_LOADED.
                        broadcastError(filename, null);
                    }
                } else {
                    // Notify the status that an error occurred.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // loader.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Save the action to preferences
                setStatus(PlaylistStatus.EXPANDING);

                // Obtain the current playlist
                final Playlist p = currentPlaylist;
                // Expansion needs a playlist already loaded or set. Without one, the error
                // broadcast carries neither filename nor ID.
                if (p != null) {
                    // The ID is captured before expansion, so cancel and error broadcasts name the
                    // playlist that was being expanded.
                    final String currPlaylistId = p.id;
                    boolean saveAfterExpanding = false;

                    // Get the resource id of the raw files
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Get the resource id of the track titles
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    // Get the resource id of the track descriptions
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // Get the resource id of the track types
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Get the filename of the playlist. May be an empty string
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // The save-after flag is read only when a non-empty filename was given;
                    // otherwise it stays false.
                    if (filename != null && !"".equals(filename)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist newPlaylist = null;
                    // Before starting the expansion, check for cancellation
                    if (cancelled) {
                        // A cancel that arrived before expansion began returns before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Notify of the cancelation
                        broadcastError(null, p.id);
                        return;
                    } else {
                        // Obtain the resources object
                        final Resources res = getResources();

                        // Ensure the resources were obtained
                        if (res != null) {
                            newPlaylist = null;
                            // Create the expander for the current playlist
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            // Ensure the expander was created
                            if (expander != null) {
                                // Obtain the array of all the resources
                                final String[] rawResources = res.getStringArray(filesResId);
                                // Each resource ID defaults to 0 when its extra is absent. 0 is
                                // never a valid resource ID, and getStringArray throws
                                // Resources.NotFoundException for it, which is not caught here.
                                // All four extras must be present.
                                final String[] resTitles = res.getStringArray(titlesResId);
                                final String[] resDescriptions = res.getStringArray(descriptionsResId);
                                final String[] resTrackTypes = res.getStringArray(trackTypesResId);
                                // Set the parameters to expand the playlist
                                expander.title = p.title;
                                expander.description = p.description;
                                expander.author = p.author;
                                expander.info = p.info;
                                // Expand the playlist
                                newPlaylist = expander
                                    .expand(rawResources, resTitles, resDescriptions, resTrackTypes)
                                    .build();
                            }
                        }
                    }

                    // If the operation was cancelled,
                    if (expander != null && expander.isCancelled()) {
                        // Set the status as canceled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // If the expander was cancelled, any built playlist is discarded, and
                        // currentPlaylist and the audio service keep the old one.
                        broadcastError(null, currPlaylistId);
                    } else {

                        // Ensure that something is returned
                        if (newPlaylist != null) {
                            // EXPANDED is stored before AudioService is told and before
                            // currentPlaylist is replaced.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the audio service of the expanded playlist
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                // Send broadcast back
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                // Default category
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set as the current and sent the result
                                currentPlaylist = newPlaylist;
                                // The success broadcast carries the new playlist's ID, while the
                                // error paths use the captured ID of the old one.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                // Broadcast it locally so it doesn't leak outside the application
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // See if flag to save afterwards was specified.
                            if (saveAfterExpanding) {
                                // Saving runs after the EXPANDED broadcast. savePlaylist then
                                // moves the status to SAVING and on to SAVED or ERROR_SAVING, so
                                // EXPANDED is not the final stored status.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            // The expander was not created, or build returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currPlaylistId);
                        }
                    }
                } else {
                    // No current playlist, so no ID is available for the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the action to preferences
                setStatus(PlaylistStatus.SAVING);
                // Save the play list to the filename specified in the intent
                // using the current playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This method notifies the status of the service itself.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread, while onHandleIntent runs on the worker thread. A cancel
        // therefore reaches the running load or expansion at once instead of waiting behind it in
        // the queue. The volatile fields make these writes visible to the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Check if the loading is still running
            if (loader != null) {
                // Cancel loading the playlist.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            // Check if the expansion is still running
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the loader and expander again
            // if they are still active.
            stopSelf();
        }
        // The cancel intent is still queued to the worker, where onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
